/*
 * Manages attachments of tracker items: adding them singly or in batches, updating and deleting
 * them, and reading them behind permission checks. Adding goes from create, which validates each
 * attachment and asks for a pre-create veto, to createLow. createLow fixes the submitter, reloads
 * the item, checks issue_attachment_add and writes the record and its content inside a
 * transaction. Then the attachment type is reindexed and post-create events may be fired.
 * Permission checks go to TrackerManager with the item's tracker. Edit and delete need
 * issue_attachment_edit, or issue_attachment_edit_own for the submitter.
 */
package com.oblavel.codebeamer.manager;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.BinaryContentDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemAttachmentDao;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.search.Indexer;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.utils.Common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

/**
 * Manager for tracker item attachments.
 */
public class TrackerItemAttachmentManager extends AbstractEntityManagerImpl {

	private static final Logger log = Logger.getLogger(TrackerItemAttachmentManager.class);

	/**
	 * The single shared instance; its collaborators are set through the setters.
	 */
	private static TrackerItemAttachmentManager instance = new TrackerItemAttachmentManager();

	protected TrackerItemAttachmentDao			trackerItemAttachmentDao;
	protected TrackerItemManager				trackerItemManager;
	protected BinaryContentDao					binaryContentDao;
	protected EventMulticaster					eventMulticaster;
	protected Indexer							indexer;
	protected UserManager						userManager;
	protected TrackerManager					trackerManager;

	/**
	 * Starts as null and is filled with four attachment permissions by the first getPermissions
	 * call, then reused.
	 */
	protected List<PermissionDto>				attachmentPermission;

	private TransactionSupport 					transactionSupport;

	protected TrackerItemAttachmentManager() { };

	public static TrackerItemAttachmentManager getInstance() {
		return instance;
	}

	/**
	 * Delegates to the batch method with notifications on and rethrows the first failure. Because
	 * AddingAnAttachmentFailed is also thrown from a callback with no throws clause, it is
	 * unchecked. A vetoed single attachment therefore surfaces as AddingAnAttachmentFailed, not
	 * ChangeVetoedException.
	 */
	public void create(final UserDto user,
			final TrackerItemAttachmentDto trackerItemAttachment,
			final ActionData actionData,
			final BinaryStreamDto binaryStream)
	throws IllegalArgumentException, AccessRightsException
	{
		final List<AddingAnAttachmentFailed> failures = create(user, Arrays.asList(trackerItemAttachment), Arrays.asList(binaryStream), actionData, true);
		if (failures.size() > 0) {
			throw failures.get(0);
		}
	}

