package com.oblavel.codebeamer.servlet.bugs;

import com.calsanix.jspwiki.providers.ProviderUtils;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.TreeControllerSupport;
import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.AssociationManager;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.manager.SubscriptionManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.search.SearchManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.InboxDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatisticsDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.EntityLabelDto;
import com.oblavel.codebeamer.persistence.dto.SubscriptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.VersionStatsDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.Position;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemChoiceCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.remoting.util.VersionComparatorByDate;
import com.oblavel.codebeamer.search.IdentifiableDtoIndexer;
import com.oblavel.codebeamer.search.IndexSearcherFactory;
import com.oblavel.codebeamer.servlet.bugs.copymove.CopyMoveStatus;
import com.oblavel.codebeamer.servlet.bugs.copymove.CopyMoveSupport;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.struts.AutowiringAction;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiMarkupParser;
import com.oblavel.codebeamer.wiki.ReferenceElement;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.index.Term;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.displaytag.properties.SortOrderEnum;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Responsible for the display of Bugs.
 */
@Component
public class BrowseTrackerAction extends AutowiringAction {

	private static final Logger log = Logger.getLogger(BrowseTrackerAction.class);

	public static final String ITEMS = "items";
	public static final String ENTITY_SUBSCRIPTION = "entitySubscription";
	public static final String ONLY_ASSIGNED_TO_USER = "onlyAssignedToUser";
	public static final String ONLY_SUBMITTED_BY_USER = "onlySubmittedByUser";
	public static final String ONLY_OWNED_BY_USER = "onlyOwnedByUser";

    /** Default page size used when listing the items of a version category. */
    public static final int VERSION_CATEGORY_MIN_PAGESIZE = 500;

	@Autowired
	private EntityLabelManager entityLabelManager;
	@Autowired
	private SubscriptionManager	subscriptionManager;
	@Autowired
	private SearchManager searchManager;
	@Autowired
	private TrackerManager trackerManager;
	@Autowired
	private TrackerItemManager trackerItemManager;
	@Autowired
	private TrackerViewManager trackerViewManager;
	@Autowired
	private WikiPageManager wikiPageManager;
	@Autowired
	private ArtifactDao artifactDao;
	@Autowired
	private InboxDao inboxDao;
	@Autowired
	private TrackerItemDao trackerItemDao;
	@Autowired
	private TrackerItemStatisticsDao trackerItemStatisticsDao;
	@Autowired
	private AssociationManager associationManager;
	@Autowired
	private TreeControllerSupport treeControllerSupport;

	public static class SelectedTasksParams {
	    public boolean subTaskMode;
	    public String[] selected_task_ids;

