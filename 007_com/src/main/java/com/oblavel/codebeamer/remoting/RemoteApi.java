package com.oblavel.codebeamer.remoting;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactAccessLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactAccessStatsDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactCommentDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.BuildLogDto;
import com.oblavel.codebeamer.persistence.dto.BuildStatsDto;
import com.oblavel.codebeamer.persistence.dto.EntityLabelDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ForumStatsDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEditingContext;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserTrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageCommentDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.WorkingSetDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.remoting.bean.ServerInfo;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.servlet.docs.DocumentSccException;
import com.oblavel.codebeamer.servlet.docs.ObjectNotExistsException;

import java.io.Serializable;
import java.rmi.Remote;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * The main entry point of the CodeBeamer Remote API.
 */
public interface RemoteApi extends Remote {

	/**
	 * Returns information about the server.
	 */
	ServerInfo getServerInfo();

    /**
	 * Starts a new session for the given user.
	 *
	 * @return the session identifier
	 */
	String login(String userName, String password);

	/**
	 * Closes the session.
	 */
	void logout(String sessionId);

	/**
	 * Returns the information about the user owning the current session or null if the session id is invalid.
	 */
	UserDto getSessionUser(String sessionId);

	/**
	 * Returns the sessionId of the user logged into CB through a ServletRequest with the provided request Id or null if the sessionId does not exist.
	 */
	String getSessionLastRequestId(String sessionId);

	/**
	 * Creates a new user with the given password and with an optional group.
	 *
	 * <p>The following fields are required only: {@link UserDto#getName()}, {@link UserDto#getLoginName()}, {@link UserDto#getInitPassword()}</p>
	 *
	 * @return the CodeBeamer ID of the new user object
	 *
	 * @throws AccessRightsException if the logged-in user does not have the access rights to create a new user
	 */
	UserDto createUser(String sessionId, UserDto user, String initPassword) throws ChangeVetoedException;

	/**
	 * Deletes the given user (either by marking it as removed or by physical deletion).
	 *
	 * @throws AccessRightsException if the logged-in user does not have the access rights to delete the user
	 */
	void deleteUser(String sessionId, Integer userId) throws ChangeVetoedException;

	/**
	 * Updates the given user with the new values. The password will be not changed.
	 *
	 * @throws AccessRightsException if the logged-in user does not have the access rights to edit the given user
	 */
	void updateUser(String sessionId, UserDto user) throws AccessRightsException, ChangeVetoedException;

	/**
	 * Returns all users (regardless of their removed flag)
	 *
	 * @return the list of the found users; does not include removed users
	 */
	UserDto[] findAllUsers(String sessionId);

	/**
	 * Returns the details of the given user
	 *
	 * @return the found user or null
	 */
	UserDto findUserById(String sessionId, Integer userId);

	/**
	 * Returns the details of the given users
	 *
	 * @return the found users or an empty list
	 */
	UserDto[] findUsersByIds(String sessionId, Integer[] userIds);

	/**
	 * Returns the users belonging to the given project.
	 *
	 * @return the found users or an empty list
	 */
	UserDto[] findUsersByProject(String sessionId, Integer projectId, boolean includeLinkedRoles);

	/**
	 * Creates a new project with the given owner. The following fields are required only: {@link ProjectDto#getName()}, {@link ProjectDto#getScreenName}
	 *
	 * @return the CodeBeamer ID of the new user object
	 *
	 * @throws AccessRightsException if the logged-in user does not have the access rights to create a new project
	 */
	ProjectDto createProject(String sessionId, ProjectDto project) throws AccessRightsException, ChangeVetoedException;

	/**
	 * Copies a project from a template.
	 *
	 * @param newProject the project object to be created
	 * @param projectTemplateId the ID of the project template (may be null)
	 *
	 * @throws AccessRightsException if the logged-in user does not have the access rights to create a new project
	 */
	ProjectDto createProjectFromTemplate(String sessionId, ProjectDto newProject, Integer projectTemplateId) throws AccessRightsException, ChangeVetoedException;

	/**
	 * Deletes the given project (either by marking it as removed or by physical deletion).
	 *
	 * @throws AccessRightsException if the logged-in user does not have the access rights to delete the project
	 */
	void deleteProject(String sessionId, Integer projectId) throws AccessRightsException, ChangeVetoedException;


	/**
	 * Edits the given project; only the following fields may change: {@link ProjectDto#getName()}, {@link ProjectDto#getTitle()}, {@link ProjectDto#getDescription()}, {@link ProjectDto#getHompageUrl()},
	 * {@link ProjectDto#getScreenName()}
	 *
	 * @throws AccessRightsException if the logged-in user does not have the access rights to edit the given project
	 */
	void updateProject(String sessionId, ProjectDto project) throws AccessRightsException, ChangeVetoedException;

	/**
	 * Returns the project options for the project
	 */
	ProjectPreferencesDto getProjectPreferences(String sessionId, Integer projectId);

	/**
	 * Sets the project options for the project
	 */
	void setProjectPreferences(String sessionId, ProjectPreferencesDto preferences) throws AccessRightsException;

	/**
	 * Returns all projects (regardless of their removed flag)
	 *
	 * @return the list of the found projects; does not include removed projects
	 */
	ProjectDto[] findAllProjects(String sessionId);

	/**
	 * Returns the details of the given project
	 *
	 * @return the found project or null
	 */
	ProjectDto findProjectById(String sessionId, Integer projectId);

	/**
	 * Returns the details of the given project
	 *
	 * @return the found project or null
	 */
	ProjectDto findProjectByName(String sessionId, String projectName);


	/**
	 * Adds the user to the given role in the given project
	 *
	 * @param userId must not be null
	 * @param projectId must not be null
	 * @throws IllegalArgumentException if the value of any of the properties is not valid
	 * @throws AccessRightsException if the logged-in user does not have the right to edit the given user
	 */
	void addUserToRole(String sessionId, Integer userId, Integer projectId, Integer roleId) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException;

	/**
	 * Removes the user from the given role in the given project. If the logged-in user is removed from the administrator role, he will not have the "edit project" permission anymore.
	 * In this case, the current session is not affected, and the role is not removed. For the new session, however, the user will have no longer the "edit project" permission.
	 *
	 * @param userId must not be null
	 * @param projectId must not be null
	 * @throws IllegalArgumentException if the value of any of the properties is not valid
	 * @throws AccessRightsException if the logged-in user does not have the right to edit the given user
	 */
	void removeUserFromRole(String sessionId, Integer userId, Integer projectId, Integer roleId) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException;

	/**
	 * Sets the project roles the user has in the given project. This will remove all user roles except the username mapping.
	 *
	 * @param userId must not be null
	 * @param projectId must not be null
	 * @throws IllegalArgumentException if the value of any of the properties is not valid
	 * @throws AccessRightsException if the logged-in user does not have the right to edit the given user
	 */
	void setUserProjectRoles(String sessionId, Integer userId, Integer projectId, Integer[] roleId) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException;

	/**
	 * Returns the possible roles on the given project
	 */
	RoleDto[] findRolesByProject(String sessionId, Integer projectId);

	/**
	 * Returns the possible roles of the given user on the given project
	 */
	RoleDto[] findRolesByProjectAndUser(String sessionId, Integer projectId, Integer userId);

	/**
	 * Returns the permission with the given name
	 */
	PermissionDto findPermissionByName(String sessionId, String permissionName);

	/**
	 * Returns the permissions with the given names
	 */
	PermissionDto[] findPermissionsByNames(String sessionId, String[] permissionNames);

	/**
	 * Returns if the current user has the permission with the given name
	 */
	boolean hasUserPermission(String sessionId, Integer permissionId);

	/**
	 * Returns if the current user has the permission on the given entity with the given name
	 */
	boolean hasUserPermissionOnEntity(String sessionId, Integer permissionId, Integer entityTypeId, Integer entityId);

	/**
	 * Returns all permissions of the current user
	 */
	PermissionDto[] findUserPermissions(String sessionId);

	/**
	 * Returns permissions of the user on the given entity
	 */
	PermissionDto[] findUserPermissionsByEntity(String sessionId, Integer entityTypeId, Integer entityId);

	/**
	 * Creates a new document/folder with the given owner. The following fields are required only: {@link ArtifactDto#getName()}, {@link ArtifactDto#getProjectId()}
	 *
	 * @return the CodeBeamer ID of the new document/folder object
	 *
	 * @throws AccessRightsException if the logged-in user does not have the access rights to create a new document/folder
	 */
	ArtifactDto createArtifact(String sessionId, ArtifactDto artifact) throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException;

	/**
	 * Creates a new folder type of document object and attaches the byte array to it with the given file type. The following fields are
	 * required only: {@link ArtifactDto#getName()}, {@link ArtifactDto#getProjectId()}
	 *
	 * @return the CodeBeamer ID of the new folder object
	 * @throws AccessRightsException if the logged-in user does not have the access rights to create a new folder
	 */
	ArtifactDto createArtifactWithBody(String sessionId, ArtifactDto artifact, BinaryStreamDto body) throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException;

	/**
	 * Edits the given document/folder; only the following fields may change: {@link ArtifactDto#getName()}, {@link ArtifactDto#getDescription()}, {@link ArtifactDto#getProjectId()}, {@link ArtifactDto#getParentId()},
	 * {@link ArtifactDto#isFolder()}
	 *
	  * @throws AccessRightsException if the logged-in user does not have the access rights to edit the given document/folder
	 */
	void updateArtifact(String sessionId, ArtifactDto artifact) throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException;

	/**
	 * Edits the given document/folder and the body type the same way as updateArtifact only this method also clears the folder's body
	 * @param sessionId
	 * @param artifact
	 * @param body
	 * @throws AccessRightsException
	 * @throws ChangeVetoedException
	 */
	void updateArtifactAndBody(String sessionId, ArtifactDto artifact, BinaryStreamDto body) throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException;

