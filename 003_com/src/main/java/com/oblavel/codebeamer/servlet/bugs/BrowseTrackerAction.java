/*
 * Serves the tracker browse page: one Struts action reads the "comboBoxAction" parameter and then
 * forwards to mass edit, pastes the session clipboard into the tracker, deletes the selected
 * items, or puts them on the clipboard. Unless the request is in sub-task mode, which sends the
 * user back to the parent item, it then builds the item listing. populateForm applies the quick
 * "only mine" or reset filters and resolves the selected view and its columns. calculateSorting
 * works out the DisplayTag default sort column, and fetchData builds Criteria from the view or the
 * form filters, queries the DAO, sorts in Java when SQL cannot, and stores the page and the
 * tracker subscription as request attributes. The DAO and managers come in through the setters at
 * the end and must be set before doExecute runs.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.SubscriptionManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.manager.search.SearchManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.IncompatibleTargetTrackerException;
import com.oblavel.codebeamer.manager.util.MoveToDescendantException;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.SubscriptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemChoiceCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.search.IdentifiableDtoIndexer;
import com.oblavel.codebeamer.servlet.bugs.copymove.CopyMoveController;
import com.oblavel.codebeamer.servlet.bugs.copymove.CopyMoveSupport;
import com.oblavel.codebeamer.struts.AutowiringAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.apache.lucene.index.Term;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.displaytag.properties.SortOrderEnum;

public class BrowseTrackerAction extends AutowiringAction {

    private static final Logger log = Logger.getLogger(BrowseTrackerAction.class);
    /**
     * Request attribute under which fetchData stores the paginated item list for the page.
     */
    public static final String ITEMS = "items";
    /**
     * Request attribute holding the current user's subscription to the browsed tracker, which may
     * be null.
     */
    public static final String ENTITY_SUBSCRIPTION = "entitySubscription";
    /**
     * Request parameter names read by populateForm; a true value resets the form and filters the
     * matching reference field to the current user, and ONLY_OWNED_BY_USER drives the supervisor
     * field.
     */
    public static final String ONLY_ASSIGNED_TO_USER = "onlyAssignedToUser";
    public static final String ONLY_SUBMITTED_BY_USER = "onlySubmittedByUser";
    public static final String ONLY_OWNED_BY_USER = "onlyOwnedByUser";

    /**
     * Lower bound on the page size passed to ControllerUtils.getCurrentPage when the listing page
     * is resolved.
     */
    public static final int MIN_PAGE_SIZE = 15;

    /**
     * Collaborators injected through the setters below; they stay null until those setters are
     * called.
     */
    private TrackerItemDao trackerItemDao;
    private TrackerItemManager trackerItemManager;
    private TrackerViewManager trackerViewManager;
    private SubscriptionManager subscriptionManager;
    private SearchManager searchManager;

    @Override
    protected ActionForward doExecute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        ActionForward forw = null;
        HttpSession session = request.getSession();

        String tracker_id = request.getParameter("tracker_id");
        String action = request.getParameter("comboBoxAction");

        SelectedTasksParams selectedTasksParams = new SelectedTasksParams(request);

        // Mass edit returns at once, so neither the sub-task redirect nor the tracker_id query
        // suffix below applies to it.
        if ("massEdit".equals(action)) {
            // MASS EDIT
            forw = doMassEdit(mapping, request, selectedTasksParams.selected_task_ids);
            return forw;
        } else if ("paste".equals(action)) {
            // PASTE
            forw = doPaste(mapping, request, tracker_id, selectedTasksParams.subTaskMode);
            // doPaste returns a forward only when the pasted items need field mapping input;
            // otherwise the page is redirected as after a normal paste.
            if (forw != null)
                return forw;
            forw = mapping.findForward("successAndRedirect");
        } else {

            boolean isCopy = "copy".equals(action);
            boolean isCut = "cut".equals(action);
            boolean isDelete = "delete".equals(action);

            if (isDelete) {
                // The session clipboard is emptied before the removal and stays empty even if the
                // removal fails.
                Clipboard clipboard = Clipboard.getInstance(session);
                clipboard.clear();
                try {
                    trackerItemManager.remove((UserDto) request.getUserPrincipal(), Arrays.asList(selectedTasksParams.selected_task_ids), new ActionData(request));
                } catch (Exception ex) {
                    GlobalMessages.getInstance(request).addMessage(2, "errors.message", ex.toString());
                }
                // Forward control to the specified success URI
                forw = mapping.findForward("successAndRedirect");
            } else if (isCopy || isCut) {
                // Copy and cut only record the ids on the clipboard and leave forw null, so the
                // listing is rebuilt by populateForm below.
                CopyToClipboard.setClipboard(request, tracker_id, selectedTasksParams.selected_task_ids, isCut);
            }

        }

        // In sub-task mode every action except massEdit ends on the parent item's page, which
        // needs a numeric task_id parameter.
        if (selectedTasksParams.subTaskMode) {
            return backToTask(request);
        }

        // forw is still null only for copy, cut, or an absent or unknown action, so only those
        // requests fill the form and query the items.
        if (forw == null) {
            forw = mapping.findForward("success");
            populateForm(request, (TrackerBrowseForm) form, tracker_id);
        }

        // Context-relative forwards get the tracker appended; for example a path "/browse.do" with
        // tracker_id 12 becomes "/browse.do?tracker_id=12", keeping name and redirect flag.
        if (forw.getPath().startsWith("/")) {
            String path = forw.getPath() + "?tracker_id=" + tracker_id;
            forw = new ActionForward(forw.getName(), path, forw.getRedirect());
        }
        return forw;
    }

    /**
     * A class to hold parameters from HTTP request
     */
    public static class SelectedTasksParams {
        /** are the selected tasks the children of tasks?*/
        public boolean subTaskMode;
        /** tasks ids which are selected in the tracker browser*/
        public String[] selected_task_ids;

        /**
         * Ids come from "clipboard_task_id" in normal mode and from "selectedSubtaskIds" in
         * sub-task mode.
         */
        public SelectedTasksParams(HttpServletRequest request) {
            // Only the value "true", in any letter case, enables sub-task mode; a missing
            // parameter gives false.
            this.subTaskMode = Boolean.valueOf("true".equalsIgnoreCase(request.getParameter("subTaskMode"))).booleanValue();

            if (!subTaskMode) {
                this.selected_task_ids = request.getParameterValues("clipboard_task_id");
            } else {
                this.selected_task_ids = request.getParameterValues("selectedSubtaskIds");
            }

            // ArrayUtils.removeElement drops the first "-1" entry and returns null when the
            // parameter was absent, so selected_task_ids can be null.
            this.selected_task_ids = (String[]) ArrayUtils.removeElement(this.selected_task_ids, "-1");
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this);
        }
    };

    private ActionForward backToTask(HttpServletRequest request) {
        // The item is identified only by its id, which is enough for TrackerItemDto to build the
        // link.
        Integer task_id = getTargetTaskId(request);
        TrackerItemDto ti = new TrackerItemDto(task_id);
        return new ActionForward(ti.getUrlLink());
    }

    private Integer getTargetTaskId(HttpServletRequest request) {
        // A missing or non-numeric task_id makes the Integer constructor throw, and nothing here
        // catches it.
        Integer task_id = new Integer(request.getParameter("task_id"));
        return task_id;
    }

    private ActionForward doPaste(ActionMapping mapping, HttpServletRequest request, String target_tracker_id, boolean subTaskMode) {
        // A target item is only used in sub-task mode; otherwise the paste gets a null target
        // item.
        String paramTargetTaskId = subTaskMode ? request.getParameter("task_id") : null;

        Integer target_task_id;
        try {
            target_task_id = (paramTargetTaskId == null) ? null : new Integer(paramTargetTaskId);
        } catch (NumberFormatException e) {
            // A non-numeric task_id is wrapped in a CodebeamerRuntimeException, which leaves this
            // method instead of becoming a page message.
            throw new CodebeamerRuntimeException("Invalid parameter task_id=" + paramTargetTaskId, e);
        }

        CopyMoveSupport copyMoveSupport = new CopyMoveSupport();
        try {
            // target_tracker_id is parsed inside the try, so a non-numeric tracker id falls into
            // the generic catch and is shown as a message.
            copyMoveSupport.doPasteFromClipboard(request, new Integer(target_tracker_id), target_task_id, null);

        } catch (IncompatibleTargetTrackerException ex) {
            // Each known paste failure has its own message helper; any other exception is shown as
            // its raw toString text.
            CopyMoveController.showIncompatibleTargetTrackerException(request, ex);
        } catch (MoveToDescendantException ex) {
            CopyMoveController.showMoveToDescendantException(request, ex);
        } catch (AccessRightsException ex) {
            CopyMoveController.showCanNotPasteErrorMessage(request, ex);
        } catch (Exception ex) {
            GlobalMessages.getInstance(request).addMessage(2, "errors.message", ex.toString());
        }
        // Mapping problems are checked even after an exception; the assign form is exposed as
        // "pasteAssignFieldsForm" for the "paste" view, and null tells doExecute to redirect.
        if (copyMoveSupport.isMappingProblems()) {
            ActionForward forw = mapping.findForward("paste");
            request.setAttribute("pasteAssignFieldsForm", copyMoveSupport.getAssignForm());
            return forw;
        } else {
            return null;
        }
    }

    /**
     * Forwards to MassEdit in tracker item controller
     */
    private ActionForward doMassEdit(ActionMapping mapping, HttpServletRequest request, String[] task_id_list) {
        // Only the "mass" forward is looked up; the selected ids travel with the request rather
        // than through the returned forward.
        ActionForward forw = mapping.findForward("mass");
        return forw;
    }

    /**
     * Populate the form with all needed data like the combo boxes etc.
     */
    private void populateForm(HttpServletRequest request, TrackerBrowseForm form, String tracker_id) {
        UserDto user = (UserDto) request.getUserPrincipal();
        // The tracker id here comes from the form; the tracker_id request parameter is only
        // compared against it further down.
        Integer trackerId = new Integer(form.getTracker_id());

        boolean onlyAssignedToUser = BooleanUtils.toBoolean(request.getParameter(ONLY_ASSIGNED_TO_USER));
        boolean onlySubmittedByUser = BooleanUtils.toBoolean(request.getParameter(ONLY_SUBMITTED_BY_USER));
        boolean onlySupervisedByUser = BooleanUtils.toBoolean(request.getParameter(ONLY_OWNED_BY_USER));

        // Any of the three quick filters clears all other form filters first, so they combine only
        // with each other.
        if (onlyAssignedToUser || onlySubmittedByUser || onlySupervisedByUser) {
            form.resetValues();
            // The user is passed as "1-" followed by the user id; user 42 gives "1-42".
            String currentUserReference = "1-" + user.getId();
            if (onlyAssignedToUser) {
                form.getReferenceHandlerSupport().setCurrentValue(trackerId, TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID, currentUserReference);
            }
            if (onlySubmittedByUser) {
                form.getReferenceHandlerSupport().setCurrentValue(trackerId, TrackerItemFieldHandler.SUBMITTED_BY_LABEL_ID, currentUserReference);
            }
            if (onlySupervisedByUser) {
                form.getReferenceHandlerSupport().setCurrentValue(trackerId, TrackerItemFieldHandler.SUPERVISOR_LABEL_ID, currentUserReference);
            }
            // The view selection is reset with a null view id after the quick filter values are
            // set.
            trackerViewManager.selectTrackerView(user, trackerId, null, new ActionData(request));
        } else {
            // Any non-blank reset value clears the form; "all" also sets the status filter to one
            // empty value, which addCriteria and the choice-field branch of fetchData treat as no
            // restriction.
            String reset = request.getParameter("reset");
            if (StringUtils.isNotBlank(reset)) {
                form.resetValues();
                if (reset.equals("all")) {
                    // clear the status filter
                    form.setChoiceFieldValues(TrackerItemFieldHandler.STATUS_LABEL_ID.toString(), new String[] { "" });
                }
                trackerViewManager.selectTrackerView(user, trackerId, null, new ActionData(request));
            } else if (!tracker_id.equals(form.getTracker_id())) {
                form.resetValues();
            }
        }

        TrackerViewDto view = null;

        List<TrackerLayoutLabelDto> columns = null;
        // Saved views are only consulted in advanced view, so otherwise view stays null and
        // fetchData filters by the form values.
        if (form.isAdvancedView()) {
            String vid = StringUtils.trimToNull(request.getParameter("view_id"));
            if (vid != null) {
                try {
                    // A non-numeric view_id is ignored silently and the previously selected view
                    // stays in effect.
                    Integer viewId = new Integer(vid);
                    trackerViewManager.selectTrackerView(user, trackerId, viewId,
                            new ActionData(request));
                    form.resetValues();

                } catch (NumberFormatException ex) {
                }
            }

            ActionData actionData = new ActionData(request);
            // The lookup runs after any new selection so it returns the view just chosen.
            view = trackerViewManager.findSelected(user, trackerId, actionData);
            // Only a view with a positive id supplies its own column list; otherwise the form
            // layout is used.
            if (view != null && view.getId() != null && view.getId().intValue() > 0) {
                columns = trackerViewManager.getTrackerViewFields(user, view, form.getLayout());
            }
        }

        // An empty view column list also falls back to the form layout, so the page always gets
        // the form's columns rather than none.
        if (columns == null || columns.isEmpty()) {
            columns = form.getLayoutList();
        }

        request.setAttribute("layoutList", columns);

        // Sorting is computed before fetching because both rely on the same columns and view.
        calculateSorting(request, form, view, columns);

        // Fetching data from database
        fetchData(request, user, form, view, columns);
    }

    /**
     * Compute @defaultSortedColumn parameter for the given view. Save value to the Request.
     *
     * @param request
     * @param form
     * @param view The view to return the default sorting field
     * @param layoutList The list of fields
     */
    private void calculateSorting(HttpServletRequest request, TrackerBrowseForm form, TrackerViewDto view,
            List<TrackerLayoutLabelDto> layoutList) {
        // -1 marks that no default column has been picked yet.
        int defaultSortedColumn = -1;
        String defaultSortOrder = "ascending";

        // resets default sort column & order used by DisplayTag
        int firstColumn = 4; // first column has 4 more columns

        // Without a view default, the column is found in the form layout; a field with id 4 always
        // wins, otherwise the first field with id 0, otherwise the first data column.
        if (view == null || view.getDefaultSort() == null) {
            int columnCounter = firstColumn;
            // Each listable field, or one whose listable flag is null, advances the DisplayTag
            // index by 2; with listable fields 0, 3 and 4 the counter is 4, 6 and 8, so field 4
            // gives column 8.
            for (TrackerLayoutLabelDto fld : form.getLayoutList()) {
                switch (fld.getId()) {
                case 0:
                    if (defaultSortedColumn < 0)
                        defaultSortedColumn = columnCounter;
                    break;
                case 4:
                    defaultSortedColumn = columnCounter;
                    break;
                }
                if (fld.getListable() == null || Boolean.TRUE.equals(fld.getListable())) {
                    columnCounter += 2;
                }
            }
            if (defaultSortedColumn < 0)
                defaultSortedColumn = firstColumn;
        } else {
            Integer sortFldId = new Integer(view.getDefaultSort());
            int i = firstColumn;
            boolean found = false;

            // The index is counted over the given layout until the view's sort field; a
            // non-listable or absent sort field leaves the default at -1.
            for (TrackerLayoutLabelDto fld : layoutList) {
                if (sortFldId.equals(fld.getId())) {
                    found = (fld.getListable() == null || Boolean.TRUE.equals(fld.getListable()));
                    break;
                }
                if (fld.getListable() == null || Boolean.TRUE.equals(fld.getListable())) {
                    i += 2;
                }
            }
            if (found) {
                defaultSortedColumn = i;
                // Only "D" gives descending; any other order value keeps ascending.
                defaultSortOrder = view.getDefaultOrder().equals("D") ? "descending" : "ascending";
            }
        }

        // Both values are stored as strings for the DisplayTag table.
        request.setAttribute("defaultSortedColumn", "" + defaultSortedColumn);
        request.setAttribute("defaultSortOrder", defaultSortOrder);
    }

    /**
     * Fetch data from database, taking care if optimal query should be executed (i.e. when sorting is needed etc..).
     */
    private void fetchData(HttpServletRequest request, UserDto user, TrackerBrowseForm form, TrackerViewDto view,
            List<TrackerLayoutLabelDto> layoutList) {

        // building criteria
        Criteria criteria = new Criteria();

        Integer trackerId = new Integer(form.getTracker_id());
        TrackerDto tracker = new TrackerDto(trackerId, null);

        // The page carries the number, size and current sort column clicked in the table.
        PaginatedDtoList<?> page = ControllerUtils.getCurrentPage(request, MIN_PAGE_SIZE);

        // adding sort criteria from view
        TrackerItemFieldComparator orderBy = null; // sorting keys

        if (StringUtils.isNotBlank(page.getSortCriterion())) {
            String sortProperty = page.getSortCriterion();

            // DisplayTag sort names such as "sortName" are turned into the property "name" before
            // being mapped to a field label id.
            if (sortProperty.startsWith("sort")) {
                sortProperty = StringUtils.uncapitalize(sortProperty.substring(4)); // sortName -> name
            }

            Integer sortFieldId = TrackerItemPropertyLabelIdTranslator.getInstance().getLabelId(sortProperty);
            if (sortFieldId != null) {

                // Only a field in the current layout can be sorted; a SQL order is added when the
                // field has a column name, and the Java comparator is built either way.
                for (TrackerLayoutLabelDto field : layoutList) {
                    if (sortFieldId.equals(field.getId())) {
                        boolean desc = SortOrderEnum.DESCENDING.equals(page.getSortDirection());
                        String column = TrackerItemRestrictions.getSqlOrderByName(field);
                        if (column != null) {
                            criteria.addOrder(new Order(column, !desc));
                        }
                        orderBy = new TrackerItemFieldComparator(field, !desc);
                        break;
                    }
                }
            }
        }

        // prepare for culling the result set by tracker filter
        if (StringUtils.isNotBlank(form.getTrackerFilter())) {
            // The filter text goes through the search index limited to this tracker, and the
            // matching ids restrict TASK.id.
            Collection itemIds = getTasksWithPatterns(form.getTrackerFilter(), trackerId);

            if (itemIds == null || itemIds.isEmpty()) {
                // With no matches the method returns before setting the items and subscription
                // attributes, so the page gets neither.
                return; //no items
            }

            criteria.add(Restrictions.in("TASK.id", itemIds));
        }

        // A selected view supplies all filter criteria and the form filters are ignored.
        if (view != null) {

            TrackerLayoutDto layout = trackerItemManager.getTrackerManager().getBasicLayout(trackerId);
            trackerViewManager.getTrackerViewCriteria(user, view, layout, criteria);

            // The view's own sorting applies only when the user has not sorted by a table column.
            if (orderBy == null && StringUtils.isNotBlank(view.getSorting())) {
                orderBy = trackerViewManager.getTrackerViewOrderBy(view, layout, criteria);
            }

        } else {

            // adding criteria from form
            for (TrackerLayoutLabelDto field : layoutList) {

                switch (field.getId().intValue()) {
                // Fields 2 and 7 are filtered through addCriteria on their SQL column names.
                case 2:
                case 7:
                    addCriteria(criteria, form.getChoiceFieldValues(field.getId().toString()),
                        TrackerItemRestrictions.getSqlColumnName(field.getId()));
                    break;

                default:
                    if (TrackerItemFieldHandler.fieldIsReference(field)) {
                        String value = form.getReferenceHandlerSupport().getCurrentValue(trackerId, field.getId());
                        // A reference filter is added unless its value equals the form's "any"
                        // value; "NULL" is passed along to the reference criterion.
                        if (NamedDto.compareString(value, form.getAnyValue()) != 0) {

                            criteria.add(new TrackerItemChoiceCriterion(user, false)
                            .addLabelReferenceValues(field, value, "NULL"));
                        }
                    } else if (field.isChoiceField()) {
                        String[] values = form.getChoiceFieldValues(field.getId().toString());
                        if (values != null && values.length > 0) {
                            // Blank entries are skipped, and a filter left empty is not added at
                            // all.
                            TrackerItemChoiceCriterion filter = new TrackerItemChoiceCriterion(user, false);

                            for (int i = 0; i < values.length; i++) {
                                if (StringUtils.isNotBlank(values[i])) {
                                    filter.addLabelChoiceValue(field.getId(), values[i]);
                                }
                            }

                            if (!filter.isEmpty()) {
                                criteria.add(filter);
                            }
                        }
                    } else if(field.isBooleanField()) {
                        // add boolean field only if matched in UI:
                        String[] values = form.getChoiceFieldValues(field.getId().toString());
                        if (values != null && values.length > 0) {
                            // Only the first submitted value of a boolean field is used, compared
                            // with "=".
                            criteria.add(new TrackerItemFieldCriterion(field, "=", values[0]));
                        }
                    }
                    break;
                }
            }
        }

        // fetching data

        boolean preSorted = isSortableBySQL(orderBy); // can be use SQL sort
        // isSortableBySQL(null) is true, so a request with no ordering takes the database paging
        // path.
        List<Integer> trackerIds = PersistenceUtils.createSingleItemList(trackerId);

        PaginatedDtoList<TrackerItemDto> result = null;
        List<TrackerItemDto> items = null;
        try {
            if (preSorted) {
                // The page number from DisplayTag starts at 1, while the DAO takes a zero-based
                // page index.
                result = trackerItemDao
                    .findByCriteria(user, trackerIds, criteria, page.getPageNumber() - 1, page.getObjectsPerPage());

            } else {
                // The unpaged query has no tracker list, so the tracker restriction is put first
                // in the criteria; all matching items are loaded for Java sorting.
                criteria.add(0, Restrictions.eq("TASK.type_id", trackerId));
                items = trackerItemDao.findByCriteria(user, criteria);
            }
        } catch (Exception e) {
            // If the criteria query fails, every item of the tracker is loaded without the filters
            // and sorted and paged in Java.
            log.warn("Unable to use criteria: " + criteria, e);
            items = trackerItemDao.findByTrackers(user, trackerIds, true);
            preSorted = false; // sort locally too
        }

        // sort in java if needed
        if (items != null && !preSorted) {
            // Java sorting sorts the full list with the comparator chain, then cuts out the
            // requested page.
            TrackerItemFieldComparator.sort(items, orderBy);
            result = PaginatedDtoList.getPage(items, page);
        }

        if (result != null) {
            // The sort state is copied onto the result so the table keeps showing the active
            // column and direction.
            result.setSortCriterion(page.getSortCriterion());
            result.setSortDirection(page.getSortDirection());
        }

        request.setAttribute(ITEMS, result);
        ControllerUtils.setCurrentPage(request, result);

        SubscriptionDto trackerSubscription = subscriptionManager.findSubscriptionByUserAndEntity(user,
            EntityCache.TRACKER_TYPE, tracker);
        request.setAttribute(ENTITY_SUBSCRIPTION, trackerSubscription);
    }

    /**
     * Checks if the @orderBy is compatible with SQL sorting or not.
     *
     * @param chain the order chain to test
     * @return true if SQL sorting can applied
     */
    protected boolean isSortableBySQL(TrackerItemFieldComparator chain) {
        // Walks the comparator chain; SQL sorting is used only if every field in it can be sorted
        // by the database, and an empty chain counts as sortable.
        for (TrackerItemFieldComparator sorter = chain; sorter != null; sorter = sorter.getNext()) {
            if (!TrackerItemRestrictions.canSortInDatabase(sorter.getField())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Used for both choice field id values and freestyle text values.
     */
    private void addCriteria(Criteria criteria, String[] filter, String labelId) {
        // Nothing is added when there are no values or the first value is empty.
        if (filter != null && filter.length != 0 && filter[0].length() != 0) {
            // A single "-6" on TASK.status_id becomes a disjunction: status IS NULL or status not
            // equal to 6.
            if (filter.length == 1 && labelId.equals("TASK.status_id")
                    && filter[0].equals(Integer.toString(-6))) {
                List<Criterion> statusCriterias = new ArrayList<Criterion>(2);
                statusCriterias.add(Restrictions.isNull(labelId));
                statusCriterias.add(Restrictions.ne(labelId, new Integer(6)));

                criteria.addDisjunction(statusCriterias);
            } else if (filter[0].equals("NULL")) { //(None, empty, underfined)
                criteria.add(Restrictions.isNull(labelId));
            } else { //finite field list
                List<Integer> value = new ArrayList<Integer>(filter.length);

                for (int i = 0; i < filter.length; i++) {
                    // Every value must parse as an integer; a non-numeric value throws
                    // NumberFormatException to the caller.
                    value.add(new Integer(filter[i]));
                }
                criteria.add(Restrictions.in(labelId, value));
            }
        }
    }

    /**
     * Retrieves a collection of TrackerItemDtos from Lucene index in which the text fields match the pattern.
     *
     * @param pattern pattern for which we are looking up the items
     * @return a collection of TrackerItemDtos
     */
    private Collection getTasksWithPatterns(String pattern, Integer tracker_id) {
        String[] fields = { "issue_id", "text", "text", "text", "attachment", "text" };

        TrackerDto tracker = new TrackerDto();
        tracker.setId(tracker_id);
        // The term built from the tracker limits the search to items of that tracker.
        Term trackerTerm = IdentifiableDtoIndexer.getTermByIdentifiableDto(tracker);
        return searchManager.search(pattern, TrackerItemDto.class, fields, trackerTerm);
    }

    /**
     * Accepts top-level items that are not on the session clipboard as cut; the clipboard is read
     * once, when the predicate is built.
     */
    public static class NotOnClipboardPredicate implements Predicate {
        private Clipboard clipboard;

        public NotOnClipboardPredicate(HttpServletRequest request) {
            clipboard = Clipboard.getInstance(request.getSession());
        }

        @Override
        public boolean evaluate(Object obj) {
            TrackerItemDto trackerItem = (TrackerItemDto) obj;
            if (trackerItem != null && trackerItem.getParent() == null) {
                // True when the clipboard is empty, holds a copy rather than a cut, or does not
                // contain the item; null items and items with a parent give false.
                return clipboard.getContents() == null || !clipboard.isCut() || !clipboard.getContents().contains(trackerItem);
            }
            return false;
        }

    }

    /**
     * Setters through which the collaborators are injected; each must be called before doExecute
     * uses the matching field.
     */
    public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
        this.trackerItemDao = trackerItemDao;
    }

    public void setTrackerItemManager(TrackerItemManager trackerItemManager) {
        this.trackerItemManager = trackerItemManager;
    }

    public void setTrackerViewManager(TrackerViewManager trackerViewManager) {
        this.trackerViewManager = trackerViewManager;
    }

    public void setSubscriptionManager(SubscriptionManager subscriptionManager) {
        this.subscriptionManager = subscriptionManager;
    }

    public void setSearchManager(SearchManager searchManager) {
        this.searchManager = searchManager;
    }

}