	    public SelectedTasksParams(HttpServletRequest request) {
            subTaskMode = "true".equalsIgnoreCase(request.getParameter("subTaskMode"));
            if (!subTaskMode) {
                selected_task_ids = request.getParameterValues("clipboard_task_id");
            } else {
                selected_task_ids = request.getParameterValues("selectedSubtaskIds");
            }
            // The "-1" entry is stripped from the submitted ids before any copy, cut or delete
            // uses them. If neither parameter was sent the array stays null.
            selected_task_ids =  (String[])ArrayUtils.removeElement(selected_task_ids, "-1");
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this);
        }
	}

	/**
	 * Accepts top-level tracker items that are not currently cut to the clipboard.
	 */
	public static class NotOnClipboardPredicate implements Predicate {
        private Clipboard clipboard;

		public NotOnClipboardPredicate(HttpServletRequest request) {
            this.clipboard = Clipboard.getInstance(request.getSession());
        }

        @Override
        public boolean evaluate(final Object obj) {
		    final TrackerItemDto trackerItem = (TrackerItemDto)obj;
		    // Items that have a parent are never accepted, so only top-level items pass this
		    // predicate.
		    if (trackerItem == null || trackerItem.getParent() != null) return false;

            // An item is rejected only when the clipboard has contents, is in cut mode, and holds
            // this item; copied items and an empty clipboard always pass.
            return (clipboard.getContents() == null) ||
                (!clipboard.isCut()) ||
                (!clipboard.getContents().contains(trackerItem));
        }
    }

	/**
	 * The action executed by Struts.
	 *
	 * @param mapping the mapping
	 * @param form the form
	 * @param request the request
	 * @param response the response
	 * @return the ActionForward
	 * @throws Exception when something goes wrong
	 */
	@Override
    protected ActionForward doExecute( ActionMapping mapping, ActionForm form, HttpServletRequest request,
                HttpServletResponse response ) throws Exception {

		ActionForward forward = null;

	    // get parameters ...
		HttpSession session = request.getSession();
		Integer trackerId = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("tracker_id")));
		String action = request.getParameter("comboBoxAction");
		SelectedTasksParams selectedTasksParams = new SelectedTasksParams(request);

		// Mass-Edit Mode
		if( "massEdit".equals( action ))
		{
		    forward = mapping.findForward( "mass" );
            return forward;
        }

        // paste items from clipboard to the tracker/task ...
		if( "paste".equals( action ))
		{
		    // was some problem during the Paste ? return the error ...
            forward = doPaste( mapping, request, trackerId, selectedTasksParams.subTaskMode );
            // A non-null forward means the paste needs user input (field mapping) and the normal
            // redirect must be skipped.
            if( forward != null ) {
                // Paste failed!
                return forward;
            }

            forward = mapping.findForward("successAndRedirect");
        } else {
            boolean isCopy = "copy".equals(action);
            boolean isCut = "cut".equals(action);
            boolean isDelete = "delete".equals(action);

            // delete the tasks if the user requested this
            if (isDelete) {
                // clear the clipboard
                Clipboard clipboard = Clipboard.getInstance(session);
                // The clipboard is emptied before deletion so it can never hold items that are
                // about to be removed.
                clipboard.clear();

                try {
                    UserDto user = (UserDto)request.getUserPrincipal();
                    // A failing delete is reported as a global error message and the action still
                    // redirects normally instead of throwing.
                    trackerItemManager.remove(user, Arrays.asList(selectedTasksParams.selected_task_ids), new ActionData(request));
                } catch (Exception ex) {
                    GlobalMessages.getInstance(request).error("errors.message", ex.toString());
                }

                forward = mapping.findForward("successAndRedirect");

                // copy or cut was requested by the user
            } else {
                if (isCopy || isCut) {
                    // save the selected item ids in the clipboard
                    CopyToClipboard.setClipboard(request, trackerId, selectedTasksParams.selected_task_ids, isCut);
                }
            }
        }
		// In sub-task mode every action except mass edit returns to the parent task page,
		// overriding any forward chosen above.
		if (selectedTasksParams.subTaskMode) {
            return backToTask(request);
        }

        if (forward == null) {
			// populate the form and forward to the success forward
            populateForm(request, (TrackerBrowseForm)(Object)form, trackerId, false);
            forward = mapping.findForward("success");
        }

		// rebuild absolute forwards, pointing the tracker browse pages to the tracker's own URL
		String path = forward.getPath();
		// Only absolute forward paths are rebuilt; the two browse pages are replaced by the
		// tracker's own URL so the redirect lands on the tracker link.
		if (path.startsWith("/")) {
		    if (path.equals("/proj/tracker/browseTracker.do") || path.equals("/proj/cmdb/browseCategory.do")) {
		        TrackerDto tracker = new TrackerDto();
		        tracker.setId(trackerId);
		        path = tracker.getUrlLink();
		    }
		    // A new ActionForward is created rather than modifying the configured one, which keeps
		    // the shared mapping untouched.
		    forward = new ActionForward( forward.getName(), path, forward.getRedirect() );
		}

		// ... forward to the View
		return forward;
	}

    private ActionForward backToTask(HttpServletRequest request) {
        // task_id must hold an integer; a blank value gives a null id.
        TrackerItemDto ti = new TrackerItemDto(NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("task_id"))));
        return new ActionForward(ti.getUrlLink(), true);
    }

    /**
	 * Pastes Tracker Items from Clipboard to the given tracker
	 */
	private ActionForward doPaste( ActionMapping mapping, HttpServletRequest request, Integer target_tracker_id,
	            boolean subTaskMode ) {
		// 1. what position should be used for new inserted item(s) ? (and target_task_id to paste to)
	    Position position = null;
	    int taskId = NumberUtils.toInt(StringUtils.trimToNull(request.getParameter("parent")), 0);
	    if (taskId > 0) {	// parent (pasting-in) ...
	        position = Position.Child;
	    } else if ((taskId = NumberUtils.toInt(StringUtils.trimToNull(request.getParameter("before")), 0)) > 0) { // insert BEFORE
	        // Parameters are checked in order parent, before, after; the first one with a positive
	        // integer wins and sets taskId, so later ones are ignored. Non-numeric or blank values
	        // count as 0.
	        position = Position.Before;
	    } else if ((taskId = NumberUtils.toInt(StringUtils.trimToNull(request.getParameter("after")), 0)) > 0) { // insert AFTER
	        position = Position.After;
	    }
        Integer target_task_id;
	    // Without a position the target task comes from task_id, and only in sub-task mode;
	    // otherwise the paste targets the tracker itself with a null task.
	    if (position == null) {
	        String paramTargetTaskId = subTaskMode ? request.getParameter("task_id") : null;
	        try {
	            target_task_id = paramTargetTaskId == null ? null : new Integer(paramTargetTaskId);
	        } catch (NumberFormatException e) {
	            // A task_id that is present but not an integer aborts the paste with a runtime
	            // exception rather than pasting to the tracker.
	            throw new CodebeamerRuntimeException("Invalid parameter task_id="+paramTargetTaskId, e);
	        }
	    } else {
	        target_task_id = taskId;
	    }

		// 2. do the paste!
		CopyMoveSupport copyMoveSupport = CopyMoveSupport.getInstance();
		// The trailing null is passed as the last argument to the paste call.
		CopyMoveStatus status = copyMoveSupport.doPasteFromClipboard(request, target_tracker_id, target_task_id,
		            position, null);

		// 3. Render the Status
        if (status.isFailed()) {
			// Global failed !
            status.showAsGlobalMessage(request);
        }

        // Some Fields need to be Mapped?
        if (status.isMappingProblems()) {
            // Mapping problems take priority over continuing: the paste forward shows the
            // field-assignment form, and the caller returns it without reloading the tracker view.
            ActionForward forw = mapping.findForward( "paste" );
            request.setAttribute("pasteAssignFieldsForm", status.getAssignForm());
            return forw;
        }

        // A failed paste without mapping problems still returns null, so the caller redirects and
        // the error appears only as a global message.
        return null;	// to continue executing the Action, reloading UI
	}

	/**
	 * Prepares form for DeepLinking
	 */
	public void setupRequest(HttpServletRequest request, Integer trackerId) throws IndexSearcherFactory.SearchNotAvailableException {
		// Read the form bean first!
		TrackerBrowseForm form = new TrackerBrowseForm();
		// Resetting with a null mapping prepares a fresh form for deep links, where no
		// Struts-populated form exists.
		form.reset(null, request);
		// now fetch data ...
		populateForm(request, form, trackerId, true);
	}

	/**
	 * Helper method that populates the form and puts all information into the request
	 *
	 * @param request the request
	 * @param form the form
	 * @param tracker_id the Tracker ID
	 * @param ajax whether the data should be fetched even for the document layout
	 */
	@SuppressWarnings("unchecked")
    private void populateForm( HttpServletRequest request, TrackerBrowseForm form, Integer tracker_id, boolean ajax )
		throws IndexSearcherFactory.SearchNotAvailableException {

		UserDto user = (UserDto)request.getUserPrincipal();

		// 1. initial work ...
		Integer trackerId = form.getTracker_id();

		// 2. get preferences as initial values and set as default ...
		boolean onlyAssignedToUser = BooleanUtils.toBoolean(request.getParameter(ONLY_ASSIGNED_TO_USER));
		boolean onlySubmittedByUser = BooleanUtils.toBoolean(request.getParameter(ONLY_SUBMITTED_BY_USER));
		boolean onlySupervisedByUser = BooleanUtils.toBoolean(request.getParameter(ONLY_OWNED_BY_USER));
		// Any of the "only mine" flags discards the current filters and switches to the simple
		// view so the preset filters are the only ones applied.
		if (onlyAssignedToUser || onlySubmittedByUser || onlySupervisedByUser) {
			// reset the form
			form.resetValues();
			// show Simple View Always !
			form.setAdvancedView(false);
			// filter on all statuses that are not closed
			List<TrackerStatusOptionDto> statusList = trackerManager.getStatusOptions(
			        form.getTracker(), new Predicate() {
                    @Override
                    public boolean evaluate(Object object) {
                        TrackerStatusOptionDto status = (TrackerStatusOptionDto)object;
                        return !TrackerItemDto.Flag.Closed.check(status.getFlags());
                    }
			        });
			// The status filter lists "NULL" plus every non-closed status, so items without a
			// status are still shown.
			form.getReferenceHandlerSupport().setCurrentValue(trackerId, TrackerItemFieldHandler.STATUS_LABEL_ID,
			        "NULL,"+ReferenceHandlerSupport.getReferenceIds(statusList, false));
			// assigned to me
			String currentUserReference = ReferenceHandlerSupport.getReferenceId(user, false);
			if (onlyAssignedToUser) {
			    form.getReferenceHandlerSupport().setCurrentValue(trackerId, TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID,
						currentUserReference);
			}
			// submitted by me
			if (onlySubmittedByUser) {
			    form.getReferenceHandlerSupport().setCurrentValue(trackerId, TrackerItemFieldHandler.SUBMITTED_BY_LABEL_ID,
						currentUserReference);
			}
			// owned by me
			if (onlySupervisedByUser) {
			    form.getReferenceHandlerSupport().setCurrentValue(trackerId, TrackerItemFieldHandler.SUPERVISOR_LABEL_ID,
			        currentUserReference);
			}
			// select all filter fields
			trackerViewManager.selectTrackerView(user, trackerId, null, request);
		} else {
			String reset = request.getParameter("reset");
			if (StringUtils.isNotBlank(reset)) {
			    form.resetValues();
				// "reset=all" additionally sets the status choice to an empty value, unlike a
				// plain reset.
				if (reset.equals("all")) {
				    form.setChoiceFieldValues(TrackerItemFieldHandler.STATUS_LABEL_ID.toString(), new String[] { "" });
				}
				// select all filter fields
				trackerViewManager.selectTrackerView(user, trackerId, null, request);
			// if the tracker has changed, reset the form
			} else {
				// Filters are kept between requests only while the tracker stays the same;
				// switching trackers clears them.
				if (!tracker_id.equals(form.getTracker_id())) {
					form.resetValues();
				}
			}
		}

		TrackerViewDto view = null;
        // Version categories always use an empty view, so no stored view criteria, layout or
        // sorting apply.
        if (form.getTracker().isVersionCategory()) {
            // All data is presented as a list, no views except the selected one
            view = new TrackerViewDto();
        } else {
            // 3. handle the Select layout command ...
            if (form.isAdvancedView()) {
                // is there a new (different) view selected ?
                Integer vid = null;
                try {
                    vid = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("view_id")));
                } catch (NumberFormatException e) {
                    // ignore an invalid view id
                }

                if (vid != null) {
                    trackerViewManager.selectTrackerView(user, trackerId, vid, request);
                    // remove old filter values
                    String filter = form.getTrackerFilter();
                    // Choosing a different view clears old filter values but keeps the free-text
                    // tracker filter.
                    form.resetValues();
                    form.setTrackerFilter(filter);
                }

                // 4. get the layout to be shown and it's configuration !
                view = trackerViewManager.findSelected(user, trackerId, request);
                request.setAttribute("selectedView", view != null ? view.getId() : null);
                request.setAttribute("viewList", trackerViewManager.getViewSelection(user, trackerId,
                        TrackerViewDto.TRACKER_VIEW_TYPE, true));
            }
        }

        // Without a view or view layout, the table layout is reported as selected.
        request.setAttribute("selectedLayout", view != null && view.getLayoutId() != null
                ? view.getLayoutId() : TrackerViewDto.TABLE_LAYOUT.getId());
        List<TrackerLayoutLabelDto> columns = trackerViewManager.getTrackerViewFields(user, view, form.getLayout());

		TrackerDto tracker = trackerManager.findById(user, trackerId);
		if (tracker != null) {
			// 5. check permission to add new item (i.e. issue) on the tracker
			TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
			boolean requiredFieldWithoutDefault = DocumentViewController.hasRequiredFieldsWithNoDefault(user, trackerId, fieldHandler, null);
			// issues can only be created if every required field has a default
			if (!requiredFieldWithoutDefault) {
				boolean canCreateIssue = trackerManager.hasPermission(user, tracker, "issue_add");
				boolean canDeleteIssue = trackerManager.hasPermission(user, tracker, "issue_delete");
				request.setAttribute("canCreateIssue", canCreateIssue);
				request.setAttribute("canDeleteIssue", canDeleteIssue);
			}
			else {
                request.setAttribute("requiredFieldWithoutDefault", Boolean.TRUE);
                request.setAttribute("canEdit", Boolean.FALSE);
                request.setAttribute("canCreateIssue", Boolean.FALSE);
                request.setAttribute("canDeleteIssue", trackerManager.hasPermission(user, tracker, "issue_delete"));
            }

            // other permission ...
            boolean canViewCommentsAttachments = trackerManager.hasPermission(user, tracker, "issue_attachment_view");
            boolean canAddCommentsAttachments = trackerManager.hasPermission(user, tracker, "issue_attachment_add");
            request.setAttribute("canViewCommentsAttachments", canViewCommentsAttachments);
            request.setAttribute("canAddCommentsAttachments", canAddCommentsAttachments);
        }

        // 6. get all data from the database and put them into the request ...
        fetchData(request, user, form, view, form.getLayout(), columns, ajax);
	}

	private void fetchData(HttpServletRequest request, UserDto user, TrackerBrowseForm form,
	        TrackerViewDto view, TrackerLayoutDto layout, List<TrackerLayoutLabelDto> layoutList, boolean ajax)
	throws IndexSearcherFactory.SearchNotAvailableException {

		Integer trackerId = form.getTracker_id();
		TrackerDto tracker = form.getTracker();

		// The dashboard layout shows charts only and fetches no items.
		if (view != null && TrackerViewDto.DASHBOARD_LAYOUT.getId().equals(view.getLayoutId())) {
			@SuppressWarnings("unchecked")
            List<String> charts = trackerViewManager.getTrackerViewCharts(user, request.getLocale(), tracker, view, form.getLayout());
			if (charts != null && charts.size() > 0) {
			    for (Iterator<String> it=charts.iterator(); it.hasNext(); ) {
			        String chart = it.next();
			        if ("progressBar".equals(chart)) {
        				List<TrackerStatsDto> statsList = trackerManager.getTrackerItemStatsByTracker(user,
        						Collections.singletonList(trackerId), false);
        				// Progress info is rendered only when exactly one stats entry is returned
        				// for the tracker.
        				if (statsList != null && statsList.size() == 1) {
        					TrackerStatsDto stats = statsList.get(0);
                            TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(request);
                            request.setAttribute("progressBar", decorator.renderProgressInfo(stats, request.getContextPath()+tracker.getUrlLink()+"?view_id="+TrackerViewManager.ATV_OPEN));
        				}
        				// The progress bar chart is rendered here into its own attribute and
        				// removed from the list, so the page does not render it again as a chart.
        				it.remove();
                    }
			    }
			}
			request.setAttribute("charts", charts);
		} else {
			// Document layout skips the item query unless the request is an ajax call.
			boolean fetch = view == null || !TrackerViewDto.DOCUMENT_LAYOUT.equals(view.getLayout()) || ajax;

			// Check for requested baseline
			WikiPageDto trackerPage = wikiPageManager.findTrackerPageByName(user, tracker.getProject().getId(), tracker.getId().toString());
            Integer revision = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("revision")));
	    	ArtifactRevision<WikiPageDto> trackerRevision = null;
	    	if (trackerPage != null) {
	    		trackerRevision = wikiPageManager.findRevision(user, trackerPage.getId(), revision);
	    	}
	    	if (trackerRevision != null) {
	    		Baseline baseline = trackerRevision.getBaseline();
        		request.setAttribute("baseline", baseline);
	        }

	    	if (fetch) {
	    		// Version categories use a page size of 500 so more versions fit on one page;
	    		// other trackers use the configured items per page.
	    		int defaultPageSize = tracker.isVersionCategory() ? VERSION_CATEGORY_MIN_PAGESIZE : Config.getItemsPerPage();
	    		PaginatedDtoList<?> page = ControllerUtils.getCurrentPage(request, defaultPageSize);
	    		TrackerItemFieldComparator orderBy = trackerItemManager.getOrderBy(layoutList, page);
	    		Criteria criteria = trackerItemManager.getSQLOrderBy(orderBy, new Criteria());
	    		// process Tracker Filters
				if (StringUtils.isNotBlank(form.getTrackerFilter())) {
					Collection itemIds = getTasksWithPatterns(form.getTrackerFilter(), trackerId);
					// A keyword filter matching nothing returns an empty page at once; skipping
					// this would drop the id restriction and show all items.
					if( itemIds == null || itemIds.isEmpty() ) {
						// the Criteria is ONLY on Keywords, but the result is EMPTY !
						request.setAttribute("items", page);
						request.setAttribute("layoutList", layoutList);
						ControllerUtils.setCurrentPage(request, page);
						return;
					} else {
						criteria.add(Restrictions.in("TASK.id",itemIds));
					}
				}

	    		if (view != null) {
	    			TrackerLayoutDto basicLayout = trackerItemManager.getTrackerManager().getBasicLayout(trackerId);
	    			trackerViewManager.getTrackerViewCriteria(user, view, basicLayout, criteria);
	    			// The view's stored sorting applies only when the request chose no sort
	    			// column.
	    			if (orderBy == null && StringUtils.isNotBlank(view.getSorting())) {
	    				orderBy = trackerViewManager.getTrackerViewOrderBy(view, basicLayout, criteria);
		    			if (orderBy != null) {
		    				page.setSortCriterion(orderBy.getField().getSortProperty());
		    				page.setSortDirection(orderBy.isAscending() ? SortOrderEnum.ASCENDING : SortOrderEnum.DESCENDING);
		    			}
	    			}
	    		}
				else {
                    // apply filters on Tracker field level
                    for (TrackerLayoutLabelDto field : layoutList) {
                        // Fetch the values from the form
                        // 1. Reference (Submitted By, Assigned to, Owner, etc)
                        if (TrackerItemFieldHandler.fieldIsReference(field)) {
                            String value = form.getReferenceHandlerSupport().getCurrentValue(trackerId, field.getId());
                            // A reference filter equal to the "any" value adds no criterion;
                            // otherwise items with NULL in the field are also matched.
                            if (NamedDto.compareString(value, form.getAnyValue()) != 0) {
                                // filter OUT items from query :
                                criteria.add(new TrackerItemChoiceCriterion(user, false).addLabelReferenceValues(field, value,
                                        "NULL"));
                            }
                        }

                        // 2. Dynamic Choice (Severity, Priority, etc)
                        else if (field.isChoiceField()) {
                            String value = form.getReferenceHandlerSupport().getCurrentValue(trackerId, field.getId());
                            if (NamedDto.compareString(value, form.getAnyValue()) != 0) {
                                //semicolon delimited values are refs
                                TrackerItemChoiceCriterion filter = new TrackerItemChoiceCriterion(
                                        user, false);

                                List<String> specialValues = new ArrayList<String>(
                                        2);
                                List<? extends IdentifiableDto> values = ReferenceHandlerSupport
                                        .resolveReferencesAndSpecialValues(
                                                user, trackerId, field.getId(),
                                                value,
                                                ReferenceHandlerSupport.choiceValueResolver,
                                                specialValues);
                                for (String special : specialValues) {
                                    filter.addLabelChoiceValue(field.getId(), special);
                                }

                                // If references were chosen but none resolved, a null choice value
                                // is added so the query returns nothing rather than ignoring the
                                // filter.
                                if ((values != null) && (values.size() > 0)) {
                                    for (IdentifiableDto dto : values) {
                                        filter.addLabelChoiceValue(field.getId(), dto.getId().toString());
                                    }

                                } else {
                                    // there were references chosen but
                                    // none of them is valid, so QUERY MUST RETURN NOTHING
                                    filter.addLabelChoiceValue(field.getId(), null);
                                }

                                if (!filter.isEmpty()) {
                                  criteria.add(filter);
                                }
                            }
                        }

                        // 3. Language/ Country
                        else if (field.isLanguageField() || field.isCountryField()) {
                            String value = form.getReferenceHandlerSupport().getCurrentValue(trackerId, field.getId());
                            if (NamedDto.compareString(value, form.getAnyValue()) != 0) {
                                // filter OUT items from query :
                                criteria.add(new TrackerItemFieldCriterion(field, "in", value));
                            }
                        }
                        // 4. Check box
                        else if (field.isBooleanField()) {
                            final String[] values = form.getChoiceFieldValues(field.getId().toString());
                            if (values != null && values.length > 0) {
                                String value = values[0];
                                if (NamedDto.compareString(value, form.getAnyValue()) != 0 ) {
                                    criteria.add(new TrackerItemFieldCriterion(field, "=", value));
                                }
                            }
                        }
                    }
                }

				List<Integer> trackerIds = PersistenceUtils.createSingleItemList(trackerId);
	    		List<TrackerItemDto> items = null;

	    		// Any non-table layout goes down the paragraph path; items are then keyed by
	    		// paragraph number in a sorted map.
	    		if (view != null &&!TrackerViewDto.TABLE_LAYOUT.equals(view.getLayout())) {
		    		Map<ReleaseId, TrackerItemDto> paragraphs = new TreeMap<ReleaseId, TrackerItemDto>();
		    		Baseline baseline = getParagraphsForRevision(wikiPageManager, user, tracker, paragraphs, view, trackerPage, null, request);
					// Items are fetched from the database only when no baseline was found;
					// otherwise the baseline's wiki references supply them.
					if (baseline == null) {
						if (items == null) {
			                // collects the items fetched without a baseline
			                items = new ArrayList<TrackerItemDto>();
			            }
		                getParagraphsWithoutBaseline(trackerItemDao, criteria, user, trackerId, items, paragraphs);
					}

					paragraphs = trimParagraphs((SortedMap)paragraphs, view, tracker, request, treeControllerSupport.getMaximumDisplayedIssues(user));

					// .. and the associations :
					Map<Integer, Map<String, List<TrackerItemDto>>> incomingReferencesByIssue = new HashMap<Integer, Map<String,List<TrackerItemDto>>>(paragraphs.size());
					Map<Integer, Map<String, List<TrackerItemDto>>> outgoingReferencesByIssue = new HashMap<Integer, Map<String,List<TrackerItemDto>>>(paragraphs.size());
					associationManager.findReferences(user, paragraphs.values(), incomingReferencesByIssue, outgoingReferencesByIssue);

					// Make sure to remove from incoming associations REFERENCE_CHILDREN (if children marked as <<IS PART OF>>)
					incomingReferencesByIssue = removeReferencesOfType(incomingReferencesByIssue, request, "tracker.field.Children.label", true);
					// Make sure to remove from outgoing associations REFERENCE_CHILDREN  and REFERENCE_PARENT
					outgoingReferencesByIssue = removeReferencesOfType(outgoingReferencesByIssue, request, "tracker.field.Children.label", false);
					outgoingReferencesByIssue = removeReferencesOfType(outgoingReferencesByIssue, request, "tracker.field.Parent.label", true);

					Map<Integer, Set<Integer>> incomingSuspectLinksByIssue = new HashMap<Integer, Set<Integer>>(paragraphs.size());
                    Map<Integer, Set<Integer>> outgoingSuspectLinksByIssue = new HashMap<Integer, Set<Integer>>(paragraphs.size());
					associationManager.findSuspectLinks(user, paragraphs.values(), incomingSuspectLinksByIssue, outgoingSuspectLinksByIssue);

					request.setAttribute("paragraphs", paragraphs.entrySet());
					request.setAttribute("incomingReferencesByIssue", incomingReferencesByIssue);
					request.setAttribute("outgoingReferencesByIssue", outgoingReferencesByIssue);
					request.setAttribute("incomingSuspectLinksByIssue", incomingSuspectLinksByIssue);
					request.setAttribute("outgoingSuspectLinksByIssue", outgoingSuspectLinksByIssue);

					request.setAttribute("decorated", new TrackerSimpleLayoutDecorator(request));
	    		} else {
		    		PaginatedDtoList<TrackerItemDto> result = null;
                    // Sorting is done in SQL only when every comparator in the chain is
                    // database-sortable; otherwise all matching items are loaded and sorted in
                    // memory.
                    boolean preSorted = isSortableBySQL(orderBy);

                    try {
                        // 1. select with SQL
                        if (preSorted) {
                            // Page numbers are 1-based, so the offset passed is pageNumber - 1.
                            result = trackerItemDao.findByCriteria(user, trackerIds, criteria, null, (page.getPageNumber()-1), page.getObjectsPerPage());
                        } else {
                            // Restricting by tracker is inserted first only for the in-memory
                            // path, since the SQL path passes the tracker list separately.
                            criteria.add(0, Restrictions.eq("TASK.type_id", trackerId));
                            items = trackerItemDao.findByCriteria(user, criteria);
                        }
                    } catch (Exception e) {
                        log.warn("Unable to use criteria: "+criteria, e);
                        // 1. .. or first get ALL items, then sort them in memory
                        items = trackerItemDao.findByTrackers(user, trackerIds, TrackerItemDao.ONLY_OPEN);
                        preSorted = false;
                    }

                    // 2. sort the results in memory
                    if (items != null && !preSorted) {
                        TrackerItemFieldComparator.sort(items, orderBy);
                        // 3. add only the needed subrange of items:
                        result = PaginatedDtoList.getPage(items, page);
                    }

	    			if (result != null) {
                        // Leave the sort criterion in table:
                        result.setSortCriterion(StringUtils.defaultIfEmpty(page.getSortCriterion(), "sortId"));
                        // Without a sort on the page, results report sortId in descending order.
                        result.setSortDirection(page.getSortDirection() != null ? page.getSortDirection() : SortOrderEnum.DESCENDING);
                    }

	    			request.setAttribute(ITEMS, result);
	    			ControllerUtils.setCurrentPage(request, result);

	    			// Handle Version tracker
	    			if (tracker.isVersionCategory()) {
	    				// result is assumed non-null here for version categories.
	    				List<TrackerItemDto> versions = result.getList();
	    				Map<Integer, VersionStatsDto> versionStats = prepareVersionStats(trackerItemStatisticsDao, user, versions);
	    				request.setAttribute("versionStats", versionStats);
	    				if (versions.size() >1) {
	    					// Versions are sorted by date after the page was built, so display
	    					// order differs from pagination order.
	    					Collections.sort(versions, new VersionComparatorByDate()); // sort versions by start (or end) date!
	    				}
	    			}
	    		}
	    	}

			// list all baselines
			if (trackerPage != null) {
			    request.setAttribute("baselines", artifactDao.findArtifactBaselines(user, trackerPage));
			}

			if (view != null) {
    			request.setAttribute("emptyCriteria", (StringUtils.trimToNull(view.getRawCriteria()) == null) ? Boolean.TRUE : Boolean.FALSE);
    		}
		}

		// also add to the request, as they're used throughout the whole page
		request.setAttribute("tracker", tracker);
		request.setAttribute("layoutList", layoutList);

		// 3 is passed as the entity type argument here.
		List<EntityLabelDto> entityLabels = entityLabelManager.findEntityLabelsByEntityAndUser(user, 3, tracker.getId());
		request.setAttribute("entityLabels", entityLabels);

		SubscriptionDto trackerSubscription = subscriptionManager.findSubscriptionByUserAndEntity(user, EntityCache.TRACKER_TYPE, tracker);
		request.setAttribute(ENTITY_SUBSCRIPTION, trackerSubscription);

		// Category trackers have no inbox attribute set.
		if (!tracker.isCategory()) {
		    request.setAttribute("trackerInbox", inboxDao.findByTarget(ReferenceDto.of(tracker)));
		}

        request.setAttribute("clipboardEmpty", isClipboardEmpty(request));
	}

	private Map<Integer, Map<String, List<TrackerItemDto>>> removeReferencesOfType( final Map<Integer, Map<String, List<TrackerItemDto>>> referencesByIssue,
	            HttpServletRequest request, String typeLabelCode, boolean isIncoming) {
        // A null map yields null; otherwise a new map with copied inner maps is returned, so the
        // caller's maps are never modified.
        if (referencesByIssue == null) {
            return null;
        }

        SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
        // References are keyed by localized label, so the type is matched through the message text
        // for the request locale.
        String key = resolver.getMessage(typeLabelCode);
        Map<Integer, Map<String, List<TrackerItemDto>>> filtered = new HashMap<Integer, Map<String,List<TrackerItemDto>>>();
        for (Integer issueId : referencesByIssue.keySet()) {
            Map<String, List<TrackerItemDto>> references = new HashMap<String, List<TrackerItemDto>>(referencesByIssue.get(issueId));
            references.remove(key);
            filtered.put(issueId, references);
        }

        return filtered;
    }

	private boolean isClipboardEmpty(HttpServletRequest request) {
		// Passing false avoids creating a session just to check the clipboard; no session counts
		// as empty.
		HttpSession session = request.getSession(false);
		if (session != null) {
			Clipboard clipboard = Clipboard.getInstance(session);
			if (clipboard != null && clipboard.getContents() != null && !clipboard.getContents().isEmpty()) {
			    return false;
            }
        }

        return true;
    }

    /**
	 * Get the paragraph IDs and the corresponding tracker items.
     * The items (without the respective paragraph ID) are added to the 'items' collection.
     *
     * @param trackerItemDao
     * @param criteria
	 * @param user
	 * @param trackerId
	 * @param items the list of items fetched for this tracker
	 * @param paragraphs
	 */
	private static void getParagraphsWithoutBaseline(TrackerItemDao trackerItemDao, Criteria criteria, UserDto user, Integer trackerId, List<TrackerItemDto> items, Map<ReleaseId, TrackerItemDto> paragraphs) {
	    // perform the filter for the tracker
		criteria.add(0, Restrictions.eq("TASK.type_id", trackerId));
		// we need no ordering here, remove them
		criteria.getOrder().clear();
		// now apply the filter to the items shown
		List<TrackerItemDto> itemsFound = trackerItemDao.findByCriteria(user, criteria);
		if (itemsFound != null && itemsFound.size() > 0) {
		    // store the items found
		    items.addAll(itemsFound);

		    // the paragraph ids of the tracker's items
		    Map<Integer, ReleaseId> paragraphIds = trackerItemDao.getTrackerItemParagraphs(trackerId);
		    // The map is cleared only when items were found; an empty result leaves existing
		    // entries as they were.
		    paragraphs.clear();
		    for (TrackerItemDto item : items) {
                // now create the ReleaseId instance to be used as key for the sorted Map
                ReleaseId paragraphId = paragraphIds.get(item.getId());
                if (paragraphId == null) {
                    log.warn("Did not find paragraph id for "+item);
                    // Items without a paragraph number get key 0; several such items share that
                    // key and only the last one is kept.
                    paragraphId = new ReleaseId(Collections.singletonList(0));
                }

                paragraphs.put(paragraphId, item);
            }
		}
	}

	/**
     * Get paragraphs for a given tracker, according to a view and optionally a revision
	 * @param tracker
	 * @param request
	 * @param wikiPageManager
	 * @param trackerViewManager
	 * @param revision
	 * @param ignorewViewCriteria
	 */
    @SuppressWarnings("unchecked")
	public static Map<ReleaseId, TrackerItemDto> getParagraphs(TrackerDto tracker, HttpServletRequest request, WikiPageManager wikiPageManager, TrackerViewManager trackerViewManager, Integer revision, boolean ignorewViewCriteria) {
        UserDto user = ControllerUtils.getCurrentUser(request);

        // Retrieve tracker view
        TrackerViewDto view = trackerViewManager.findSelected(user, tracker.getId(), request);

        // Check for requested baseline
        WikiPageDto trackerPage = wikiPageManager.findTrackerPageByName(user, tracker.getProject().getId(), tracker.getId().toString());
        Map<ReleaseId, TrackerItemDto> paragraphs = new TreeMap<ReleaseId, TrackerItemDto>();
        List<TrackerItemDto> items = new ArrayList<TrackerItemDto>();
        Baseline baseline = getParagraphsForRevision(wikiPageManager, user, tracker, paragraphs, view, trackerPage, revision, request);
        if (baseline == null) {
            Criteria criteria = new Criteria();
            if (!ignorewViewCriteria) {
                trackerViewManager.getTrackerViewCriteria(user, view, TrackerItemManager.getInstance().getTrackerManager().getBasicLayout(tracker.getId()), criteria);
            }

            getParagraphsWithoutBaseline(TrackerItemDaoImpl.getInstance(), criteria, user, tracker.getId(), items, paragraphs);
        }

        // limit issues ...
        paragraphs = trimParagraphs((TreeMap)paragraphs, view, tracker, request, TreeControllerSupport.getMaximumDisplayedIssues(user, UserDaoImpl.getInstance()));
        return paragraphs;
    }

    /**
     * Limit the number of paragraphs to the given limit.
     *
     * @param paragraphs
     * @param view
     * @param tracker
     * @param request
     * @param limit
     * @return the paragraphs, or the first limit paragraphs if there are more
     */
    private static SortedMap<ReleaseId, TrackerItemDto> trimParagraphs(SortedMap<ReleaseId, TrackerItemDto> paragraphs,
            TrackerViewDto view, TrackerDto tracker, HttpServletRequest request, int limit) {
        if (paragraphs == null)
            return null;

        // Only when the paragraph count exceeds the limit are the request attributes for the
        // truncation notice set; at exactly the limit nothing is trimmed and no notice attributes
        // appear.
        if (paragraphs.size() > limit) {
            ArrayList<ReleaseId> keys = new ArrayList(paragraphs.keySet());
            // A view counts as editable only when it is non-null and its id is positive; the edit
            // link below is built only in that case.
            boolean editable = view != null && view.getId() > 0; // views with positive ids are editable
            request.setAttribute("editableView", editable);
            request.setAttribute("foundIssueCount", keys.size());
            request.setAttribute("issueLimit", limit);

            if (view != null && editable) {
                String editViewUrl = request.getContextPath()+"/proj/tracker/editTrackerView.do?view_id="+view.getId()+"&tracker_id="+tracker.getId();
                request.setAttribute("editViewUrl", editViewUrl);
            }
            // subMap's upper key is exclusive, so taking keys.get(limit) as the end keeps exactly
            // the first limit paragraphs; with 120 paragraphs and a limit of 100 it returns keys
            // 0..99 and drops 20.
            return paragraphs.subMap(keys.get(0), keys.get(limit));
        }
        return paragraphs;
    }


    /**
	 * Get the paragraphs of a given baseline and put them into the paragraphs map
	 * @param view this view is applied when getting items referenced in the wiki
	 * @param paragraphs the map to which the referenced items are added
	 * @return the baseline of the requested revision, or null if there is none
	 */
	private static Baseline getParagraphsForRevision(WikiPageManager wikiPageManager, UserDto user, TrackerDto tracker, Map<ReleaseId, TrackerItemDto> paragraphs, TrackerViewDto view, WikiPageDto trackerPage, Integer revision, HttpServletRequest request) {
		Baseline baseline = null;
		if (revision == null) {
			// A null revision falls back to the request parameter; without both a tracker page and
			// a revision no baseline is looked up.
			revision = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("revision")));
		}
		if (trackerPage != null && revision != null) {
			ArtifactRevision<WikiPageDto> trackerRevision = wikiPageManager.findRevision(user, trackerPage.getId(), revision);
			if (trackerRevision != null && (baseline=trackerRevision.getBaseline()) != null) {
				String markup = wikiPageManager.download(user, trackerRevision, ArtifactManager.SILENTLY);
				if (StringUtils.isNotBlank(markup)) {
					// The tracker is cloned before its description is replaced so the cached
					// instance is not altered.
					tracker = (TrackerDto)tracker.clone();
					// Only the text before the last "\n--------\n" separator becomes the
					// description.
					tracker.setDescription(StringUtils.substringBeforeLast(markup, "\n--------\n"));
					// The page context is set for parsing and always reset in finally, even when
					// parsing fails.
					ProviderUtils.setPageContext(baseline);
					try {
						CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, tracker.getProject(), tracker, user);
						CodeBeamerWikiMarkupParser parser = new CodeBeamerWikiMarkupParser(wikiContext, new StringReader(markup));
						parser.parse();
						Collection<? extends ReferenceElement<?>> references = parser.getReferences();
						if (references != null && references.size() > 0) {
							for (ReferenceElement<?> reference : references) {
								if (reference.getReference() != null && reference.getReference().getDto() instanceof TrackerItemDto) {
									TrackerItemDto item = (TrackerItemDto) reference.getReference().getDto();
									// Referenced items are filtered by the view only when one
									// exists; a label repeated in the markup overwrites the
									// earlier item.
									if (view != null) {
										if (view.evaluate(item)) {
											paragraphs.put(new ReleaseId(reference.getLabel()), item);
										}
									} else {
										paragraphs.put(new ReleaseId(reference.getLabel()), item);
									}
								}
							}
						}
					} catch (IOException ex) {
						log.warn("Parsing failed", ex);
					} finally {
						ProviderUtils.setPageContext(null);
					}
				}
			}
		}

		return baseline;
	}

    /**
     * Aggregates the statistics for the given list of (version-category) items.
     * @param trackerItemStatisticsDao
     * @param user
     * @param versions
     * @return the statistics by version id
     */
    public static Map<Integer, VersionStatsDto> prepareVersionStats(TrackerItemStatisticsDao trackerItemStatisticsDao, UserDto user, List<TrackerItemDto> versions) {
        Map<Integer, TrackerItemStatsDto> issueStats = trackerItemStatisticsDao.getReferringIssueStats(user, versions /* parents */,
                Collections.singletonMap(TrackerItemFieldHandler.VERSION_LABEL_ID, (List)null) /* criteria */, null, null, null, true);

		Map<Integer, VersionStatsDto> versionStats = new HashMap<Integer, VersionStatsDto>(issueStats.size());
		for (TrackerItemDto version : versions) {
		    TrackerItemStatsDto itemStats = issueStats.get(version.getId());
			// Custom fields 0 and 1 are decoded as release and end-of-life dates; values that
			// cannot be decoded become null.
			Date actualReleaseDate = converStringToDate(user, version.getCustomField(0));
			Date endOfLifeDate = converStringToDate(user, version.getCustomField(1));
			versionStats.put(version.getId(), new VersionStatsDto(version.getEndDate(), actualReleaseDate, endOfLifeDate, itemStats));
		}
		return versionStats;
	}

    /**
     * Decides if the Tracker Fields can be sorted in database
     * @param chain first element or the chain
     * @return true, if chain could be sorted with SQL
     */
    protected boolean isSortableBySQL(TrackerItemFieldComparator chain) {
        // An empty chain (null) counts as sortable in SQL.
        for (TrackerItemFieldComparator sorter = chain; sorter != null; sorter = sorter.getNext()) {
            if (!TrackerItemRestrictions.canSortInDatabase(sorter.getField())) {
                return false;
            }
        }

        return true;

    }

    /**
	 * Fetches the tasks matching the given patterns from the search index
	 *
	 * @param pattern the pattern
	 * @param tracker_id the tracker ID
	 * @return the ids of the matching items
	 */
	private Collection getTasksWithPatterns(String pattern, Integer tracker_id) throws IndexSearcherFactory.SearchNotAvailableException {

		// "text" appears three times in the field list.
		String[] fields = { "issue_id", "parent_id", "text", "text", "text", "attachment", "comment", "title" };

		// search within the given tracker only
		TrackerDto tracker = new TrackerDto();
		tracker.setId(tracker_id);
		Term trackerTerm = IdentifiableDtoIndexer.getTermByIdentifiableDto(tracker);

		// Hits are restricted to this tracker's term, and ids come from the parent_id field.
		return searchManager.search( pattern, TrackerItemDto.class, fields, trackerTerm, "parent_id" );
	}

    /**
     * Converts a String code to a date.
     *
     * @param user
     * @param str
     * @return the decoded date, null if cannot be converted
     */
    protected final static Date converStringToDate(UserDto user, String str) {
        Date date = null;
        try {
            date = (Date)TrackerLayoutLabelDto.decodeString(user, str, 3);
        } catch (Exception e) {
            // not a valid date
        }
        return date;
    }
}