	/**
     * Attaches the byte array to the given document object
     * @throws AccessRightsException if the logged-in user does not have the access rights to edit the given document
     */
    void updateArtifactBody(String sessionId, Integer artifactId, BinaryStreamDto body, String comment, String checksum) throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException;

    /**
     * Deletes the given document/folder (either by marking it as removed or by physical deletion).
    *
     * @throws AccessRightsException if the logged-in user does not have the access rights to delete the document
     */
	void deleteArtifact(String sessionId, Integer artifactId) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException;

    /**
     * Creates a new document object and uploads the byte array to the document management system
     *
     * @return the CodeBeamer ID of the new document object
     *
     * @throws DocumentSccException if the document cannot be created or uploaded to the document management system
     * @throws AccessRightsException if the logged-in user does not have the access rights to create a new document
     */
	ArtifactDto createAndUploadArtifact(String sessionId, ArtifactDto artifact, byte[] content, String comment, String commentFormat) throws AccessRightsException, ArtifactNameConflictException, DocumentSccException, ChangeVetoedException;

    /**
     * Uploads the byte array to the document management system
     *
     * @throws DocumentSccException if the document's content cannot be uploaded to the document management system
     * @throws AccessRightsException if the logged-in user does not have the access rights to edit the given document
     */
	void uploadArtifact(String sessionId, Integer artifactId, byte[] content, String comment, String commentFormat, String checksum) throws AccessRightsException, ArtifactNameConflictException, DocumentSccException, ChangeVetoedException;

    /**
     * Uploads the byte array to the document management system. The file is saved into a special folder on the server, so it can be
     * referenced in a subsequent call to {@link #updateArtifact} or {@link #createArtifact}.
     *
     * @throws DocumentSccException if the document's content cannot be uploaded to the document management system
     * @throws AccessRightsException if the logged-in user does not have the access rights to edit the content of the given document
     */
	void uploadArtifactTemporary(String sessionId, Integer artifactId, BinaryStreamDto body, String checksum) throws DocumentSccException, AccessRightsException;

    /**
     * Downloads the byte array from the document management system
     *
     * @throws DocumentSccException if the document's content cannot be downloaded from the document management system
     */
	byte[] downloadArtifact(String sessionId, Integer artifactId) throws DocumentSccException;

	/**
	 * Downloads the byte array from the document management system
	 *
	 * @throws DocumentSccException if the document's content cannot be downloaded from the document management system
	 */
	byte[] downloadArtifactRevision(String sessionId, Integer artifactId, Object identifier) throws DocumentSccException;

    /**
     * Returns all top-level documents of the given project, sorted by name
     *
     * @return the list of the found documents; does not include removed artifacts
     */
	ArtifactDto[] findTopArtifactsByProject(String sessionId, Integer projectId);

	/**
	 * Returns all documents with the given parent, sorted by name
	 *
	 * @return the list of the found documents; does not include removed artifacts
	 */
	ArtifactDto[] findArtifactsByParentArtifact(String sessionId, Integer ParentId);

	/**
     * Returns the details of the given document
     *
     * @return the found document or null
     */
	ArtifactDto findArtifactById(String sessionId, Integer artifactId);

	/**
	 * Returns the revisions of the given document
	 *
	 * @return the found revisions or empty array if no revisions found
	 * @throws ObjectNotExistsException in case documentId does not exists
	 */
	ArtifactDto[] findArtifactRevisions(String sessionId, Integer artifactId);

	/**
     * Returns the history entries of the given document
     *
     * @return the found document history entries or empty array
     */
	ArtifactHistoryEntryDto[] findArtifactHistory(String sessionId, Integer artifactId);

	/**
	 * Returns the history entries of the given document between fromTime and toTime
	 *
	 * @return the found document history entries or an empty array
	 */
	ArtifactAccessLogEntryDto[] findArtifactAccessLog(String sessionId, Integer artifactId, Integer[] userIds, Date fromTime, Date toTime, int pageNo, int pageSize);

	/**
	 * Returns access counters for the given document and user
	 *
	 * @return the found document access stats data
	 */
	ArtifactAccessStatsDto findAccessStatsByArtifact(String sessionId, Integer artifactId);

	/**
     * Returns the content of the given document
     *
     * @return the found document content or an empty blob
     */
	BinaryStreamDto getArtifactBody(String sessionId, Integer artifactId);

	/**
	 * Returns the content of the given document revision
	 *
	 * @return the found document revision content or an empty blob
	 */
	BinaryStreamDto getArtifactRevisionBody(String sessionId, Integer artifactId, Integer revision);

	/**
     * Locks/unlocks the given document
     *
     * @return if the document could be locked with the desired state or not
     */
	boolean setArtifactLock(String sessionId, Integer artifactId, boolean lock);

	/**
     * Locks/unlocks the given document: if hard, the lock stays until unlocked, otherwise it expires 30 minutes
     * after the last update; only a hard unlock removes a hard lock
     *
     * @return if the document could be locked with the desired state or not
     */
	boolean setArtifactLock(String sessionId, Integer artifactId, boolean lock, boolean hard);

	/**
	 * Returns all comments of the given document, sorted by creation time
	 *
	 * @return the list of the found documents; does not include removed artifacts
	 */
	ArtifactDto[] findArtifactComments(String sessionId, Integer artifactId);

	/**
	 * Creates a new comment on a document or wiki page. The following fields are required only: {@link WikiPageCommentDto#getAboutNode()}, {@link WikiPageCommentDto#getText()}
	 *
	 * NOTE: the user needs "Discuss Document" permissions on the given document
	 *
	 * @return the CodeBeamer ID of the new comment
	 */
	ArtifactCommentDto createArtifactComment(String sessionId, ArtifactCommentDto artifactComment);

	/**
	 * Deletes the given comment (either by marking it as removed or by physical deletion).
	 */
	void deleteArtifactComment(String sessionId, Integer artifactCommentId);

	/**
	 * Updates the given reply comment.
	 */
	void updateArtifactComment(String sessionId, ArtifactCommentDto artifactComment);

	/**
	 * Returns the given artifact comment element
	 *
	 * @return the found artifact comment object or null
	 */
	ArtifactCommentDto findArtifactCommentById(String sessionId, Integer artifactCommentId);

	/**
	 * Returns the comments of the given document, sorted by creation date
	 *
	 * @return the found comments (sorted by id) or an empty array
	 */
	ArtifactCommentDto[] findArtifactCommentsByArtifactId(String sessionId, Integer artifactId);

	/*
	 * Returns the attached binary file of the given artifact comment
	 *
	 * @return the blob found or an empty Blob
	 */
	BinaryStreamDto loadArtifactCommentBlob(String sessionId, Integer artifactCommentId);

	/**
	* Attaches a binary file (given as a byte array) to the given comment.
	* NOTE: There may be at most one attachment per comment.
	*
	*/
	void saveArtifactCommentBlob(String sessionId, Integer artifactCommentId, BinaryStreamDto blob);

    /**
     * Creates a new tracker with the given owner. The following fields are required only: {@link TrackerDto#getName()}, {@link TrackerDto#getProjectId()}, {@link TrackerDto#getExternalId()}
     *
     * @return the CodeBeamer ID of the new tracker
     * @throws IllegalArgumentException if the name is missing or invalid, or the {@link TrackerDto#getTrackerKey()} is missing (or it should be default)
     * @throws AccessRightsException if the logged-in user does not have the access rights to create a new tracker
     */
	TrackerDto createTracker(String sessionId, TrackerDto newTracker) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException;

    /**
     * Copies a tracker from a template.
     * @param newTracker the tracker object to be created
     * @param trackerTemplateId the ID of the tracker template
     * @throws IllegalArgumentException if the name is missing or invalid, or the {@link TrackerDto#getTrackerKey()} is missing (or it should be default)
     * @throws AccessRightsException if the logged-in user does not have the access rights to create a new tracker
     */
	TrackerDto createTrackerFromTemplate(String sessionId, TrackerDto newTracker, Integer trackerTemplateId) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException;

	/**
	 * Deletes the given tracker.
	 *
	 * @throws IllegalArgumentException if the value of any of the properties is not valid
	 * @throws AccessRightsException if the logged-in user does not have the access rights to delete the project
	 */
	void deleteTracker(String sessionId, Integer trackerId) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException;

	/**
	 * Edits the given tracker; only the following fields may change: {@link TrackerDto#getName()}, {@link TrackerDto#getDescription()}, {@link TrackerDto#getWorkflow()}
	 *
	 * @throws IllegalArgumentException if the value of any of the properties is not valid
	 * @throws AccessRightsException if the logged-in user does not have the access rights to edit the given tracker
	 */
	void updateTracker(String sessionId, TrackerDto tracker) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException;

	/**
	 * Returns all trackers
	 *
	 * @return the found trackers or an empty list
	 */
	TrackerDto[] findAllTrackers(String sessionId);

	/**
	 * Returns the details of the given tracker
	 *
	 * @return the found tracker or null
	 */
	TrackerDto findTrackerById(String sessionId, Integer trackerId);

	/**
	 * Returns the details of the given trackers
	 *
	 * @return the found trackers or an empty list
	 */
	TrackerDto[] findTrackersByIds(String sessionId, Integer[] trackerIds);

	/**
     * Returns the trackers of the given project
     *
     * @return the found trackers or an empty list
	 */
	TrackerDto[] findTrackersByProject(String sessionId, Integer projectId);

    /**
     * Updates the layout of the given tracker. Existing links to other trackers will be unchanged.
     *
     * @throws AccessRightsException if the logged-in user does not have the access rights to update the tracker layout
     */
	void updateTrackerLayout(String sessionId, TrackerLayoutDto trackerLayout) throws AccessRightsException;