	/**
	 * Unlike {@link #create(UserDto, TrackerItemAttachmentDto, ActionData, BinaryStreamDto)}, this method does not
	 * throw an exception if an attachment is vetoed or cannot be stored, but returns a list of all the attachments
	 * that were NOT added plus the reason why the attachment was not added.
	 *
	 * @param user The user that is to be attributed to the add.
	 * @param trackerItemAttachments The attachments that are to be added
	 * @param trackerItemAttachmentBlobs The contents of the attachments, in the same order as the attachments
	 * @param actionData contains the current request
	 * @param fireNotifications whether to fire the post-created events for the added attachments
	 * @return the failures of the attachments that were not added
	 */
	public List<AddingAnAttachmentFailed> create(final UserDto user,
			final List<TrackerItemAttachmentDto> trackerItemAttachments,
			final List<BinaryStreamDto> trackerItemAttachmentBlobs,
			final ActionData actionData,
			boolean fireNotifications)
	throws IllegalArgumentException, AccessRightsException
	{
		final List<AddingAnAttachmentFailed> failures = new ArrayList<AddingAnAttachmentFailed>();

		// Null or empty input returns an empty list without reindexing or firing events.
		if (trackerItemAttachments == null || trackerItemAttachments.isEmpty()) {
			return failures;
		}

		final String remoteAddr = actionData != null && actionData.getRequest() != null ? actionData.getRequest().getRemoteAddr() : null;

		// i walks the blob list in step with the attachments. Example: for attachments a, b and c
		// with b vetoed, a uses blob 0, i skips to 2, and c uses blob 2.
		int i=0;
		for (TrackerItemAttachmentDto trackerItemAttachment : trackerItemAttachments) {
			// A validation error throws and ends the batch; attachments already passed to
			// createLow are not undone here.
			this.validate(user, trackerItemAttachment);
			final String vetoMessage = this.eventMulticaster.firePreIdentifiableCreated(user, remoteAddr, trackerItemAttachment);
			if (vetoMessage != null) {
				failures.add(new AddingAnAttachmentFailed(trackerItemAttachment.getFilename() + " vetoed: " + vetoMessage, trackerItemAttachment, null));
				// skip the content of the vetoed attachment as well
				i++;
			}
			else {
				try {
					// Only AddingAnAttachmentFailed is caught; an AccessRightsException from the
					// item lookup or the permission check in createLow ends the whole batch.
					this.createLow(user, trackerItemAttachment, trackerItemAttachmentBlobs.get(i++));
				} catch (AddingAnAttachmentFailed addFailed) {
					failures.add(addFailed);
				}
			}
		}

		// The whole attachment type is reindexed once, even when every attachment failed.
		this.indexer.indexArtifacts(TrackerItemAttachmentDto.class);

		if (fireNotifications) {
			for (TrackerItemAttachmentDto trackerItemAttachment : trackerItemAttachments) {
				// Only attachments that have an id after the loop get a post-create event.
				if (trackerItemAttachment.getId() != null) eventMulticaster.firePostIdentifiableCreated(user, remoteAddr, trackerItemAttachment);
			}
		}

		return failures;
	}

	/**
	 * @param user The user that is to be attributed to the add.
	 */
	protected void createLow(final UserDto user,
			final TrackerItemAttachmentDto trackerItemAttachment,
			final BinaryStreamDto binaryStream)
	throws IllegalArgumentException, AccessRightsException
	{
		// The acting user becomes the submitter unless a system administrator named another
		// submitter that has an id. Example: a regular user who passes submitter X is recorded as
		// the submitter instead.
		if (trackerItemAttachment.getSubmitter() == null
				|| trackerItemAttachment.getSubmitter().getId() == null
				|| !this.userManager.isSystemAdministrator(user)) // system admin can attach in name of other users
		{
			trackerItemAttachment.setSubmitter(user);
		}

		// The item is reloaded for this user, so the add check uses the stored tracker; an item
		// the user cannot see raises AccessRightsException.
		TrackerItemDto trackerItem = getTrackerItem(user, trackerItemAttachment.getTrackerItem().getId());
		trackerItemAttachment.setTrackerItem(trackerItem);

		this.checkPermission(user, trackerItemAttachment.getTrackerItem(), "issue_attachment_add");

		this.transactionSupport.doInTransaction(new TransactionCallback() {

			@Override
			public Object doInTransaction(SqlMapClient sqlMap,TransactionStatus transactionStatus) {
				try {
					// In a proxy transaction, nothing is written and the callback returns
					// normally.
					if (!Common.isProxyTransaction()) {
						trackerItemAttachmentDao.create(trackerItemAttachment);
						binaryContentDao.saveTrackerItemAttachmentBlob(trackerItemAttachment, binaryStream);
					}
					
					return null;
				} catch (Exception ex) {
					// Any error while storing is wrapped with the attachment as its cause, so the
					// batch method records it as a failure.
					throw new AddingAnAttachmentFailed(null, trackerItemAttachment, ex);
				}
			}
		});
	}

