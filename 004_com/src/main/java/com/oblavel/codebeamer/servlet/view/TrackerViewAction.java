/*
 * Handles the Struts requests that show, save, delete and select tracker views, then redirects the
 * browser back to where the user came from. populate runs prepareForm, which builds the column,
 * filter and chart lists from the tracker layout and, for an existing view, loads its stored
 * settings through loadTrackerViewToForm. update and create run process, which writes the form
 * into a TrackerViewDto through saveCriteraToDto and then creates or updates it. The inner
 * FormCriteriaPopulator converts between a view's filter expression and the form's indexed
 * criteria slots in both directions. select, update and delete all finish through cancelled, which
 * builds the redirect.
 */
package com.oblavel.codebeamer.servlet.view;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.TrackerItemDetailsController;
import com.oblavel.codebeamer.controller.TrackerItemFlagsOption;
import com.oblavel.codebeamer.controller.support.FormParseHandlerSupport;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerViewDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFilterExpression;
import com.oblavel.codebeamer.servlet.bugs.FieldEditorConfig;
import com.oblavel.codebeamer.struts.ActionUtils;
import com.oblavel.codebeamer.struts.CrudDispatchAction;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.plugins.command.enums.TrackerItemField;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.util.LabelValueBean;
import org.springframework.context.MessageSource;

/**
 * Create, edit and delete Tracker Views.
 */
public class TrackerViewAction extends CrudDispatchAction {

	private static final Logger logger = Logger.getLogger(TrackerViewAction.class);
	/**
	 * Singletons held in static fields, so a single instance of each serves every request to this
	 * action.
	 */
	private static final TrackerViewDao trackerViewDao = TrackerViewDaoImpl.getInstance();
	private static final TrackerViewManager trackerViewManager = TrackerViewManager.getInstance();
	private static final TrackerManager trackerManager = TrackerManager.getInstance();

	public static final String UNSET_LABEL = "--";
	public static final String ANY_LABEL = "Any";
	/**
	 * getFilterExpression treats a choice field whose current value equals ANY_VALUE as having no
	 * criterion and writes nothing for it.
	 */
	public static final String ANY_VALUE = "";

	@Override
	protected ActionForward cancelled( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) {
		String referrerURL;

		TrackerViewForm viewForm = (TrackerViewForm) form;
		referrerURL = viewForm.getReferrer();
		viewForm.setReferrer( null );
		if ( StringUtils.isNotBlank( referrerURL ) && isLocalUrl( request, referrerURL ) ) {
			referrerURL = ActionUtils.appendParam( referrerURL, "tracker_id=" + viewForm.getTracker_id() );
			String viewName = StringUtils.trimToNull( viewForm.getViewName() );
			if ( viewName != null )
				referrerURL = ActionUtils.appendParam( referrerURL, "viewName=" + URLCoder.encode( viewName ) );
			int viewId = NumberUtils.toInt( viewForm.getViewId() );
			if ( viewId > 0 )
				referrerURL = ActionUtils.appendParam( referrerURL, "viewId=" + viewId );
			return new ActionForward( "success", referrerURL, true );
		} else {
			TrackerDto tracker = new TrackerDto();
			tracker.setId( Integer.valueOf( viewForm.getTracker_id() ) );
			return new ActionForward( "success", tracker.getUrlLink(), true );
		}
	}

	/**
	 * Accepts a relative URL that has neither a scheme nor an authority. Otherwise the scheme, if
	 * present, must be http or https, and the host must match the request's server name, ignoring
	 * case; the port is not compared. A scheme-relative "//host/x" has an authority, so it goes
	 * through the host check. A URL that cannot be parsed is rejected.
	 */
	private static boolean isLocalUrl( HttpServletRequest request, String url ) {
		try {
			URI uri = new URI( url );
			if ( uri.getScheme() == null && uri.getRawAuthority() == null )
				return true;
			String scheme = uri.getScheme();
			if ( scheme != null && !"http".equalsIgnoreCase( scheme ) && !"https".equalsIgnoreCase( scheme ) )
				return false;
			return uri.getHost() != null && uri.getHost().equalsIgnoreCase( request.getServerName() );
		} catch ( URISyntaxException e ) {
			return false;
		}
	}