    /**
     * Returns the layout of the given tracker.
     *
     * @return the tracker layout, or null if not found
     */
	TrackerLayoutDto findTrackerLayout(String sessionId, Integer trackerId);

    /**
     * Returns the layout of the given tracker in the given status.
     *
     * @param trackerId the tracker to load layout for
     * @param statusId the status to load layout for
     * @return the tracker layout, or null if not found
     */
	TrackerLayoutDto getTrackerStatusLayout(String sessionId, Integer trackerId, Integer statusId);

	/**
	 * Saves the choice options in the choice field identified by the given field of the first item in the list. The first item in the list must not be
	 * null and must have values for {@link TrackerChoiceOptionDto#getTrackerId()} and
	 * {@link TrackerChoiceOptionDto#getTrackerFieldId()}; the rest of the items in the list must have the same values.
	 *
	 * @throws AccessRightsException if the logged-in user does not have the access rights to update the tracker's fields
	 */
	void setTrackerChoiceOptions(String sessionId, List<TrackerChoiceOptionDto> choiceOptions) throws AccessRightsException;

	/**
	 * Deletes all choice options of the given choice field.
	 *
	 * TODO remotebean: rename trackerFieldId to trackerChoiceFieldId
	 *
	 * @throws AccessRightsException if the logged-in user does not have the access rights to update the tracker's fields
	 */
	void deleteTrackerChoiceOptions(String sessionId, Integer trackerFieldId) throws AccessRightsException;

	/**
	 * Returns all choice options of the given choice field ("fieldId") of the given tracker ("trackerId").
	 *
	 * @return the choice options or an empty array
	 */
	TrackerChoiceOptionDto[] findTrackerChoiceOptions(String sessionId, Integer trackerId, Integer fieldId);

	/**
	 * Returns the possible values for the given tracker reference field.
	 *
	 * @throws AccessRightsException if the logged-in user does not have the access rights to get the values
	 */
	ReferableDto[] findPossibleReferenceFieldValues(String sessionId, Integer trackerId, Integer referenceFieldId) throws AccessRightsException;

	/**
	 * Returns the tracker statistics of the tracker
	 *
	 * @return the tracker statistics or an empty object
	 */
	TrackerStatsDto findStatsByTrackerId(String sessionId, Integer trackerId);

	/**
	 * Initializes a new tracker item object (not persisted to the database yet).
	 *
	 * @param trackerId the tracker to create the item for
	 * @return the new, unpersisted tracker item (other fields may only be used for UI rendering)
	 */
	TrackerItemEditingContext initializeNewTrackerItem(String sessionId, Integer trackerId, Integer parentId) throws IllegalArgumentException, AccessRightsException;

	/**
	 * Creates a new tracker item with the given owner. The following fields are required only: {@link TrackerItemDto#getName()}, {@link TrackerItemDto#getTrackerId()}
	 *
     * @return the updated item
     * @throws IllegalArgumentException if the user input is not valid
     * @throws ChangeVetoedException if there is any validation error ("optimistic lock", "project frozen", "mandatory comment", "validation error"...)
	 * @throws AccessRightsException if the logged-in user does not have the access rights to create a new tracker item
	 * @throws TimeoutException
	 */
	TrackerItemDto createTrackerItem(String sessionId, TrackerItemDto item) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException;

	/**
	 * Creates a new tracker item issue with the given owner and an already uploaded attachment.
	 *
	 * @return the CodeBeamer ID of the new tracker(item) object
	 * @throws IllegalArgumentException if the user input is not valid
	 * @throws AccessRightsException if the logged-in user does not have the access rights to create a new tracker item
	 */
	TrackerItemDto createTrackerItem(String sessionId, TrackerItemDto item, ArtifactDto attachment, BinaryStreamDto permissions[]) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException;

	/**
	 * Returns the possible transitions of a tracker item with respect to its current state.
	 *
	 * @param trackerItemId the tracker item to find possible transitions for
	 */
	WorkflowTransitionDto[] getPossibleTrackerItemTransitions(String sessionId, Integer trackerItemId);

	/**
	 * Returns a tracker item context that contains all necessary information to edit the given tracker item.
	 *
	 * The context does not contain the tracker item, you need to get it in a separate transaction to avoid database locks.
	 *
	 * @throws IllegalArgumentException if the user input is not valid
	 * @throws AccessRightsException if the logged-in user does not have the access rights to edit the tracker
	 */
	TrackerItemEditingContext initializeTrackerItemEditing(String sessionId, Integer trackerItemId);

	/**
	 * Returns the rendering context required to show the UI entities for the given workflow transition on the given tracker item.
	 */
	TrackerItemEditingContext initializeTrackerItemTransition(String sessionId, Integer trackerItemId, Integer workflowActionId) throws IllegalArgumentException, AccessRightsException;

	/**
	 * Updates the given tracker items in a batch operation (via drag&drop or data import).
	 *
	 * @param items the tracker items to be updated
	 * @throws IllegalArgumentException if the user input is not valid
	 * @throws AccessRightsException if the logged-in user does not have the access rights to edit any of the tracker items
	 * @throws TimeoutException
	 */
	void updateTrackerItems(String sessionId, TrackerItemDto[] items) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException;

	/**
	 * Updates the given tracker item by only those parameters passed in  the {@link TrackerItemDto} object.
	 *
	 * TODO remotebean: implement the logic described below
	 * <p>The {@link TrackerItemDto#getTrackerId()} parameter will be ignored for tracker item update.</p>
	 *
	 * @return the updated item
	 *
	 * @throws IllegalArgumentException if the user input is not valid
	 * @throws ChangeVetoedException if there is any validation error ("optimistic lock", "project frozen", "mandatory comment", "validation error"...)
	 * @throws AccessRightsException if the logged-in user does not have the access rights to edit the given tracker item
	 * @throws TimeoutException
	 */
	TrackerItemDto updateTrackerItem(String sessionId, TrackerItemDto item) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException;

	/**
	 * Updates the given tracker item, including adding a comment and attaching a file attachment to it.
	 *
	 * <p>The tracker item can be updated if all of the following conditions are satisified:</p>
	 * <ul>
	 * <li>The user has sufficient rights for the status transition between the old and new status (invisible fields must be ignored!).</li>
	 * <li>The user has sufficient rights to update the individual fields of the tracker items as well. In particular,</li>
	 * <li>The user has sufficient rights to edit every tracker item layout field that can be modified in the given status.</li>
	 * <li>The user has the modify rights on the "Lock time remaining" field of the tracker item if the max lock time is set in the properties.</li>
	 * <li>Help text is not changed for any layout field that is beyond read only.</li>
	 * <li>Mandatory comment or mandatory commit is NOT violated for *any* modified property, NOT only the modified ones!</li>
	 * <li>Branch association for every repository (if present) is valid.</li>
	 * <li>The optimistic lock is not violated.</li>
	 * <li>The project of the tracker item is not frozen or the user has "Modify items" permission.</li>
	 * </ul>
	 *
	 * @param item The tracker item to be updated.
	 * @param comment An optional comment (its description and format) for item, or null
	 * @param attachments Optional files to attach to the item, or null
	 *
	 * @throws IllegalArgumentException if the user input is not valid
	 * @throws ChangeVetoedException if there is any validation error ("optimistic lock", "project frozen", "mandatory comment", "validation error"...)
	 * @throws AccessRightsException if the logged-in user does not have the access rights to edit the given tracker item
	 * @throws TimeoutException
	 */
	TrackerItemDto updateTrackerItem(String sessionId, TrackerItemDto item, ArtifactDto comment, BinaryStreamDto[] attachments) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException;

	/**
	 * Marks the given tracker item modified by the current user without changing any of its properties.
	 * This effectively updated its modification timestamp alone.
	 * @param item
	 */
	void updateTrackerItemAsModified(String sessionId, TrackerItemDto item) throws IllegalArgumentException, AccessRightsException;

	/**
	 * Attach the given files to an existing tracker item.
	 *
	 * @param trackerItemId The tracker item to be updated.
	 * @param newAttachments Attachments for item, or null
	 * @param newAttachedPermissions Custom access permissions to newAttachment, or null to copy from the tracker item.
	 * @return the tracker item itself
	 * @throws IllegalArgumentException if the user input is not valid
	 * @throws ChangeVetoedException if there is any validation error ("optimistic lock", "project frozen", "mandatory comment", "validation error"...)
	 * @throws AccessRightsException if the logged-in user does not have the access rights to edit the given tracker item
	 */
	 TrackerItemDto addUpdTrackerItemAttachments(String sessionId, Integer trackerItemId, ArtifactDto artifactTemplateForNames, BinaryStreamDto[] newAttachments, AccessPermissionDto[] newAttachedPermissions) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException;

	 /**
	  * Removes the given attachments from an existing tracker item.
	  *
	  * @return the tracker item itself
	  */
	 TrackerItemDto removeTrackerItemAttachments(String sessionId, Integer trackerItemId, Integer[] attachmentsToRemove) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException;

	 /**
	  * Returns an attachment as a BinaryStreamDto (body and artifactId of the attachment)
	  * @param sessionId the session id
	  */
	 BinaryStreamDto getTrackerItemAttachment(String sessionId, Integer itemId, Integer attachmentId) throws IllegalArgumentException, AccessRightsException;

	/**
	 * Removes the given tracker item (either by marking it as removed or by physical deletion).
	 *
	 * @throws IllegalArgumentException if the value of any of the properties is not valid
	 * @throws ChangeVetoedException
	 * @throws AccessRightsException if the logged-in user does not have the access rights to delete the project
	 * @throws TimeoutException
	 */
	void removeTrackerItem(String sessionId, Integer trackerItemId) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException;

