/*
 * Builds parts of tracker item action menus. A static helper adds a "show subtree" link to an
 * existing action map for outline trackers. An instance method decides whether the item's
 * description may be edited in Office and returns the client-side script string to run for that
 * action. That decision combines the description field's access permission, a license flag, the
 * item lock, the item's editability and whether the requested revision is the head. The revision
 * is found from the request's "revision" and "version" parameters: the version selector picks one,
 * and the DAO loads that revision.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.support.VersionSelector;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.webdav.officeedit.OfficeEditTarget;
import com.oblavel.codebeamer.servlet.webdav.officeedit.OfficeUtils;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TrackerItemMenuUtils {

	@Autowired
	private LicenseCode licenseCode;

	@Autowired
	private TrackerViewManager trackerViewManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private VersionSelector versionSelector;


	/**
	 * Tracker types whose item descriptions cannot be edited in Office.
	 */
	private static final List<TrackerTypeDto> OFFICE_EDIT_EXCLUDED_TYPES = Arrays.asList(TrackerTypeDto.TESTRUN);

	/**
	 * The action is added only when the document view license is on, the tracker type is an
	 * outline and the item has children; otherwise the map is left untouched. When the map already
	 * holds entries, a separator goes in first so the link stands apart from the earlier actions.
	 */
	public static void addSetAsRootAction(LicenseCode licenseCode, HttpServletRequest request, TrackerItemDto subject, Map<String, ActionItem> actions) {

		boolean hasDocumentView = licenseCode.isEnabled("trackerDocumentView") && subject.getTracker().getType().isOutline();
		boolean hasChildren = !CollectionUtils.isEmpty(subject.getChildren());

		if (hasDocumentView && hasChildren) {
			if (!actions.isEmpty()) {
				actions.put("separator2", new ActionItem.Separator());
			}

			String revision = (request.getParameter("revision") == null) ? null : request.getParameter("revision");

			// For example, tracker 5 and item 42 give "/tracker/5?view_id=-11&subtreeRoot=42"
			// after the context path.
			String url = request.getContextPath() + String.format("/tracker/%d?view_id=-11&subtreeRoot=%d", subject.getTracker().getId(),
					subject.getId());

			// A revision given on the current request is carried over, URL-encoded, so the subtree
			// view opens at that same revision.
			if (revision != null) {
				try {
					url += "&revision=" + URLEncoder.encode(revision, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// Every Java platform must support UTF-8, so this is wrapped as unchecked
					// rather than declared.
					throw new IllegalStateException(e);
				}
			}

			ActionItem setAsRoot = new ActionItem("tracker.view.layout.document.show.subtree.label", url);
			setAsRoot.setToolTip("tracker.view.layout.document.show.subtree.title");

			actions.put("setAsRoot", setAsRoot);
		}
	}

	/**
	 * Returns null when Office editing is not offered. Otherwise it returns either the editing
	 * script or, for a description format other than "W", a script that shows a warning dialog
	 * instead.
	 */
	public String getDescriptionOfficeEditUrl(HttpServletRequest request, UserDto user, TrackerItemDto item, String contextPath, TrackerItemFieldHandler itemFieldHandler, TrackerLayoutDto layout) {
		if (OFFICE_EDIT_EXCLUDED_TYPES.contains(item.getTracker().getType())) {
			return null;
		}

		List<AccessPermissionDto> accessPermissions = itemFieldHandler.getFieldAccessPermissions(user, item, layout);
		boolean descriptionEditable = false;
		// If several entries match the description field, the last one decides; with no match, the
		// description stays non-editable.
		for (AccessPermissionDto accessPermissionDto : accessPermissions) {
			if (TrackerItemFieldHandler.DESCRIPTION_LABEL_ID.equals(accessPermissionDto.getFieldId())) {
				descriptionEditable = accessPermissionDto.hasAccess(3);
			}
		}

		boolean editInWord = licenseCode.isEnabled("editInWord");
		boolean isLocked = trackerItemManager.isLockedByAnotherUser(user, item.getId());

		// A revision with a baseline is never the head. A revision with a version is the head only
		// when that version equals the cached current item's version. With neither, the head is
		// assumed.
		TrackerItemRevisionDto revision = findRevision(request, item.getId(), user);
		boolean headRevision = true;
		if (revision.getBaseline() != null) {
			headRevision = false;
		} else if (revision.getVersion() != null) {
			EntityCache cache = EntityCache.getInstance(user);
			TrackerItemDto head = cache.getTrackerItem(item.getId());
			headRevision = head != null && revision.getVersion().equals(head.getVersion());
		}

		String officeEditUrl = null;
		// All five conditions must hold. A locked item, an older revision or a missing license
		// each yields null.
		if (headRevision && !isLocked && itemFieldHandler.isEditable(item) && descriptionEditable && editInWord) {
			// The item id names the document, e.g. "issue-desc-42.docx", and is also the first
			// argument of the generated call.
			String fullpath = OfficeUtils.createLiveEditURI(OfficeEditTarget.EditIssueDescription, "issue-desc-" + item.getId() + ".docx", user, item.getId());
			officeEditUrl = "OfficeEdit.doOfficeEditing(" + item.getId() + ",'" + fullpath + "', '" + contextPath + "'); IssueDescriptionPoller.startPolling(pollUri); return false;";

			// Only the "W" format keeps the edit script. Any other format replaces it with an
			// alert that names the localized format.
			if (!"W".equals(item.getDescriptionFormat())) {
				String formatText = trackerViewManager.getText(request, "text.format." + item.getDescriptionFormat(), null);
				String warningText = trackerViewManager.getText(request, "document.officeEdit.warning",
						"The issue description format is {0} which is not supported by the Office Edit. Please change the issue format type to WIKI to enable Office Edit!", formatText);
				officeEditUrl = "showFancyAlertDialog('" + warningText + "'); return false;";
			}
		}

		return officeEditUrl;
	}

	/**
	 * Public so callers can load the same revision that the request asks for.
	 */
	public TrackerItemRevisionDto findRevision(HttpServletRequest request, Integer trackerItemId, UserDto user) {
		Integer revisionId = extractRevisionFromRequest(request);
		return trackerItemDao.findRevision(user, trackerItemId, revisionId);
	}

	private Integer extractRevisionFromRequest(HttpServletRequest request) {
		Integer result = null;
		String revisionParameter = request.getParameter("revision");
		Integer revision = null;
		if (revisionParameter != null) {
			// NumberUtils.toInt returns 0 for null or non-numeric text. A blank or malformed
			// parameter therefore becomes 0, and only an absent one stays null.
			revision = NumberUtils.toInt(StringUtils.trimToNull(revisionParameter));
		}

		String versionParameter = request.getParameter("version");
		Integer version = null;
		if (versionParameter != null) {
			version = NumberUtils.toInt(StringUtils.trimToNull(versionParameter));
		}

		// The version selector decides which of the two request values becomes the revision id
		// passed to the DAO.
		result = versionSelector.determineRevision(revision, version);
		return result;
	}
}
