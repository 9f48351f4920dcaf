/*
 * Implements BugDao over a Mantis database through an iBATIS SqlMapClient. Each method runs one
 * mapped statement, whose id matches the method name except for category and version choices, and
 * casts the untyped iBATIS result to the declared type. Statement ids must exist in the SQL map
 * loaded into the client. findCustomFields is extra to the interface.
 */
package com.oblavel.codebeamer.importer.mantis;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.importer.BugDao;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.GroupUserRoleDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MantisDao implements BugDao {
	/**
	 * Supplied by the caller and must already hold every statement id used below.
	 */
	private SqlMapClient sqlMap;

	public MantisDao(SqlMapClient sqlMap) {
		this.sqlMap = sqlMap;
	}

	@Override 
	public List<UserDto> findAllUsers() throws SQLException {
		// Passes null because the statement takes no parameter. The cast is unchecked, so a
		// mapping that yields another element type fails only when elements are read.
		return (List<UserDto>) sqlMap.queryForList("findAllUsers", null);
	}

	@Override 
	public List<ProjectDto> findAllProjects() throws SQLException {
		return (List<ProjectDto>) sqlMap.queryForList("findAllProjects", null);
	}
	
	@Override 
	public List<AssociationDto> findAllAssociations() throws SQLException {
		return (List<AssociationDto>) sqlMap.queryForList("findAllAssociations", null);
	}
	
	@Override 
	public List<GroupUserRoleDto> findProjectMembers(Integer project_id) throws SQLException {
		return (List<GroupUserRoleDto>) sqlMap.queryForList("findProjectMembers", project_id);
	}

	@Override 
	public List<ForumPostDto> findProjectNews(Integer project_id) throws SQLException {
		return (List<ForumPostDto>) sqlMap.queryForList("findProjectNews", project_id);
	}
	
	/**
	 * Not part of BugDao, so callers need a MantisDao reference to use it.
	 */
	public List<TrackerLayoutLabelDto> findCustomFields(Integer project_id) throws SQLException {
		return (List<TrackerLayoutLabelDto>) sqlMap.queryForList("findCustomFields", project_id);
	}

	@Override
	public List<String> findProjectFieldChoices(Integer project_id, String field) throws SQLException {
		// Category and version have their own statements, which take only the project id. Any
		// other field name, null included because equals is called on the literal, goes to the
		// generic statement.
		if ("category".equals(field)) {
			return (List<String>) sqlMap.queryForList("findProjectCategories", project_id);
		}
		if ("version".equals(field)) {
			return (List<String>) sqlMap.queryForList("findProjectVersions", project_id);
		}
		// For project 7 and field "priority", the parameter map is {project_id=7, field=priority}.
		// Capacity 4 holds the two entries.
		Map params = new HashMap(4);
		params.put("project_id", project_id);	
		params.put("field", field);
		return (List<String>) sqlMap.queryForList("findProjectFieldChoices", params);
	}

	@Override 
	public List<TrackerItemDto> findProjectBugs(Integer project_id) throws SQLException {
		return (List<TrackerItemDto>) sqlMap.queryForList("findProjectBugs", project_id);
	}

	@Override 
	public List<TrackerItemHistoryEntryDto> findBugHistory(Integer bug_id) throws SQLException {
		return (List<TrackerItemHistoryEntryDto>) sqlMap.queryForList("findBugHistory", bug_id);
	}

	@Override 
	public List<TrackerItemAttachmentDto> findBugAttachments(Integer bug_id) throws SQLException {
		return (List<TrackerItemAttachmentDto>) sqlMap.queryForList("findBugAttachments", bug_id);
	}
	
	@Override
	public BinaryStreamDto getBugFileContent(Integer file_id) throws SQLException {
		// queryForObject returns null when no row matches and throws if the statement returns more
		// than one row.
		return (BinaryStreamDto) sqlMap.queryForObject("getBugFileContent", file_id);
	}
	
	@Override 
	public List<TrackerItemCommentDto> findBugComments(Integer bug_id) throws SQLException {
		return (List<TrackerItemCommentDto>) sqlMap.queryForList("findBugComments", bug_id);
	}

}