	/**
	 * Removes the given tracker item (either by marking it as removed or by physical deletion).
	 *
	 * @throws IllegalArgumentException if the value of any of the properties is not valid
	 * @throws ChangeVetoedException
	 * @throws AccessRightsException if the logged-in user does not have the access rights to delete the project
	 * @throws TimeoutException
	 */
	void deleteTrackerItem(String sessionId, Integer trackerItemId) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException;

	/**
	 * Returns all tracker items that belong to the current user
	 *
	 * @return the found tracker items or an empty list
	 */
	TrackerItemDto[] findAllUserTrackerItems(String sessionId);

	/**
	 * Returns all tracker items in the given tracker
	 * @return the found tracker items or an empty array
	 */
	TrackerItemDto[] findTrackerItemsByTrackerId(String sessionId, Integer trackerId);

	/**
	 * Returns all tracker items in the given trackers, matching the given filters.
	 *
	 * @param orFilters a filter, so that only items with any of the given trackerPropertyTypeNames and
	 *        values will be returned, or null
	 * @param andFilters a filter, so that only items with all of the given trackerPropertyTypeNames and
	 *        values will be returned, or null
	 * @return the found tracker items or an empty array
	 */
	TrackerItemDto[] findTrackerItemsByFilter(String sessionId, Integer[] trackerIds, Map<Integer, Collection<String>> orFilters, Map<Integer, Collection<String>> andFilters, Date changedSince, int page, int pageSize);


	/**
	 * Returns the given tracker item (considering only "top level" trackers).
	 * @return the found tracker item or null
	 */
	TrackerItemDto findTrackerItemById(String sessionId, Integer trackerItemId);

	/**
	 * Returns the given tracker items in this order (considering only "top level" trackers).
	 * @return the found tracker items or null
	 */
	TrackerItemDto[] findTrackerItemsByIds(String sessionId, Integer[] trackerItemIds);

	/**
	 * Returns all tracker items in the given tracker that belong to the given user
	 *
	 * @return the found tracker items or an empty array
	 */
	TrackerItemDto[] findTrackerItemsByTrackerIdAndUserId(String sessionId, Integer trackerId, Integer userId);

	/**
	 * FIXME this method is inefficient as it queries the database for a tracker item by id for each version id. Further optimizations
	 * are possible by creating a tracker item history query and selecting the tracker items using the ids of the history entries
	 * to find the first snapshot of every tracker item. Multiple iterations of the history are not necessary either.
	 *
	 * Returns the tracker items in the given versions.
	 *
	 * @return the found tracker items or an empty array
	 */
	TrackerItemDto[] findTrackerItemsByVersion(String sessionId, Integer versionId);

	/**
	 * Returns the related issues of the given tracker item.
	 *
	 * @return the found tracker items or an empty array
	 */
	TrackerItemDto[] findRelatedIssues(String sessionId, Integer issueId);

	/**
	 * Creates a new item history entry
	 */
	void createTrackerItemHistoryEntry(String sessionId, TrackerItemHistoryEntryDto historyEntry);

	/**
	 * Batch creates new item history entries
	 */
	void createTrackerItemHistory(String sessionId, TrackerItemHistoryEntryDto[] historyEntries);

	/**
	 * Returns the history entries of the given tracker item, ordered by version
	 *
	 * @return the found tracker item history entries or an empty array; defuncted entries or entries on removed trackers are not considered
	 */
	TrackerItemHistoryEntryDto[] findTrackerItemHistory(String sessionId, Integer trackerItemId);

	/**
	 * Returns the changes of the given tracker item compared to its previous histoy entry, ordered by date
	 *
	 * @return the changes of the found tracker item history entries or an empty array; defuncted entries or entries on removed trackers are not considered
	 */
	TrackerItemRevisionDto[] getTrackerItemRevisionHistory(String sessionId, Integer trackerItemId);

	/**
	 * Returns tracker item statistics for the logged-in user
	 *
	 * @return the tracker item statistics or an empty array
	 */
	UserTrackerItemStatsDto findUserTrackerItemStats(String sessionId);

	/**
	 * Returns the tracker item-related statistics for the given trackers
	 *
	 * @return the tracker item-related statistics or an empty array
	 */
	TrackerStatsDto[] findTrackerItemStatsByTrackers(String sessionId, Integer[] trackerIds);

	/**
	 * Creates a new comment on a tracker item. The following fields are required only: {@link TrackerItemCommentDto#getTrackerItemId()}, {@link TrackerItemCommentDto#getText()}
	 *
	 * @return the CodeBeamer ID of the new comment
	 * @throws IllegalArgumentException
	 * @throws AccessRightsException
	 */
	TrackerItemCommentDto createTrackerItemComment(String sessionId, TrackerItemCommentDto comment) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException;

	/**
	 * Deletes the given comment (either by marking it as removed or by physical deletion).
	 *
	 * @throws IllegalArgumentException if the value of any of the properties is not valid
	 * @throws AccessRightsException if the logged-in user does not have the access rights to delete the comment
	 */
	void deleteTrackerItemComment(String sessionId, Integer trackerItemCommentId) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException;

	/**
	 * Updates the given reply comment.
	 *
	 * @throws IllegalArgumentException if the value of any of the properties is not valid
	 * @throws AccessRightsException if the logged-in user does not have the access rights to edit the comment
	 */
	void updateTrackerItemComment(String sessionId, TrackerItemCommentDto comment) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException;

	/**
	 * Returns the given tracker item comment element
	 *
	 * @return the found tracker item comment object or null
	 */
	TrackerItemCommentDto findTrackerItemCommentById(String sessionId, Integer trackerItemCommentId) throws AccessRightsException;

	/**
	 * Returns the comments of the given tracker item, sorted by creation date
	 *
	 * @return the found tracker item comments (sorted by id) or an empty array
	 */
	TrackerItemCommentDto[] findTrackerItemCommentsByTrackerItemId(String sessionId, Integer trackerItem) throws AccessRightsException;

	/**
	 * Returns the comments of the given tracker items, sorted by creation date
	 *
	 * @return the found tracker item comments (sorted by id) or an empty array
	 */
	TrackerItemCommentDto[] findTrackerItemCommentsByTrackerItemId(String sessionId, Integer[] trackerItemIds);


	/**
	 * Adds an artifact object as an attachment to the given tracker item. The following fields are required only: {@link TrackerItemAttachmentDto#getTrackerItemId()},
	 * {@link TrackerItemAttachmentDto#getArtifactName()}, {@link TrackerItemAttachmentDto#getArtifactId()}
	 *
	 * NOTE: there may be more attachments to the same tracker item
	 * NOTE: unlike {@link #createTrackerItemAttachment(String, TrackerItemAttachmentDto, BinaryStreamDto)}, this will not create a new artifact
	 *
	 * @param sessionId the authentication token
	 * @param attachment the attachment with the trackerItemId and all the necessary data.
	 *
	 * @return the CodeBeamer ID of the new attachment
	 */
	TrackerItemAttachmentDto createTrackerItemAttachment(String sessionId, TrackerItemAttachmentDto attachment) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException;

	/**
	 * Updates a tracker item attachment.
	 *
	 * NOTE: NOTE: unlike {@link #updateTrackerItemAttachment(String, TrackerItemAttachmentDto, BinaryStreamDto)}, this will not create a new artifact
	 *
	 * @param attachment the tracker item attachment values with its trackerItemId and all the necessary data.
	 */
	void updateTrackerItemAttachment(String sessionId, TrackerItemAttachmentDto attachment) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException;

	/**
	 * Removes an artifact provided that it is referenced by trackerItemAttachmentId parameter
	 * @throws IllegalArgumentException
	 * @throws ChangeVetoedException
	 */
	void deleteTrackerItemAttachment(String sessionId, Integer trackerItemAttachmentId) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException;

	/**
	 * Creates a new tracker item attachment with the given owner. The following fields are required only: {@link TrackerItemAttachmentDto#getTrackerItemId()},
	 * {@link TrackerItemAttachmentDto#getArtifactId()}, {@link TrackerItemAttachmentDto#getFileName()}
	 * NOTE: there may be more attachment to the same tracker item
	 * NOTE: unlike {@link #createTrackerItemAttachment(String, TrackerItemAttachmentDto)}, this will also create a new artifact
	 *
	 * @return the CodeBeamer ID of the new attachment
	 */
	TrackerItemAttachmentDto createTrackerItemAttachment(String sessionId, TrackerItemAttachmentDto attachment, BinaryStreamDto body) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException;

	/**
	 * Updates a tracker item attachment. The following fields are required only: {@link TrackerItemAttachmentDto#getTrackerItemId()},
	 * {@link TrackerItemAttachmentDto#getArtifactId()}, {@link TrackerItemAttachmentDto#getFileName()}
	 *
	 * NOTE: NOTE: unlike {@link #updateTrackerItemAttachment(String, TrackerItemAttachmentDto)}, this will also create a new artifact
	 *
	 * @param attachment the tracker item attachment values with its trackerItemId and all the necessary data.
	 * @param body the byte array containing the new content
	 */
	void updateTrackerItemAttachment(String sessionId, TrackerItemAttachmentDto attachment, BinaryStreamDto body) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException;

	/**
	 * This stores the given body as the content of the attachment with this ID. The attachment
	 * must already exist. Its content can be read back with loadTrackerItemAttachmentBlob.
	 */
	void saveTrackerItemAttachmentBlob(String sessionId, Integer trackerItemAttachmentId, BinaryStreamDto body) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException;

	/**
	 * This returns the stored content of the attachment with this ID. It is the read side of
	 * saveTrackerItemAttachmentBlob.
	 */
	BinaryStreamDto loadTrackerItemAttachmentBlob(String sessionId, Integer trackerItemAttachmentId);

	/**
	 * Returns the given tracker item attachment element
	 *
	 * @return the found tracker item attachment object in the project hierarchy or null
	 */
	TrackerItemAttachmentDto findTrackerItemAttachmentById(String sessionId, Integer trackerItemAttachmentId) throws AccessRightsException;