	public void update(final UserDto user,
			final TrackerItemAttachmentDto trackerItemAttachment,
			final ActionData actionData)
	throws IllegalArgumentException, AccessRightsException, ChangeVetoedException
	{
		validate(user, trackerItemAttachment);

		final TrackerItemAttachmentDto oldAttachment = findById(user, trackerItemAttachment.getId());
		// The tracker item is taken from the stored attachment, so the edit check and the update
		// always apply to the item the attachment already belongs to.
		trackerItemAttachment.setTrackerItem(oldAttachment.getTrackerItem());

		this.checkEditPermission(user, trackerItemAttachment);


		final String remoteAddr = actionData != null && actionData.getRequest() != null ? actionData.getRequest().getRemoteAddr() : null;
		final String message = eventMulticaster.firePreIdentifiableUpdated(user, remoteAddr, trackerItemAttachment, oldAttachment);
		if (message != null) {
			log.warn("Update of tracker item attachment [" + trackerItemAttachment + "] denied: " + message);
			throw new ChangeVetoedException(message);
		}


		trackerItemAttachmentDao.update(trackerItemAttachment);

		// Reindexing uses the attachment's runtime class.
		this.indexer.indexArtifacts(trackerItemAttachment.getClass());

		eventMulticaster.firePostIdentifiableUpdated(user, remoteAddr, trackerItemAttachment, oldAttachment);
	}

	public void delete(final UserDto user,
			final Integer trackerItemAttachmentId,
			final ActionData actionData)
	throws IllegalArgumentException, AccessRightsException, ChangeVetoedException
	{
		// The attachment is loaded with the view check; there is no validate call, so the edit
		// check runs on the stored attachment.
		final TrackerItemAttachmentDto attachment = findById(user, trackerItemAttachmentId);
		this.checkEditPermission(user, attachment);

		final String remoteAddr = actionData != null && actionData.getRequest() != null ? actionData.getRequest().getRemoteAddr() : null;
		final String message = eventMulticaster.firePreIdentifiableDeleted(user, remoteAddr, attachment);
		if (message != null) {
			log.warn("Create of tracker item attachment [" + attachment + "] denied: " + message);
			throw new ChangeVetoedException(message);
		}

		trackerItemAttachmentDao.delete(user, trackerItemAttachmentId);

		// The deleted attachment is also removed from the search index, after the DAO delete.
		this.indexer.delete(attachment);

		eventMulticaster.firePostIdentifiableDeleted(user, remoteAddr, attachment);
	}

	/**
	 * Checks in order that the attachment, the user, and a tracker item with an id are present,
	 * and throws IllegalArgumentException at the first missing one.
	 */
	protected void validate(final UserDto user, final TrackerItemAttachmentDto trackerItemAttachment)
	throws IllegalArgumentException
	{
		if (trackerItemAttachment == null) {
			throw new IllegalArgumentException("TrackerItemAttachmentDto must be passed");
		}
		if (user == null) {
			throw new IllegalArgumentException("Unknown user cannot access tracker item attachments");
		}
		final TrackerItemDto trackerItem = trackerItemAttachment.getTrackerItem();
		if (trackerItem == null || trackerItem.getId() == null) {
			throw new IllegalArgumentException("Tracker item must be set for the tracker item attachment");
		}
	}

	public TrackerItemAttachmentDto findById(final UserDto user, final Integer trackerItemAttachmentId)
	throws AccessRightsException
	{
		final TrackerItemAttachmentDto attachment = trackerItemAttachmentDao.findById(trackerItemAttachmentId);
		// A missing attachment is logged and returned as null, before any permission check.
		if (attachment == null) {
			log.warn("Couldn't find tracker item attachemnt with ID #" + trackerItemAttachmentId);
			return attachment;
		}
		// Requires issue_attachment_view on the item's tracker and that the item be visible to the
		// user through getTrackerItem; otherwise AccessRightsException is thrown.
		this.checkPermission(user, attachment.getTrackerItem(), "issue_attachment_view");
		getTrackerItem(user, attachment.getTrackerItem().getId());
		return attachment;
	}

	public List<TrackerItemAttachmentDto> findByTrackerItem(final UserDto user, final Integer trackerItemId)
	throws AccessRightsException
	{
		// Loading the item first means an item the user cannot see fails before the view check.
		final TrackerItemDto trackerItem = getTrackerItem(user, trackerItemId);
		this.checkPermission(user, trackerItem, "issue_attachment_view");

		return trackerItemAttachmentDao.findByItem(user, trackerItem);
	}

