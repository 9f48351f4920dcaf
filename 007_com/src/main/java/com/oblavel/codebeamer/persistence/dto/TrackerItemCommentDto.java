package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ObjectCommentDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Data Transfer Object for ditchnet comments.
 * 
 */
@Deprecated
public class TrackerItemCommentDto extends ObjectCommentDto<ReferenceDto<? extends TrackerItemDto>> implements ReferableDto, ProjectAwareDto {

	/**
	 * Owner type used for the empty reference built when no tracker item is set, so the comment
	 * still carries its owner kind.
	 */
	public static final Integer OWNER_TYPE_ID = Integer.valueOf(9);

	/**
	 * The VISIBLE_TO_* values are single bits meant to be OR-ed together in visibility; for
	 * example 1 | 4 | 16 = 21 means comment submitter, assignees and one role.
	 */
	public static final int VISIBLE_TO_COMMENT_SUBMITTER = 1;
	/* Properties visible to the user who submitted the comment. */

	public static final int VISIBLE_TO_ISSUE_SUBMITTER = 2;
	/* Properties visible to the user who submitted the parent issue for the comment. */

	public static final int VISIBLE_TO_ISSUE_ASSIGNEES = 4;
	/* Properties visible to the user who is assigned to the parent issue for the comment. */

	public static final int VISIBLE_TO_ISSUE_SUPERVISORS = 8;
	/* Properties visible to the user who is supervisor for the parent issue of the comment. */

	public static final int VISIBLE_TO_SPECIFIC_ROLE = 16;
	/* Properties visible to the users in a specific role. */

	private Integer objectId;

	private Integer responseToId;

	private Integer visibility;

	private RoleDto role;

	@Deprecated
	private TrackerItemDto trackerItem;

	public TrackerItemCommentDto() {
		super();
		// Gives a fresh comment a non-null reference, so setReference and getUrlLink can
		// dereference it.
		setTrackerItem(null);
	}

	public TrackerItemCommentDto(TrackerItemCommentDto comment) {
		super(comment);
		if (comment != null) {
			setObjectId(comment.getObjectId());
			setResponseToId(comment.getResponseToId());
			setVisibility(comment.getVisibility());
			setRole(comment.getRole());
		} else {
			setTrackerItem(null);
		}
	}

	public TrackerItemCommentDto(ReferenceDto<TrackerItemDto> item, ArtifactDto artifact, List<AccessPermissionDto> permissions) {
		super(item, artifact.getCreatedAt(), artifact.getOwner(), null, artifact.getDescription(), artifact.getDescriptionFormat());
		this.objectId = artifact.getId();
		// The generic reference ID, when present, wins over the artifact ID as this comment's ID;
		// the artifact ID is kept separately in objectId.
		setId(artifact.getGenericReferenceId() != null ? artifact.getGenericReferenceId() : artifact.getId());
		setAccessPermissions(permissions);
	}

	/**
	 * Get the related work item.
	 */
	public TrackerItemDto getTrackerItem() {
		// A tracker item held by the reference wins; the field is only the fallback when the
		// reference carries no DTO.
		ReferenceDto<? extends TrackerItemDto> ref = getReference();
		if (ref != null && ref.getDto() != null) {
			return ref.getDto();
		} else {
			return trackerItem;
		}
	}

	/**
	 * Set the related work item.
	 */
	public void setTrackerItem(TrackerItemDto trackerItem) {
		// A null item still gets a reference of OWNER_TYPE_ID with a null ID rather than a null
		// reference.
		setReference(trackerItem != null ? new ReferenceDto<TrackerItemDto>(trackerItem) : new ReferenceDto<TrackerItemDto>(OWNER_TYPE_ID, null));

		this.trackerItem = trackerItem;
	}

	@Override
	public void setReference(ReferenceDto<? extends TrackerItemDto> reference) {
		super.setReference(reference);
		// Keeps the cached field in step with the reference; a null reference throws here.
		this.trackerItem = reference.getDto();
	}

	/**
	 * Returns the project that the parent of this comment belongs to.
	 */
	@Override
	public ProjectDto getProject() {
		TrackerItemDto item = getTrackerItem();
		return (item != null ? item.getProject() : null);
	}

	/**
	 * Get the ID of the comment this comment is response to.
	 * 
	 */
	public Integer getResponseToId() {
		return responseToId;
	}

	/**
	 * Set the ID of the comment this comment is response to.
	 * 
	 */
	public void setResponseToId(Integer responseToId) {
		this.responseToId = responseToId;
	}

	public Integer getVisibility() {
		return visibility;
	}

	public void setVisibility(Integer visibility) {
		this.visibility = visibility;
	}

	/**
	 * True only when every requested bit is set; zero or negative bits and a null visibility
	 * always give false.
	 */
	public boolean isVisible(int bits) {
		return (visibility != null && bits > 0 && ((visibility & bits) == bits));
	}