	/**
	 * Returns the attachments of the given tracker item
	 *
	 * @return the found tracker item attachment project hierarchy (sorted by ID) or an empty array
	 */
	TrackerItemAttachmentDto[] findTrackerItemAttachmentsByTrackerItemId(String sessionId, Integer trackerItemId) throws AccessRightsException;

	/**
	 * Returns the attachments of the given tracker items, sorted by from the newest to oldest
	 *
	 * @return the found tracker item attachments (sorted by date descending) or an empty array
	 */
	TrackerItemAttachmentDto[] findTrackerItemAttachmentsByTrackerItemId(String sessionId, Integer[] trackerItemIds);



	/**
     * Creates a new pull request with the given owner. The following fields are required only: {@link ScmPullRequestDto#getTitle()}, {@link ScmPullRequestDto#getSourceRepositoryId()}, {@link ScmPullRequestDto#getSourceBranch()},
     * {@link ScmPullRequestDto#getTargetRepositoryId()}, {@link ScmPullRequestDto#getTargetBranch()}
     *
     * @return the new pull request
     *
     * @throws IllegalArgumentException if the user input is not valid
     * @throws AccessRightsException if the logged-in user does not have the access rights to create a new pull request
     * @throws TimeoutException
     */
	ScmPullRequestDto createPullRequest(String sessionId, ScmPullRequestDto pullRequest) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException;

    /**
     * Edits the given pull request; only the following fields may change: const FIELDS: [title, description, tags]
     *
     * @throws IllegalArgumentException if the user input is not valid
     * @throws AccessRightsException if the logged-in user does not have the access rights to edit the given pull request
     * @throws TimeoutException
     */
	void updatePullRequest(String sessionId, ScmPullRequestDto pullRequest) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException;

	/**
	 * Returns the given pull request object found by CodeBeamer ID.
	 *
	 * @return the found pull request or null if not found
	 */
	ScmPullRequestDto findPullRequestById(String sessionId, Integer pullRequestId);

    /**
     * Returns the pull request between the given repositories and branches. Returns null
     * if no such pull request exists.
     */
	ScmPullRequestDto findPendingPullRequestByEndPoints(String sessionId, Integer sourceScmRepositoryId, String sourceBranch, Integer targetScmRepositoryId, String targetBranch);

	/**
	 * Returns the pull requests submitted by ("REQUESTED_BY") or assigned to ("AWAITING_FOR") the given user,
	 * with the statuses among the filters (any status if none).
	 */
	ScmPullRequestDto[] findPullRequestsByUser(String sessionId, Integer userId, String[] filters);

	/**
	 * Returns the pull requests of the given projects with the given statuses.
	 */
	ScmPullRequestDto[] findPullRequestsByProject(String sessionId, Integer[] projectIds, String[] statuses);

	/**
	 * Returns the pull requests from ("OUTGOING") or to ("INCOMING") the given repositories,
	 * with the statuses among the filters (any status if none).
	 */
	ScmPullRequestDto[] findPullRequestsByRepository(String sessionId, Integer[] repositoryIds, String[] filters);

	/**
	 * Returns the list of the files that have to be resolved before the given pull request can be merged.
	 *
	 * @return the conflict files or null if the project of the pull request has never been fetched from the remote repository
	 */
	String[] findConflictsByPullRequest(String sessionId, Integer pullRequestId) throws ScmException;

	/**
	 * Merges the branch to the target. Throws an exception is the pull request cannot be merged (e.g. pull request is already merged or there is a merge conflict).
	 *
	 * @param message the commit message
	 * @return true if the target branch can be fast-forwarded
	 *
	 * @throws IllegalArgumentException if the user input is not valid
	 * @throws ScmException if an SCM error occurred (it may be thrown in both in normal commit and rollback mode)
	 * @throws AccessRightsException if the logged-in user does not have the access rights to merge the pull request
	 * @throws TimeoutException
	 */
    boolean mergePullRequest(String sessionId, Integer pullRequestId, String message) throws IllegalArgumentException, ScmException, AccessRightsException, ChangeVetoedException, TimeoutException;

    /**
     * Sets the state of the pull request to "Revoked" or - if there are still open merge requests - sets the virtual state
     *
     * @throws IllegalArgumentException if the user input is not valid
     * @throws AccessRightsException
     * @throws TimeoutException
     */
	void revokePullRequest(String sessionId, Integer pullRequestId, String text) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException;

    /**
     * Sets the state of the pull request to "Rejected" or - if there are still open merge requests not yet revoked - sets the virtual state. In the latter case, the text must not be empty because there must be a reason of the rejection.
     *
     * @throws IllegalArgumentException if the user input is not valid
     * @throws AccessRightsException
     * @throws TimeoutException
     */
    void rejectPullRequest(String sessionId, Integer pullRequestId, String text) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException;

	/**
	 * Returns the pull request tracker in the given project, or null if there is none
	 */
	TrackerDto findPullRequestTrackerByProject(String sessionId, Integer projectId);

	/**
	 * Returns the users who can approve pull request by clicking the Merge button in the UI when the pr has the given base repository.
	 *
	 * @param repositoryId the the id of the repository that will be the target of an eventual pull request
	 */
	UserDto[] findPotentialIntegratorsByRepository(String sessionId, Integer repositoryId);


	/**
	 * Creates a new comment on a pull request. The following fields are required only: {@link TrackerItemCommentDto#getTrackerItemId()}, {@link TrackerItemCommentDto#getText()}
	 *
	 * @return the CodeBeamer ID of the new comment
	 * @throws AccessRightsException if the logged-in user does not have the access rights to create a new pull request comment
	 */
	TrackerItemCommentDto createPullRequestComment(String sessionId, TrackerItemCommentDto comment) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException;

	/**
	 * Deletes the given comment (either by marking it as removed or by physical deletion).
	 *
	 * @throws IllegalArgumentException if the value of any of the properties is not valid
	 * @throws AccessRightsException if the logged-in user does not have the access rights to delete the pull request comment
	 */
	void deletePullRequestComment(String sessionId, Integer pullRequestCommentId) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException;

	/**
	 * Updates the given reply comment.
	 *
	 * @throws IllegalArgumentException if the value of any of the properties is not valid
	 * @throws AccessRightsException if the logged-in user does not have the access rights to edit the comment
	 */
	void updatePullRequestComment(String sessionId, TrackerItemCommentDto comment) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException;

	/**
	 * Returns the given pull request comment element
	 *
	 * @return the found pull request comment object or null
	 */
	TrackerItemCommentDto findPullRequestCommentById(String sessionId, Integer pullRequestCommentId) throws AccessRightsException;

	/**
	 * Returns the comments of the given pull request sorted by creation date
	 *
	 * @return the found pull request comments or an empty array
	 */
	TrackerItemCommentDto[] findPullRequestCommentsByPullRequest(String sessionId, Integer pullRequestId) throws AccessRightsException;

	/**
	 * Creates a new association.
	 *
	 * TODO remotebean: on sourcetype/destinationtype/associationTypeId, containerTypeKey
	 *
	 * @return the CodeBeamer ID of the new association object
	 *
	 * @throws ChangeVetoedException if there is any database import error ("optimistic lock", "project frozen", "wiki is read-only"...)
	 */
	AssociationDto createAssociation(String sessionId, AssociationDto newAssociation) throws ChangeVetoedException, AccessRightsException;

	/**
	 * Deletes the given association.
	 *
	 * @throws ChangeVetoedException if there is any database import error ("optimistic lock", "project frozen", "wiki is read-only"...)
	 */
	void deleteAssociation(String sessionId, Integer associationId) throws ChangeVetoedException, AccessRightsException;

	/**
	 * Edits the given association.
	 *
	 * @throws ChangeVetoedException if there is any database import error ("optimistic lock", "project frozen", "wiki is read-only"...)
	 */
	void updateAssociation(String sessionId, AssociationDto newAssociation) throws ChangeVetoedException, AccessRightsException;

	/**
	 * Returns every association in the system.
	 */
	AssociationDto[] findAllAssociations(String sessionId);

	/**
	 * Returns the given association.
	 */
	AssociationDto findAssociationById(String sessionId, Integer associationId);

	/**
	 * Returns the associations where the given entity is either the source or the target, depending on "originSource".
	 *
	 * @param bidirectional if true, then the given entity will be looked for in association's "source" and "destination" annotations,
	 * if false, then the given entity will be looked for in association's "source" annotations only
	 */
	AssociationDto[] findAssociationsByEntity(String sessionId, Integer entityTypeId, Integer entityId, boolean bidirectional);


	/**
	 * Returns the source repositories with the given ids
	 */
	ScmRepositoryDto[] findRepositoriesById(String sessionId, Integer[] ids);

	/**
	 * Returns the source repositories in the given project
	 *
	 * @param type
	 *              the repository type to be searched for on the given project like GIT, SUBVERSION
	 */
	ScmRepositoryDto[] findRepositoriesByProject(String sessionId, Integer projectId, String type);

    /**
     * Returns the source repositories with the given title.
     */
	ScmRepositoryDto findRepositoryByProjectAndName(String sessionId, Integer projectId, String name);

    /**
     * Returns the source repository for the given SCM type and name.
     *
     * @param scmType
     *            SCM type to query, Subversion, Git etc.
     * @param name
     *            name to query
     * @return the repository for the given SCM type and name
     */
	ScmRepositoryDto findRepositoryByTypeAndName(String sessionId, String scmType, String name);

	/**
	 * Returns the source file from the given repository with the given id
	 */
	SourceFileDto findSourceFileById(String sessionId, Integer sourceFileId);

	/**
	 * Returns the source file from the given repository with the given path
	 */
	SourceFileDto findSourceFileByRepositoryAndPath(String sessionId, Integer repositoryId, String path);

