/*
 * Declares the read operations the Bugzilla importer uses to pull its source data, each taking the
 * Importer as context, returning an untyped List and reporting database errors as SQLException.
 * Users, projects, dependencies and duplicates are read across the whole database. Choice-field
 * values are scoped to one project, bug data to one tracker, and attachments, comments and history
 * to one bug given by its Bugzilla ID as a string.
 */
package com.oblavel.codebeamer.importer.bugzilla.dao;

import com.oblavel.codebeamer.importer.bugzilla.Importer;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;

import java.sql.SQLException;
import java.util.List;

public interface BugzillaDao {

    List findAllUsers(Importer importer) throws SQLException;

    List findAllProjects(Importer importer) throws SQLException;

    List findAllCategories(Importer importer, ProjectDto project) throws SQLException;

    List findAllOpSys(Importer importer, ProjectDto project) throws SQLException;

    List findAllPlatforms(Importer importer, ProjectDto project) throws SQLException;

    List findAllResolutions(Importer importer, ProjectDto project) throws SQLException;

    List findAllSeverities(Importer importer, ProjectDto project) throws SQLException;

    List findAllStatuses(Importer importer, ProjectDto project) throws SQLException;

    List findAllMilestones(Importer importer, ProjectDto project) throws SQLException;

    List findAllVersions(Importer importer, ProjectDto project) throws SQLException;

    List findAllKeywords(Importer importer, ProjectDto project) throws SQLException;

    /**
     * Takes the target tracker rather than a project, so the returned rows can be turned into
     * items of that tracker.
     */
    List findAllBugsData(Importer importer, TrackerDto bugTracker) throws SQLException;

    List findAllAttachmentsForBug(Importer importer, String bugzillaId) throws SQLException;

    List findAllCommentsForBug(Importer importer, String bugzillaId) throws SQLException;

    List findAllHistoryForBug(Importer importer, String bugzillaId) throws SQLException;

    List findAllDependencies(Importer importer) throws SQLException;

    List findAllDuplicates(Importer importer) throws SQLException;
}