	public RoleDto getRole() {
		return role;
	}

	public void setRole(final RoleDto role) {
		this.role = role;
	}

	/**
	 * Rebuilds visibility from scratch, starting with the comment submitter bit; an empty or null
	 * list leaves visibility at 1. Only entries granting access level 1 count.
	 */
	public void setAccessPermissions(List<? extends AccessPermissionDto> permissions) {
		//The comment is always visible to the submitter of the comment.
		int visibility = VISIBLE_TO_COMMENT_SUBMITTER;
		if (permissions != null && permissions.size() > 0) {
			for (AccessPermissionDto permission : permissions) {
				if (permission != null && permission.hasAccess(1)) {
					if (permission.getRoleId() != null) {
						// Only the first role takes effect; later role permissions in the same
						// list are ignored once a role is set by this call.
						if ((visibility & VISIBLE_TO_SPECIFIC_ROLE) == 0) {
							visibility |= VISIBLE_TO_SPECIFIC_ROLE;
							this.role = new RoleDto(permission.getRoleId(), null);
						}
					} else if (permission.getFieldId() != null) {
						// Field IDs 5, 6 and 32 map to assignees, submitter and supervisors; other
						// field IDs add nothing.
						switch (permission.getFieldId()) {
						case 5:
							visibility |= VISIBLE_TO_ISSUE_ASSIGNEES;
							break;
						case 6:
							visibility |= VISIBLE_TO_ISSUE_SUBMITTER;
							break;
						case 32:
							visibility |= VISIBLE_TO_ISSUE_SUPERVISORS;
							break;
						}
					}
				}
			}
		}

		this.visibility = visibility;
	}

	public List<AccessPermissionDto> getAccessPermissions() {
		List<AccessPermissionDto> permissions = Collections.emptyList();
		// Visibility 1 (or null) means only the comment submitter, which needs no explicit
		// permission, so the list stays empty and immutable.
		if (getVisibility() != null && getVisibility() > VISIBLE_TO_COMMENT_SUBMITTER) {
			permissions = new ArrayList<AccessPermissionDto>(4);
			if (isVisible(VISIBLE_TO_ISSUE_SUBMITTER)) {
				permissions.add(new AccessPermissionDto(null, TrackerItemFieldHandler.SUBMITTED_BY_LABEL_ID, 1));
			}
			if (isVisible(VISIBLE_TO_ISSUE_ASSIGNEES)) {
				permissions.add(new AccessPermissionDto(null, TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID, 1));
			}
			if (isVisible(VISIBLE_TO_ISSUE_SUPERVISORS)) {
				permissions.add(new AccessPermissionDto(null, TrackerItemFieldHandler.SUPERVISOR_LABEL_ID, 1));
			}
			// The role bit is ignored when no role is set, so a role permission is never built
			// with a null role.
			if (isVisible(VISIBLE_TO_SPECIFIC_ROLE) && getRole() != null) {
				permissions.add(new AccessPermissionDto(getRole().getId(), null, 1));
			}
		}
		return permissions;
	}

	/**
	 * Sorts the given work item comments by
	 * <ol>
	 * <li>the work items</li>
	 * <li>{@link #getSubmittedAt()}, newest first</li>
	 * <li>comment IDs, highest first</li>
	 * </ol>
	 */
	@Override
	public int compareTo(Object obj) {
		// Objects of unrelated types sort after this one unless the superclass comparison applies.
		int result = -1;
		if (obj == this) {
			result = 0;
		} else if (obj instanceof TrackerItemCommentDto) {
			TrackerItemCommentDto other = (TrackerItemCommentDto) obj;
			result = TrackerItemDto.compareTrackerItems(getTrackerItem(), other.getTrackerItem());
			// Arguments are swapped so later dates and then higher IDs sort first.
			if ((result == 0) && ((result = compareDates(other.getSubmittedAt(), getSubmittedAt())) == 0)) {
				result = compareInteger(other.getId(), getId());
			}
		} else {
			result = super.compareTo(obj);
		}
		return result;
	}

	public Integer getObjectId() {
		return objectId;
	}

	public void setObjectId(Integer objectId) {
		this.objectId = objectId;
	}

	@Override
	public String getShortDescription() {
		// Descriptions longer than 64 characters are cut to 64, including the ellipsis.
		return StringUtils.abbreviate(getDescription(), 64);
	}

	@Override
	public String getUrlLink() {
		String url = getReference().getUrlLink();
		if (url != null) {
			// Appends the tab parameter with ? or &, depending on whether the URL already has a
			// query string.
			url += ((url.contains("?") ? "&" : "?") + "orgDitchnetTabPaneId=task-details-attachments");
		}

		return url;
	}

	@Override
	public String getInterwikiLink() {
		return getReference().getInterwikiLink();
	}

	@Override
	public String getIconUrl() {
		return "/images/entity/trackeritemcomment.gif";
	}
}
