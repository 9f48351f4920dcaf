package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.struts.UploadFileForm;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.LabelValueBean;
import org.springframework.context.MessageSource;

public class TrackerBrowseForm extends UploadFileForm {
	private static final Logger log = Logger.getLogger(TrackerBrowseForm.class);

	protected static final TrackerDao trackerDao = TrackerDaoImpl.getInstance();
	protected static final TrackerManager trackerManager = TrackerManager.getInstance();
	protected static final TrackerItemManager trackerItemManager = TrackerItemManager.getInstance();

	protected transient MessageSource messageSource;
	protected transient Locale locale;

	//a constant for unsetting a filter value
	public static final String UNSET_VALUE = "NULL";
	/** the value which will be displayed instead of unset value (--) */
	public static final String UNSET_LABEL = "--";
	public static final String ANY_VALUE = "";
	public static final String ANY_LABEL = "Any";
	public static final String REQUEST_PARAMETER_COME_BACK="comeBack";
	protected static final String NOT_CLOSED_LABEL = "Not Closed";
	protected static final String NOT_CLOSED_VALUE = "-1";

	protected String anyValue = ANY_VALUE;
	/** the label which will be displayed for the any value */
	protected String anyLabel = ANY_LABEL;

	/** are we show the Any option in the choice boxes */
	protected boolean insertAnyField = true;

	protected UserDto user = null;

	/** the current tracker */
	protected TrackerDto tracker = null;

	protected TrackerLayoutDto layout = null;

	/** handles the dynamic reference fields. */
	protected ReferenceHandlerSupport referenceHandlerSupport = new ReferenceHandlerSupport();

	/** choice options of the tracker (field Id -> (option key -> option)) */
	private Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceValueMap;

	/** field values indexed by field id */
	private Map<String, String[]> choiceFieldValues = null;

	/** current filter expression */
	private String filter = null;

	/** default column id to be sorted */
	private int defaultSortedColumn = -1;

	/** advanced filter expanded or collapsed */
	private boolean advancedView = true;

	/** task ids posted from the clipboard page */
	private String[] clipboard_task_id = null;

	/** referrer url, remembered when the comeBack parameter is true */
	private String referrerUrl = null;

	public TrackerBrowseForm() {
		referenceHandlerSupport.setReferencesDefaultValue(anyValue);
	}

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		super.reset(mapping, request);

		this.user = ControllerUtils.getCurrentUser(request);

		this.locale = request.getLocale();
		this.messageSource = ControllerUtils.getMessageSource(request);

