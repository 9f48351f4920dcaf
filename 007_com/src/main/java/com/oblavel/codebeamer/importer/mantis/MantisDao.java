/*
 * Reads MantisBT data for the importer through named MyBatis statements, implementing BugDao with
 * one SqlSession call per method. Project-scoped queries take a project id, bug-scoped ones a bug
 * id, and getBugFileContent a file id. Each method passes its key straight to the statement of the
 * same name, except findProjectFieldChoices, which picks one of three statements. Results come
 * back as the persistence DTO types the statements map to, so column-to-property mapping lives in
 * the SQL map, not here.
 */
package com.oblavel.codebeamer.importer.mantis;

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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

public class MantisDao implements BugDao {
    /**
     * Used for every query. This class never opens, commits or closes it, so the caller owns its
     * lifecycle.
     */
    private SqlSession sqlSession;

    public MantisDao(SqlSession sqlMap) {
        this.sqlSession = sqlMap;
    }

    public List<UserDto> findAllUsers() {
        // A null parameter means the statement takes no argument.
        return sqlSession.selectList("findAllUsers", null);
    }

    public List<ProjectDto> findAllProjects() {
        return sqlSession.selectList("findAllProjects", null);
    }

    public List<AssociationDto> findAllAssociations() {
        return sqlSession.selectList("findAllAssociations", null);
    }

    public List<GroupUserRoleDto> findProjectMembers(
        Integer project_id) {
        return sqlSession
            .selectList("findProjectMembers", project_id);
    }

    public List<ForumPostDto> findProjectNews(
        Integer project_id) {
        return sqlSession.selectList("findProjectNews", project_id);
    }

    public List<TrackerLayoutLabelDto> findCustomFields(
        Integer project_id) {
        return sqlSession.selectList("findCustomFields", project_id);
    }

    public List<String> findProjectFieldChoices(Integer project_id,
            String field) {
        // Category and version choices have statements of their own. Any other field name,
        // including null, goes to the generic statement with a map of project_id and field, so
        // field "os" for project 3 sends {project_id=3, field=os}.
        if ("category".equals(field)) {
            return sqlSession.selectList("findProjectCategories",
                    project_id);
        } else if ("version".equals(field)) {
            return sqlSession.selectList("findProjectVersions", project_id);
        } else {
            Map params = new HashMap(4);
            params.put("project_id", project_id);
            params.put("field", field);
            return sqlSession.selectList("findProjectFieldChoices", params);
        }
    }

    public List<TrackerItemDto> findProjectBugs(Integer project_id) {
        return sqlSession.selectList("findProjectBugs", project_id);
    }

    public List<TrackerItemRevisionDto> findBugHistory(Integer bug_id) {
        return sqlSession.selectList("findBugHistory", bug_id);
    }

    public List<ArtifactDto> findBugAttachments(Integer bug_id) {
        return sqlSession.selectList("findBugAttachments", bug_id);
    }

    public BinaryStreamDto getBugFileContent(Integer file_id) {
        // selectOne yields null when no row matches and fails when more than one does. The cast
        // relies on the result type the statement declares.
        return (BinaryStreamDto) sqlSession.selectOne("getBugFileContent",
                file_id);
    }

    public List<ArtifactDto> findBugComments(Integer bug_id) {
        return sqlSession.selectList("findBugComments", bug_id);
    }
}
