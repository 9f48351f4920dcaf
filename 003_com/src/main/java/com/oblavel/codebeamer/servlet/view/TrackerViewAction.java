/*
 * Handles the Struts requests that create, edit, delete and select saved tracker views, each of
 * which pairs a filter string, a sort string and a list of shown columns. populate fills the edit
 * form through prepareForm, which sorts the tracker's layout fields into reference, choice and
 * simple filter fields and, for an existing view, loads its data into the form. create and update
 * run process, which builds a TrackerViewDto from the form through saveCriteraToDto and then
 * creates or updates it. The inner FormCriteriaPopulator both parses a stored filter into form
 * fields and builds the filter string back from them, so its decode and encode steps must mirror
 * each other. select, delete and a successful update all end by redirecting through cancelled.
 */
package com.oblavel.codebeamer.servlet.view;

import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerViewDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFilterExpression;
import com.oblavel.codebeamer.struts.ActionUtils;
import com.oblavel.codebeamer.struts.CrudDispatchAction;
import com.oblavel.codebeamer.utils.DateChoice;
import com.oblavel.codebeamer.utils.FancyDate;
import com.oblavel.codebeamer.utils.URLCoder;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.util.LabelValueBean;

/**
 * Tracker view editor
 */
public class TrackerViewAction extends CrudDispatchAction {

    private static final Logger logger = Logger.getLogger(TrackerViewAction.class);

    /**
     * The services are held in static fields and shared by every request, so the action keeps no
     * per-request state of its own.
     */
    private static final TrackerViewDao trackerViewDao = TrackerViewDaoImpl.getInstance();

    private static final TrackerViewManager trackerViewManager = TrackerViewManager.getInstance();

    private static final TrackerManager trackerManager = TrackerManager.getInstance();


    /** Key for no selection combo value */
    public static final String UNSET_LABEL = "--";

    /** Key for "any value" combo value */
    public static final String ANY_LABEL = "Any";

    /** Value for "any value" combo value */
    public static final String ANY_VALUE  = "";