	/**
	 * Select the view chosen in the form.
	 */
    public ActionForward select( ActionMapping mapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response )
            throws Exception {
		// Records the chosen view as the user's current view for this entity, then redirects
		// exactly as a cancel would.
		UserDto user = (UserDto)request.getUserPrincipal();
        TrackerViewForm form = (TrackerViewForm) actionForm;
		
		trackerViewManager.selectTrackerView(user, form.getEntityId(), form.getSelectedView(), request);
		return cancelled(
				mapping, form, request, response);
    }

	@Override
	public ActionForward populate(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {	
		// Only fills the form and the request attributes; nothing is stored.
		TrackerViewForm form = (TrackerViewForm) actionForm;
		prepareForm(request, form);
		return mapping.findForward("success");
	}

	@Override
	public ActionForward create(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
		// process decides from the view id and ownership whether to insert or update, so both
		// actions share one path.
		return update(mapping, actionForm, request, response);
	}

	/**
	 * Delete the current view.
	 */
	@Override
	public ActionForward delete(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
		if (logger.isInfoEnabled()) {
			logger.info("Delete Tracker View");
		}

		TrackerViewForm form = (TrackerViewForm) actionForm;
		UserDto user = (UserDto)request.getUserPrincipal();
		// Integer.valueOf throws NumberFormatException when the view id is null or not numeric.
		Integer viewId = Integer.valueOf(form.getViewId());
		Integer trackerId = form.getTrackerId();
		// This check uses the public flag sent with the form, not the flag on the stored view.
		if (form.isPublicView() && !trackerViewManager.canDefinePublicView(user, trackerId)) {
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("tracker.public.view.permission.denied"));
			addErrors(request, errors);
			return mapping.getInputForward();
		}
		TrackerViewDto view = trackerViewManager.findById(user, viewId);
		// A view whose entity id differs from the current tracker is inherited, and it may not be
		// deleted from here.
		if (!trackerId.equals(view.getEntityId())) {
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("tracker.inherited.view.permission.denied"));
			addErrors(request, errors);
			return mapping.getInputForward();
		}
		
		ActionData actionData = new ActionData(request);
		
