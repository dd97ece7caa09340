/*
 * Keeps upgrade steps in FIFO order and runs the step at the head of the queue. It passes itself
 * to that step as the ContentMarker and then stamps the step with the version given at
 * construction, which DatabaseHelper supplies as the old database version.
 */
package com.quarinia.audio.content.a;

import com.quarinia.audio.content.ContentMarker;
import com.quarinia.audio.util.Logger;

import java.util.LinkedList;

public class UpgradeQueueExecutor implements ContentMarker {
    private final LinkedList<UpgradeStep> queue = new LinkedList<UpgradeStep>();
    private final int version;

    public UpgradeQueueExecutor(final int version) {
        this.version = version;
    }

    public void enqueue(UpgradeStep upgradeStep) {
        this.queue.add(upgradeStep);
    }

    public void executeAll() {
        if (!this.queue.isEmpty()) {
            executeNext();
        }
    }

    private void executeNext() {
        UpgradeStep step = this.queue.poll();

        step.execute(this);

        Logger.debug("DbHelperQueueExecutor", "-> Executing " + step.getClass().getSimpleName());
        step.setVersion(version);
    }
}
