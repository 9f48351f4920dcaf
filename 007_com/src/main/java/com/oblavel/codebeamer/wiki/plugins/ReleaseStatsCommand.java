/*
 * Command for the release statistics plugin; it maps a releaseId parameter onto the inherited task
 * id field.
 */
package com.oblavel.codebeamer.wiki.plugins;

import com.oblavel.codebeamer.controller.bugs.VersionStatsCommand;

/**
 * Command object for {@link ReleaseStatsPlugin}.
 */
public class ReleaseStatsCommand extends VersionStatsCommand {
    public void setReleaseId(Integer releaseId) {
        this.setTask_id(releaseId);
    }
}
