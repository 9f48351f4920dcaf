/*
 * Creates, updates, deletes and looks up comments on tracker items, checking comment permissions
 * against the tracker that owns the item. Each write follows the same sequence: validate the
 * input, resolve the tracker item and check rights, ask the event multicaster for a veto, write
 * through the comment DAO, then refresh the search index and fire the post-change event. Update
 * and delete also add a history entry to the owning tracker item. The collaborators are injected
 * through the setters on the shared instance returned by getInstance, and they must all be set
 * before any operation runs.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.TrackerItemCommentDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.search.Indexer;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.utils.Common;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class TrackerItemCommentManager extends AbstractEntityManagerImpl {
	private static final Logger log = Logger.getLogger(TrackerItemCommentManager.class);
	/**
	 * Created eagerly, but every collaborator field below stays null until its setter is called.
	 */
	private static TrackerItemCommentManager instance = new TrackerItemCommentManager();
	protected TrackerItemCommentDao trackerItemCommentDao;
	protected TrackerItemHistoryDao trackerItemHistoryDao;
	protected UserManager userManager;
	protected TrackerItemManager trackerItemManager;
	protected EventMulticaster eventMulticaster;
	protected Indexer indexer;
	protected TrackerManager trackerManager;

	protected TrackerItemCommentManager() {
	}

	public static TrackerItemCommentManager getInstance() {
		return instance;
	}

	@Override
	public void create(UserDto user, TrackerItemCommentDto trackerItemComment, ActionData actionData)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		validate(user, trackerItemComment);

		// The remote address is passed to the listeners only when both the action data and its
		// request are present; otherwise they get null.
		final String remoteAddr = (actionData != null && actionData.getRequest() != null) ? actionData
				.getRequest().getRemoteAddr() : null;

		// A non-null message means a listener vetoed the change. Nothing has been written at this
		// point, so a veto leaves no stored trace.
		final String message = eventMulticaster.firePreIdentifiableCreated(user, remoteAddr, trackerItemComment);
		if (message != null) {
			log.warn("Create of tracker item comment [" + trackerItemComment + "] denied: " + message);
			throw new ChangeVetoedException(message);
		}
		createLow(user, trackerItemComment);
		indexer.indexArtifacts(trackerItemComment.getClass());
		eventMulticaster.firePostIdentifiableCreated(user, remoteAddr, trackerItemComment);
	}

	/**
	 * Swaps the caller's stub item for the loaded one so that checkPermission can read its
	 * tracker. getTrackerItem throws AccessRightsException if the user cannot load the item.
	 */
	protected void createLow(UserDto user, TrackerItemCommentDto trackerItemComment) throws AccessRightsException {
		TrackerItemDto trackerItem = getTrackerItem(user, trackerItemComment.getTrackerItem().getId());
		trackerItemComment.setTrackerItem(trackerItem);

		// only a system administrator may submit a comment in the name of another user
		if (trackerItemComment.getSubmitter() == null || trackerItemComment.getSubmitter().getId() == null
				|| !userManager.isSystemAdministrator(user)) {
			// Example: if a non-admin names submitter id 7, the comment is still stored under the
			// caller. An admin naming id 7 keeps 7, and an admin who names no submitter becomes
			// the submitter.
			trackerItemComment.setSubmitter(user);
		}

		checkPermission(user, trackerItemComment.getTrackerItem(), "issue_comment_add");

		// Inside a proxy transaction no row is written, but the index refresh below still runs.
		if (!Common.isProxyTransaction()) {
			trackerItemCommentDao.create(trackerItemComment);
		}
		indexer.indexArtifacts(trackerItemComment.getClass());
	}

	@Override
	public void update(UserDto user, TrackerItemCommentDto trackerItemComment, ActionData actionData)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		validate(user, trackerItemComment);

		// For an unknown id, findById returns null, so the next line throws NullPointerException.
		TrackerItemCommentDto oldComment = findById(user, trackerItemComment.getId());
		// The item is taken from the stored comment, so a caller cannot move a comment to another
		// item, and the edit check runs against the stored item.
		trackerItemComment.setTrackerItem(oldComment.getTrackerItem());
		checkEditPermission(user, oldComment);

		final String remoteAddr = (actionData != null && actionData.getRequest() != null) ? actionData
				.getRequest().getRemoteAddr() : null;

		final String message = eventMulticaster.firePreIdentifiableUpdated(user, remoteAddr, trackerItemComment,
				oldComment);
		if (message != null) {
			log.warn("Update of tracker item comment [" + trackerItemComment + "] denied: " + message);
			throw new ChangeVetoedException(message);
		}

		// The caller's submitter is not passed on to the DAO update.
		trackerItemComment.setSubmitter(null);
		trackerItemCommentDao.update(trackerItemComment);

		// Records the old and new description under a field name such as "Comment [42]" for
		// comment 42, with an empty label object that has no id.
		TrackerItemHistoryEntryDto history = new TrackerItemHistoryEntryDto();
		history.setTrackerItem(trackerItemComment.getTrackerItem());
		history.setFieldName("Comment [" + trackerItemComment.getId() + "]");
		history.setOldValue(oldComment.getDescription());
		history.setNewValue(trackerItemComment.getDescription());
		history.setSubmitter(user);
		TrackerLayoutLabelDto label = new TrackerLayoutLabelDto();
		history.setLabel(label);
		trackerItemHistoryDao.create(history);

		indexer.indexArtifacts(trackerItemComment.getClass());
		eventMulticaster.firePostIdentifiableUpdated(user, remoteAddr, trackerItemComment, oldComment);
	}

	@Override
	public void delete(UserDto user, Integer trackerItemCommentId, ActionData actionData)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		TrackerItemCommentDto trackerItemComment = findById(user, trackerItemCommentId);
		checkEditPermission(user, trackerItemComment);

		final String remoteAddr = (actionData != null && actionData.getRequest() != null) ? actionData
				.getRequest().getRemoteAddr() : null;

		final String message = eventMulticaster.firePreIdentifiableDeleted(user, remoteAddr, trackerItemComment);
		if (message != null) {
			log.warn("Delete of tracker item comment [" + trackerItemComment + "] denied: " + message);
			throw new ChangeVetoedException(message);
		}

		// The history entry below still works after the row is gone because it uses the comment
		// loaded before the deletion.
		trackerItemCommentDao.delete(user, trackerItemCommentId);

		TrackerItemHistoryEntryDto history = new TrackerItemHistoryEntryDto();
		history.setTrackerItem(trackerItemComment.getTrackerItem());
		history.setFieldName("Comment [" + trackerItemComment.getId() + "]");
		// Only the new value is set; the old text of a deleted comment is not kept in history.
		history.setNewValue("deleted");
		history.setSubmitter(user);
		TrackerLayoutLabelDto label = new TrackerLayoutLabelDto();
		label.setId(null); // dummy
		history.setLabel(label);
		trackerItemHistoryDao.create(history);

		// The comment is removed from the index rather than reindexed.
		indexer.delete(trackerItemComment);

		eventMulticaster.firePostIdentifiableDeleted(user, remoteAddr, trackerItemComment);
	}

	/**
	 * Checks run in order: comment, then user, then item. A null comment is therefore reported
	 * even when the user is also null.
	 */
	protected void validate(UserDto user, TrackerItemCommentDto trackerItemComment) throws IllegalArgumentException {
		if (trackerItemComment == null) {
			throw new IllegalArgumentException("TrackerItemCommentDto must be passed");
		} else if (user == null) {
			throw new IllegalArgumentException("Unknown user cannot access tracker item comments");
		}

		final TrackerItemDto trackerItem = trackerItemComment.getTrackerItem();
		if (trackerItem == null || trackerItem.getId() == null) {
			throw new IllegalArgumentException("Tracker item must be set for the tracker item comment");
		}
	}

	/**
	 * Returns null with a warning when no comment exists, and then runs no permission check.
	 * Otherwise it needs view permission on the tracker and access to the item itself, and throws
	 * AccessRightsException when either is missing.
	 */
	public TrackerItemCommentDto findById(UserDto user, Integer id) throws AccessRightsException {
		TrackerItemCommentDto comment = trackerItemCommentDao.findById(id);
		if (comment == null) {
			log.warn("Couldn't find tracker item comment with ID #" + id);
		} else {
			checkPermission(user, comment.getTrackerItem(), "issue_comment_view");
			getTrackerItem(user, comment.getTrackerItem().getId());
		}
		return comment;
	}

	public List<TrackerItemCommentDto> findByTrackerItem(UserDto user, Integer trackerItemId)
			throws AccessRightsException {
		// Resolving the item first means an inaccessible item fails before the tracker permission
		// is checked.
		TrackerItemDto trackerItem = getTrackerItem(user, trackerItemId);
		checkPermission(user, trackerItem, "issue_comment_view");

		return trackerItemCommentDao.findByItem(user, trackerItem); // NOTE: we have permission to view this tracker item as checked above
	}

	protected void checkPermission(UserDto user, TrackerItemDto trackerItem, String permissionName)
			throws AccessRightsException {
		// The item must carry its tracker, so pass an item loaded through getTrackerItem rather
		// than a bare id stub.
		trackerManager.checkPermission(user, trackerItem.getTracker(), permissionName);
	}

	protected void checkEditPermission(UserDto user, TrackerItemCommentDto comment) throws AccessRightsException {
		if (!hasEditPermission(user, comment)) {
			String keyAndId = comment.getTrackerItem() != null ? comment.getTrackerItem().getKeyAndId() : null;
			throw new AccessRightsException("User '" + user.getName() + "' has no permission to edit/delete the comment #"
					+ comment.getId() + " on " + keyAndId);

		}
	}

	/**
	 * Grants an edit either through the general edit permission, or through edit-own when the user
	 * matches the submitter by IdentifiableDto.equals. Example: a user holding only edit-own can
	 * edit their own comment but not another user's. Any null argument, or a comment with no item,
	 * gives false.
	 */
	public boolean hasEditPermission(UserDto user, TrackerItemCommentDto comment) {
		if (user != null && comment != null && comment.getTrackerItem() != null) {
			Set<String> granted = getPermissions(user, comment.getTrackerItem());
			return granted.contains("issue_comment_edit")
					|| (IdentifiableDto.equals(user, comment.getSubmitter()) && granted.contains("issue_comment_edit_own"));
		} else {
			return false;
		}
	}

	private TrackerItemDto getTrackerItem(UserDto user, Integer id) throws AccessRightsException {
		// A null result is turned into AccessRightsException, so the caller cannot tell a missing
		// item from one it may not see.
		TrackerItemDto trackerItem = trackerItemManager.findById(user, id);
		if (trackerItem == null) {
			String msg = "User (id: " + user.getId() + ") has no access to tracker item (id: " + id + ")";
			log.warn(msg);
			throw new AccessRightsException(msg);
		} else {
			return trackerItem;
		}
	}

	/**
	 * Built on the first getPermissions call and then reused for every later call on the shared
	 * instance.
	 */
	protected List<PermissionDto> commentPermission;

	/**
	 * Returns the names of the four comment permissions that the user holds on the item's tracker.
	 */
	public Set<String> getPermissions(UserDto user, TrackerItemDto trackerItem) {
		if(commentPermission == null){
			commentPermission = new ArrayList<PermissionDto>(4);
			commentPermission.add(Acl.findPermission("issue_comment_add"));
			commentPermission.add(Acl.findPermission("issue_comment_view"));
			commentPermission.add(Acl.findPermission("issue_comment_edit"));
			commentPermission.add(Acl.findPermission("issue_comment_edit_own"));
		}
		return trackerManager.getPermissions(user, trackerItem.getTracker(), commentPermission);
	}

	public void setEventMulticaster(EventMulticaster eventMulticaster) {
		this.eventMulticaster = eventMulticaster;
	}

	public void setTrackerItemCommentDao(TrackerItemCommentDao trackerItemCommentDao) {
		this.trackerItemCommentDao = trackerItemCommentDao;
	}

	public void setTrackerItemHistoryDao(TrackerItemHistoryDao trackerItemHistoryDao) {
		this.trackerItemHistoryDao = trackerItemHistoryDao;
	}

	public void setTrackerItemManager(TrackerItemManager trackerItemManager) {
		this.trackerItemManager = trackerItemManager;
	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public void setIndexer(Indexer indexer) {
		this.indexer = indexer;
	}

	public void setTrackerManager(TrackerManager trackerManager) {
		this.trackerManager = trackerManager;
	}
}