	protected void checkPermission(final UserDto user, final TrackerItemDto trackerItem, final String permissionName)
	throws AccessRightsException
	{
		this.trackerManager.checkPermission(user, trackerItem.getTracker(), permissionName);
	}

	protected void checkEditPermission(final UserDto user, final TrackerItemAttachmentDto attachment)
	throws AccessRightsException
	{
		if (!this.hasEditPermission(user, attachment)) {
			// The message copes with a null attachment or item, since hasEditPermission returns
			// false for both.
			final Integer id = attachment == null ? null : attachment.getId();
			final String keyAndId = attachment == null || attachment.getTrackerItem() == null ? null : attachment.getTrackerItem().getKeyAndId();
			throw new AccessRightsException("User '" + user + "' has no permission to edit/delete attachment #" + id + " on " + keyAndId);
		}
	}

	/**
	 * Returns false for a null user, attachment or item. Because && binds tighter than ||, the
	 * second clause means edit_own granted and the user being the submitter. Example: a user
	 * holding only edit_own gets false on another user's attachment.
	 */
	public boolean hasEditPermission(final UserDto user, final TrackerItemAttachmentDto attachment) {
		if (user == null || attachment == null || attachment.getTrackerItem() == null) {
			return false;
		}
		final Set<String> granted = this.getPermissions(user, attachment.getTrackerItem());
		return granted.contains("issue_attachment_edit")
				|| IdentifiableDto.equals(user, attachment.getSubmitter()) && granted.contains("issue_attachment_edit_own");
	}

	private TrackerItemDto getTrackerItem(final UserDto user, final Integer trackerItemId) throws AccessRightsException {
		TrackerItemDto trackerItem = trackerItemManager.findById(user, trackerItemId);
		// A null lookup result is reported as missing access, so the caller cannot tell a missing
		// item from a hidden one.
		if (trackerItem == null) {
			final String msg = "User (id: " + user.getId() + ") has no access to tracker item (id: " + trackerItemId + ")";
			log.error(msg);
			throw new AccessRightsException(msg);
		}
		return trackerItem;
	}

	public Set<String> getPermissions(final UserDto user, final TrackerItemDto trackerItem) {
		if (this.attachmentPermission == null) {
			this.attachmentPermission = new ArrayList<PermissionDto>(4);
			this.attachmentPermission.add(Acl.findPermission("issue_attachment_add"));
			this.attachmentPermission.add(Acl.findPermission("issue_attachment_view"));
			this.attachmentPermission.add(Acl.findPermission("issue_attachment_edit"));
			this.attachmentPermission.add(Acl.findPermission("issue_attachment_edit_own"));
		}
		// Returns, out of the four cached attachment permissions, the names the tracker manager
		// reports as granted for this user and the item's tracker.
		return this.trackerManager.getPermissions(user, trackerItem.getTracker(), this.attachmentPermission);
	}

	public void setBinaryContentDao(BinaryContentDao binaryContentDao) {
		this.binaryContentDao = binaryContentDao;
	}

	public void setEventMulticaster(EventMulticaster eventMulticaster) {
		this.eventMulticaster = eventMulticaster;
	}

	public void setIndexer(Indexer indexer) {
		this.indexer = indexer;
	}

	public void setTrackerItemAttachmentDao(TrackerItemAttachmentDao trackerItemAttachmentDao) {
		this.trackerItemAttachmentDao = trackerItemAttachmentDao;
	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public void setTrackerManager(TrackerManager trackerManager) {
		this.trackerManager = trackerManager;
	}

	public void setTrackerItemManager(TrackerItemManager trackerItemManager) {
		this.trackerItemManager = trackerItemManager;
	}

	public void setTransactionSupport(TransactionSupport transactionSupport) {
		this.transactionSupport = transactionSupport;
	}
}