    /**
     * Serves both as the Struts cancel handler and as the last step of select, delete and update,
     * so the redirect it builds is the normal exit after a save. A referrer that passes isLocalURL
     * gets tracker_id, viewId and the URL-encoded viewName appended through
     * ActionUtils.appendParam. Otherwise the redirect goes to the success forward with only
     * tracker_id.
     */
    @Override
    protected ActionForward cancelled(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {

        TrackerViewForm viewForm = (TrackerViewForm)form;

        String referrerURL = viewForm.getReferrer();
        // The referrer is cleared before it is used, so the form no longer carries it once this
        // redirect is built.
        viewForm.setReferrer(null);
        if (StringUtils.isNotBlank(referrerURL) && isLocalURL(request, referrerURL)) {
            // Only viewName is URL-encoded, because a name such as "My view & more" would
            // otherwise break the query string; the two ids are written as the form holds them.
            String params = String.format("tracker_id=%s&viewId=%s&viewName=%s", viewForm.getTracker_id(), viewForm.getViewId(), URLCoder.encode(viewForm.getViewName()));
            referrerURL = ActionUtils.appendParam(referrerURL, params);
            // The third argument makes Struts send a client redirect instead of forwarding inside
            // the server.
            return new ActionForward("success", referrerURL, true);
        }

        // no referrer: return to the tracker page
        ActionForward forw = mapping.findForward("success");
        // tracker_id is joined with "?", so the configured success path must not carry a query
        // string of its own.
        return new ActionForward("success", forw.getPath() + "?tracker_id=" + viewForm.getTracker_id(), true);
    }

    /**
     * Return true if the URL is relative or points to the host of the current request.
     */
    private static boolean isLocalURL(HttpServletRequest request, String url) {
        // Browsers and java.net.URI can disagree on how to read backslashes, so any URL that
        // contains one is refused before parsing.
        if (url.indexOf('\\') >= 0) {
            return false;
        }
        try {
            URI uri = new URI(url);
            // With no authority, only a URL that also has no scheme counts as local:
            // "/tracker?x=1" passes, while "mailto:x" or "javascript:x" has a scheme and fails.
            if (uri.getRawAuthority() == null) {
                return uri.getScheme() == null;
            }
            // With an authority, the scheme must be absent (as in "//host/path") or http or https,
            // and the host must match the request's server name, ignoring case. The port is not
            // compared.
            String scheme = uri.getScheme();
            return (scheme == null || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && request.getServerName().equalsIgnoreCase(uri.getHost());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Select the given view.
     */
    public ActionForward select(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        UserDto user = (UserDto)request.getUserPrincipal();
        TrackerViewForm form = (TrackerViewForm)actionForm;
        Integer trackerId = form.getTrackerId();
        Integer viewId = null;
        // A blank selection passes a null view id to selectTrackerView. Non-numeric text throws
        // NumberFormatException, which select lets out through its throws clause.
        if (StringUtils.isNotBlank(form.getSelectedView())) {
            viewId = new Integer(form.getSelectedView());
        }

        if (logger.isInfoEnabled()) {
            logger.info("Select View Id: " + viewId);
        }

        ActionData actionData = new ActionData(request);
        trackerViewManager.selectTrackerView(user, trackerId, viewId, actionData);

        // The redirect parameters come from the form's viewId, not from selectedView, so the
        // referrer receives whatever view id the form already held.
        return cancelled(mapping, form, request, response);
    }


    @Override
    public ActionForward populate(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
        TrackerViewForm form = (TrackerViewForm)actionForm;

        // The raw request parameter, not the bound form value, picks the mode. When it is absent,
        // viewId is cleared so prepareForm takes its create branch even if the form still held an
        // older id.
        String viewId = request.getParameter("view_id");
        if (viewId == null) {
            //  Create mode :
            if (logger.isInfoEnabled()) {
                logger.info("Add Tracker View");
            }

            form.setViewId(null);
        } else {
            // Edit mode :
            if (logger.isInfoEnabled()) {
                logger.info("Edit Tracker View");
            }
        }

        prepareForm(request, form);

        return mapping.findForward("success");
    }


    /**
     * create goes through update because process itself decides, from the form's viewId and the
     * stored view, whether to create a new view or update the stored one.
     */
    @Override
    public ActionForward create(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
        // same as update
        return update(mapping, actionForm, request, response);
    }


    @Override
    public ActionForward delete(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
        if (logger.isInfoEnabled()) {
            logger.info("Delete Tracker View");
        }

        TrackerViewForm form = (TrackerViewForm)actionForm;
        UserDto user = (UserDto)request.getUserPrincipal();
        // The posted view id must be numeric, or Integer.valueOf throws before any check runs.
        Integer viewId = Integer.valueOf(form.getViewId());
        Integer trackerId = form.getTrackerId();

        TrackerViewDto view = trackerViewManager.findById(user, viewId);
        // The public-view check reads the flag of the stored view, not the one posted with the form.
        if (view.isPublic() && !trackerViewManager.canDefinePublicView(user, trackerId)) {
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("tracker.public.view.permission.denied"));
            addErrors(request, errors);
            // Returns to the input page with the error, and nothing is deleted.
            return mapping.getInputForward();
        }

        // Only a view owned by this tracker, whose entity id equals the tracker id, may be deleted
        // here. A view inherited from another entity is refused.
        if (!trackerId.equals(view.getEntityId())) {
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("tracker.inherited.view.permission.denied"));
            addErrors(request, errors);
            return mapping.getInputForward();
        }

        ActionData actionData = new ActionData(request);
        trackerViewManager.delete(user, viewId, actionData);
        // Without a referrer the redirect lands on the tracker page, so the tracker's open view is
        // selected in place of the deleted one.
        if (StringUtils.isBlank(form.getReferrer())) {
            // no referrer => select the "open" view of the tracker
            trackerViewManager.selectTrackerView(user, trackerId, TrackerViewManager.ATV_OPEN, new ActionData(request));
        }

        return cancelled(mapping, form, request, response);
    }

    /**
     * Save the given view
     */
    @Override
    public ActionForward update(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
        if (logger.isInfoEnabled()) {
            logger.info("Submit View Form.");
        }

        TrackerViewForm form = (TrackerViewForm)actionForm;

        // Unlike delete, this check uses the public flag posted with the form, and it runs before
        // anything is saved.
        if (form.isPublicView() && !trackerViewManager.canDefinePublicView((UserDto)request.getUserPrincipal(), form.getTrackerId())) {
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("tracker.public.view.permission.denied"));
            addErrors(request, errors);
            return mapping.getInputForward();
        }

        // process writes the saved view's id back into the form, so the redirect in cancelled
        // carries the new or updated id.
        process(request, form);

        return cancelled(mapping, form, request, response);
    }

    /**
     * Fields with these ids are kept out of the simple filter list and therefore out of
     * fieldTypes, though they can still be offered as columns. Any other id qualifies.
     */
    private boolean isFilterField(int id) {
        // these field ids are not offered as simple filter fields
        switch (id) {
            case 1:
            case 12:
            case 72:
            case 73:
            case 76:
            case 77:
            case 78:
            case 79:
                return false;
            default:
                return true;
        }
    }

    /**
     * Fills every list the edit page needs from the tracker layout and then, in edit mode,
     * overlays the stored view. The order matters here: the choice defaults and the all-columns
     * selection are set first, so that loadTrackerViewToForm and separateSelectedColumns can
     * overwrite them.
     */
    private void prepareForm(HttpServletRequest request, TrackerViewForm form) {
        if (logger.isInfoEnabled()) {
            logger.info("Prepare View form.");
        }

        UserDto user = (UserDto)request.getUserPrincipal();

        Integer trackerId = form.getTrackerId();
        TrackerLayoutDto trackerLayout = trackerManager.findTrackerLayoutByTracker(user, trackerId, Boolean.TRUE);
        List<TrackerLayoutLabelDto> trackerLayoutFields = trackerLayout.getFields();
        if (logger.isDebugEnabled()) {
            logger.debug("Available Fields: " + trackerLayoutFields);
        }
        form.setTrackerLayoutFields(trackerLayoutFields);

        // prepare columns
        List<LabelValueBean> fields             = new ArrayList<LabelValueBean>();
        List<LabelValueBean> simpleFields       = new ArrayList<LabelValueBean>();
        List<TrackerLayoutLabelDto> choiceFields    = new ArrayList<TrackerLayoutLabelDto>();
        List<TrackerLayoutLabelDto> referenceFields = new ArrayList<TrackerLayoutLabelDto>();
        Map<String,String> fieldTypes = new HashMap<String,String>();
        // Each field lands in at most one filter bucket, tested in this order: a reference field
        // that also reports isChoiceField is handled as a reference. Whether it is listable is
        // decided separately, so one field can be both a filter and a column.
        for (TrackerLayoutLabelDto field : trackerLayoutFields) {
            if (TrackerItemFieldHandler.fieldIsReference(field)) {
                referenceFields.add(field);
            } else if (field.isChoiceField()) {
                choiceFields.add(field);
            } else if (isFilterField(field.getId()) ) {
                simpleFields.add(new LabelValueBean(field.getLabelWithoutBR(), field.getId().toString()));
                fieldTypes.put(field.getId().toString(), getFieldGUIType(field));
            }

            // A null listable flag counts as listable; only an explicit FALSE leaves the field out
            // of the columns.
            if (!Boolean.FALSE.equals(field.getListable())) {
                fields.add(new LabelValueBean(field.getLabelWithoutBR(), field.getId().toString()));
            }
        }

        // load available choices
        form.setChoiceValues(prepareChoiceValues(request, form, choiceFields));

        // all listable fields
        form.setLayoutColumns(fields);

        // fields for filter
        form.setSimpleFields(simpleFields);
        form.setChoiceFields(choiceFields);
        form.setReferenceFields(referenceFields);

        // edit selected columns
        form.setSelectedColumns(fields);

        // default: selected
        form.setNonSelectedColumns(new ArrayList<LabelValueBean>( 0 ));

        // field ID => GUI type, for the simple filter fields
        form.setFieldTypes(fieldTypes);

        // prepare form if edit mode :
        String viewId = form.getViewId();
        // Both a missing id and "-1" mean a new view. Such a view starts as public exactly when
        // the user may define public views.
        if (viewId == null || viewId.equals("-1")) {
            form.setPublicView(trackerViewManager.canDefinePublicView(user, form.getTrackerId()));
        } else {
            // The flag is reset first and then set from the stored view by loadTrackerViewToForm.
            // If findById returns null, the form keeps the create-style defaults with every column
            // selected.
            form.setPublicView(false);
            TrackerViewDto view = trackerViewManager.findById(user, new Integer(viewId));
            if (view != null) {
                List<Integer> selectedFieldIds = trackerViewDao.findLayout(view);
                separateSelectedColumns(form, fields, selectedFieldIds);

                loadTrackerViewToForm(user, request.getLocale(), form, trackerLayout, view);
            }
        }
    }

    /**
     * Copies name, public flag, filter and sorting from a stored view into the form. A view counts
     * as inherited when it belongs to an entity other than this tracker, and a null entity id
     * never counts as inherited.
     */
    protected void loadTrackerViewToForm(UserDto user,
            Locale locale,
            TrackerViewForm form,
            TrackerLayoutDto trackerLayout,
            TrackerViewDto view) {

        form.setViewName(view.getName());
        form.setPublicView(view.isPublic());
        form.setInheritedView(view.getEntityId() != null && !view.getEntityId().equals(trackerLayout.getTracker().getId()));

        // parse filter
        if (StringUtils.isNotBlank(view.getRawCriteria())) {
            // parse calls back FormCriteriaPopulator.addCondition once for each condition in the
            // stored filter, and that callback fills the form's criteria slots.
            TrackerItemFilterExpression.parse(trackerLayout, view.getRawCriteria(), new FormCriteriaPopulator(user, locale, form));
        }

        form.setCriteriaOption(view.getAdvancedCriteria());

        // parse sorting
        if (StringUtils.isNotBlank(view.getSorting())) {
            // Sorting is stored as "sort-order" pairs joined by ";", for example "5-A;7-D", which
            // sets slot 0 to 5/A and slot 1 to 7/D. At most three entries are read, and each keeps
            // its position as its slot index.
            String[] sorting = view.getSorting().split(";");
            for (int i=0; i < sorting.length && i < 3; i++) {
                String sort = sorting[i].trim();
                if (StringUtils.isNotBlank(sort)) {
                    // An entry that does not split into exactly two parts, such as one whose sort
                    // value itself contains "-", is skipped and leaves its slot empty.
                    String[] parts = sort.split("-");
                    if (parts.length == 2) {
                        String idx = Integer.toString(i);

                        form.setDefaultSort(idx, parts[0]);
                        form.setDefaultOrder(idx, parts[1]);
                    }
                }
            }
        }
    }

    /**
     * Reverses loadTrackerViewToForm: it writes the name, the filter string built by
     * FormCriteriaPopulator, the advanced criteria and the sort string into the DTO.
     */
    protected void saveCriteraToDto(UserDto user,
            Locale locale,
            TrackerViewForm form,
            TrackerLayoutDto trackerLayout,
            TrackerViewDto view) {

        view.setName(form.getViewName());
        view.setRawCriteria(new FormCriteriaPopulator(user, locale, form).getFilterExpression(trackerLayout));
        view.setAdvancedCriteria(form.getCriteriaOption());

        StringBuilder buf = new StringBuilder(32);
        // Blank slots are skipped with no placeholder. So slots 0 and 2 set to a/D and c/A give
        // "a-D;c-A", which loadTrackerViewToForm later reads back into slots 0 and 1.
        for (int i=0; i < 3; i++) {
            String idx = Integer.toString(i);

            String sort = form.getDefaultSort(idx);
            String order = form.getDefaultOrder(idx);
            if (!StringUtils.isBlank(sort)) {
                // Any order that starts with uppercase "D" becomes "D" and everything else becomes
                // "A": "Desc" gives D, while "d" or "asc" gives A.
                order = order.startsWith("D") ? "D" : "A";

                if (buf.length() > 0) {
                    buf.append(";");
                }
                buf.append(sort).append("-").append(order);
            }
        }

        view.setSorting(buf.toString());
    }

    /**
     * Extract the selected columns
     */
    private void separateSelectedColumns(TrackerViewForm form, List<LabelValueBean> fields, List<Integer> selectedFieldIds) {
        // If either list is null or empty, the form keeps the defaults prepareForm already set,
        // with all columns selected and none left over.
        if (fields != null && !fields.isEmpty() && selectedFieldIds != null && !selectedFieldIds.isEmpty()) {
            List<LabelValueBean> selectedColumns = new ArrayList<LabelValueBean>(selectedFieldIds.size());
            List<LabelValueBean> nonSelectedColumns = new ArrayList<LabelValueBean>(fields); // clone fields

            // Selected columns follow the stored order. Stored ids that match no listable field
            // are ignored, and a duplicate id finds nothing the second time because its match was
            // already removed. For example, fields [1,2,3] with stored [3,1] give selected [3,1]
            // and non-selected [2].
            for (Integer fldId : selectedFieldIds) {
                String selectedFieldId = fldId.toString();
                Iterator<LabelValueBean> flds = nonSelectedColumns.iterator();
                while (flds.hasNext()) {
                    LabelValueBean field = flds.next();
                    if (field.getValue().equals(selectedFieldId)) {
                        selectedColumns.add(field);
                        flds.remove();
                    }
                }
            }

            form.setSelectedColumns(selectedColumns);
            form.setNonSelectedColumns(nonSelectedColumns);
        }
    }

    /**
     * Return the filter field GUI type
     */
    private String getFieldGUIType(TrackerLayoutLabelDto label) {
        // Input type 3 maps to "d", the same type encodeValue parses as a date; every other type
        // gets an empty marker.
        return label.getInputType() == 3 ? "d" : "";
    }

    /**
     * Prepare the choices for combo boxes, etc
     */
    private Map<Integer,List<LabelValueBean>> prepareChoiceValues(HttpServletRequest request, TrackerViewForm form, List<TrackerLayoutLabelDto> choiceFields) {
        // The tracker's choice options are loaded once, from the first choice field's tracker, and
        // reused for the rest. With no choice fields the map stays empty and nothing is loaded.
        Map<Integer, Map<Object, TrackerChoiceOptionDto>> trackerLabelChoices = null;

        Map<Integer,List<LabelValueBean>> choiceValues = new HashMap<Integer, List<LabelValueBean>>();
        for (TrackerLayoutLabelDto label : choiceFields) {
            List<LabelValueBean> values = new ArrayList<LabelValueBean>();
            choiceValues.put(label.getId(), values);

            // Every list starts with the "any" entry and then the unset entry, whose stored value
            // is the literal "NULL", ahead of the real options.
            values.add(new LabelValueBean(ANY_LABEL, ANY_VALUE)); // any
            values.add(new LabelValueBean(UNSET_LABEL, "NULL")); // unset

            // default is "any"
            form.setCriteriaChoiceValues(label.getId().toString(), new String[]{ANY_VALUE});

            // This lazy load runs on the first pass through the loop and is skipped on every later
            // pass.
            if (trackerLabelChoices == null) {
                trackerLabelChoices = trackerManager.getTrackerChoiceOptions(label.getTracker());
            }

            Map<Object, TrackerChoiceOptionDto> labelChoices = trackerLabelChoices.get(label.getId());
            if (labelChoices != null) {
                for (Map.Entry<Object, TrackerChoiceOptionDto> entry : labelChoices.entrySet()) {
                    // Only options with Integer keys whose visibility is exactly TRUE are offered;
                    // a null visibility hides the option. Their order follows the map's iteration
                    // order.
                    if (entry.getKey() instanceof Integer && Boolean.TRUE.equals(entry.getValue().isVisible())) {
                        values.add(new LabelValueBean(entry.getValue().getName(), entry.getValue().getId().toString()));
                    }
                }
            }
        }
        return choiceValues;
    }

    /**
     * Handling the view saving from the form.
     */
    private void process(HttpServletRequest request, TrackerViewForm form) {
        // Saves the form either as a new view or as an update of the stored one, and records the
        // resulting id in the form.
        UserDto user = (UserDto) request.getUserPrincipal();
        Integer trackerId = form.getTrackerId();

        TrackerViewDto view = null;
        // The stored view is cloned so that saveCriteraToDto changes a copy rather than the
        // instance findById returned.
        if (form.getViewId() != null && !form.getViewId().equals("-1")) {
            // Edit mode, reload the existing view
            view = trackerViewManager.findById(user, new Integer(form.getViewId()));
            view = (TrackerViewDto)view.clone();
        } else {
            // Create mode
            view = new TrackerViewDto();
        }

        // set the selected labels
        TrackerLayoutDto trackerLayout = trackerManager.getBasicLayout(trackerId);
        // The basic layout is what getFilterExpression uses to look up each simple criterion's
        // field by its id.
        saveCriteraToDto(user, request.getLocale(), form, trackerLayout, view);

        // Each selected column id must parse as an integer. The list keeps the form's order, which
        // becomes the column order of the view.
        String[] selectedColumnIds = form.getSelectedColumnIds();
        List<Integer> selectedFieldIds = new ArrayList<Integer>(selectedColumnIds.length);
        for (int i = 0; i < selectedColumnIds.length; ++i) {
            selectedFieldIds.add(Integer.valueOf(selectedColumnIds[i]));
        }

        ActionData actionData = new ActionData(request);

        // A new view is created, leaving the stored one untouched, when there is no id yet, when
        // the view belongs to another entity, or when a public view is being saved as private.
        if (view.getId() == null || !trackerId.equals(view.getEntityId()) || (view.isPublic() && !form.isPublicView())) {
            // new view, inherited view or public view saved as private => create a new view
            view.setUser(form.isPublicView() ? null : user );
            view.setEntityId(trackerId);

            trackerViewManager.create(user, view, selectedFieldIds, actionData);

            if (StringUtils.isBlank(form.getReferrer())) {
                // no referrer => select the new view
                trackerViewManager.selectTrackerView(user, trackerId, view.getId(), actionData);
            }
        } else {
            trackerViewManager.updateTrackerView(user, view, selectedFieldIds, actionData);
        }

        // view.getId() is read after create, so create must fill in the id of the new view.
        form.setViewId(view.getId().toString());
    }

    /**
     * Populate TrackerViewForm GUI from filter string.
     */
    public class FormCriteriaPopulator implements TrackerItemFilterExpression.ParseHandler {

        /**
         * A fresh instance is made for each parse or build, so its state lasts for one call only.
         */
        private UserDto user;

        private TrackerViewForm form;

        private NumberFormat decimalFormat;

        private Integer trackerId;

        /**
         * Next free simple-criterion slot. Each simple condition in addCondition uses one and
         * moves it forward.
         */
        private int index;

        public FormCriteriaPopulator(UserDto user, Locale locale, TrackerViewForm form) {
            this.user = user;
            this.form = form;
            this.trackerId = form.getTrackerId();

            // Decimals are shown and read with exactly two fraction digits in the request locale:
            // 3.5 appears as "3.50" in English and "3,50" in German, and encodeValue parses the
            // same format back.
            this.decimalFormat = NumberFormat.getNumberInstance(locale);
            this.decimalFormat.setMinimumFractionDigits(2);
            this.decimalFormat.setMaximumFractionDigits(2);

            this.index = 0;
        }

        /**
         * Routes each parsed condition by field kind in the same order prepareForm used: reference
         * fields go to the reference handler, choice fields to the choice maps, and everything
         * else to the next numbered slot.
         */
        @Override
        public void addCondition(TrackerLayoutLabelDto field, boolean isNot, String operator, String conditionValue) {
            String labelId = field.getId().toString();

            if (TrackerItemFieldHandler.fieldIsReference(field)) {
                // reference fields
                form.getReferenceHandlerSupport().setCurrentValue(trackerId, field.getId(), conditionValue);

                if (isNot) {
                    // Stored as the string "true", but getFilterExpression only tests for
                    // non-null, so any stored value means NOT.
                    form.setNotCriteriaChoiceValues(labelId, Boolean.toString(isNot));
                }
            } else if (field.isChoiceField()) {
                // these are choices
                form.setCriteriaChoiceValues(labelId, conditionValue.split(":"));

                if (isNot) {
                    form.setNotCriteriaChoiceValues(labelId, Boolean.toString(isNot));
                }
            } else {
                // these are simple fields
                String idxStr = Integer.toString(index);
                form.setCriteriaLabel(idxStr, labelId);
                form.setCriteriaNot(idxStr, isNot);
                form.setCriteriaCondition(idxStr, operator);

                // A blank value is stored in the slot unchanged, with no decoding.
                if (StringUtils.isNotBlank(conditionValue)) {
                    // An operator that starts with 'i' takes a comma-separated list. Each item is
                    // trimmed, decoded and joined with ", ", so "1.5,2" on a field whose values
                    // decode to Double reads "1.50, 2.00" in English.
                    if (operator.charAt(0) == 'i') {
                        // comma separated values => need to decode actual values separately
                        StringBuilder decoded = new StringBuilder(conditionValue.length() + 8);
                        StringTokenizer parser = new StringTokenizer(conditionValue, ",");
                        while (parser.hasMoreTokens()) {
                            decoded.append(decodeValue(field, parser.nextToken().trim()));
                            if (parser.hasMoreTokens()) {
                                decoded.append(", ");
                            }
                        }
                        conditionValue = decoded.toString();
                    } else {
                        conditionValue = decodeValue(field, conditionValue);
                    }
                }
                form.setCriteriaValue(idxStr, conditionValue);
                // getFilterExpression reads back only slots 0 to 9, so simple conditions past the
                // tenth are not written again on save.
                index++;
            }
        }

        /**
         * Return the filter expression based on the filter panel.
         */
        public String getFilterExpression(TrackerLayoutDto  tracker) {
            // Builds the filter from choice fields first, then reference fields, then the numbered
            // simple slots, all appended to one buffer through TrackerItemFilterExpression.encode.
            StringBuilder rawCrit = new StringBuilder(128);

            for (TrackerLayoutLabelDto field : form.getChoiceFields()) {
                boolean isNot = form.getNotCriteriaChoiceValues(field.getId().toString()) != null;
                String[] values = form.getCriteriaChoiceValues(field.getId().toString());
                if (values != null && values.length != 0) {
                    // A selection that includes the ANY_VALUE entry adds no condition at all, even
                    // when other values are selected with it. ["3","7"] is encoded as "3:7".
                    if (!ArrayUtils.contains(values, ANY_VALUE)) {
                        TrackerItemFilterExpression.encode(field, null, isNot, StringUtils.join(values, ':'), rawCrit);
                    }
                }
            }

            for (TrackerLayoutLabelDto field : form.getReferenceFields()) {
                boolean isNot = form.getNotCriteriaChoiceValues(field.getId().toString()) != null;
                String dynamicChoiceValue = form.getReferenceHandlerSupport().getCurrentValue(trackerId, field.getId());
                // Every reference field is passed to encode with whatever current value the
                // handler holds.
                TrackerItemFilterExpression.encode(field, null, isNot, dynamicChoiceValue, rawCrit);
            }

            // Ten slots are scanned. A slot needs both a label and a condition, and a label that
            // matches no field in the layout is skipped.
            for (int i = 0; i < 10; ++i) {
                String idxStr = Integer.toString(i);
                String label = form.getCriteriaLabel(idxStr);
                boolean isNot = form.getCriteriaNot(idxStr);
                String condition = form.getCriteriaCondition(idxStr);
                String value = form.getCriteriaValue(idxStr);
                if (!StringUtils.isBlank(label) && !StringUtils.isBlank(condition)) {
                    TrackerLayoutLabelDto field = tracker.getField(label);

                    if (field != null) {
                        if (StringUtils.isNotBlank(value)) {
                            // List items are trimmed, encoded and rejoined with a bare ",", the
                            // stored form. "1.50, 2.00" on a decimal field becomes "1.5,2",
                            // because NumberFormat.parse returns a Long for whole numbers.
                            if (condition.charAt(0) == 'i') {
                                // comma separated values => need to encode actual values separately
                                StringBuilder encoded = new StringBuilder(value.length() + 8);
                                StringTokenizer parser = new StringTokenizer(value, ",");
                                while (parser.hasMoreTokens()) {
                                    encoded.append(encodeValue(field, parser.nextToken().trim()));
                                    if (parser.hasMoreTokens()) {
                                        encoded.append(",");
                                    }
                                }
                                value = encoded.toString();
                            } else {
                                value = encodeValue(field, value);
                            }
                        }
                        TrackerItemFilterExpression.encode(field, condition, isNot, value, rawCrit);
                    }
                }
            }
            return rawCrit.toString();
        }

        /**
         * Return the filter value in a human readable format
         */
        protected String decodeValue(TrackerLayoutLabelDto field, String value) {
            // Turns a stored value into display text. A date that names a DateChoice definition
            // shows that definition's label, and any other date uses the user's date-time format.
            // Doubles use the two-digit decimal format, and other types are returned unchanged.
            // Any failure leaves the stored string as it is.
            try {
                Object decoded = TrackerLayoutLabelDto.decodeString(value, field.getInputType());
                if (decoded instanceof Date) {
                    DateChoice choice = DateChoice.findDefinition(value);
                    if (choice != null) {
                        value = choice.getLabel();
                    } else {
                        value = user.getDateTimeFormat().format((Date)decoded);
                    }
                } else if (decoded instanceof Double) {
                    value = decimalFormat.format(decoded);
                }
            } catch (Exception e) {
                // ignore errors, show the stored string
            }
            return value;
        }

        /**
         * Return the filter value in the stored format
         */
        protected String encodeValue(TrackerLayoutLabelDto field, String value) {
            // Reverses decodeValue for the input types it knows. Type 1 is canonicalized as an
            // integer, so "007" becomes "7". Type 2 is parsed in the locale format, so "1,234.50"
            // in English becomes "1234.5". Type 3 stores a DateChoice id when the text names a
            // definition, and otherwise the date read by FancyDate for this user, written in the
            // GMT format. If parsing fails, the typed text is stored unchanged.
            try {
                switch(field.getInputType()) {
                    case 1:
                        // canonical integer format
                        value = Integer.toString(Integer.parseInt(value));
                        break;

                    case 2:
                        // encode to the canonical decimal format
                        value = decimalFormat.parse(value).toString();
                        break;

                    case 3:
                        // parse with the user's date format, encode in GMT date time format
                        DateChoice choice = DateChoice.findDefinition(value);
                        if (choice != null) {
                            value = choice.getId().toString();
                        } else {
                            Date date = FancyDate.getInstance(value, user);
                            value = TrackerLayoutLabelDto.getGMTDateTimeFormat().format(date);
                        }
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                // ignore errors, store the string
            }
            return value;
        }
    }
}
