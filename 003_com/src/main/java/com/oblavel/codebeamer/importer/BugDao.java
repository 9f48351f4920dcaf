/*
 * Read-only contract for pulling users, projects, memberships, bugs with their history,
 * attachments and comments, and project news from another bug tracker's database, mapped into this
 * application's DTOs. Project and bug lookups take the source system's numeric ids, and every
 * method may throw SQLException.
 */
package com.oblavel.codebeamer.importer;

import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.GroupUserRoleDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.sql.SQLException;
import java.util.List;

public interface BugDao {
	List<UserDto> findAllUsers() throws SQLException;
	List<ProjectDto> findAllProjects() throws SQLException;
	List<AssociationDto> findAllAssociations() throws SQLException;
	List<GroupUserRoleDto> findProjectMembers(Integer project_id) throws SQLException;
	/**
	 * field picks which list of allowed values is returned for the project.
	 */
	List<String> findProjectFieldChoices(Integer project_id, String field) throws SQLException;
	List<TrackerItemDto> findProjectBugs(Integer project_id) throws SQLException;
	List<ForumPostDto> findProjectNews(Integer project_id) throws SQLException;
	List<TrackerItemHistoryEntryDto> findBugHistory(Integer bug_id) throws SQLException;
	List<TrackerItemAttachmentDto> findBugAttachments(Integer bug_id) throws SQLException;
	/**
	 * file_id comes from an attachment record; returns its stored content as a single object.
	 */
	BinaryStreamDto getBugFileContent(Integer file_id) throws SQLException;
	List<TrackerItemCommentDto> findBugComments(Integer bug_id) throws SQLException;
}
