/*
 * Supports adding and editing attachments on tracker items: it builds the form's reference data,
 * finds attachments and the groups they were uploaded in, and converts attachment visibility
 * between ACL permissions and encoded reference strings. Visibility options come from the
 * tracker's attachment-visibility dependency chain, keyed by the current user's role references on
 * the item. getReferenceData uses those options to trim the member fields and roles the form
 * offers. preapareIssueAttachmentGroup applies form changes to each attachment in a group, pairs
 * each one with the uploaded file of the same name, and turns unmatched uploads into new
 * attachments.
 */
package com.oblavel.codebeamer.controller.support;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.oblavel.codebeamer.controller.ProjectController;
import com.oblavel.codebeamer.persistence.dao.TrackerFieldDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.CommentSubscriptionDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.DependsOnHierarchy;
import com.oblavel.codebeamer.persistence.util.FieldValueCombinations;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.controller.AddAttachmentCommand;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@SuppressWarnings("unchecked")
public class AddAttachmentSupport {
	@Autowired
	private ProjectController projectController;

	@Autowired
	private TrackerFieldDao trackerFieldDao;

	@Autowired
	private CommentSubscriptionSupport commentSubscriptionSupport;

	/** The ID of the user/roles submitter field */
	public static final Integer SUBMITTER_ROLE = TrackerItemFieldHandler.SUBMITTED_BY_LABEL_ID;

	/** The ID of the field for the chain of attachment visibility rules */
	public static final Integer ALLOWED_VISIBILITY = TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID;

	/** The ID of the reserved dummy field defining the default visibility */
	public static final Integer DEFAULT_VISIBILITY = TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID;

	//
	// Singleton
	//
	private static final AddAttachmentSupport instance = new AddAttachmentSupport();
	public static AddAttachmentSupport getInstance() {
		return instance;
	}

	/**
	 * Builds the model map for the attachment form. The task comes from the user's entity cache,
	 * and the attachment is the task's attachment with the command's artifact id. Either may be
	 * null, and without a task the member fields and roles fall back to empty lists.
	 */
	public Map<String, Object> getReferenceData(HttpServletRequest request, final UserDto user, final Object command) throws Exception {
		final AddAttachmentCommand myCommand = (AddAttachmentCommand)command;

		final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

		final TrackerItemDto task = resolver.getEntityCache().getTrackerItem(myCommand.getTask_id());
		final ArtifactDto attachment = getAttachment(task, myCommand.getArtifact_id());

		final Map<String, Object> refData = new HashMap<>(8);

		List<TrackerLayoutLabelDto> memberFields = task != null && task.getTracker() != null ? resolver.getMemberFields(task.getTracker().getId()) : Collections.EMPTY_LIST;

		List<RoleDto> roles = task != null && task.getProject() != null ? projectController.getDefinedRoles(request, task.getProject().getId()) : Collections.EMPTY_LIST;

		// A null or empty allowed set means no restriction, so both lists stay unfiltered.
		// getVisibility also returns an empty set when the chain allows "*".
		Set<String> allowed = getVisibility(resolver, task, ALLOWED_VISIBILITY, DEFAULT_VISIBILITY);
		if (allowed != null && allowed.size() > 0) {
			if (memberFields.size() > 0) {
				// Only field references such as "3-12/1000" count here. If allowed holds roles but
				// no field references, no member field is offered at all.
				Set<Integer> allowedFieldIds = getMemberFieldIds(allowed);
				if (allowedFieldIds.size() > 0) {
					for (Iterator<TrackerLayoutLabelDto> field = memberFields.iterator(); field.hasNext(); ) {
						if (!allowedFieldIds.contains(field.next().getId())) {
							field.remove();
						}
					}
				} else {
					memberFields = Collections.emptyList();
				}
			}

			// A role is kept only if its reference id string is one of the allowed values. The
			// size checks also keep remove from being called on the immutable empty lists.
			if (roles.size() > 0) {
				for (Iterator<RoleDto> role = roles.iterator(); role.hasNext(); ) {
					if (!allowed.contains(ReferenceHandlerSupport.getReferenceId(role.next()))) {
						role.remove();
					}
				}
			}
		}

		refData.put("task", task);

		refData.put("tracker", task != null ? task.getTracker() : null);

		// Replies get no attachment entry, even when the artifact id matched one.
		if (attachment != null && !myCommand.isReply()) {
			refData.put("attachment", attachment);
		}

		refData.put("memberFields", memberFields);
		refData.put("roles", roles);

		boolean canSubscribeComment = this.commentSubscriptionSupport.userCanAddCommentSubscription(user);
		refData.put("canSubscribeComment", canSubscribeComment);
		if (canSubscribeComment) {
			String existingJSON = commentSubscriptionSupport.getSubscribersFromCommentJSON(attachment, user);
			CommentSubscriptionDto subscriptionDto = commentSubscriptionSupport.getSubscribersFromComment(attachment, user);
			refData.put("commentSubscriptionIds", commentSubscriptionSupport.getIds(subscriptionDto));
			refData.put("commentSubscriptionJSON", existingJSON);
			refData.put("commentSubscriptionSubject", subscriptionDto == null ? null : subscriptionDto.getEmailSubject());
		 }

		return refData;
	}