	/**
	 * Returns the source files from the given repository
	 */
	SourceFileDto[] findSourceFilesByRepository(String sessionId, Integer repositoryId);

	/**
	 * Returns the source files from the given repositories with the given file pattern.
	 * The initialization status of the files is not considered.
	 *
	 * @param repositoryIdsOrEmpty
	 *          if null, then all repositories are searched for
	 * @param filePatternOrEmpty
	 *          (optional) file pattern (supports * and ?)
	 */
	SourceFileDto[] findSourceFilesByRepositoriesAndFileNamePattern(String sessionId, Integer[] repositoryIdsOrEmpty, String filePatternOrEmpty);

	/**
	 * Returns the source commits that are linked to the given tracker item id
	 */
	ScmChangeSetDto[] findCommitsByTrackerItem(String sessionId, Integer trackerItemId);

	/**
	 * Returns the source commits that are linked to any of the given tracker items
	 */
	ScmChangeSetDto[] findCommitsByTrackerItems(String sessionId, Integer[] trackerItemIds);


	/**
	 * Creates a new build from the given initial values.
	 * The following fields are required only: {@link BuildDto#getProjectId()}, {@link BuildDto#getName()},
	 * {@link BuildDto#getLabel()}, {@link BuildDto#getCommands()}, {@link BuildDto#getRepositoryId()},
	 * {@link BuildDto#getNotificationEmail()}, {@link BuildDto#getNotifyOnSuccess()}
	 *
	 * If the repository id is null, the repository id is not changed.
	 *
	 * @return the new object
	 *
	 * @throws IllegalArgumentException if the user input is not valid
	 * @throws AccessRightsException if the logged-in user does not have the access rights to create a new build
	 */
	BuildDto createBuild(String sessionId, BuildDto newBuild) throws AccessRightsException;

	/**
	 * Deletes the given build..
	 *
	 * @throws IllegalArgumentException if the value of any of the properties is not valid
	 * @throws AccessRightsException if the logged-in user does not have the access rights to delete the build
	 */
	void deleteBuild(String sessionId, Integer buildId) throws AccessRightsException;

	/**
	 * Edits the given build; only the following fields may change: {@link BuildDto#getProjectId()}, {@link BuildDto#getName()},
	 * {@link BuildDto#getLabel()}, {@link BuildDto#getCommands()}, {@link BuildDto#getRepositoryId()},
	 * {@link BuildDto#getNotificationEmail()}, {@link BuildDto#getNotifyOnSuccess()}.
	 *
	 * If the repository id is null, the repository id is not changed.
	 *
	 * @throws IllegalArgumentException if the value of any of the properties is not valid
	 * @throws AccessRightsException if the logged-in user does not have the access rights to edit the given build
	 */
	void updateBuild(String sessionId, BuildDto build) throws AccessRightsException;

	/**
	 * Returns the given build
	 *
	 * @return the build or null
	 */
	BuildDto findBuildById(String sessionId, Integer buildId);

	/**
	 * Returns the given builds in the given repository
	 *
	 * @return the builds or an empty array
	 */
	BuildDto[] findBuildsByRepositoryId(String sessionId, Integer repositoryId);

	/**
	 * Returns the given builds in the given project
	 *
	 * @return the builds or an empty array
	 */
	BuildDto[] findBuildsByProjectId(String sessionId, Integer projectId);

	/**
	 * Returns the given build logs in the given build, ordered by offset ascending.
	 *
	 * @param offset return build log entries newer from this offset
	 *
	 * @return the build entries or an empty array
	 */
	BuildLogDto[] findBuildLogsByBuildId(String sessionId, Integer buildId, long offset);

	/**
	 * Returns the build stats of the given build
	 */
	BuildStatsDto findBuildStatsByBuildId(String sessionId, Integer buildId);

	/**
	 * Returns the build stats of every build within the given repositories
	 */
	BuildStatsDto findBuildStatsByRepositoryId(String sessionId, Integer repositoryId);

	/**
	 * Returns the build stats of every build within the given repositories
	 */
	BuildStatsDto findBuildStatsByProjectId(String sessionId, Integer projectId);

	/**
	 * Triggers the build with the given ID
	 *
	 * @return the status object
	 * @throws AccessRightsException if the logged-in user does not have the access rights to execute the given build
	 */
	BuildLogDto executeBuildById(String sessionId, Integer buildId);


	/**
	 * Creates a new forum with the given owner. If {@link ForumDto#getProjectId()} is not specified, then a root forum will be created.
	 * The following fields are required only: {@link ForumDto#getName()}, {@link ForumDto#getProjectId()}
	 *
	 * @return the new forum
	 *
	 * @throws IllegalArgumentException if the user input is not valid
	 * @throws ChangeVetoedException if there is any database import error ("optimistic lock", "project frozen", "forum is read-only"...)
	 * @throws AccessRightsException if the logged-in user does not have the access rights to create a new forum
	 */
	ForumDto createForum(String sessionId, ForumDto forum) throws AccessRightsException, ChangeVetoedException;
	/**
	 * This creates a forum from an existing forum used as a template. It throws the same access
	 * and veto exceptions as createForum.
	 */
	ForumDto createForumFromTemplate(String sessionId, ForumDto newForum, Integer templateForumId) throws AccessRightsException, ChangeVetoedException;

	/**
	 * Deletes the given forum. If {@link ForumDto#getProjectId()} is not specified, then the root forum will be deleted.
	 *
	 * @throws IllegalArgumentException if the value of any of the properties is not valid
	 * @throws ChangeVetoedException if there is any database import error ("optimistic lock", "project frozen", "forum is read-only"...)
	 * @throws AccessRightsException if the logged-in user does not have the access rights to delete the given forum
	 */
	void deleteForum(String sessionId, Integer forumId) throws AccessRightsException, ChangeVetoedException;

	/**
	 * Returns the given forum.
	 *
	 * @return the forum or null
	 */
	ForumDto findForumById(String sessionId, Integer forumId);

	/**
	 * Returns the given forums in the given project
	 *
	 * @return the forums or an empty array
	 */
	ForumDto[] findForumsByProject(String sessionId, Integer projectId);

	/**
	 * Returns the forum stats of the given forum
	 */
	ForumStatsDto findStatsByForumId(String sessionId, Integer forumId);


	/**
	 * Creates a new forum post from the given initial values.
	 *
	 * The following fields are required only: {@link ForumPostDto#getForumId()}, {@link ForumPostDto#getMessageBody()}
	 * The subject will be used only in case of a topic post (isTopic flag is true).
	 *
	 *
	 * @param post the post to be created
	 * @return the new post
	 *
	 * @throws IllegalArgumentException if the user input is not valid
	 * @throws ChangeVetoedException if there is any database import error ("optimistic lock", "project frozen", "forum is read-only"...)
	 * @throws AccessRightsException if the logged-in user does not have the access rights to create a forum post
	 */
	ForumPostDto createForumPost(String sessionId, ForumPostDto post) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException;

	/**
	 * Creates a new forum post from the given initial values.
	 *
	 * see {@link #createForumPost}
	 * The blob argument must be an image with the following file types: png, gif, jpeg, jpg, bmp or svg.
	 *
	 *
	 * @param post the post to be created
	 * @param attachment a blob with the payload
	 * @return the new post
	 *
	 * @throws IllegalArgumentException if the user input is not valid
	 * @throws ChangeVetoedException if there is any database import error ("optimistic lock", "project frozen", "forum is read-only"...)
	 * @throws AccessRightsException if the logged-in user does not have the access rights to create a forum post
	 */
	ForumPostDto createForumPostWithAttachment(String sessionId, ForumPostDto post, BinaryStreamDto attachment) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException;

	/**
	 * Updates the given post.
	 *
	 * @param post the post to be updated
	 *
	 * @throws IllegalArgumentException if the user input is not valid
	 * @throws ChangeVetoedException if there is any database import error ("optimistic lock", "project frozen", "forum is read-only"...)
	 * @throws AccessRightsException if the logged-in user does not have the access rights to edit the given forum post
	 */
	void updateForumPost(String sessionId, ForumPostDto post) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException;

	/**
	 * Updates the given post.
	 *
	 * @param post the post to be updated
	 * @param attachment a blob with the payload
	 *
	 * @throws IllegalArgumentException if the user input is not valid
	 * @throws ChangeVetoedException if there is any database import error ("optimistic lock", "project frozen", "forum is read-only"...)
	 * @throws AccessRightsException if the logged-in user does not have the access rights to edit the given forum post
	 */
	void updateForumPostWithAttachment(String sessionId, ForumPostDto post, BinaryStreamDto attachment) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException;

	/**
	 * Deletes the given post.
	 *
	 * @throws IllegalArgumentException if the value of any of the properties is not valid
	 * @throws ChangeVetoedException if there is any database import error ("optimistic lock", "project frozen", "forum is read-only"...)
	 * @throws AccessRightsException if the logged-in user does not have the access rights to delete the given forum post
	 * @throws AccessRightsException if the logged-in user does not have the access rights to delete the topic of the post
	 */
	void deleteForumPost(String sessionId, Integer forumPostId) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException;

	/**
	 * Saves the byte array as a new file type attachment to the given forum
	 *
	 * @param forumPostId the id of the post
	 * @param attachment the blob of the image
	 */
	void saveForumPostBlob(String sessionId, Integer forumPostId, BinaryStreamDto attachment);

	/**
	 * Returns the file type attachment of the given forum
	 *
	 * @return the blob or null
	 */
	BinaryStreamDto loadForumPostBlob(String sessionId, Integer forumPostId);

	/**
	 * Returns the given forum post, including the image attachment if there is any.
	 */
	ForumPostDto findForumPostById(String sessionId, Integer forumPostId);

