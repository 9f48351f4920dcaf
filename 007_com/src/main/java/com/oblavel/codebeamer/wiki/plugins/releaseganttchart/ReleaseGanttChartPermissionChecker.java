package com.oblavel.codebeamer.wiki.plugins.releaseganttchart;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

/**
 * Interface for ReleaseGanttChart plugin permission checker.
 *
 */
public interface ReleaseGanttChartPermissionChecker {

    /**
     * Checks the edit permission of the given release.
     *
     * @param user The user which permissions needed to be checked.
     * @param release The issue which edit permission needed to be checked.
     * @return true if the given user has edit permission otherwise false.
     */
    boolean isEditAllowed(UserDto user, TrackerItemDto release);
}
