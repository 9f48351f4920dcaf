package com.oblavel.codebeamer.importer;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.GroupUserRoleDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.sql.SQLException;
import java.util.List;

/**
 * Read-only source of the data to import; every finder takes the id of the project or bug it reads
 * from and may throw SQLException.
 */
public interface BugDao {

	/** Return all users. */
	public List<UserDto> findAllUsers() throws SQLException;

	/** Return all projects. */
	public List<ProjectDto> findAllProjects() throws SQLException;

	/** Return all associations. */
	public List<AssociationDto> findAllAssociations() throws SQLException;

	/** Return the members of the given project. */
	public List<GroupUserRoleDto> findProjectMembers(Integer projectId) throws SQLException;

	/** Returns the matching field choices for the project. */
	public List<String> findProjectFieldChoices(Integer projectId, String fieldName) throws SQLException;

	/** Return the bugs of the given project. */
	public List<TrackerItemDto> findProjectBugs(Integer projectId) throws SQLException;

	/** Return the news of the given project. */
	public List<ForumPostDto> findProjectNews(Integer projectId) throws SQLException;

	/** Return the history of the given bug. */
	public List<TrackerItemRevisionDto> findBugHistory(Integer bugId) throws SQLException;

	/** Return the bug comments for the given bug. */
	public List<ArtifactDto> findBugComments(Integer bugId) throws SQLException;

	/** Return the bug attachments for the given bug. */
	public List<ArtifactDto> findBugAttachments(Integer bugId) throws SQLException;

	/** Return the file content for the given id. */
	public BinaryStreamDto getBugFileContent(Integer fileId) throws SQLException;
}