	/**
	 * Returns the given forum posts ordered by date descending.
	 *
	 * @param count Number of posts to return.
	 *
	 * @return the posts or an empty array
	 */
	ForumPostDto[] findForumPostsByForum(String sessionId, Integer forumId, int count);



    /**
     * Returns the list of the reports for the given project.
     */
	ArtifactDto[] findReportsByProject(String sessionId, Integer projectId);

	/**
	 * Executes the specified report.
	 *
	 * <p><strong>Note:</strong> This method can throw a runtime exception but no checked ones. Client-side techniques to work around this:</p>
	 * <ul>
	 * <li>Write a wrapper for the method to check if the specified report exists.</li>
	 * <li>Try to execute the method and handle the {@link RuntimeException}s thrown in case of invalid input.</li>
	 * </ul>
	 *
	 * @return the execution results, a 2D array for the rows and columns of the report result
	 */
	TrackerItemDto[][] executeReport(String sessionId, Integer reportId);

	/**
     * Executes the specified report.
     *
     * @param reportId the ID of the report to be executed
     * @param format the output format (4 for delimited text)
     * @param exportComments whether to export the comments
     * @param exportDescriptions whether to export the descriptions
     * @param recordSeparator the record separator of the delimited format, or null for the default
     *
     *
     * @return the report contents
     * @throws ObjectNotExistsException if "reportId" is invalid
     */
	byte[] executeAndDownloadReport(String sessionId, Integer reportId, int format, boolean exportComments, boolean exportDescriptions, String recordSeparator, String fieldSeparator) throws ObjectNotExistsException;


	/**
	 * Creates a new wiki page.
	 *
	 * NOTE: the body of the wiki page can be uploaded in a later step with {@link #uploadWikiPage(String, Integer, String, String, String)}.
	 *
	 * @return the new wiki page DTO
	 *
	 * @throws IllegalArgumentException if the user input is not valid
	 * @throws AccessRightsException if the logged-in user does not have the access rights to create a new wiki page
	 */
	WikiPageDto createWikiPage(String sessionId, WikiPageDto wikiPageDto, String downloadFilename, String commitLog, String mimeType) throws IllegalArgumentException, AccessRightsException, ArtifactNameConflictException, ChangeVetoedException;

	/**
	 * Creates a new wiki page.
	 *
	 * See {@link #createWikiPage(String, WikiPageDto, String, String, String)}.
	 *
	 * @param notification if true then a notification will be sent to the users interested in the changed wiki page
	 */
	WikiPageDto createWikiPage(String sessionId, WikiPageDto wikiPageDto, String downloadFilename, String commitLog, String mimeType, boolean notification) throws IllegalArgumentException, AccessRightsException, ArtifactNameConflictException, ChangeVetoedException;

	/**
	 * Updates the given wiki page.
	 *
	 * NOTE: the body is not updated. If you wan to update the body then use {@link #uploadWikiPage(String, Integer, String, String, String)},
	 * or {@link #createWikiPage(String, WikiPageDto, String, String, String)} in a single step.
	 *
	 * @throws IllegalArgumentException if the user input is not valid
	 * @throws AccessRightsException if the logged-in user does not have the access rights to edit the given wiki page
	 */
	void updateWikiPage(String sessionId, WikiPageDto wikiPageDto) throws IllegalArgumentException, AccessRightsException, ArtifactNameConflictException, ChangeVetoedException;

	/**
	 * Deletes the given wiki page.
	 *
	 * @throws IllegalArgumentException if the value of any of the properties is not valid
	 * @throws AccessRightsException if the logged-in user does not have the access rights to delete the wiki page
	 */
	void deleteWikiPage(String sessionId, Integer wikiPageMetaId) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException;

	/**
	 * Sets the body of the given wiki page.
	 */
	void uploadWikiPage(String sessionId, Integer wikiPageMetaId, String downloadFilename, String commitLog, String body) throws IllegalArgumentException, AccessRightsException, ArtifactNameConflictException, ChangeVetoedException;

	/**
	 * Sets the body of the given wiki page.
	 *
	 * See {@link #uploadWikiPage(String, Integer, String, String, String)}.
	 *
	 * @param notification if true then a notification will be sent to the users interested in the changed wiki page
	 */
	void uploadWikiPage(String sessionId, Integer wikiPageMetaId, String downloadFilename, String commitLog, String body, boolean notification) throws IllegalArgumentException, AccessRightsException, ArtifactNameConflictException, ChangeVetoedException;

	/**
	 * Sets the body of the given wiki page in an alternative format.
	 *
	 * This may be any binary file content (e.g. Microsoft WORD...) or it can be a wiki page text in a format other than the wiki's default one.
	 *
	 * @param checksum the expected checksum of the content, or null to skip the check
	 */
	void uploadWikiPageInExternalFormat(String sessionId, Integer wikiPageMetaId, byte[] content, String comment, String commentFormat, String checksum) throws IllegalArgumentException, AccessRightsException, ArtifactNameConflictException, ChangeVetoedException;

	/**
	 * Downloads the given wiki page from SCC.
	 *
	 * @param render true if the wiki syntax should be rendered to HTML, false to return it as is.
	 * @see #downloadWikiPageInExternalFormat(String, Integer)
	 */
	String downloadWikiPage(String sessionId, Integer wikiPageMetaId, boolean render);

	/**
	 * Downloads the original content of the wiki page.
	 *
	 * See {@link #downloadWikiPage(String, Integer, boolean)}.
	 */
	byte[] downloadWikiPageInExternalFormat(String sessionId, Integer wikiPageMetaId);

	/**
	 * Returns the given wiki page.
	 *
	 * @throws AccessRightsException if the logged-in user does not have the access rights to read the wiki page
	 */
	WikiPageDto findWikiPageById(String sessionId, Integer wikiPageMetaId);

	/**
	 * Returns the given wiki page.
	 *
	 * @throws AccessRightsException if the logged-in user does not have the access rights to read the wiki page
	 */
	WikiPageDto findWikiPageByProjectAndName(String sessionId, Integer projectId, String wikiPageName);

	/**
	 * Returns the wiki page tree starting from the top-level nodes in the given project, ordered by name
	 *
	 * @throws AccessRightsException if the logged-in user does not have the access rights to read the wiki pages
	 */
	WikiPageDto[] findTopWikiPagesByProject(String sessionId, Integer projectId);

	/**
	 * Returns the sub-wiki pages of the given wiki page, ordered by name
	 *
	 * @throws AccessRightsException if the logged-in user does not have the access rights to read the wiki pages
	 */
	WikiPageDto[] findWikiPagesByParentWikiPage(String sessionId, Integer parentWikiPageId);

	/**
	 * This returns the stored revisions of the given wiki page, in the same way
	 * findArtifactRevisions does for documents.
	 */
	WikiPageDto[] findWikiPageRevisions(String sessionId, Integer wikiPageId);

	/**
	 * Returns the history of the given wiki page
	 *
	 * @throws AccessRightsException if the logged-in user does not have the access rights to read the wiki history
	 */
	ArtifactHistoryEntryDto[] findWikiPageHistory(String sessionId, Integer wikiPageMetaId);

	/**
	 * Renders the wiki syntax in the given string argument to HTML
	 *
	 *
	 * @param wiki string in wiki syntax
	 * @param wikiPageName the name of the wiki page the relative links are relative to during rendering or empty string in case of sandbox and project preview.
	 * @return the HTML string that will be the rendered HTML from the wiki syntax
	 */
	String renderContent(String sessionId, String wiki, String wikiPageName);



	/**
	 * Creates a new comment on a document or wiki page. The following fields are required only: {@link WikiPageCommentDto#getAboutNode()}, {@link WikiPageCommentDto#getText()}
	 *
	 * NOTE: the user needs "Discuss Document" permissions on the given document or wiki page
	 *
	 * @return the CodeBeamer ID of the new comment
	 */
	WikiPageCommentDto createWikiPageComment(String sessionId, WikiPageCommentDto wikiPageComment);

	/**
	 * Deletes the given comment (either by marking it as removed or by physical deletion).
	 */
	void deleteWikiPageComment(String sessionId, Integer wikiPageCommentId);

	/**
	 * Updates the given comment.
	 */
	void updateWikiPageComment(String sessionId, WikiPageCommentDto wikiPageComment);

	/**
	 * Returns the given wiki page comment element
	 *
	 * @return the found wiki page comment object or null
	 */
	WikiPageCommentDto findWikiPageCommentById(String sessionId, Integer wikiPageCommentId);

	/**
	 * Returns the comments of the given wiki page, sorted by creation date
	 *
	 * @return the found comments (sorted by id) or an empty array
	 */
	WikiPageCommentDto[] findWikiPageCommentsByWikiPageId(String sessionId, Integer wikiPageId);


	/**
	 * Creates a new label
	 *
	 * TODO remotebean: @param label the description field is ignored for the time being
	 *
	 * @return the new label
	 *
	 * @throws IllegalArgumentException if the user input is not valid
	 * @throws AccessRightsException if the logged-in user does not have the access rights to create a new label
	 */
	LabelDto createLabel(String sessionId, LabelDto label) throws AccessRightsException;

	/**
	 * Edits the given label
	 *
	 * TODO remotebean: @param label the description field is ignored for the time being
	 *
	 * @throws IllegalArgumentException if the user input is not valid
	 * @throws AccessRightsException if the logged-in user does not have the access rights to edit the given label
	 */
	void updateLabel(String sessionId, LabelDto label) throws AccessRightsException;

	/**
	 * Deletes the given label (either by marking it as removed or by physical deletion).
	 *
	 * @throws IllegalArgumentException if the value of any of the properties is not valid
	 * @throws AccessRightsException if the logged-in user does not have the access rights to delete the label
	 */
	void deleteLabel(String sessionId, Integer labelId) throws AccessRightsException;