	/**
	 * Returns a new list of the item's non-null attachments that the filter accepts, in the item's
	 * order; a null item or filter gives an empty list.
	 */
	public List<ArtifactDto> filterAttachments(TrackerItemDto item, Predicate<ArtifactDto> filter) {
		List<ArtifactDto> result = new ArrayList<ArtifactDto>();
		if (item != null && filter != null) {
			List<? extends ArtifactDto> attachments = item.getAttachments();
			if (attachments != null && attachments.size() > 0) {
				for (ArtifactDto artifact : attachments) {
					if (artifact != null && filter.apply(artifact)) {
						result.add(artifact);
					}
				}
			}

		}
		return result;
	}

	public ArtifactDto getAttachment(TrackerItemDto item, final Integer id) {
		if (item == null || id == null) return null;

		List<ArtifactDto> attachments = filterAttachments(item, new Predicate<ArtifactDto>() {
			@Override
			public boolean apply(ArtifactDto input) {
				return id.equals(input.getId());
			}
		});

		// Ids are compared with equals, so this is the first attachment whose id matches, or null
		// when none does.
		return attachments.isEmpty() ? null : attachments.get(0);
	}

	/**
	 * Collects the attachments uploaded together with the given one: same owner, same creation
	 * time and same description, where two null descriptions count as equal. The given attachment
	 * must be non-null, and every attachment must have a creation time, because equals is called
	 * on it.
	 */
	public List<ArtifactDto> getGroup(TrackerItemDto item, final ArtifactDto attachment) {
		return filterAttachments(item, new Predicate<ArtifactDto>() {
			@Override
			public boolean apply(ArtifactDto artifact) {
				return IdentifiableDto.equals(artifact.getOwner(), attachment.getOwner())
						&& artifact.getCreatedAt().equals(attachment.getCreatedAt())
						&& StringUtils.equals(artifact.getDescription(), attachment.getDescription())
				;
			}
		});
	}

	/**
	 * Encodes each of the user's role ids on the item as a role reference string, so ids {2, 5}
	 * give ["13-2", "13-5"]; with no roles the result is an immutable empty list.
	 */
	public List<String> getUserItemRoleRefs(TrackerItemFieldHandler handler, TrackerItemDto item) {
		List<String> result = Collections.emptyList();

		Set<Integer> roleIds = handler.getUserItemRoles(item);
		if (roleIds != null && roleIds.size() > 0) {
			result= new ArrayList<String>(roleIds.size());
			for (Integer roleId : roleIds) {
				result.add("13-" + roleId);
			}
		}

		return result;
	}

	/**
	 * Reads the attachment's ACL entries for this item and encodes the entries granting access
	 * flag 1 as a reference id string. A role entry becomes a role reference. A field entry
	 * becomes a tracker reference whose version slot holds the field id, and it is kept only for
	 * user reference fields. Returns null when an argument is null or there are no entries.
	 */
	public String getVisibility(TrackerItemFieldHandler handler, TrackerItemDto item, ArtifactDto attachment) {
		String visibility = null;
		if (handler != null && item != null && attachment != null) {
			List<AccessPermissionDto> permissions = handler.getEntityCache().getAclCache().getObjectAccessPermissions(attachment.getId(), item.getId());
			if (permissions != null && permissions.size() > 0) {
				TrackerLayoutDto layout = handler.getBasicLayout(item.getTracker().getId());
				List<ReferenceDto<?>> visibleTo = new ArrayList<ReferenceDto<?>>(permissions.size());
				for (AccessPermissionDto permission : permissions) {
					if (permission != null && permission.hasAccess(1)) {
						if (permission.getRoleId() != null) {
							visibleTo.add(new ReferenceDto<>(EntityCache.ROLE_TYPE, permission.getRoleId()));
						} else if (permission.getFieldId() != null) {
							TrackerLayoutLabelDto field = layout.getField(permission.getFieldId());
							if (field != null && field.isUserReferenceField()) {
								visibleTo.add(new VersionReferenceDto<>(EntityCache.TRACKER_TYPE, item.getTracker().getId(), field.getId()));
							}
						}
					}
				}

				visibility = ReferenceHandlerSupport.getReferenceIds(visibleTo);
			}
		}

		return visibility;
	}