		Integer tracker_id = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("tracker_id")));
		if(tracker_id!=null && tracker_id > 0) {
			setTracker_id(tracker_id);
		}
		else if(tracker!=null) {
			// Without a new tracker id the current tracker is reloaded so the form sees its
			// present state for this user.
			this.tracker = trackerManager.findById(user, tracker.getId());
		}

		// Layout and choice options are cached per request and dropped here so each request
		// reloads them.
		this.layout = null;

		this.choiceValueMap = null;

		// The referrer is recorded only once and only when comeBack is true, so later requests do
		// not overwrite where to return to.
		if(StringUtils.isBlank(getReferrerUrl()) && "true".equalsIgnoreCase(request.getParameter(REQUEST_PARAMETER_COME_BACK))) {
			String referrer = request.getHeader("Referer");
			log.debug("Referrer <"+referrer+">");
			setReferrerUrl(referrer);
		}

		this.referenceHandlerSupport.processRequest(request);
	}

	/**
	 * Returns a localized String by a messageSource and locale that are not
	 * null, or the default message.
	 * @param key key in the message source
	 * @param value default message
	 * @param args message placeholders' values
	 * @return the message
	 */
	public String getText(String key, String value, Object... args) {
		if(key!=null && messageSource!=null && locale!=null) {
			value = messageSource.getMessage(key, args, value, locale);
		}
		return value;
	}

	/**
	 * @return the tracker_id
	 */
	public Integer getTracker_id() {
		return tracker==null ? null : tracker.getId();
	}

	/**
	 * @param tracker_id the tracker_id to set
	 */
	public void setTracker_id(Integer tracker_id) {
		// Switching to a different tracker discards the filter, selections and caches that
		// belonged to the previous one; reloading the same id keeps them.
		if(IdentifiableDto.compareInteger(tracker_id, getTracker_id())!=0) {
			// discard all other value if the tracker was modified
			resetValues();
		}
		this.tracker = trackerManager.findById(user, tracker_id);
	}

	/**
	 * @return the tracker
	 */
	public TrackerDto getTracker() {
		return tracker;
	}

	/**
	 * @return the filter
	 */
	public String getTrackerFilter() {
		return filter;
	}

	/**
	 * @param f the filter to set
	 */
	public void setTrackerFilter(String f) {
		this.filter = StringUtils.trimToNull(f);

		if(this.filter!=null) {
			String hintText = getText("filter.input.box.hint", null);

			// a '*' or the hint text of the input box means no filter
			if("*".equals(filter)||hintText!=null && hintText.equals(filter))
				this.filter = null;
		}
	}

	/**
	 * @return the value_list
	 */
	public List<LabelValueBean> getTrackerList() {
		return createTrackerList();
	}

	/**
	 * @return the value_list (protected for exending)
	 */
	protected List<LabelValueBean> createTrackerList() {
		ProjectDto project = tracker!=null ? tracker.getProject() : null;
		boolean cmdb = tracker!=null ? tracker.isCategory() : false;

		List<TrackerDto> trackers = trackerManager.findByProject(getUser(), project, cmdb);

		List<LabelValueBean> list = new ArrayList<LabelValueBean>(trackers.size());
		for(TrackerDto trc : trackers) {
			// The tracker name is used both as part of the message key and as the fallback label.
			list.add(new LabelValueBean(getText("tracker."+trc.getName()+".label", trc.getName()), trc.getId().toString()));
		}

		if(list.size()>1) {
			Collections.sort(list, new Comparator<LabelValueBean>() {
				// Sorting uses a locale-aware collator so labels order as the user's language
				// expects rather than by character code.
				private Collator collator = Collator.getInstance(locale);

				public int compare(LabelValueBean bean1, LabelValueBean bean2) {
					return collator.compare(bean1.getLabel(), bean2.getLabel());
				}
			});
		}

		return list;
	}

	protected int getFieldVisibility() {
		return 1;
	}

	/**
	 * @param layout the layout to set
	 */
	public void setLayout(TrackerLayoutDto layout) {
		this.layout = layout;
	}

	/**
	 * @return the layout
	 */
	public TrackerLayoutDto getLayout() {
		if(layout==null) {
			if(tracker!=null) {
				// The layout is loaded lazily and cached until reset, resetValues or setLayout
				// clears it.
				layout = TrackerItemFieldHandler.getInstance(user).getTrackerLayout(tracker.getId(), getFieldVisibility());
			}
			else {
				// With no tracker an empty layout is returned so callers never get null.
				layout = new TrackerLayoutDto(new TrackerDto(), Collections.EMPTY_LIST);
			}
		}
		return layout;
	}

	/**
	 * @return the layout_list
	 */
	public List<TrackerLayoutLabelDto> getLayoutList() {
		return getLayout().getFields();
	}

	/**
	 * @return the layout_field
	 */
	public Map<Integer, TrackerLayoutLabelDto> getLayoutField() {
		return getLayout().getMapTable();
	}

	protected void resetValues() {
		filter = null;

		advancedView = true;

		defaultSortedColumn = -1;

		layout = null;
		choiceValueMap = null;
		choiceFieldValues = null;
		clipboard_task_id = null;

		this.referrerUrl = null;
	}

	/**
	 * @return Boolean filter options
	 */
	public List<LabelValueBean> getBooleanOptions() {
		List<LabelValueBean> result = new ArrayList<LabelValueBean>(4);
		if(insertAnyField)
			result.add(new LabelValueBean(getText("tracker.filter."+anyLabel+".label", anyLabel), anyValue));
		result.add(new LabelValueBean(UNSET_LABEL, UNSET_VALUE));
		result.add(new LabelValueBean(getText("boolean.true.label", Boolean.TRUE.toString()), Boolean.TRUE.toString()));
		result.add(new LabelValueBean(getText("boolean.false.label", Boolean.FALSE.toString()), Boolean.FALSE.toString()));

		return result;
	}

	/** @return the choice options of the current tracker, loaded on first use */
	protected final Map<Integer, Map<Object, TrackerChoiceOptionDto>> getChoiceValueMap() {
		if(choiceValueMap==null) {
			choiceValueMap = trackerManager.getTrackerChoiceOptions(tracker);
		}
		return choiceValueMap;
	}

	/**
	 * @return the field-specific choice option map
	 */
	protected Map<Object, TrackerChoiceOptionDto> getFieldChoiceOptionMap(Integer fieldId) {
		return getChoiceValueMap().get(fieldId);
	}

	/**
	 * @return the choiceOptions for the input field
	 */
	public List<LabelValueBean> getChoiceOptions(String labelId) {
		Integer fieldId = Integer.valueOf(labelId);

		List<LabelValueBean> list = new ArrayList<LabelValueBean>();

		if(insertAnyField) {
			list.add(new LabelValueBean(getText("tracker.filter."+anyLabel+".label", anyLabel), anyValue));
		}
		if(!TrackerItemFieldHandler.PRIORITY_LABEL_ID.equals(fieldId)) {
			// Priority gets no unset option; other fields always get one so the list is never
			// empty.
			list.add(new LabelValueBean(UNSET_LABEL, UNSET_VALUE)); // we need at least one option
		}
		// The Not Closed option is offered only for the status field, and only when the Any option
		// is shown.
		if(insertAnyField && TrackerItemFieldHandler.STATUS_LABEL_ID.equals(fieldId)) { // status
			list.add(new LabelValueBean(getText("tracker.filter."+NOT_CLOSED_LABEL+".label", NOT_CLOSED_LABEL), NOT_CLOSED_VALUE));
		}

		if(fieldId!=null) {
			Map<Object, TrackerChoiceOptionDto> labelChoices = getFieldChoiceOptionMap(fieldId);
			if(labelChoices!=null) {
				String currentValues[] = getChoiceFieldValues(labelId);
				for(Map.Entry<Object, TrackerChoiceOptionDto> entry : labelChoices.entrySet()) {

					// we skip the keys of String type here
					// because we don't want to list unsupported options
					if(!(entry.getKey() instanceof Integer)) continue;

					// Hidden options are still listed when they are currently selected, so an
					// existing selection stays visible.
					if(!entry.getValue().isVisible() && !ArrayUtils.contains(currentValues, entry.getValue().getId().toString()))
						continue;

					list.add(new LabelValueBean(
						getText("tracker.choice."+entry.getValue().getName()+".label", entry.getValue().getName()),
						entry.getValue().getId().toString()));
				}
			}
		}

		return list;
	}

	/**
	 * @return choiceFieldValues
	 */
	public String[] getChoiceFieldValues(String fieldId) {
		String[] values = null;

		if(choiceFieldValues!=null && fieldId!=null) {
			values = choiceFieldValues.get(fieldId);
		}

		if(values==null && TrackerItemFieldHandler.STATUS_LABEL_ID.toString().equals(fieldId)) {
			// With no stored selection, status defaults to Not Closed when there is no text filter
			// and to Any when there is one.
			values = new String[] { filter==null ? NOT_CLOSED_VALUE : ANY_VALUE };
		}

		return values;
	}

	/**
	 * @param fieldId the field id
	 * @param values the selected values of the field
	 */
	public void setChoiceFieldValues(String fieldId, String[] values) {
		if(fieldId!=null) {
			if(choiceFieldValues==null)
				choiceFieldValues = new HashMap<String, String[]>();
			if(values!=null && values.length>0) {
				// The array is cloned so later changes to the caller's array do not alter the
				// stored selection.
				choiceFieldValues.put(fieldId,values.clone());
			}
			else if(choiceFieldValues!=null) {
				choiceFieldValues.remove(fieldId);
			}
		}
	}

	/**
	 * Hook for the derived classes.
	 */
	protected void setInitValues(HttpServletRequest request) {}

	/**
	 * getter for defaultSortedColumn
	 */
	public int getDefaultSortedColumn() {
		return defaultSortedColumn;
	}

	/**
	 * setter for defaultSortedColumn
	 */
	public void setDefaultSortedColumn(int defaultSortedColumn) {
		this.defaultSortedColumn = defaultSortedColumn;
	}

	/**
	 * getter for clipboard_task_id
	 */
	public String[] getClipboard_task_id() {
		return clipboard_task_id;
	}

	/**
	 * setter for clipboard_task_id
	 */
	public void setClipboard_task_id(String[] clipboard_task_id) {
		this.clipboard_task_id = clipboard_task_id;
	}

	/**
	 * getter for user
	 */
	public UserDto getUser() {
		return user;
	}

	/**
	 * @return the advancedView
	 */
	public boolean isAdvancedView() {
		return advancedView;
	}

	/**
	 * @param advancedView the advancedView to set
	 */
	public void setAdvancedView(boolean advancedView) {
		this.advancedView = advancedView;
	}

	/** Setter for the referer.
	 * @param referrerUrl the refer url before the change request
	 */
	public void setReferrerUrl(String referrerUrl) {
		this.referrerUrl = StringUtils.trimToNull(referrerUrl);
	}

	/** Getter for the referer.
	 * @return the refer url before the change request
	 */
	public String getReferrerUrl() {
		return referrerUrl;
	}

	/**
	 * Getter for anyValue.
	 * @return anyValue
	 */
	public String getAnyValue() {
		return anyValue;
	}

	/**
	 * @return the referenceHandlerSupport
	 */
	public ReferenceHandlerSupport getReferenceHandlerSupport() {
		return referenceHandlerSupport;
	}

	/**
	 * Returns the ID of the field selector
	 * @param field the field
	 * @return the ID
	 */
	public String getReferenceFieldName(TrackerLayoutLabelDto field) {
		return referenceHandlerSupport.getPropertyName(getTracker().getId(), field);
	}

	/**
	 * Returns the ID of the previously selected field
	 * @param fieldId the field ID
	 * @return the ID
	 */
	public String getReferenceFieldIds(Integer fieldId) {
		return referenceHandlerSupport.getCurrentValue(getTracker().getId(), fieldId);
	}

	/**
	 * Sets the ID of the field selector
	 * @param fieldId the field ID
	 * @param ids the field value
	 */
	public void setReferenceFieldIds(Integer fieldId, String ids) {
		referenceHandlerSupport.setCurrentValue(getTracker().getId(), fieldId, ids);
	}


}
