package com.oblavel.codebeamer.manager;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.manager.user.SystemUserResolverManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.workflow.WorkflowAction;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentRevision;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;

@WorkflowAction(
    value = "selfUpdates",
    iconUrl = "/images/Editor.gif", helpUrl = "https://help.example/wiki/816611")
public class TrackerItemManager extends AbstractEntityManagerImpl implements PropertyChangeListener, ScheduledJobManager.Extension, FilterHandler<TrackerItemDto> {

	private static final Logger log = Logger.getLogger(TrackerItemManager.class);

	public static enum ActionOptions {
		NO_PERMISSION_CHECK,
		IGNORE_INVALID_TRANSITION,
		DONT_LOCK,
		DONT_AGGREGATE,
		DONT_DISTRIBUTE,
		DONT_INDEX,
		NO_NOTIFICATION,
		NO_REFERENCE_VALIDATION,
		IGNORE_MISSING_HIDDEN_FIELD_VALUES,
		DONT_SEND_EMAIL,
		ALLOW_EDIT_VIA_MERGE,
		DONT_RUN_TRANSITION,
		MASS_EDIT;
	};

	protected ArtifactDaoImpl artifactDao;
	protected TrackerItemDaoImpl trackerItemDao;
	protected TrackerItemHistoryDao trackerItemHistoryDao;

	@Autowired
	private SystemUserResolverManager systemUserResolverManager;