	/**
	 * Converts the visibility spec to the list of access permissions to be given to the group of attached files.
	 */
	public List<AccessPermissionDto> getPermissions(TrackerItemFieldHandler handler, TrackerItemDto item, String visibility) {
		List<AccessPermissionDto> permissions = Collections.emptyList();

		// Reverses the string getVisibility builds: role references become role permissions, and
		// tracker references give up the field id from their version slot and become field
		// permissions for user reference fields. Other reference types are dropped. An empty spec
		// gives an immutable empty list.
		List<ReferenceDto<?>> visibleTo = TrackerItemFieldHandler.decodeFieldReferences(null, visibility);
		if (visibleTo != null && visibleTo.size() > 0) {
			TrackerLayoutDto layout = handler.getBasicLayout(item.getTracker().getId());

			permissions = new ArrayList<AccessPermissionDto>(visibleTo.size());
			for (ReferenceDto<?> granted : visibleTo) {
				if (granted != null) {
					if (EntityCache.ROLE_TYPE.equals(granted.getTypeId())) {
						permissions.add(new AccessPermissionDto(granted.getId(), null, 1));
					} else if (EntityCache.TRACKER_TYPE.equals(granted.getTypeId()) && granted instanceof VersionReferenceDto<?>) {
						@SuppressWarnings("rawtypes")
						VersionReferenceDto<?> trackerField = (VersionReferenceDto)granted;
						TrackerLayoutLabelDto field = layout.getField(trackerField.getVersion());
						if (field != null && field.isUserReferenceField()) {
							permissions.add(new AccessPermissionDto(null, field.getId(), 1));
						}
					}
				}
			}
		}

		return permissions;
	}

	/**
	 * Keeps only field references, which start with "3-", and takes the number after the first
	 * '/', so "3-12/1000" yields 1000. Entries without a slash or with a non-numeric tail are
	 * skipped, and empty input returns an immutable empty set.
	 */
	public Set<Integer> getMemberFieldIds(Set<String> refStrs) {
		Set<Integer> result = Collections.emptySet();

		if (refStrs != null && refStrs.size() > 0) {
			int sepIdx = -1;
			result = new HashSet<Integer>(8);
			for (String refStr : refStrs) {
				if (refStr != null && refStr.startsWith("3-")) {
					if ((sepIdx = refStr.indexOf('/')) > 0) {
						try {
							result.add(Integer.valueOf(refStr.substring(sepIdx + 1)));
						} catch (NumberFormatException nfe) {
							// malformed field ids are skipped
						}
					}
				}
			}
		}

		return result;
	}

	/***
	 * @return The set of allowed values in the ALLOWED_VISIBILITY dummy field of the item based on the SUBMITTER_ROLE rules
	 */
	public Set<String> getAllowedVisibility(TrackerItemFieldHandler handler, TrackerItemDto item) {
		Set<String> visibility = Collections.emptySet();

		if (item != null) {
			FieldValueCombinations settings = this.trackerFieldDao.getFieldValueCombinations(item.getTracker().getId(), DependsOnHierarchy.ATTACHMENT_VISIBILITY_CHAIN);
			if (settings != null) {
				List<String> userRoles = getUserItemRoleRefs(handler, item);
				// Asks the chain which ALLOWED_VISIBILITY values go with the user's role
				// references in the SUBMITTER_ROLE field. Unlike the varargs getVisibility, this
				// returns the result as it is.
				visibility = settings.getCombinedValues(SUBMITTER_ROLE, userRoles, ALLOWED_VISIBILITY);
			}
		}

		return visibility;
	}

