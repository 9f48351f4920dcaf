/*
 * Pairs a field name with the tracker and project it belongs to. The project is either taken from
 * the tracker or passed in separately.
 */
package com.oblavel.codebeamer.search.query.antlr.model;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;

/**
 * <p>
 *     A DTO which stores the most important fields to identify every field on a tracker (even original and custom
 *     fields).
 * </p>
 */
public class TrackerLevelField {
    private ProjectDto projectDto;
    private TrackerDto trackerDto;
    private String field;

    /**
     * Reads the project from the tracker, so trackerDto must not be null. The project is copied
     * once and is not updated if the tracker is replaced later.
     */
    public TrackerLevelField(String field, TrackerDto trackerDto) {
        this.field = field;
        this.trackerDto = trackerDto;
        this.projectDto = trackerDto.getProject();
    }

    /**
     * Nothing checks that projectDto matches trackerDto's own project, and either argument may be
     * null here.
     */
    public TrackerLevelField(String field, ProjectDto projectDto, TrackerDto trackerDto) {
        this.field = field;
        this.projectDto = projectDto;
        this.trackerDto = trackerDto;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public ProjectDto getProjectDto() {
        return projectDto;
    }

    public void setProjectDto(ProjectDto projectDto) {
        this.projectDto = projectDto;
    }

    public TrackerDto getTrackerDto() {
        return trackerDto;
    }

    /**
     * Leaves projectDto unchanged; also call setProjectDto if the project should follow the new
     * tracker.
     */
    public void setTrackerDto(TrackerDto trackerDto) {
        this.trackerDto = trackerDto;
    }
}
