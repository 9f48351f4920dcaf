/*
 * Reads users, projects, bugs and their related records from a Mantis database through an iBatis
 * SQL map, as the importer's BugDao. Each method runs one named mapped statement and passes the
 * project, bug or file id as its parameter, so every statement name used here must exist in the
 * SQL map that MantisImporter loads. Apart from the SqlMapClient, no state is kept, and any
 * SQLException goes straight to the caller.
 */
package com.oblavel.codebeamer.importer.mantis;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.importer.BugDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.GroupUserRoleDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A DAO implementation reading data from the MantisBT database.
 *
 */
public class MantisDao implements BugDao {

    /**
     * iBatis SQL map client.
     */
    private SqlMapClient sqlMap;

    /**
     * Creates a new DAO.
     * @param sqlMap iBatis SQL map
     */
    public MantisDao(SqlMapClient sqlMap) {
        // MantisImporter passes its statically cached client here, so all of its DAOs share one
        // SQL map.
        this.sqlMap = sqlMap;
    }

    /*
     *  (non-Javadoc)
     * @see com.oblavel.codebeamer.importer.BugDao#findAllUsers()
     */
    public List<UserDto> findAllUsers() throws SQLException {
        // The statement takes no parameter, so null is passed; the element type of the list is
        // unchecked and depends on the statement's result map.
        return sqlMap.queryForList("findAllUsers", null);
    }

    /*
     *  (non-Javadoc)
     * @see com.oblavel.codebeamer.importer.BugDao#findAllProjects()
     */
    public List<ProjectDto> findAllProjects() throws SQLException {
        return sqlMap.queryForList("findAllProjects", null);
    }

    /*
     *  (non-Javadoc)
     * @see com.oblavel.codebeamer.importer.BugDao#findAllAssociations()
     */
    public List<AssociationDto> findAllAssociations() throws SQLException {
        return sqlMap.queryForList("findAllAssociations", null);
    }

    /*
     *  (non-Javadoc)
     * @see com.oblavel.codebeamer.importer.BugDao#findProjectMembers(java.lang.Integer)
     */
    public List<GroupUserRoleDto> findProjectMembers(Integer project_id)
            throws SQLException {
        return sqlMap.queryForList("findProjectMembers", project_id);
    }

    /*
     *  (non-Javadoc)
     * @see com.oblavel.codebeamer.importer.BugDao#findProjectNews(java.lang.Integer)
     */
    public List<ForumPostDto> findProjectNews(Integer project_id)
            throws SQLException {
        return sqlMap.queryForList("findProjectNews", project_id);
    }

    /*
     *  (non-Javadoc)
     * @see com.oblavel.codebeamer.importer.BugDao#findCustomFields(java.lang.Integer)
     */
    public List<TrackerLayoutLabelDto> findCustomFields(Integer project_id)
            throws SQLException {
        // MantisImporter treats a row with a non-blank max value as a choice field whose options
        // are separated by '|'. It makes every other row a text custom field.
        return sqlMap.queryForList("findCustomFields", project_id);
    }

    /*
     *  (non-Javadoc)
     * @see com.oblavel.codebeamer.importer.BugDao#findProjectFieldChoices(java.lang.Integer, java.lang.String)
     */
    public List<String> findProjectFieldChoices(Integer project_id,
            String field) throws SQLException {
        // Category and version each have a dedicated statement; any other field name goes to the
        // generic statement.
        if ("category".equals(field)) {
            return sqlMap.queryForList("findProjectCategories", project_id);
        } else if ("version".equals(field)) {
            return sqlMap.queryForList("findProjectVersions", project_id);
        } else {
            // The keys project_id and field must match the names the statement refers to; for
            // example, field "priority" and project 3 give {project_id=3, field=priority}.
            Map params = new HashMap<String, Object>(4);
            params.put("project_id", project_id);
            params.put("field", field);
            return sqlMap.queryForList("findProjectFieldChoices", params);
        }
    }

    /*
     *  (non-Javadoc)
     * @see com.oblavel.codebeamer.importer.BugDao#findProjectBugs(java.lang.Integer)
     */
    public List<TrackerItemDto> findProjectBugs(Integer project_id)
            throws SQLException {
        return sqlMap.queryForList("findProjectBugs", project_id);
    }

    /*
     *  (non-Javadoc)
     * @see com.oblavel.codebeamer.importer.BugDao#findBugHistory(java.lang.Integer)
     */
    public List<TrackerItemRevisionDto> findBugHistory(Integer bug_id)
            throws SQLException {
        return sqlMap.queryForList("findBugHistory", bug_id);
    }

    /*
     *  (non-Javadoc)
     * @see com.oblavel.codebeamer.importer.BugDao#findBugAttachments(java.lang.Integer)
     */
    public List<ArtifactDto> findBugAttachments(Integer bug_id)
            throws SQLException {
        return sqlMap.queryForList("findBugAttachments", bug_id);
    }

    /*
     *  (non-Javadoc)
     * @see com.oblavel.codebeamer.importer.BugDao#getBugFileContent(java.lang.Integer)
     */
    public BinaryStreamDto getBugFileContent(Integer file_id)
            throws SQLException {
        // queryForObject returns null when no row matches and throws when more than one row does;
        // the cast needs a result map that builds a BinaryStreamDto.
        return (BinaryStreamDto) sqlMap.queryForObject("getBugFileContent",
                file_id);
    }

    /*
     *  (non-Javadoc)
     * @see com.oblavel.codebeamer.importer.BugDao#findBugComments(java.lang.Integer)
     */
    public List<ArtifactDto> findBugComments(Integer bug_id)
            throws SQLException {
        // Comments come back as ArtifactDto, the same type as attachments; only the statement
        // tells them apart.
        return sqlMap.queryForList("findBugComments", bug_id);
    }

}