		trackerViewManager.delete(user, viewId, actionData);
		// With no referrer, cancelled redirects to the tracker page, so the selection is switched
		// to TrackerViewManager.ATV_OPEN rather than left on the deleted view.
		if ( StringUtils.isBlank( form.getReferrer() ) )
			trackerViewManager.selectTrackerView(user, trackerId, TrackerViewManager.ATV_OPEN, request);
		return cancelled(mapping, form, request, response);
	}

	/**
	 * Create a new view or update the current one.
	 */
	@Override
	public ActionForward update(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
		if (logger.isInfoEnabled()) {
			logger.info("Submit View Form.");
		}

		TrackerViewForm form = (TrackerViewForm) actionForm;
		// The permission check applies only to views submitted as public; private views go
		// straight to process.
		if (form.isPublicView()) {
			if (!trackerViewManager.canDefinePublicView((UserDto)request.getUserPrincipal(), form.getTrackerId())) {
				ActionErrors errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("tracker.public.view.permission.denied"));
				addErrors(request, errors);
				return mapping.getInputForward();
			}
		}
		process(request, form);		
		return cancelled(mapping, form, request, response);
	}

	/**
	 * Whether the field can be offered as a simple filter criteria.
	 */
	private boolean isFilterField(int id) {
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
	 * Packaging of the form for display.
	 * Collecting list of available fields and the selected fields to show in the view.
	 */
	private void prepareForm(HttpServletRequest request, TrackerViewForm form) {
		if (logger.isInfoEnabled()) {
			logger.info("Prepare View form.");
		}
		
		UserDto user = (UserDto)request.getUserPrincipal();
		Integer trackerId = form.getTrackerId();
		TrackerLayoutDto trackerLayout = null;
		// in case the type of view is Referring Tracker items, the layout could be a customized one
		if (TrackerViewDto.REFERENCE_VIEW_TYPE.equals(form.getViewTypeId())) {
			trackerLayout = TrackerLayoutDaoImpl.getInstance().getReferringIssuesLayout(user, trackerId, null);
		} else {
			trackerLayout = trackerManager.findTrackerLayoutByTracker(user, trackerId);
		}

		List<TrackerLayoutLabelDto> trackerLayoutFields = trackerLayout.getFields();
		if (logger.isDebugEnabled()) {
			logger.debug("Available Fields: " + trackerLayoutFields);
		}
		form.setTrackerLayoutFields(trackerLayoutFields);

		List<LabelValueBean> fields = new ArrayList<LabelValueBean>();
		List<LabelValueBean> selectedFields = new ArrayList<LabelValueBean>();
		List<LabelValueBean> availableFields = new ArrayList<LabelValueBean>();
		List<LabelValueBean> simpleFields = new ArrayList<LabelValueBean>();
		List<TrackerLayoutLabelDto> choiceFields = new ArrayList<TrackerLayoutLabelDto>();
		List<TrackerLayoutLabelDto> chartFields = new ArrayList<TrackerLayoutLabelDto>();
		// A layout field becomes a chart candidate only when its id equals the id of a
		// TrackerItemField constant.
		Set<Integer> possibleChartFieldIds = new HashSet<Integer>();
		for (TrackerItemField field : TrackerItemField.values()) {
			possibleChartFieldIds.add(field.getId());
		}
		Map<String, String> fieldTypes = new HashMap<String, String>();
		
		for (TrackerLayoutLabelDto field : trackerLayoutFields) {
			FieldEditorConfig config = new FieldEditorConfig(field);
			
			// field 3 is always listed, even if it is configured as never listable
			if (field.getId().intValue() == 3 || !config.neverListable) {
				LabelValueBean fldBean = new LabelValueBean(field.getLabelWithoutBR(), field.getId().toString());
				fields.add(fldBean);
	
				// Only an explicit FALSE puts a column among the available ones; a null listable
				// flag counts as selected.
				if (Boolean.FALSE.equals(field.getListable())) {
					availableFields.add(fldBean);
				} else {
					selectedFields.add(fldBean);
				}
			}
			// Reference views get no choice or simple filter fields, and the continue also skips
			// the chart check for them.
			if (TrackerViewDto.REFERENCE_VIEW_TYPE.equals(form.getViewTypeId())) {
				continue;
			} else if (field.isChoiceField() || field.isLanguageField() || field.isCountryField()) {
				choiceFields.add(field);
			} else {
				// Fields that are not choice, language or country fields become simple criteria,
				// and fieldTypes maps their id to the type code from getFieldGUIType.
				if (isFilterField(field.getId())) {
					simpleFields.add(new LabelValueBean(field.getLabelWithoutBR(), field.getId().toString()));
					fieldTypes.put(field.getId().toString(), getFieldGUIType(field));
				}
			}
			if (possibleChartFieldIds.contains(field.getId())) {
				chartFields.add(field);
			}
		}
		form.setLayoutColumns(fields);
		form.setSimpleFields(simpleFields);
		form.setChoiceFields( choiceFields );
		form.setSelectedColumns(selectedFields);
		form.setNonSelectedColumns(availableFields);
		form.setFieldTypes(fieldTypes);

		// Starts at 1 for a new view; for an existing one it is replaced by the count
		// loadTrackerViewToForm returns, and the attribute below is clamped to at least 1.
		int nextRefCriteriaIdx = 1;
		String viewId = form.getViewId();
		// A null id or "-1" means a new view, whose public flag defaults to whether the user may
		// define public views. For an existing view the flag is reset here and then overwritten
		// from the stored view; new Integer throws on a non-numeric id.
		if (viewId != null && !viewId.equals("-1")) {
			form.setPublicView(false);
			TrackerViewDto view = trackerViewManager.findById(user, new Integer(viewId));
			if (view != null) {
				List<Integer> selectedFieldIds = trackerViewDao.findLayout(view);
				// Replaces the selected and non-selected lists built from the listable flags with
				// the columns stored for this view, when it has any.
				separateSelectedColumns(form, fields, selectedFieldIds);
				nextRefCriteriaIdx = loadTrackerViewToForm(user, request, form, trackerLayout, view);
			}
		} else {
			form.setPublicView(trackerViewManager.canDefinePublicView(user, form.getTrackerId()));
		}
		request.setAttribute("tracker", trackerManager.findById(user, trackerId));
		// A null view type falls back to TRACKER_VIEW_TYPE when looking up the layouts offered.
		request.setAttribute("viewLayoutList", trackerViewManager.getViewLayouts(user, trackerId, (form.getViewTypeId() == null) ? TrackerViewDto.TRACKER_VIEW_TYPE : form.getViewTypeId()));
		//use the Issue-based types only
		request.setAttribute("referenceTypeList", trackerManager.getReferenceTypes(user, request.getLocale(), trackerId, true, true, "tracker.type.Issue.plural").keySet());
		request.setAttribute("referenceFlagsList", TrackerItemFlagsOption.LIST);
		request.setAttribute("referenceFilterList", TrackerItemDetailsController.FILTER_LIST);
		request.setAttribute("chartFields", chartFields);
		request.setAttribute("chartTypes", TrackerViewManager.CHART_TYPES);
		request.setAttribute("refChartTypes", TrackerViewManager.REF_CHART_TYPES);
		// The same lookup as referenceTypeList, except that the fourth argument is false.
		request.setAttribute("chartRefTypeList", trackerManager.getReferenceTypes(user, request.getLocale(), trackerId, false, true, "tracker.type.Issue.plural").keySet());
		request.setAttribute("nextRefCriteria", Math.max( 1, nextRefCriteriaIdx ));
	}
	
	/**
	 * Sets the view settings and criteria to the given form properties.
	 * Protected so that subclasses can override it.
	 * @return the index of the next reference criteria
	 */
	protected int loadTrackerViewToForm( UserDto user, HttpServletRequest request, TrackerViewForm form, TrackerLayoutDto trackerLayout, TrackerViewDto view ) {
		// Counts the reference entries loaded, either reference charts or reference filter
		// conditions; prepareForm uses it as the next free reference slot.
		int nextRefCriteriaIdx = 0;

		String viewName = view.getName();
		if ( request != null ) {
			MessageSource messageSource =  ControllerUtils.getMessageSource( request );
			if ( messageSource != null )
				viewName = messageSource.getMessage( "tracker.view." + viewName + ".label", null, viewName, request.getLocale() );
		}
		form.setLayoutId( view.getLayoutId() );
		form.setViewName( viewName );
		form.setPublicView( view.isPublic() );
		// A view is marked inherited when it belongs to a different entity than the form's.
		form.setInheritedView( ( view.getEntityId() != null ) && !view.getEntityId().equals( form.getEntityId() ) );

		if ( TrackerViewDto.DASHBOARD_LAYOUT.getId().equals( view.getLayoutId() ) ) {
			// For dashboards the advanced criteria holds ';'-separated chart specs in the format
			// saveCriteraToDto writes.
			String charts = StringUtils.trimToNull( view.getAdvancedCriteria() );
			if ( charts != null ) {
				List<String> fieldIds = new ArrayList<String>();
				Map<String, String> chartTypes = new HashMap<String, String>();
				Map<String, Boolean> includeClosed = new HashMap<String, Boolean>();
								
				StringTokenizer parser = new StringTokenizer( charts, ";" );
				while( parser.hasMoreTokens() ) {
					String chart = StringUtils.trimToNull( parser.nextToken() );
					if ( chart != null ) {
						String[] parts = null;
						// Specs with three or more ':' parts are parsed. A first part containing
						// '|' is a reference chart, filled into the next reference slot from 0
						// with a missing fourth part read as false. Otherwise it is a field chart,
						// e.g. "7:pie:true" gives charts [7], type pie and include-closed true.
						// Other tokens are kept only when they start with '-'.
						if ( chart.contains( ":" ) && ( parts = chart.split( ":" ) ) != null && parts.length >= 3 ) {
							if ( parts[ 0 ].contains( "|" ) ) {
								form.setChartRefType( nextRefCriteriaIdx, parts[ 0 ]  );
								form.setRefChartType( nextRefCriteriaIdx, parts[ 1 ]  );
								form.setRefChartFormat( nextRefCriteriaIdx, parts[ 2 ]  );
								form.setRefChartClosed( nextRefCriteriaIdx, Boolean.parseBoolean( ( parts.length > 3 ) ? parts[ 3 ] : null ) );
								nextRefCriteriaIdx++;
							} else {
								fieldIds.add( parts[ 0 ] );
								chartTypes.put(  parts[ 0 ], parts[ 1 ] );
								includeClosed.put( parts[ 0 ], Boolean.valueOf( parts[ 2 ] ) );
							}
						} else {
							if ( chart.startsWith( "-" ) )
								fieldIds.add( chart );
						}
					}
				}

				form.setCharts( fieldIds.toArray( new String[ fieldIds.size() ] ) );
				form.setChartTypes( chartTypes );
				form.setChartIncludeClosed( includeClosed );
			}
		} else {
			// For other layouts the raw criteria is parsed by FormCriteriaPopulator, which fills
			// the criteria slots through its callbacks; its reference count becomes the return
			// value.
			if ( StringUtils.isNotBlank( view.getRawCriteria() ) ) {
				FormCriteriaPopulator populator = new FormCriteriaPopulator( user, request.getLocale(), form );
				TrackerItemFilterExpression.parse( trackerLayout, view.getRawCriteria(), populator );
				nextRefCriteriaIdx = populator.getRefIdx(); //get the next statement in the filter rule list
			}

			form.setCriteriaOption( view.getAdvancedCriteria() );

			// Sorting is stored as "field-order" entries separated by ';', and at most three are
			// read, e.g. "5-A;7-D" fills slot 0 with 5/A and slot 1 with 7/D. An entry that does
			// not split into exactly two parts is skipped, but its slot number is still used up.
			if( view.getSorting() != null && StringUtils.isNotBlank( view.getSorting() ) ) {
				String[] sorting = view.getSorting().split( ";" );
				for (int i = 0; i < sorting.length && i < 3; i++) {
					String sort = sorting[i].trim();
					if ( StringUtils.isNotBlank( sort ) ) {
						String[] parts = sort.split("-");
						if (parts.length == 2) {
							String idx = Integer.toString(i);
							form.setDefaultSort( idx, parts[ 0 ] );
							form.setDefaultOrder( idx, parts[ 1 ] );
						}
					}
				}
			}
		}
		return nextRefCriteriaIdx;
	}
	
	/**
	 * Stores the form settings and criteria into the view.
	 * Protected so that subclasses can override it.
	 */
	protected void saveCriteraToDto( UserDto user, Locale locale, TrackerViewForm form, TrackerLayoutDto trackerLayout, TrackerViewDto view ) {
		// A null or non-positive view type from the form is stored as TRACKER_VIEW_TYPE.
		view.setTypeId( ( form.getViewTypeId() != null && form.getViewTypeId().intValue() > 0 ) ? form.getViewTypeId() : TrackerViewDto.TRACKER_VIEW_TYPE );
		view.setName( form.getViewName() );
		view.setLayoutId( form.getLayoutId() );

		// Writes the dashboard chart spec that loadTrackerViewToForm parses:
		// "fieldId:type:includeClosed" for each chart field, and the bare id for ids starting with
		// '-'.
		if ( TrackerViewDto.DASHBOARD_LAYOUT.getId().equals( view.getLayoutId() ) ) {
			StringBuilder buf = new StringBuilder( 256 );

			String[] charts = form.getCharts();
			if ( charts != null ) {
				for (String fieldId : charts) {
					if ( StringUtils.isNotBlank( fieldId ) ) {
						if ( buf.length() > 0 )
							buf.append( ";" );
						buf.append( fieldId );
						if (!fieldId.startsWith("-")) {
							buf.append(":").append(form.getChartType(fieldId)).append(":").append(form.getIncludeClosed(fieldId));
						}
					}
				}
			}

			// Only reference chart slots 0 to 9 are scanned. A slot is written only when its type
			// contains '|', with a missing chart type or format stored as "0", e.g.
			// "a|b:0:0:false".
			for( int idx = 0; idx < 10; idx++ ) {
				String refType = form.getChartRefType( idx );
				if ( StringUtils.isNotBlank( refType ) && refType.contains( "|" ) ) {
					if ( buf.length() > 0 )
						buf.append( ";" );
					buf.append( refType ).append( ":" );
					buf.append( StringUtils.defaultIfEmpty( form.getRefChartType( idx ), "0" ) ).append( ":" );
					buf.append( StringUtils.defaultIfEmpty( form.getRefChartFormat( idx ), "0" ) ).append( ":" );
					buf.append( form.getRefChartClosed( idx ) );
				}
			}

			// Dashboards keep their whole configuration in the advanced criteria, so the filter
			// expression and sorting are cleared.
			view.setRawCriteria( null );
			view.setAdvancedCriteria( buf.toString() );
			view.setSorting( null );
		} else {
			view.setRawCriteria( new FormCriteriaPopulator( user, locale, form ).getFilterExpression( trackerLayout ) );
			view.setAdvancedCriteria( form.getCriteriaOption() );

			StringBuilder buf = new StringBuilder( 32 );
			// Blank sort slots are skipped and any order not starting with "D" becomes "A". For
			// example slot 0 = 5/"Desc", slot 1 blank and slot 2 = 9/"x" give "5-D;9-A". Slot
			// positions are not stored, so on reload the entries land in consecutive slots.
			for( int i = 0; i < 3; i++ ) { //primary, secondary and tertiary sorting order
				String idx = Integer.toString( i );
				String sort = form.getDefaultSort( idx );
				String order = form.getDefaultOrder( idx );
				if ( !StringUtils.isBlank( sort ) ) {
					order = order.startsWith( "D" ) ? "D" : "A";
					if ( buf.length() > 0 )
						buf.append( ";" );
					buf.append( sort ).append( "-" ).append( order );
				}
			}
			view.setSorting( buf.toString() );
		}
	}
	
	/**
	 * Returns without changes when either list is empty, so the layout-based split made by
	 * prepareForm stays.
	 */
	private void separateSelectedColumns(TrackerViewForm form,
			List<LabelValueBean> fields, List<Integer> selectedFieldIds) {
		if (fields == null || fields.isEmpty() || selectedFieldIds == null || selectedFieldIds.isEmpty())
			return;

		// Selected columns follow the stored id order. Each id moves its matching bean out of a
		// copy of all fields, so unknown ids are ignored and a repeated id matches nothing the
		// second time.
		List<LabelValueBean> selectedColumns = new ArrayList<LabelValueBean>(selectedFieldIds.size());
		List<LabelValueBean> nonSelectedColumns = new ArrayList<LabelValueBean>(fields);

		for (Integer fldId : selectedFieldIds) {
			String selectedFieldId = fldId.toString();

			for (Iterator<LabelValueBean> flds = nonSelectedColumns.iterator();
					flds.hasNext();) {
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

	private String getFieldGUIType(TrackerLayoutLabelDto label) {
		// Input type 3 maps to "d" and every other type maps to an empty code; the result fills
		// the fieldTypes map sent to the page.
		return label.getInputType() == 3 ? "d" : "";
	}

	/**
	 * Process the form: create a new view or update the existing one.
	 */
	private void process(HttpServletRequest request, TrackerViewForm form) {
		UserDto user = (UserDto) request.getUserPrincipal();

		Integer trackerId = form.getTrackerId();

		TrackerViewDto view = null;
		// An existing view is edited through its clone(), so changes are made on a separate object
		// from the one findById returned. A non-numeric id throws NumberFormatException.
		if (form.getViewId() != null && !form.getViewId().equals("-1")) {
			view = trackerViewManager.findById(user, new Integer(form.getViewId()));
			view = (TrackerViewDto) view.clone();
		} else {
			view = new TrackerViewDto();
		}
		// Criteria are encoded against the tracker's basic layout, whatever view type is being
		// saved.
		saveCriteraToDto(user, request.getLocale(), form, trackerManager.getBasicLayout(trackerId), view);

		List<Integer> selectedFieldIds = null;
		String[] selectedColumnIds = form.getSelectedColumnIds();
		// When the form sends no column ids, null is passed on as the column list.
		if (selectedColumnIds != null) {
			selectedFieldIds = new ArrayList<Integer>(selectedColumnIds.length);
			for (int i = 0; i < selectedColumnIds.length; ++i) {
				selectedFieldIds.add(Integer.valueOf(selectedColumnIds[i]));
			}
		}
		
		ActionData actionData = new ActionData(request);
		
		// A new view is created when the view has no id, when it belongs to another entity (an
		// inherited view), or when a public view is saved as private. In the last case the
		// original public view stays and the user gets a private copy.
		boolean createNew = (view.getId() == null) || !trackerId.equals(view.getEntityId()) || (view.isPublic() && !form.isPublicView());
		if (!createNew) {
			TrackerViewDto existing = trackerViewManager.findById(user, view.getId());
			MessageSource messageSource =  ControllerUtils.getMessageSource( request );
			// When the submitted name equals the localized label of the stored name, the stored
			// name is kept, so the translated label does not replace the key name.
			if ( existing != null && messageSource != null && StringUtils.equals( view.getName(), messageSource.getMessage( "tracker.view." + existing.getName() + ".label", null, existing.getName(), request.getLocale() ) ) )
				view.setName( existing.getName() );
			trackerViewManager.updateTrackerView(user, view, selectedFieldIds, actionData);
		} else {
			// Public views are stored without an owning user; private views belong to the current
			// user.
			view.setUser(form.isPublicView() ? null : user);
			view.setEntityId(trackerId);
			trackerViewManager.create(user, view, selectedFieldIds, actionData);
			if ( StringUtils.isBlank( form.getReferrer() ) )
				trackerViewManager.selectTrackerView(user, trackerId, view.getId(), request);
		}

		// Saves the id back into the form so that cancelled can append it to the redirect.
		form.setViewId(view.getId().toString());
	}

	/**
	 * Parser of the filter expression to populate the form from the view criteria.
	 */
	public class FormCriteriaPopulator extends FormParseHandlerSupport implements TrackerItemFilterExpression.ParseHandler {
		private TrackerViewForm form;
		private Integer trackerId;
		private int index;
		private int refidx;

		public FormCriteriaPopulator( UserDto user, Locale locale, TrackerViewForm form ) {
			super( user, locale );
			this.form = form;
			this.trackerId = form.getTrackerId();
			this.index = 0;
			this.refidx = 0;
		}

		public int getRefIdx() {
			return refidx;
		}

		/**
		 * Called by TrackerItemFilterExpression.parse once for each condition; each branch stores
		 * the condition in a different part of the form.
		 */
		public void addCondition( TrackerLayoutLabelDto field, boolean isNot, String operator, String value ) {
			String labelId = field.getId().toString();

			// Field 86 carries reference criteria as "refField|typeList|flags|timeFilter". A "#x#"
			// prefix on refField is stripped, reversing the prefix added by getFilterExpression,
			// e.g. "#5#owner|t1|f|7" gives type "owner|t1", flags "f" and filter "7". A value
			// without four parts stores type "|" and filter "0".
			if ( field.getId().intValue() == 86 ) {
				String refField  = null;
				String typeList  = null;
				String flagsOption = null;
				int timeFilter = 0;

				if ( value != null && value.contains( "|" ) ) {
					String[] parts = value.split( "\\|" );
					if ( parts != null && parts.length == 4 ) {
						int sepIdx = -1;

						refField   = StringUtils.trimToNull( parts[ 0 ] );
						if ( refField != null && refField.startsWith( "#" ) && ( sepIdx = refField.indexOf( '#', 1 ) ) > 1 )
							refField = refField.substring( sepIdx + 1 );
						typeList   = StringUtils.trimToNull( parts[ 1 ] );
						flagsOption= StringUtils.trimToNull( parts[ 2 ] );
						timeFilter = NumberUtils.toInt( StringUtils.trimToNull( parts[ 3 ] ), 0 );
					}
				}

				form.setReferencesNot( refidx, isNot );
				form.setReferencesType( refidx, StringUtils.defaultString( refField ) + "|" + StringUtils.defaultString( typeList ) );
				form.setReferencesFlags( refidx, flagsOption );
				form.setReferencesFilter( refidx, String.valueOf( timeFilter ) );
				refidx++;
			} else if ( TrackerItemFieldHandler.fieldIsReference( field ) || field.isLanguageField() || field.isCountryField() ) {
				// Reference, language and country values go into the reference handler. The
				// negation flag is stored as "true" only when negated, and getFilterExpression
				// treats any non-null flag as negated.
				form.getReferenceHandlerSupport().setCurrentValue( trackerId, field.getId(), value );
				if ( isNot )
					form.setNotCriteriaChoiceValues( labelId, Boolean.toString( isNot ) );
			} else if ( field.isChoiceField() ) {
				// Stored choice values use ':' between ids; the handler gets them with ','
				// instead.
				form.getReferenceHandlerSupport().setCurrentValue( trackerId, field.getId(), value.replace( ':', ',' )  );
				if ( isNot )
					form.setNotCriteriaChoiceValues( labelId, Boolean.toString( isNot ) );
			} else {
				// Every other condition takes the next simple criteria slot. Operators starting
				// with 'i' hold comma-separated values that are decoded one by one and joined with
				// ", ", e.g. "a,b" becomes decode(a) + ", " + decode(b).
				String idxStr = Integer.toString( index );
				form.setCriteriaLabel( idxStr, labelId );
				form.setCriteriaNot( idxStr, isNot );
				form.setCriteriaCondition( idxStr, operator );
				if ( StringUtils.isNotBlank( value ) ) {
					if ( operator.charAt( 0 ) == 'i' ) {
						//this expression can contain multiple values separated by comma
						StringBuilder decoded = new StringBuilder( value.length() + 8 );
						StringTokenizer parser = new StringTokenizer( value, "," );
						while( parser.hasMoreTokens() ) {
							decoded.append( decodeValue( field, parser.nextToken().trim() ) );
							if ( parser.hasMoreTokens() )
								decoded.append( ", " );
						}
						value = decoded.toString();
					} else {
						value = decodeValue( field, value );
					}
				}
				form.setCriteriaValue( idxStr, value );
				index++;
			}
		}

		/**
		 * Builds the expression in a fixed order: multi-choice criteria, then reference slots 0 to
		 * 9, then simple slots 0 to 9. Slots beyond 9 are never written.
		 */
		public String getFilterExpression( TrackerLayoutDto tracker ) {
			TrackerLayoutLabelDto field;
			StringBuilder rawCrit = new StringBuilder( 128 );

			// first handle multi-choice criteria
			for( TrackerLayoutLabelDto fld : form.getChoiceFields() ) {
				String labelId = fld.getId().toString();
				boolean isNot  = form.getNotCriteriaChoiceValues( labelId ) != null;
				String value = form.getReferenceHandlerSupport().getCurrentValue( trackerId, fld.getId() );
				if ( !ANY_VALUE.equals( value ) ) //in case of AnyLabel, there is not any criteria set
					TrackerItemFilterExpression.encode( fld, null, isNot, value, rawCrit );
			}

			// add the reference criteria to the expression
			field = new TrackerLayoutLabelDto( 86 );
			for( int idx = 0; idx < 10; idx++ ) {
				boolean isNot = form.getReferencesNot( idx );
				String type = form.getReferencesType( idx );
				String flags= form.getReferencesFlags( idx );
				String filter=form.getReferencesFilter( idx ); //date filter type
				int sepIdx = -1;
				// A reference slot counts only if its type contains '|'. A non-numeric refField
				// gets the "#<tracker id>#" prefix, an empty type list becomes " ", and missing
				// flags or filter become "0". For example "owner|t1" on tracker 5 encodes
				// "#5#owner|t1|0|0".
				if ( StringUtils.isNotBlank( type ) && ( sepIdx = type.indexOf( '|' ) ) != -1 ) {
					String refField = type.substring( 0, sepIdx ).trim();
					String typeList = type.substring( sepIdx + 1 ).trim();
					if ( !StringUtils.isNumeric( refField ) )
						refField = "#" + tracker.getTracker().getId() + "#" + StringUtils.defaultString( refField );

					String value = StringUtils.defaultString( refField ) + "|" + StringUtils.defaultIfEmpty( typeList, " " ) + "|" + StringUtils.defaultIfEmpty( flags, "0" ) + "|" + StringUtils.defaultIfEmpty( filter, "0" ); //date filter option is required
					TrackerItemFilterExpression.encode( field, null, isNot, value, rawCrit );
				}
			}

			// add other criteria to the expression
			for( int i = 0; i < 10; i++ ) {
				String idxStr = Integer.toString( i );
				String label = form.getCriteriaLabel( idxStr );
				boolean isNot = form.getCriteriaNot( idxStr );
				String condition = form.getCriteriaCondition( idxStr );
				String value = form.getCriteriaValue( idxStr );
				// A simple slot is written only when it has a label, a condition, and a label the
				// layout resolves to a field. Multi-value 'i' values are re-encoded and joined
				// with "," without spaces, and blank values are passed through unchanged.
				if ( !StringUtils.isBlank( label ) && !StringUtils.isBlank( condition ) && ( field = tracker.getField( label ) ) != null ) {
					if ( StringUtils.isNotBlank( value ) ) {
						if ( condition.charAt( 0 ) == 'i' ) {
							//this expression can contain multiple values separated by comma
							StringBuilder encoded = new StringBuilder( value.length() + 8 );
							StringTokenizer parser = new StringTokenizer( value, "," );
							while( parser.hasMoreTokens() ) {
								encoded.append( encodeValue( field, parser.nextToken().trim() ) );
								if ( parser.hasMoreTokens() )
									encoded.append( "," );
							}
							value = encoded.toString();
						} else {
							value = encodeValue( field, value );
						}
					}
					TrackerItemFilterExpression.encode( field, condition, isNot, value, rawCrit );
				}
			}

			return rawCrit.toString();
		}
	}
}