	public TrackerItemAttachmentGroup addAttachments(final UserDto user, Integer issueId, final List<ArtifactPlusContent> files, final List<AccessPermissionDto> permissions, ActionData actionData) throws AccessRightsException, ChangeVetoedException {
		TrackerItemAttachmentGroup result = null;
		if(Config.isAnonymousUser(user)) {
			log.warn("Ignoring addAttachments() by anonymous user");
			return null;
		}
		// check users access
		if (user != null && user.getId() != null && issueId != null && files != null && files.size() > 0) {
			final HttpServletRequest request = actionData != null ? actionData.getRequest() : null;

			// fetch item
			TrackerItemFieldHandler h = TrackerItemFieldHandler.getInstance(user);
			final TrackerItemDto item = h.getEntityCache().getTrackerItem(issueId);
			if (item == null) {
				final String errmsg = "User '" + user + "' doesn't have edit permission for attachments of " + item;
				log.warn(errmsg);
				throw new AccessRightsException(getText(request, "issue.attachments.permission.denied", "User {0} has no permission to edit " +
						"comments and attachments of {1}", (user != null ? user.getName() : null), (item != null ? item.toString() : null)));
			}

			// retrieve existing attachments
			final Map<Integer, ? extends ArtifactDto> existingAttachments = PersistenceUtils.createLookupMap(item.getAttachments());

			// get access, access rights on artifact type and current attachments
			TrackerLayoutDto layout = h.getItemLayout(item);
			TrackerLayoutLabelDto attachmentFld = layout.getField(88);
			int itemAccess = h.getUserItemAccess(item);

			// pre-load artifact entities
			h.getEntityCache().load(EntityCache.ARTIFACT_TYPE, PersistenceUtils.grabIdSet(files));

			// check access and prepare attachments list for retrieved/new artifacts
			List<ArtifactDto> artifacts = new ArrayList<ArtifactDto>(files.size());
			// Starts true and turns false as soon as one file is not already attached, so the
			// pre-event is AttachmentUpdated only when every file updates an existing attachment.
			boolean update = true;
			for(ArtifactPlusContent file : files) {
				ArtifactDto artifact = file.getArtifact();
				ArtifactDto existing = artifact != null ? h.getEntityCache().getArtifact(artifact) : null;
				ArtifactDto attached = existing != null ? existingAttachments.get(existing.getId()) : null;
				// artifact that doesn't exist or access denied?
				if((artifact != null && artifact.getId() != null && existing == null) ||
				   !h.hasAccess(item, layout, attachmentFld, 2) ||
				   ((attached == null && !TrackerPermission.issue_comment_add.check(itemAccess)) ||

				    // updating existing attachment?
				    (attached != null && !(TrackerPermission.issue_attachment_edit.check(itemAccess) ||

						// accept updates on item owned comments
					   (IdentifiableDto.equals(attached.getOwner(), user) && TrackerPermission.issue_attachment_edit_own.check(itemAccess))))))
				{
					final String errmsg = "User '" + user + "' doesn't have edit permission for attachments of " + item;
					log.warn(errmsg);
					throw new AccessRightsException(getText(request, "issue.attachments.permission.denied", "User {0} has no permission to " +
							"edit comments and attachments of {1}", (user != null ? user.getName() : null), (item != null ? item.toString() : null)));
				}
				if(artifact == null) {
					file.setArtifact(artifact = new ArtifactDto());
				}
				// New artifacts get their type, project, owner and a name from the uploaded file
				// before the veto event, so listeners see the values that will be stored.
				if(artifact.getId() == null) {
					artifact.setTypeId(15);
					artifact.setProject(item.getProject());
					if(artifact.getOwner() == null) {
						artifact.setOwner(user);
					}
					if(artifact.getName() == null && file.getContent() != null) {
						artifact.setName(file.getContent().getFileName());
					}
				}
				artifacts.add(artifact);

				// need to change attachments field?
				if(attached == null) {
					update = false;
				}
			}

			// fire add/update event
			String veto = eventMulticaster.fire(update ? AttachmentUpdated : AttachmentAdded,
					new BaseEvent<TrackerItemAttachmentGroup>(true,
					new TrackerItemAttachmentGroup(item, artifacts.get(0), null, 0, artifacts), permissions, user, request, actionData));
			if(veto != null) {
				log.warn((update ? "Updating" : "Adding") + " attachments of [" + item + "] denied: " + veto);
				throw new ChangeVetoedException(veto);
			}

			result = doInTransaction(new TransactionCallback<TrackerItemAttachmentGroup>() {
				public TrackerItemAttachmentGroup doInTransaction(TransactionStatus transaction) throws Exception {
					List<ArtifactDto> attachments = new ArrayList<ArtifactDto>(files.size());

					// write attachments
					Date now = new Date();
					for(ArtifactPlusContent file : files) {
						ArtifactDto artifact = file.getArtifact();
						BinaryStreamDto content = file.getContent();
						if(artifact != null) {
							// fixup formatting
							artifact.setDescription(StringUtils.trim(artifact.getDescription()));
						}

						// non-blank description/binary data?
						if((artifact != null && StringUtils.isNotBlank(artifact.getDescription())) ||
									artifact.getAttribute("fileMD5") != null ||
						   (content != null && StringUtils.isNotBlank(content.getFileName()))) {

							// update/insert artifact
							if(artifact.getId() == null || artifact.isA(15) ||
							   (artifact.isWritable() && !(artifact instanceof ReadOnlyDto)))
							{
								if(artifact.getId() == null) {
									artifact.setTypeId(15);
									artifact.setProject(item.getProject());
									// A caller-set owner equal to the acting user keeps any
									// creation time it already has; any other owner is replaced by
									// the acting user with the current time.
									if(IdentifiableDto.equals(artifact.getOwner(), user)) {
										if(artifact.getCreatedAt() == null) {
											artifact.setCreatedAt(now);
										}
									} else {
										artifact.setCreatedAt(now);
										artifact.setOwner(user);
									}
								}
								artifact.setLastModifiedAt(now);
								artifact.setLastModifiedBy(user);
									CodeBeamerWikiContext wikiContext = null;
								if (StringUtils.isNotBlank(artifact.getDescription()) && WikiMarkupProcessor.isWikiFormat(artifact.getDescriptionFormat())) {
									wikiContext = new CodeBeamerWikiContext(actionData.getRequest(), artifact.getProject(), artifact, user);
									artifact.setDescription(wikiMarkupProcessor.processBeforeSaving(actionData.getRequest(), artifact.getDescription(), wikiContext));
								}

								// update upload file name
								if(content != null) {
									artifact.setName(content.getFileName());
								}

								// Blank names on new comments get a timestamp-based name so
								// several comments do not collide on the same artifact name.
								if(artifact.getId() == null) {
									// validate new comments
									if(StringUtils.isBlank(artifact.getName())) {
										// assign unique name to comment (prevent duplicate key name violation)
										artifact.setName("Comment-" + now.getTime());
									}

									artifactDao.create(artifact, content);
								} else {
									artifactDao.update(artifact, content);
								}

								// process wiki links after comment was saved
								if(wikiContext != null) {
									wikiMarkupProcessor.processAfterSaving(actionData.getRequest(), 80,
											artifact.getDescription(), wikiContext);
								}
							}
							attachments.add(artifact);
						}
					}

					// Permissions are applied to every written attachment in the scope of this
					// item only.
					if(attachments.size() > 0) {
						// update permissions for attachments
						if(permissions != null) {
							Map<Integer, Map<Integer, List<AccessPermissionDto>>> attachmentPermissions = new HashMap<Integer, Map<Integer, List<AccessPermissionDto>>>(attachments.size());
							for(ArtifactDto artifact : attachments) {
								attachmentPermissions.put(artifact.getId(), Collections.singletonMap(item.getId(), permissions));
							}
							artifactDao.setAccessPermissions(attachmentPermissions);
						}

						// retry of attempt to update an archived version (another competing transaction has modified this item)
						boolean retry = true;
						// At most three attempts; a retry happens only when the update hits a
						// non-head revision, and the item is re-read from the cache each time so
						// the merge uses the latest attachments.
						for (int i = 0; i < 3 && retry; i++) {
							retry = false; // do not retry by default

							// merge new attachments into item
							TrackerItemDto target = EntityCache.getInstance(null).getTrackerItem(item.getId());
							if(target != null) {
								List<? extends ArtifactDto> oldAttachments = target.getAttachments();
								List<? extends ArtifactDto> newAttachments = oldAttachments;
								// any new attachments?
								if(oldAttachments != null && oldAttachments.size() > 0) {
									Map<Integer, ArtifactDto> attachmentMap = PersistenceUtils.createLookupMap(attachments);
									for(ArtifactDto oldAttachment : oldAttachments) {
										attachmentMap.remove(oldAttachment.getId());
									}
									if(attachmentMap.size() > 0) {
										// sort and set modified attachments
										List<ArtifactDto> merged = new ArrayList<ArtifactDto>(oldAttachments);
										merged.addAll(attachmentMap.values());
										newAttachments = DtoComparator.IgnoreCase.sort(merged);
									}
								} else {
									newAttachments = DtoComparator.IgnoreCase.sort(attachments);
								}
								// Reference comparison is deliberate: newAttachments stays the
								// same list object when every written artifact was already
								// attached, so no new item revision or history entry is made for
								// pure content updates.
								if(!(newAttachments == oldAttachments) && !Common.isProxyTransaction()) {
									// create new revision
									target = target.clone();
									target.setModifiedAt(new Date());
									target.setModifier(user);
									target.setAttachments(newAttachments);
									try {
										// store changes
										trackerItemDao.update(target);
									} catch (IllegalArgumentException ex) {
										// On the last attempt (i == 2) a stale-revision error is
										// rethrown instead of retried, so the loop never ends
										// silently after a conflict it could not resolve.
										if (i < 2 && TrackerItemDaoImpl.isAttemptToUpdateNonHeadRevision(ex)) {
											// reload item and attempt to store changes again
											retry = true;
											continue;
										}

										// fail on any other error
										throw ex;
									}

									// write history
									trackerItemHistoryDao.create(new TrackerItemHistoryEntryDto(target,
											target.getVersion(), attachmentFld,
											TrackerItemPropertyComparator.toString(attachmentFld, oldAttachments),
											TrackerItemPropertyComparator.toString(attachmentFld, newAttachments)));

									// return result
									return new TrackerItemAttachmentGroup(target, attachments.get(0), null, 1, attachments);
								} else {
									// just add new comment
									return new TrackerItemAttachmentGroup(target, attachments.get(0), null, 0, attachments);
								}
							}
						}
					}
					return null;
				}
			});
			// Cached copies of the item and everything cached under type 12 are evicted so later
			// reads see the new revision.
			if(result != null) {
				SessionCache s = SessionCache.getInstance();
				if(s != null) {
					s.remove(EntityCache.TRACKER_ITEM_TYPE, item.getId());
					s.removeAll(12);
				}

				// process wiki links before notification
				try {
					updateNonImageLInksWithIDsInComment(item, request, user, result.getDto().getDescription(), files);
				} catch (ArtifactNameConflictException ex) {
					// log error if any
					log.warn("Error when updating non image wiki links", ex);
				}
				EnumSet<ActionOptions> options = actionData != null && actionData.getData() instanceof EnumSet ?
						(EnumSet<ActionOptions>)actionData.getData() :
						EnumSet.noneOf(ActionOptions.class);
				if(!options.contains(ActionOptions.NO_NOTIFICATION)) {
					// Depth 1 means a new item revision was stored (attachments were added); depth
					// 0 means only existing attachments changed, so the event is reported as an
					// update.
					eventMulticaster.fire(result.getDepth() > 0 ? AttachmentAdded : AttachmentUpdated,
							new BaseEvent<TrackerItemAttachmentGroup>(false, result, permissions, user, request, actionData));
				}
			}
		}
		return result;
	}

