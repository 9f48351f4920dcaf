/*
 * Builds the model and picks the view for one tracker item's detail page, using the item that a
 * user-scoped EntityCache returns for the given id. displayTrackerItem records the visit in
 * History and resolves a layout. It puts the item, its labels and its subscription into a single
 * map, then passes that map to prepareNavigation, prepareItems and setConstants, each of which
 * adds its own keys. prepareItems gates each section on tracker permissions, layout field
 * visibility or the licence, and builds one combined activity list. The collaborators are supplied
 * through setters and are not checked for null, so every one must be set before a request is
 * handled.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.manager.SubscriptionManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.navigation.NavigationList;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemAttachmentDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemCommentDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.SubscriptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.UserType;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.struts.ActionUtils;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.ModelAndView;

public class TrackerItemDetailsController {
	/**
	 * Model key under which prepareNavigation stores the back link.
	 */
	public static final String BACK_URL = "backURL";
	// field label ids shown in the related issues table, in display order
	public static final Integer[] RELATED_ISSUE_COLUMNS = new Integer[] { 1, 0, 2, 3, 7, 4, 6, 5, 8, 9 };	

	/**
	 * View names; displayTrackerItem returns errorView when the item is not found, and otherwise
	 * picks between the other two by tracker type.
	 */
	private String trackerItemView;
	private String configItemView;
	private String errorView;

	private TrackerItemDao trackerItemDao;
	private TrackerManager trackerManager;
	private EntityLabelManager entityLabelManager;
	private SubscriptionManager subscriptionManager;
	private TrackerItemCommentDao trackerItemCommentDao;
	private TrackerItemAttachmentDao trackerItemAttachmentDao;
	private TrackerItemEscalationDao trackerItemEscalationDao;
	private AssociationDao associationDao;
	private TrackerItemHistoryDao trackerItemHistoryDao;
	private ScmChangeSetDao scmChangeSetDao;

	private LicenseCode licenseCode;

	/**
	 * Returns errorView when the cache yields null for the id, before any model is built or any
	 * history is recorded.
	 */
	public ModelAndView displayTrackerItem(final HttpServletRequest request, final Integer trackerItemId) {
		final UserDto user = (UserDto) request.getUserPrincipal();
		final EntityCache cache = EntityCache.getInstance(user);
		final TrackerItemDto trackerItem = (TrackerItemDto) cache.get(EntityCache.TRACKER_ITEM_TYPE, trackerItemId);
		if (trackerItem == null) {
			return new ModelAndView(errorView);
		}
		
		Map<String, Object> model = new HashMap<String, Object>();

		// add main item and request
		model.put("task", trackerItem);
		// The page's own address is the servlet context path followed by the item's relative link,
		// so it also works under a non-root context.
		model.put("requestURI", request.getContextPath() + trackerItem.getUrlLink());

		// add to history
		History.add(user, trackerItem.isConfigItem() ? 50 : 9,
				trackerItem.getId(), trackerItem.getProject() != null ? trackerItem.getProject().getId() : null);

		// prepare layout
		Integer statusId = null;
		// A status id is passed only for config items or trackers using a workflow; otherwise it
		// stays null, so the layout lookup does not depend on the status. For example, an item
		// with a status in a tracker without a workflow still gets a null status here.
		if (trackerItem.getStatus() != null && (trackerItem.isConfigItem() // 
				|| (trackerItem.getTracker() != null && trackerItem.getTracker().isUsingWorkflow()))) {
			statusId = trackerItem.getStatus().getId();
		}
		TrackerLayoutDto layout = trackerManager.findTrackerLayoutByTrackerAndStatus(user, trackerItem.getTracker().getId(), //
				statusId, Boolean.TRUE);
		model.put("layout", layout);

		// decorate object
		TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(request);
		// The decorator is set up for this single item as row 0, so the view can render field
		// values through it.
		decorator.initRow(trackerItem, 0, 0);
		model.put("decorated", decorator);

		// find labels
		List entityLabels = entityLabelManager.findEntityLabelsByEntityAndUser(user, new Integer(9), trackerItemId);
		model.put("entityLabels", entityLabels);

		// find subscription
		SubscriptionDto entitySubscription = subscriptionManager.findSubscriptionByUserAndEntity(user, new Integer(9),
				trackerItem);
		model.put("entitySubscription", entitySubscription);

		// Chosen by the item's config-item flag, the same flag that decides the History entry
		// type.
		model.put("actionBuilder", trackerItem.isConfigItem() ? "configItemActionsMenuBuilder" : "trackerItemActionsMenuBuilder");

		// Both helpers write into this same map; setConstants runs last and sets its keys after
		// them.
		prepareNavigation(request, model, trackerItem);
		prepareItems(model, user, cache, trackerItem, layout);

		// finalize
		setConstants(model);

		// The view is chosen by tracker type rather than by isConfigItem, so the two tests are
		// separate and need not agree.
		return new ModelAndView(TrackerTypeDto.isCategoryType(trackerItem.getTracker().getType()) ? configItemView : trackerItemView, model);
	}

	/**
	 * The back link comes from the first of these that applies: a non-blank referrerUrl parameter
	 * (trimToNull turns a blank value into null), the session navigation list's original URL, and
	 * finally the tracker's own link.
	 */
	private void prepareNavigation(final HttpServletRequest request, Map<String, Object> model, final TrackerItemDto trackerItem) {
		// find back url
		String backURL = StringUtils.trimToNull(request.getParameter("referrerUrl"));

		// find how we got here
		NavigationList taskNavigationList = (NavigationList) (request.getSession().getAttribute("taskNavigationList"));
		if (backURL == null) {
			if (taskNavigationList != null && taskNavigationList.getOriginalURL() != null) {
				backURL = taskNavigationList.getOriginalURL();
				// An original URL with neither tracker_id= nor doc_id gets tracker_id added; for
				// example "/list?view=2" becomes that URL plus tracker_id=<tracker id>.
				if (backURL.indexOf("tracker_id=") == -1 && backURL.indexOf("doc_id") == -1) {
					backURL = ActionUtils.appendParam(backURL, "tracker_id=" + trackerItem.getTracker().getId());
				}
			} else {
				backURL = trackerItem.getTracker().getUrlLink();
			}
		}
		model.put(BACK_URL, backURL);

		// prev and next in filtered list
		if ((taskNavigationList != null) && (!taskNavigationList.isEmpty())) {
			// Moves the session list's cursor to this item, so that getPrevious and getNext return
			// its neighbours in the filtered list.
			taskNavigationList.setCursor(trackerItem);

			taskNavigationList.getCursor();

			model.put("previousIssue", taskNavigationList.getPrevious());
			model.put("nextIssue", taskNavigationList.getNext());
		}
	}

	/**
	 * Each section runs only under its own permission, visibility or licence check. The comments,
	 * attachments, fired escalations, associations, history and SCM change sets that pass are
	 * gathered in the list "all" in the order the sections run; this method does not sort them.
	 */
	private void prepareItems(Map<String, Object> model, final UserDto user, //
			final EntityCache cache, final TrackerItemDto trackerItem, final TrackerLayoutDto layout) {
		Integer itemId = trackerItem.getId();
		
		// find permissions
		Set<String> trackerPermissions = cache.getUserPermissions(EntityCache.TRACKER_TYPE, trackerItem.getTracker().getId());
		// Each permission name is exposed under an upper-case prefixed key; for example
		// "issue_comment_view" becomes the key "PERMISSION_ISSUE_COMMENT_VIEW" with the original
		// name as its value.
		Map<String, String> permissionMap = new HashMap<String, String>(trackerPermissions.size());
		for (String perm : trackerPermissions) {
			permissionMap.put("PERMISSION_" + perm.toUpperCase(), perm);
		}
		model.put("permission", permissionMap);

		List<Object> all = new ArrayList<Object>();
		// find comments
		if (trackerPermissions.contains("issue_comment_view")) {
			List<TrackerItemCommentDto> comments = trackerItemCommentDao.findByItem(user, trackerItem);
			model.put("itemComments", comments);
			all.addAll(comments);
		}

		// attachments
		if (trackerPermissions.contains("issue_attachment_view")) {
			List<TrackerItemAttachmentDto> attachments = trackerItemAttachmentDao.findByItem(user, trackerItem);
			model.put("itemAttachments", attachments);
			all.addAll(attachments);
		}

		// escalations
		if (!trackerItem.isConfigItem() //
				&& licenseCode.isEnabled("trackerEscalation") //
				&& trackerPermissions.contains("issue_escalation_view")) {
			List<TrackerItemEscalationScheduleDto> escalations = trackerItemEscalationDao.getEscalationSchedule(//
					trackerItem.getTracker().getId(), trackerItem.getId());
			// Only fired escalations join the combined list, while the full schedule, even if
			// empty or null, is stored under itemEscalations.
			if (escalations != null && !escalations.isEmpty()) {
				for (TrackerItemEscalationScheduleDto escalation : escalations) {
					if (escalation.isFired()) {
						all.add(escalation);
					}
				}
			}
			model.put("itemEscalations", escalations);
		}

		// sub tasks
		TrackerLayoutLabelDto childrenTab = layout.getField(TrackerItemFieldHandler.CHILDREN_LABEL_ID);
		// The visible flag must be exactly Boolean.TRUE; a null flag hides the section.
		if (childrenTab != null && Boolean.TRUE.equals(childrenTab.getVisible())) {
			List<TrackerItemDto> children = trackerItemDao.findSubItems(user, trackerItem);
			model.put("subTasks", children);

			// The children's layout is looked up with a null status, so one layout serves all sub
			// tasks whatever their status.
			TrackerLayoutDto childrenLayout = trackerManager.findTrackerLayoutByTrackerAndStatus(user, //
					trackerItem.getTracker().getId(), null, Boolean.TRUE);
			model.put("childrenLayout", childrenLayout);
		}

		// associations and related issues
		TrackerLayoutLabelDto dependency = layout.getField(TrackerItemFieldHandler.DEPENDENCY_LABEL_ID);
		if (dependency != null && Boolean.TRUE.equals(dependency.getVisible())) {
			// Associations go only into the combined list and get no model key of their own.
			List<AssociationDto> associations = associationDao.findByItem(user, itemId, 9, false);
			all.addAll(associations);

			List<TrackerItemDto> relatedIssues = trackerItemDao.findRelatedIssues(user, itemId, TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);

			model.put("relatedIssues", relatedIssues);

			// The columns are the project column, then up to ten label columns in
			// RELATED_ISSUE_COLUMNS order, then the referer column; a capacity of 12 covers 1 + 10
			// + 1.
			List<TrackerLayoutLabelDto> relatedIssueColumns = new ArrayList<TrackerLayoutLabelDto>(12);
			relatedIssueColumns.add(TrackerSimpleLayoutDecorator.projectColumn);

			TrackerDto tracker = trackerItem.getTracker();
			// For a config item with related issues, the basic layout is taken from the first
			// tracker that findByProject returns for its project, if there is one; otherwise the
			// item's own tracker is used.
			if (trackerItem.isConfigItem() && !relatedIssues.isEmpty()) {
				List<TrackerDto> trackers = trackerManager.findByProject(user, tracker.getProject(), false);
				if (trackers != null && !trackers.isEmpty()) {
					tracker = trackers.get(0);
				}
			}
			TrackerLayoutDto basic = trackerManager.getBasicLayout(tracker.getId());
			for (int i = 0; i < RELATED_ISSUE_COLUMNS.length; i++) {
				TrackerLayoutLabelDto column = basic.getField(RELATED_ISSUE_COLUMNS[i]);
				// Labels missing from the basic layout are skipped, so the table can have fewer
				// than ten label columns.
				if (column != null) {
					if (!Boolean.TRUE.equals(column.getListable())) {
						// Cloning before setting listable keeps the layout object returned by
						// getBasicLayout unchanged.
						column = (TrackerLayoutLabelDto) column.clone();
						column.setListable(Boolean.TRUE);
					}
					relatedIssueColumns.add(column);
				}
			}

			relatedIssueColumns.add(TrackerSimpleLayoutDecorator.refererColumn);
			model.put("relatedIssueColumns", relatedIssueColumns);
		}

		// history
		if (trackerPermissions.contains("issue_history_view")) {
			List<TrackerItemHistoryEntryDto> history = trackerItemHistoryDao.findByItemId(user, itemId);
			model.put("itemHistory", history);
			all.addAll(history);
		}

		// scm history
		model.put("canViewScmHistory", Boolean.FALSE);
		Set<String> projectPermissions = cache.getUserPermissions(EntityCache.PROJECT_TYPE, trackerItem.getTracker().getProject().getId());
		if (projectPermissions.contains("scm_view")) {
			if (!licenseCode.getUserLicense(user).kindOf(UserType.CUSTOMER)) {
				List<ScmChangeSetDto> sccHistory = scmChangeSetDao.findByTrackerItem(user, itemId);
				model.put("canViewScmHistory", Boolean.TRUE);
				model.put("itemSccHistory", sccHistory);
				all.addAll(sccHistory);
			}
		}

		// Stored after every section has run, so the list holds whatever each section added.
		model.put("itemAllHistory", all);
		
	}

	/**
	 * Field label ids the view needs as named constants; the name and description ids are given as
	 * literals rather than taken from TrackerItemFieldHandler.
	 */
	private void setConstants(Map model) {
		model.put("GROUP_TRACKER", EntityCache.TRACKER_TYPE);
		model.put("STATUS_ID", TrackerItemFieldHandler.STATUS_LABEL_ID);
		model.put("PRIORITY_ID", TrackerItemFieldHandler.PRIORITY_LABEL_ID);
		model.put("ASSIGNED_TO_ID", TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID);
		model.put("SUPERVISOR_LABEL_ID", TrackerItemFieldHandler.SUPERVISOR_LABEL_ID);
		model.put("NAME_LABEL_ID", 3);
		model.put("DESCRIPTION_LABEL_ID", 80);
		model.put("CHILDREN_LABEL_ID", TrackerItemFieldHandler.CHILDREN_LABEL_ID);
		model.put("DEPENDENCY_LABEL_ID", TrackerItemFieldHandler.DEPENDENCY_LABEL_ID);
	}
	

	/**
	 * Setters called when the controller is configured; the view setters only store the names,
	 * which displayTrackerItem uses.
	 */
	public void setTrackerItemView(String successView) {
		this.trackerItemView = successView;
	}

	public void setConfigItemView(String successView) {
		this.configItemView = successView;
	}


	public void setErrorView(String errorView) {
		this.errorView = errorView;
	}

	public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
		this.trackerItemDao = trackerItemDao;
	}

	public void setTrackerManager(TrackerManager trackerManager) {
		this.trackerManager = trackerManager;
	}

	public void setEntityLabelManager(EntityLabelManager entityLabelManager) {
		this.entityLabelManager = entityLabelManager;
	}

	public void setSubscriptionManager(SubscriptionManager subscriptionManager) {
		this.subscriptionManager = subscriptionManager;
	}

	public void setTrackerItemCommentDao(final TrackerItemCommentDao trackerItemCommentDao) {
		this.trackerItemCommentDao = trackerItemCommentDao;
	}

	public void setTrackerItemAttachmentDao(TrackerItemAttachmentDao trackerItemAttachmentDao) {
		this.trackerItemAttachmentDao = trackerItemAttachmentDao;
	}

	public void setAssociationDao(AssociationDao associationDao) {
		this.associationDao = associationDao;
	}

	public void setTrackerItemHistoryDao(TrackerItemHistoryDao trackerItemHistoryDao) {
		this.trackerItemHistoryDao = trackerItemHistoryDao;
	}

	public void setTrackerItemEscalationDao(final TrackerItemEscalationDao trackerItemEscalationDao) {
		this.trackerItemEscalationDao = trackerItemEscalationDao;
	}

	public void setScmChangeSetDao(final ScmChangeSetDao scmChangeSetDao) {
		this.scmChangeSetDao = scmChangeSetDao;
	}

	public void setLicenseCode(final LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}
}