	/**
	 * Does the same chain lookup for any target fields, then normalizes the result. A result
	 * containing "*" is emptied, which getReferenceData reads as unrestricted; otherwise the
	 * "NULL" marker is dropped. For example {"*", "13-2"} becomes {} and {"NULL", "13-2"} becomes
	 * {"13-2"}, while a null from the chain is returned as null.
	 */
	public Set<String> getVisibility(TrackerItemFieldHandler handler, TrackerItemDto item, Integer... setting) {
		Set<String> visibility = Collections.emptySet();
		if (item != null && setting != null && setting.length > 0) {
			FieldValueCombinations settings = this.trackerFieldDao.getFieldValueCombinations(item.getTracker().getId(), DependsOnHierarchy.ATTACHMENT_VISIBILITY_CHAIN);
			if (settings != null) {
				List<String> userRoles = getUserItemRoleRefs(handler, item);

				if ((visibility = settings.getCombinedValues(SUBMITTER_ROLE, userRoles, setting)) != null && visibility.size() > 0) {
					if (visibility.contains("*")) {
						visibility.clear();
					} else {
						visibility.remove("NULL");
					}
				}
			}
		}
		return visibility;
	}

	/**
	 * Builds the attachment-plus-content list for saving an edit. The group is computed before
	 * change runs, so it matches on the attachment's unedited owner, time and description. change
	 * is called on the attachment and on a clone of each group member, so it must not be null.
	 */
	public List<ArtifactPlusContent> preapareIssueAttachmentGroup(final TrackerItemDto item, final ArtifactDto attachment, Map<String, File> files, Function<ArtifactDto, Void> change)
			throws IOException {
		if (files == null) {
			files= Collections.emptyMap();
		}

		List<ArtifactDto> toUpdate = null;
		if (attachment != null) {
			toUpdate = getGroup(item, attachment);
		}

		// make sure the new attachment has the data from the ui-form
		change.apply(attachment);

		List<ArtifactPlusContent> attachments = new ArrayList<ArtifactPlusContent>();

		if (toUpdate != null && toUpdate.size() > 0) {
			// Copied so that matched files can be removed without altering the caller's map, while
			// keeping its order.
			files= new LinkedHashMap<String, File>(files);

			for (ArtifactDto artifact : toUpdate) {
				artifact= artifact.clone();

				change.apply(artifact);

				// Each saved group member has its comment cleared, whatever change set.
				artifact.setComment(null);

				BinaryStreamDto blob = null;
				// A file is matched by attachment name and then removed, so each upload is used at
				// most once; a member without a matching file gets null content.
				File file = files.remove(artifact.getName());
				if (file != null) {
					blob = BinaryStreamDtoHelper.createFromFile(file, false, null);
					blob.setFileName(artifact.getName());
				}

				attachments.add(new ArtifactPlusContent(artifact, blob));
			}
		}

		// any leftover files?
		attachments.addAll(prepareUploadsAsAttachments(attachment, files, change));

		// With no group and no uploads, the edited attachment is returned alone, without content.
		if (attachments.isEmpty()) {
			attachments.add(new ArtifactPlusContent(attachment, null));
		}

		return attachments;
	}

	/**
	 * Creates one new attachment per uploaded file: a clone of parent with its id cleared and the
	 * map key as its name, plus content read from the file under that name. change is optional
	 * here, and parent must be non-null whenever files is non-empty.
	 */
	public List<ArtifactPlusContent> prepareUploadsAsAttachments(final ArtifactDto parent, Map<String, File> files, Function<ArtifactDto, Void> change) throws IOException {
		List<ArtifactPlusContent> attachments = new ArrayList<ArtifactPlusContent>(files == null ? 0 : files.size());
		if (files != null && !files.isEmpty()) {
			// any leftover files?
			for (Map.Entry<String, File> file : files.entrySet()) {
				BinaryStreamDto blob = BinaryStreamDtoHelper.createFromFile(file.getValue(), false, null);
				blob.setFileName(file.getKey());

				ArtifactDto artifact = parent.clone();
				artifact.setId(null);
				artifact.setName(file.getKey());

				if (change != null) {
					change.apply(artifact);
				}

				attachments.add(new ArtifactPlusContent(artifact, blob));
			}
		}

		return attachments;
	}
}