	public TrackerItemDto removeAttachments(final UserDto user, final Integer issueId, Collection<?> artifacts, final ActionData<?> actionData) throws AccessRightsException, ChangeVetoedException {
		TrackerItemDto result = null;
		if(Config.isAnonymousUser(user)) {
			log.warn("Ignoring removeAttachments() by anonymous user");
			return null;
		}
		// check user access
		final Set<Integer> artifactIds = PersistenceUtils.grabIdSet(artifacts);
		if (user != null && user.getId() != null && issueId != null && artifactIds != null && artifactIds.size() > 0) {
			final HttpServletRequest request = actionData != null ? actionData.getRequest() : null;

			Integer systemUserId = systemUserResolverManager.getSystemUserId();
			// The system user acts with a null accessor, which skips the per-attachment permission
			// check below and uses access 0.
			final UserDto accessor = (systemUserId != null && systemUserId.equals(user.getId())) ? null : user;
			// fetch item
			TrackerItemFieldHandler h = TrackerItemFieldHandler.getInstance(accessor);
			final TrackerItemDto item = h.getEntityCache().getTrackerItem(issueId);
			if (item == null) {
				final String errmsg = "User '" + user + "' doesn't have edit permission for attachments of " + item;
				log.warn(errmsg);
				throw new AccessRightsException(getText(request, "issue.attachments.permission.denied", "User {0} has no permission to edit " +
						"comments and attachments of {1}", user.getName(), (item != null ? item.toString() : null)));
			}

			if(item.getAttachments() != null) {
				// get access and attachments
				TrackerLayoutDto layout = h.getItemLayout(item);
				TrackerLayoutLabelDto attachmentFld = layout.getField(88);
				int itemAccess = accessor != null ? h.getUserItemAccess(item) : 0;

				// check access and prepare attachments list for retrieved/new artifacts
				final List<ArtifactDto> attachments = new ArrayList<ArtifactDto>(artifactIds.size());
				// Only ids that are really attached to the item are taken; ids not attached are
				// ignored, and nothing happens if none match.
				for(ArtifactDto attachment : item.getAttachments()) {
					if(attachment != null && artifactIds.contains(attachment.getId())) {
						if(accessor != null &&
						   ((!h.hasAccess(item, layout, attachmentFld, 2) ||

						    // updating existing attachment?
						    (!TrackerPermission.issue_attachment_edit.check(itemAccess) &&

								// accept updates on item owned comments
						    !(IdentifiableDto.equals(attachment.getOwner(), user) && TrackerPermission.issue_attachment_edit_own.check(itemAccess)))))) {

							final String errmsg = "User '" + user + "' doesn't have edit permission for attachments of " + item;
							log.warn(errmsg);
							throw new AccessRightsException(getText(request,
									"issue.attachments.permission.denied",
									"User {0} has no permission to edit comments and attachments of {1}",
									user.getName(), item.toString()));
						}
						attachments.add(attachment);
					}
				}

				if(attachments.size() > 0) {
					// fire removal event
					String veto = eventMulticaster.fire(AttachmentRemoved,
							new BaseEvent<TrackerItemDto>(true, item, attachments, user, request, actionData));
					if(veto != null) {
						log.warn("Removing Attachments of [" + item + "] denied: " + veto);
						throw new ChangeVetoedException(veto);
					}
					result = doInTransaction(new TransactionCallback<TrackerItemDto>() {
						public TrackerItemDto doInTransaction(TransactionStatus transaction) throws Exception {

							// merge new attachments into item
							TrackerItemDto target = EntityCache.getInstance(null).getTrackerItem(item.getId());
							if(target != null) {
								List<? extends ArtifactDto> oldAttachments = target.getAttachments();
								if(oldAttachments != null && oldAttachments.size() > 0) {
									List<ArtifactDto> newAttachments = new ArrayList<ArtifactDto>(oldAttachments);
									// Ungrouping may add a new comment and re-parent children
									// before the requested attachments are filtered out of the
									// list.
									boolean modified = removeAttachments(request, user, item, newAttachments, artifactIds);
	
									// filter out attachments pending removal
									Set<Integer> toRemove = artifactDao.getObjectIds(attachments);
									attachments.clear();
									for(Iterator<ArtifactDto> it = newAttachments.iterator(); it.hasNext();) {
										ArtifactDto artifact = it.next();
										if(toRemove.contains(artifact.getId())) {
											attachments.add(artifact);
											it.remove();
											modified = true;
										}
									}
	
									// any modified attachments?
									if(modified) {
										// create new item revision
										target = target.clone();
										target.setModifiedAt(new Date());
										target.setModifier(user);
										target.setAttachments(newAttachments);
										trackerItemDao.update(target);
										trackerItemHistoryDao.create(new TrackerItemHistoryEntryDto(target,
												target.getVersion(), attachmentFld,
												TrackerItemPropertyComparator.toString(attachmentFld, oldAttachments),
												TrackerItemPropertyComparator.toString(attachmentFld, newAttachments)));
	
										// filter ids of attachments that are really removable
										toRemove = new HashSet<Integer>(attachments.size());
										// Only artifacts of type 15 are physically deleted, and
										// only when no other tracker item still references them;
										// everything else is merely detached.
										for(ArtifactDto attachment : attachments) {
											if(attachment.isA(15)) {
												// check if the comment is still attached to another item
												List<Integer> attachedTo = findListById("findTrackerItemsByAttachmentId", attachment.getId());
												if(attachedTo == null || attachedTo.isEmpty()) {
												// item is removable
													toRemove.add(attachment.getId());
												}
											}
										}

										// remove detached attachments physically
										artifactDao.remove(user, toRemove, Collections.singletonMap(
												ArtifactDao.ArtifactRemoveAttribute.ATTACHMENT_ISSUE_ID, Collections.singletonList(target.getId())));
										return target;
									}
								}
							}
							return null;
						}
					});
					if(result != null) {
						SessionCache s = SessionCache.getInstance();
						if(s != null) {
							s.remove(EntityCache.TRACKER_ITEM_TYPE, item.getId());
							s.removeAll(12);
						}
						EnumSet<ActionOptions> options = actionData != null && actionData.getData() instanceof EnumSet ?
								(EnumSet<ActionOptions>)actionData.getData() :
								EnumSet.noneOf(ActionOptions.class);
						if(!options.contains(ActionOptions.NO_NOTIFICATION)) {
							eventMulticaster.fire(AttachmentRemoved,
									new BaseEvent<TrackerItemDto>(false, result, attachments, user, request, actionData));
						}
					} else {
						result = item;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Only acts when the request has group=false; returns true when a replacement comment was
	 * added to the list.
	 */
	protected boolean removeAttachments(HttpServletRequest request, UserDto user, TrackerItemDto item, List<ArtifactDto> attachments, Set<Integer> artifactIds) {
		boolean modified = false;
		if(request != null && StringUtils.equalsIgnoreCase(request.getParameter("group"), "false")) {
			// force ungroup
			List<TrackerItemAttachmentGroup> groups = TrackerItemAttachmentGroup.group(item,
				null, attachments, request.getLocale(), false);
			if(groups != null && groups.size() > 0) {
				for(TrackerItemAttachmentGroup group : groups) {
					Map<Integer, TrackerItemAttachmentRevision> removed = group.removeAttachments(
							artifactIds);
					if(removed != null && removed.size() > 0) {
						// comment also requested to remove? Keep its text as a new comment
						ArtifactDto comment = group.getDto();
						List<ArtifactDto> children = null;
						// don't create empty comment if it had no text initially
						if(!group.hasAttachments() && artifactIds.contains(comment.getId())
								&& StringUtils.isNotBlank(comment.getDescription())) {
							// create comment clone
							comment = comment.clone();
							comment.setTypeId(15);
							// Clearing the id and resetting the version makes create insert a new
							// artifact instead of overwriting the original.
							comment.setId(null);
							comment.setName("Comment-" + System.currentTimeMillis());
							comment.setProject(item.getProject());
							comment.setVersion(1);
							comment.setLastModifiedAt(new Date());
							comment.setLastModifiedBy(user);
							comment.setFileSize(null);
							comment.setComment(null);
							artifactDao.create(comment);
							// The new comment copies the access permissions the removed group had
							// on this item.
							artifactDao.setAccessPermissions(comment.getId(), item.getId(), artifactDao.getAccessPermissions(group.getId(), item.getId()));

							// a new comment is implicitly added
							attachments.add(comment);
							modified = true;
						}

						// re-parent attachments of the removed revisions
						for(ArtifactDto attachment : attachments) {
							ArtifactDto parent = attachment.getParent();
							if(parent != null && removed.containsKey(parent.getId())) {
								// clone and queue for update
								attachment = attachment.clone();
								attachment.setParent(comment);
								attachment.setLastModifiedAt(new Date());
								attachment.setLastModifiedBy(user);
								attachment.setComment(null);

								// queue item for update
								if(children == null) {
									children = new ArrayList<ArtifactDto>();
								}
								children.add(attachment);
							}
						}
						// update item revisions
						artifactDao.update(children);
					}
				}
			}
		}
		return modified;
	}

}
