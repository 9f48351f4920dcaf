/*
 * Permission checks shared by attachment REST controllers. Each protected check builds a new
 * AccessChecker for the user and item, requires read or write access to field 88, and then
 * requires a specific TrackerPermission. It throws ResourceForbiddenException at the first failed
 * step. Viewing needs read access, while adding and editing need write access. The exception
 * carries the resource URI format and the item id, and field messages name the field through the
 * translator.
 */
package com.oblavel.codebeamer.controller.rest.v2;

import com.oblavel.codebeamer.controller.rest.v2.converter.AccessChecker;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceForbiddenException;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base class to manage attachment REST API.
 * Field id 88 is the attachments field of a tracker item.
 */
public class AbstractAttachmentRestController extends AbstractRestController {

	/**
	 * Maps field id 88 to the label used in denial messages.
	 */
	@Autowired
	private TrackerItemPropertyLabelIdTranslator fieldNameTranslator;

	protected void checkUserHasPermissionToViewAttachment(UserDto user, TrackerItemDto trackerItem,
			String resourceUriFormat)
			throws ResourceForbiddenException {

		// Field access is checked before the permission, so a user lacking both is told about the
		// field first.
		AccessChecker accessChecker = createAccessChecker(user, trackerItem);

		checkUseHasReadAccess(trackerItem, accessChecker, 88, resourceUriFormat);
		checkUseHasPermission(trackerItem, accessChecker, TrackerPermission.issue_attachment_view, resourceUriFormat);
	}

	protected void checkUserHasPermissionToAddAttachment(UserDto user, TrackerItemDto trackerItem,
			String resourceUriFormat)
			throws ResourceForbiddenException {
		AccessChecker accessChecker = createAccessChecker(user, trackerItem);

		checkUseHasWriteAccess(trackerItem, accessChecker, 88, resourceUriFormat);
		checkUseHasPermission(trackerItem, accessChecker, TrackerPermission.issue_comment_add, resourceUriFormat);
	}

	protected void checkUserHasPermissionToEditAttachment(UserDto user, TrackerItemDto trackerItem,
			String resourceUriFormat)
			throws ResourceForbiddenException {
		AccessChecker accessChecker = createAccessChecker(user, trackerItem);

		checkUseHasWriteAccess(trackerItem, accessChecker, 88, resourceUriFormat);
		checkUseHasPermission(trackerItem, accessChecker, TrackerPermission.issue_attachment_edit, resourceUriFormat);
	}

	private void checkUseHasPermission(TrackerItemDto trackerItem, AccessChecker accessChecker,
			TrackerPermission permission, String resourceUriFormat)
			throws ResourceForbiddenException {

		if (!accessChecker.check(permission)) {
			throw new ResourceForbiddenException(permission + " permission is required",
					resourceUriFormat, trackerItem.getId());
		}
	}

	private void checkUseHasReadAccess(TrackerItemDto trackerItem, AccessChecker accessChecker, int fieldId,
			String resourceUriFormat)
			throws ResourceForbiddenException {

		if (!accessChecker.hasReadAccess(fieldId)) {
			// capitalize uppercases only the first letter of the translated label, so a label x
			// would read as "X field of tracker item is not available".
			throw new ResourceForbiddenException(
					StringUtils.capitalize(resolveFieldName()) + " field of tracker item is not available",
					resourceUriFormat, trackerItem.getId());
		}
	}

	private void checkUseHasWriteAccess(TrackerItemDto trackerItem, AccessChecker accessChecker, int fieldId,
			String resourceUriFormat)
			throws ResourceForbiddenException {

		if (!accessChecker.hasWriteAccess(fieldId)) {
			throw new ResourceForbiddenException(
					StringUtils.capitalize(resolveFieldName()) + " field of tracker item is not available",
					resourceUriFormat, trackerItem.getId());
		}
	}

	private String resolveFieldName() {
		return fieldNameTranslator.getProperty(88);
	}

	private AccessChecker createAccessChecker(UserDto user, TrackerItemDto trackerItem) {
		// A checker is created per call, so separate checks share no state.
		return new AccessChecker(user, trackerItem, TrackerItemFieldHandler.getInstance(user));
	}
}
