/*
 * Names the loader ids used with LoaderManager; each constant wraps a distinct int, and
 * getLoaderId returns that value for initLoader calls.
 */
package com.quarinia.audio.content.loader;

public enum LoaderId {

    USER_PRESET_LOADER(0),
    DISCOVER_PRESET_LOADER(10),
    PROFILE_USER_LOADER(20),
    PROFILE_USER_PRESET_LOADER(30),
    SEARCH_PRESET_LOADER(40),
    ALBUM_LOADER(50),
    DISCOVER_SECTION_LOADER(60),
    GENRE_LOADER(70);

    private final int loaderId;

    LoaderId(final int loaderId) {
        this.loaderId = loaderId;
    }

    public int getLoaderId() {
        return loaderId;
    }
}