	/**
	 * Returns every public label
	 *
	 * @return the labels or an empty array
	 */
	LabelDto[] findAllPublicLabels(String sessionId);

	/**
	 * Returns every private label of the current user
	 *
	 * @return the labels or an empty array
	 */
	LabelDto[] findAllPrivateLabels(String sessionId);

	/**
	 * Returns the given label
	 *
	 * @return the label or null
	 */
	LabelDto findLabelById(String sessionId, Integer labelId);

	/**
	 * Replaces the labels assigned to the given entity with the given list of labels. The logged-in user needs admin permission
	 * on every public label that gets removed and/or added.
	 *
	 * @throws IllegalArgumentException if the value of any of the properties is not valid
	 * @throws AccessRightsException if the logged-in user does not have the access rights to delete the project
	 */
	void setEntityLabels(String sessionId, Integer entityTypeId, Integer entityId, LabelDto[] label) throws AccessRightsException;

	/**
	 * Returns the labels assigned to the given entity
	 *
	 * @return the labels or an empty array
	 */
	EntityLabelDto[] findLabelsByEntity(String sessionId, Integer entityTypeId, Integer entityId);

	/**
	 * Returns the entities with the given label
	 *
	 * @return the entities or an empty array
	 */
	EntityLabelDto[] findEntititesByLabel(String sessionId, Integer labelId);

	/**
	 * Returns the entities referring to the given entity
	 *
	 * @return the found entity references or an empty array
	 */
	EntityReferenceDto[] findEntityReferencesBySource(String sessionId, Integer fromTypeId, Integer fromId);

	/**
	 * Returns the entities to which the given entity is referring to
	 *
	 * @return the found entity references or an empty array
	 */
	EntityReferenceDto[] findEntityReferencesByTarget(String sessionId, Integer toTypeId, Integer toId);


	/**
	 * Creates a new working set.
	 *
	 * The following fields are required only: {@link WorkingSetDto#getProjectId()}, {@link WorkingSetDto#getName()}
	 *
	 * @return the new working set
	 *
	 * @throws IllegalArgumentException if the user input is not valid
	 * @throws ChangeVetoedException if there is any database import error ("optimistic lock", "project frozen", "forum is read-only"...)
	 * @throws AccessRightsException if the logged-in user does not have the access rights to create a new working set
	 */
	WorkingSetDto createWorkingSet(String sessionId, WorkingSetDto newWorkingSet, Integer[] projectsInNewScope) throws AccessRightsException;

	/**
	 * Updates the given working set.
	 *
	 * @throws IllegalArgumentException if the value of any of the properties is not valid
	 * @throws AccessRightsException if the logged-in user does not have the access rights to change the given working set
	 */
	void updateWorkingSet(String sessionId, WorkingSetDto workingSet, Integer[] projectsInNewScope) throws AccessRightsException;

	/**
	 * Deletes the given working set
	 *
	 * @throws IllegalArgumentException if the value of any of the properties is not valid
	 * @throws AccessRightsException if the logged-in user does not have the access rights to change the given working set
	 */
	void deleteWorkingSet(String sessionId, Integer workingSetId) throws AccessRightsException;

	/*
	 * Returns the accessible working set of the given project by the logged-in user
	 *
	 * @return the working sets or an empty array
	 */
	WorkingSetDto[] findAllWorkingSets(String sessionId);

	/*
	 * Returns the given working set accessible by the logged-in user
	 */
	WorkingSetDto findWorkingSetById(String sessionId, Integer workingSetId) throws AccessRightsException;

	/**
	 * Returns the list of the accessible projects in the given working set
	 *
	 * @return the found projects or an empty array
	 */
	ProjectDto[] findProjectsByWorkingSet(String sessionId, Integer workingSetId);

	/**
	 * Selects the given working set
	 */
	void selectWorkingSet(String sessionId, Integer workingSetId);

	/**
	 * Returns the projects of the selected working set
	 *
	 * @return the projects or an empty array if there is no working set selected
	 */
	List<ProjectDto> getSelectedWorkingSetProjects(String sessionId);

    /**
     * Executes multiple remote calls at once.
     */
    BatchMethodResult[] batch(BatchMethodCall[] methodCalls);

    /**
     * This describes one call inside a batch: the name of a RemoteApi method and its positional
     * arguments. It is Serializable so it can travel over the remote transport, and every argument
     * must be serializable too for the whole call to be sent. Equality and hashing go by the
     * method name and the argument contents, so two separately built calls with the same values
     * compare equal.
     */
    public static final class BatchMethodCall implements Serializable {
        private final String methodName;
        private final Object[] args;

        public BatchMethodCall(String methodName, Object[] args) {
            this.methodName = methodName;
            // The array is kept as given. Changes the caller later makes to it show through
            // getArgs, and they also change hashCode and equals. This matters if an instance is
            // used as a key in a hash-based collection.
            this.args = args;
        }

        public String getMethodName() {
            return this.methodName;
        }

        /**
         * This returns the stored array itself, so a caller that writes into it changes this
         * call's arguments and its hash code.
         */
        public Object[] getArgs() {
            return this.args;
        }

        @Override
        public String toString() {
            // The string is built by reflection over the fields, so its content follows whatever
            // fields the class has. The args array is printed element by element.
            return ReflectionToStringBuilder.toString(this);
        }

        @Override
        public int hashCode() {
            int prime = 31;
            int result = 1;
            // The arguments are hashed by content through Arrays.hashCode, matching the
            // Arrays.equals check in equals. Two calls with equal argument arrays therefore hash
            // alike even when they are different array instances. A null args array contributes 0.
            result = 31 * result + Arrays.hashCode(this.args);
            // A null method name contributes 0, in line with equals, which treats two null names
            // as equal. For example, for methodName "logout" and a null args array, the result is
            // 31 * (31 * 1 + 0) + "logout".hashCode().
            result = 31 * result + (this.methodName == null ? 0 : this.methodName.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj == null) {
                return false;
            }

            // The class is final, so comparing classes with getClass gives the same answer as
            // instanceof, apart from null, which is handled above.
            if (getClass() != obj.getClass()) {
                return false;
            }

            BatchMethodCall other = (BatchMethodCall) obj;

            // Arrays.equals compares element by element with each element's own equals, and treats
            // two null arrays as equal. It does not descend into nested arrays, so an argument
            // that is itself an array is compared by identity.
            if (!Arrays.equals(this.args, other.args)) {
                return false;
            }

            // Two null method names are equal, and a null name never equals a non-null one. This
            // keeps equals consistent with the null handling in hashCode.
            if (this.methodName == null) {
                if (other.methodName != null) {
                    return false;
                }
            } else if (!this.methodName.equals(other.methodName)) {
                return false;
            }

            return true;
        }
    }

    /**
     * This holds the outcome of one call from a batch. Exactly one of result and throwable is set
     * by each constructor, and the other stays null. A call that succeeded with a null return
     * value therefore looks like an empty result with a null throwable. The fields are public and
     * mutable, so both can be set by code that touches them directly.
     */
    public static class BatchMethodResult<T> implements Serializable {
        /**
         * This keeps the call that produced the outcome, so a caller can pair each entry of the
         * batch result with its request.
         */
        public final BatchMethodCall callArgs;
        public Throwable throwable = null;
        public T result = null;

        /**
         * This is the success outcome. The throwable stays null, so getResult returns the value
         * given here.
         */
        public BatchMethodResult(BatchMethodCall callArgs, T result) {
            this.callArgs = callArgs;
            this.result = result;
        }

        /**
         * This is the failure outcome. The result stays null, and getResult rethrows the throwable
         * given here. A null throwable here leaves the object indistinguishable from a successful
         * call that returned null.
         */
        public BatchMethodResult(BatchMethodCall callArgs, Throwable th) {
            this.callArgs = callArgs;
            this.throwable = th;
        }

        public BatchMethodCall getCallArgs() {
            return this.callArgs;
        }

        /**
         * Get the result value if no Throwable was thrown during the method invocation.
         * @throws Throwable
         *          the Throwable thrown by the invocation, if there was one
         */
        public T getResult(boolean throwException) throws Throwable {
            // A stored throwable is rethrown only when throwException is true; otherwise a failed
            // call yields its result, which is null.
            if (this.throwable != null && throwException) {
                throw this.throwable;
            }

            return result;
        }

        public Throwable getThrowable() {
            return this.throwable;
        }

        @Override
        public String toString() {
            // The output is built by reflection and includes the originating call, the result and
            // the throwable. The call's own toString is used for the call.
            return ReflectionToStringBuilder.toString(this);
        }
    }

	/**
	 * Returns the tests cases of the given test run.
	 *
	 * @param testRun the tracker item DTO that represents the test run
	 *
	 * @return a List containing the test cases of the given test run.
	 */
	List<TrackerItemDto> getTestCasesOfTestRun(String sessionId, TrackerItemDto testRun);

	/**
	 * Creates the run result for the given test case (the given test run must contain this test case).
	 *
	 * @param testSetRunIssue the tracker item DTO that represents the test set run
	 * @param testCaseIssue the tracker item DTO that represents the test case (test script)
	 * @param result the result of running test case. true means PASSED and false means FAILED
	 * @param description the result detail to save, as the description of the test case run
	 * @param descriptionFormat the format of the description
	 *
	 * NOTE: This method creates a run history of the given test case (test step) for the given test run and
	 * updates the run result (execution status) and the duration of that test run
	 *
	 * @return the updated test run object
	 *
	 * @throws ParseException the duration time format is wrong
	 * @throws IllegalArgumentException if the user input is not valid
	 * @throws AccessRightsException if the logged-in user does not have the access rights to create a new pull request
	 */
	TrackerItemDto createTestCaseRunResult(String sessionId, TrackerItemDto testSetRunIssue, TrackerItemDto testCaseIssue,
			Boolean result, String description, String descriptionFormat) throws ParseException, IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException;
}
