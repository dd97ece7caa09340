/*
 * Contract for one upgrade step, which receives a ContentMarker and a version.
 */
package com.quarinia.audio.content.a;

import com.quarinia.audio.content.ContentMarker;

public interface UpgradeStep {

    public void setVersion(int version);

    public void execute(ContentMarker contentMarker);
}
