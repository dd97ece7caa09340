package com.quarinia.audio.content;

/**
 * A marker interface.
 */
public interface ContentMarker {
}
