/*
 * Builds the ordered map of action items for the report page menu, keyed by action name. New
 * report, find reports and export are always present; edit, view, send to review and send merge
 * request are added only when the subject is an Integer report id. Every link is built from the
 * request's context path. The review and merge-request entries ask ReviewSupport for the user's
 * review license to choose their click handler. The constructor clears the inherited requiresUser
 * flag, and doBuild never reads the user argument.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * A builder for the contextual action menu on the report page.
 *
 */
public class ReportPageActionMenuBuilder extends AbstractActionMenuBuilder {

	/**
	 * Read only by buildSendToReview, to pick the click handler that matches the current review
	 * license.
	 */
	@Autowired
	private ReviewSupport reviewSupport;

	public ReportPageActionMenuBuilder() {
		requiresUser = false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
		// A LinkedHashMap keeps insertion order, so the menu shows new and find first, then the
		// report-specific items, and export last.
		Map<String, ActionItem> actions = new LinkedHashMap<>();
		actions.put("newReport", buildNewReport(request));
		actions.put("findReports", buildFindReports(request));
		// Report-specific entries need a report id, so any other subject, such as null or a
		// String, yields only the three generic entries.
		if (subject != null && subject instanceof Integer) {
			actions.put("editReport", buildEditReport(request, (Integer) subject));
			actions.put("viewReport", buildViewReport(request, (Integer) subject));
			// The same builder makes both entries; the flag switches the label, tooltip and URL
			// action, while the icon stays the same.
			actions.put("sendToReview", buildSendToReview(request, (Integer) subject, false));
			actions.put("sendMergeRequest", buildSendToReview(request, (Integer) subject, true));
		}
		actions.put("exportReport", buildExportReport(request));

		return actions;
	}

	/**
	 * This method builds the new report link
	 *
	 * @param request
	 * @return
	 */
	private ActionItem buildNewReport(HttpServletRequest request) {
		// With context path "/cb" the link becomes "/cb/query/new"; the label key doubles as the
		// tooltip key.
		ActionItem actionItem = new ActionItem("query.default.New Query.label", request.getContextPath() + "/query/new");

		actionItem.setActionIconMode(true);
		actionItem.setToolTip("query.default.New Query.label");
		actionItem.setIcon(request.getContextPath() + "/images/newskin/actionIcons/icon-add-blue.png");

		return actionItem;
	}

	/**
	 * This method builds the find reports (in project and global) link
	 *
	 * @param request
	 * @return
	 */
	private ActionItem buildFindReports(HttpServletRequest request) {
		ActionItem actionItem = new ActionItem("queries.find.quires.label", "#");
		// The href is only "#", and the handler returns false, so the browser does not follow it;
		// a client-side script opens the search.
		actionItem.setOnClick("codebeamer.ReportPage.openFindQueries();return false;");
		actionItem.setActionIconMode(true);
		actionItem.setToolTip("queries.find.quires.label");
		actionItem.setIcon(request.getContextPath() + "/images/newskin/actionIcons/icon_find_report-2_blue.png");

		return actionItem;
	}

	/**
	 * This method builds the edit report link.
	 *
	 * @param request
	 * @param reportId
	 * @return
	 */
	private ActionItem buildEditReport(HttpServletRequest request, Integer reportId) {
		// Report 42 under context path "/cb" gives "/cb/query/42/edit".
		ActionItem actionItem = new ActionItem("queries.edit.label", request.getContextPath() + "/query/" + reportId + "/edit");
		actionItem.setActionIconMode(true);
		actionItem.setToolTip("queries.edit.label");
		actionItem.setIcon(request.getContextPath() + "/images/newskin/actionIcons/icon_edit_blue.png");

		return actionItem;
	}

	/**
	 * Open a report in view-mode.
	 *
	 * @param request
	 * @param reportId
	 * @return
	 */
	private ActionItem buildViewReport(HttpServletRequest request, Integer reportId) {
		ActionItem actionItem = new ActionItem("queries.view.mode.label", request.getContextPath() + "/query/" + reportId);
		actionItem.setIcon(request.getContextPath() + "/images/newskin/actionIcons/small/icon-open.png");
		actionItem.setToolTip("queries.open.view.mode.label");
		// Unlike the icon-only entries, this one shows its label next to the icon.
		actionItem.setActionIconModeWithLabel(true);

		return actionItem;
	}

	/**
	 * Creates a review/merge-request using this report.
	 *
	 * @param request
	 * @param reportId
	 * @param mergeRequest create merge-request (true) or review (false)
	 * @return
	 */
	private ActionItem buildSendToReview(HttpServletRequest request, Integer reportId, boolean mergeRequest) {
		// The href stays "#" in every license case, so the onClick set below decides what a click
		// does.
		ActionItem actionItem = new ActionItem(mergeRequest ? "queries.merge.request.label" : "queries.review.label", "#");

		// no popup without a review edit license
		if (reviewSupport.hasEditLicenseForReview()) {
			String urlAction = mergeRequest ? "createMergeRequest" : "createReview";
			// For a merge request on report 42 under "/cb" this gives
			// "/cb/review/create/createMergeRequest.spr?reviewType=reportReview&sourceIds=42",
			// opened as a large inline popup.
			String url = request.getContextPath() + "/review/create/" + urlAction + ".spr?reviewType=reportReview&sourceIds=" + reportId;
			actionItem.setOnClick("showPopupInline('" + url + "', {geometry: 'large'});");
		} else if (reviewSupport.hasReadLicenseForReview()) {
			actionItem.setOnClick("showReviewLicenseWarning();");
		}
		// Resolves to "review.send.to.merge.label" or "review.send.to.review.label".
		actionItem.setToolTip("review." + "send.to." + (mergeRequest ? "merge" : "review") + ".label");
		actionItem.setIcon(request.getContextPath() + "/images/newskin/actionIcons/small/icon-sendto.png");
		actionItem.setActionIconModeWithLabel(true);

		return actionItem;
	}

	/**
	 * This method builds the export report link.
	 *
	 * @param request
	 * @return
	 */
	private ActionItem buildExportReport(HttpServletRequest request) {
		// The click runs a page script export and returns false, so the "#" href is not followed.
		ActionItem actionItem = new ActionItem("tracker.issues.exportToOffice.label", "#");
		actionItem.setOnClick("codebeamer.ReportPage.exportToExcel();return false;");
		actionItem.setActionIconMode(true);
		actionItem.setToolTip("tracker.issues.exportToOffice.label");
		actionItem.setIcon(request.getContextPath() + "/images/newskin/actionIcons/icon_export-to-office-blue.png");

		return actionItem;
	}
}
