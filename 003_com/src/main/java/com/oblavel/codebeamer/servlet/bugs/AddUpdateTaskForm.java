/*
 * Backs the page that creates a tracker item, edits one, or moves one through a workflow
 * transition. reset prepares the per-request state in this order: locale number formats, the
 * tracker (the first allowed one if none is set), the item (loaded and cloned, or new), the
 * transition, default initialization and references. Struts then calls the string setters, which
 * parse into trackerItem and keep the raw text in numericInputValues so that getters can echo
 * input that failed to parse. validate checks the HTTP method and tracker, then saves references
 * and checks every visible or editable layout field. getLayout caches the layout chosen by
 * transition or status, and setTransition_id drops that cache when the transition changes.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.AssociationDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.bugs.controller.AllowedTrackersConfig;
import com.oblavel.codebeamer.utils.DurationFormat;
import com.oblavel.codebeamer.utils.FancyDate;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.util.LabelValueBean;

/**
 * Fields such as tracker, layout, user, trackerDao, trackerManager, referenceHandlerSupport,
 * anyValue and insertAnyField are used here but not declared, so they come from TrackerBrowseForm.
 */
public class AddUpdateTaskForm extends TrackerBrowseForm {

	private static final Logger log = Logger.getLogger(AddUpdateTaskForm.class);

	/**
	 * Request parameter read by reset and resolved with Acl.findUser. A match becomes the only
	 * supervisor of a new item and is also passed to findTrackers.
	 */
	public static final String PARAM_DEFAULT_OWNER = "defaultOwner";

	/**
	 * Session key for a ready-made AllowedTrackersConfig. reset uses it once and then removes it,
	 * so later requests fall back to the request parameters.
	 */
	public static final String SESSION_ATTRIBUTE_ALLOWED_TRACKER_CONFIG = "SESSION_ATTRIBUTE_ALLOWED_TRACKER_CONFIG";

	/**
	 * Used only for output by formatDate. Input is parsed by FancyDate, so accepted input is not
	 * limited to this pattern.
	 */
	protected static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm";

	/**
	 * Kept as a String because getChoiceOptions compares it with the field id as it arrives from
	 * the page.
	 */
	protected static final String STATUS_FIELD = String.valueOf(7);

	/**
	 * Option value that getChoiceOptions removes from the status list when the user may not close
	 * items.
	 */
	protected static final String STATUS_CLOSED = String.valueOf(6);

	/**
	 * Both singletons are static, so every form instance shares them.
	 */
	protected static final TrackerItemManager trackerItemManager = TrackerItemManager.getInstance();

	protected static final TrackerItemDao trackerItemDao = TrackerItemDaoImpl.getInstance();

	/**
	 * The allowed trackers.
	 */
	private List<TrackerDto> trackers = null;

	/**
	 * The item the page works on. reset assigns it before Struts populates the form, and most
	 * setters dereference it without a null check.
	 */
	private TrackerItemDto trackerItem = null;

	private WorkflowTransitionDto transition = null;

	/**
	 * Becomes null unless a transition was really resolved, because reset overwrites it from
	 * transition after the lookup.
	 */
	private Integer transitionId = null;

	/**
	 * True when the post only switches the tracker. validate then skips reference saving and field
	 * validation.
	 */
	private boolean changingTrackerSubmit = false;

	/**
	 * Replaced by a session-supplied config in reset when one is present. Otherwise it is adjusted
	 * from the proj_id and CTIMode parameters.
	 */
	private AllowedTrackersConfig allowedTrackersConfig = new AllowedTrackersConfig();

	/**
	 * Raw submitted text, keyed by field id. The getters return it in preference to the parsed
	 * model value, so a value that failed to parse is shown again as typed. validateField also
	 * uses it to tell invalid input from empty input. reset clears it.
	 */
	private Map<Integer, String> numericInputValues = new HashMap<Integer, String>();

	private boolean submitted = false;

	/**
	 * Defaults to the same "W" format that setTrackerItem gives new items' descriptions.
	 */
	private String comment_format = "W";

	private String comment = null;

	private String association = null;

	private String associationType = null;

	private String associationComment = null;

	private Locale locale = null;

	/**
	 * Loaded lazily by getAssociationTypes and then reused for the life of the form.
	 */
	private List<LabelValueBean> associationTypes = null;

	/**
	 * This format and the two below are rebuilt in reset from the request locale, so they are null
	 * until reset has run.
	 */
	private NumberFormat integerFormat;

	private NumberFormat groupedDecimalFormat;

	/**
	 * Same settings as groupedDecimalFormat except grouping, so 1234.5 prints without separators.
	 */
	private NumberFormat nogroupDecimalFormat;

	private DurationFormat durationFormat;

	//the id of the parent task, if create the task as subtask
	private String parent_id;

	/**
	 * Raw parameter value. setCTIMode also translates it into allowedTrackersConfig flags.
	 */
	private String CTIMode;

	/**
	 * With insertAnyField false, reset loads or creates a real item instead of a blank
	 * placeholder.
	 */
	public AddUpdateTaskForm() {
		this.insertAnyField = false;
	}

	/**
	 * A blank id clears the item id. A non-numeric id throws NumberFormatException from
	 * Integer.valueOf.
	 */
	public void setTask_id(String id) {
		if (StringUtils.isBlank(id)) {
			trackerItem.setId(null);
		} else {
			trackerItem.setId(Integer.valueOf(id));
		}
	}

	public String getTask_id() {
		String id = null;
		if (trackerItem != null && trackerItem.getId() != null) {
			id = trackerItem.getId().toString();
		}
		return id;
	}

	/**
	 * trimToEmpty means the description format is never null after a submit.
	 */
	public void setDescriptionFormat(String f) {
		trackerItem.setDescriptionFormat(StringUtils.trimToEmpty(f));
	}

	public String getDescriptionFormat() {
		return trackerItem.getDescriptionFormat();
	}

	public void setCommentFormat(String f) {
		this.comment_format = StringUtils.trimToEmpty(f);
	}

	public String getCommentFormat() {
		return this.comment_format;
	}

	public String getComment() {
		return comment;
	}

	/**
	 * A comment made only of whitespace becomes null, so it counts as no comment.
	 */
	public void setComment(String c) {
		this.comment = StringUtils.trimToNull(c);
	}

	/**
	 * Unlike details, an empty summary is stored as "" and not as null.
	 */
	public void setSummary(String s) {
		trackerItem.setName(StringUtils.trimToEmpty(s));
	}

	public String getSummary() {
		return this.trackerItem.getName();
	}

	public void setDetails(String s) {
		trackerItem.setDescription(StringUtils.trimToNull(s));
	}

	public String getDetails() {
		return trackerItem.getDescription();
	}


	public void setStartDate(String s) {
		trackerItem.setStartDate(parseDate(s));
	}

	public String getStartDate() {
		return formatDate(trackerItem.getStartDate());
	}

	public void setCloseDate(String s) {
		trackerItem.setEndDate(parseDate(s));
	}

	public String getCloseDate() {
		return formatDate(trackerItem.getEndDate());
	}

	/**
	 * The raw text is recorded first so it survives a failed parse. For example, "1:30" goes
	 * through durationFormat, "2.5" goes through parseNumber, and "abc" leaves the hours null
	 * while "abc" is still shown back to the user.
	 */
	public void setEstimatedHours(String h) {
		numericInputValues.put(10, h);

		Number v = parseDuration(h);
		trackerItem.setEstimatedHours(v == null ? null : Double.valueOf(v.doubleValue()));
	}

	/**
	 * The raw submitted text wins. Otherwise the stored value is formatted with layout field 10,
	 * which may make getLayout query the tracker manager the first time it is called.
	 */
	public String getEstimatedHours() {
		String value = numericInputValues.get(10);
		if (value != null) {
			return value;
		}
		return formatDuration(getLayout().getField(10), trackerItem.getEstimatedHours());
	}

	public void setSpentHours(String h) {
		numericInputValues.put(11, h);

		Number v = parseDuration(h);
		trackerItem.setSpentHours(v == null ? null : Double.valueOf(v.doubleValue()));
	}

	public String getSpentHours() {
		String value = numericInputValues.get(11);
		if (value != null) {
			return value;
		}
		return formatDuration(getLayout().getField(11), trackerItem.getSpentHours());
	}

	/**
	 * Returns the possible choice options for the specified field.
	 * This is the representation used on the user interface.
	 */
	@Override
	public List<LabelValueBean> getChoiceOptions(String fieldId) {
		// For the status field, the closed option is hidden when there is no transition, the item
		// is still open and the user lacks "issue_close". Each remaining option has its value
		// replaced by its label, so the form submits names that getChoice matches. For example,
		// label "Resolved" with value "4" becomes value "Resolved". The "NULL" and anyValue
		// placeholders keep their values, and the "Not Closed" option is always removed.
		List<LabelValueBean> result = super.getChoiceOptions(fieldId);
		if (result != null && !result.isEmpty()) {
			String valueToRemove = null;
			if (STATUS_FIELD.equals(fieldId)
				&& getTransition() == null && !getTrackerItem().isClosed()
				&& !EntityCache.getInstance(getUser()).getUserPermissions(EntityCache.TRACKER_TYPE, getTracker().getId()).contains("issue_close")) {
				valueToRemove = STATUS_CLOSED;
			}

			for (Iterator<LabelValueBean> it = result.iterator(); it.hasNext();) {
				LabelValueBean value = it.next();
				if (!"Not Closed".equals(value.getLabel())
					&& (valueToRemove == null || !valueToRemove.equals(value.getValue()))) {
					if (!"NULL".equals(value.getValue()) && !anyValue.equals(value.getValue())) {
						value.setValue(value.getLabel());
					}
				} else {
					//we have to remove the not closed or user has no permissions to set status to close
					it.remove();
				}
			}

		}
		return result;
	}

	/**
	 * Looks the name up in lowercase, so matching depends on the per-field map holding lowercased
	 * names as keys. Blank names and the "NULL" placeholder return null.
	 */
	protected TrackerChoiceOptionDto getChoice(Integer labelId, String name) {
		if (StringUtils.isNotBlank(name) && !"NULL".equals(name)) {
			Map<Object, TrackerChoiceOptionDto> choices = (Map<Object, TrackerChoiceOptionDto>)getChoiceValueMap().get(labelId);
			if (choices != null) {
				return choices.get(name.toLowerCase());
			}
		}
		return null;
	}

	/**
	 * Uses the same per-field map as the name lookup, but with the Integer id as the key.
	 */
	protected TrackerChoiceOptionDto getChoice(Integer labelId, Integer id) {
		if (id != null) {
			Map<Object, TrackerChoiceOptionDto> choices = (Map<Object, TrackerChoiceOptionDto>)getChoiceValueMap().get(labelId);
			if (choices != null) {
				return choices.get(id);
			}
		}
		return null;
	}

	/**
	 * Returns null for a null or empty array. Names without a matching choice are dropped
	 * silently, so the result can be an empty list.
	 */
	private List<TrackerChoiceOptionDto> convertToChoiceField(Integer labelId, String[] value) {
		List<TrackerChoiceOptionDto> list = null;
		if (value != null && value.length > 0) {
			list = new ArrayList<TrackerChoiceOptionDto>(value.length);
			for (int i = 0; i < value.length; i++) {
				TrackerChoiceOptionDto choice = getChoice(labelId, value[i]);
				if (choice != null) {
					list.add(choice);
				}
			}
		}
		return list;
	}

	/**
	 * Produces the names the page shows as selected, not the ids. A NamedDto with a non-blank name
	 * supplies its own name; otherwise the choice is found by id. Entries with a null id are
	 * skipped. An empty result becomes {"NULL"}, so the "none" option is selected.
	 */
	private String[] convertToChoiceFieldIds(Integer label_id, List<? extends IdentifiableDto> items) {
		if (items == null || items.isEmpty()) {
			return new String[] { "NULL" };
		}

		List<String> ids = new ArrayList<String>(items.size());
		for (IdentifiableDto dto : items) {
			if (dto == null || dto.getId() == null) {
				continue;
			}
			if(dto instanceof NamedDto) {
				NamedDto named = (NamedDto)dto;
				if (StringUtils.isNotBlank(named.getName())) {
					ids.add(named.getName());
					continue;
				}
			}
			TrackerChoiceOptionDto choice = getChoice(label_id, dto.getId());
			if (choice != null) {
				ids.add(choice.getName());
			}
		}

		if (ids.isEmpty()) {
			ids.add("NULL");
		}

		return ids.toArray(new String[ids.size()]);
	}

	/**
	 * Sets the TrackerChoiceOptionDto objects in the issue according to the submitted field values.
	 * @see com.oblavel.codebeamer.servlet.bugs.TrackerBrowseForm#setChoiceFieldValues(java.lang.String, java.lang.String[])
	 */
	@Override
	public void setChoiceFieldValues(String fieldId, String[] values) {
		if (fieldId != null) {
			Integer labelId = Integer.valueOf(fieldId);
			List<TrackerChoiceOptionDto> list = convertToChoiceField(labelId, values);
			// Foreign-key labels hold a single option, so only the first matched choice is kept.
			// For example, {"High","Bogus"} gives [High], and the field is set to High. Other
			// labels receive the whole list, which may be null.
			if (TrackerLayoutLabelDto.isForeignKey(labelId.intValue())) {
				TrackerLayoutLabelDto.setValue(trackerItem, labelId.intValue(),
											   list != null && !list.isEmpty() ? list.get(0) : null);
			} else {
				TrackerLayoutLabelDto.setValue(trackerItem, labelId.intValue(), list);
			}
		}

	}

	/**
	 * @see com.oblavel.codebeamer.servlet.bugs.TrackerBrowseForm#getChoiceFieldValues(java.lang.String)
	 */
	@Override
	public String[] getChoiceFieldValues(String fieldId) {
		String[] values = null;
		if (fieldId != null) {
			Integer labelId = Integer.valueOf(fieldId);
			List<? extends IdentifiableDto> list = null;

			//the status and priority single choices are handled separately
			if (labelId.intValue() == 7) {
				if (trackerItem.getStatus() != null && trackerItem.getStatus().getId() != null) {
					list = PersistenceUtils.createSingleItemList(trackerItem.getStatus());
				}
			} else if (labelId.intValue() == 2) {
				if (trackerItem.getNamedPriority() != null && trackerItem.getNamedPriority().getId() != null) {
					list = PersistenceUtils.createSingleItemList(trackerItem.getNamedPriority());
				}
			} else {
				list = (List<? extends IdentifiableDto>)TrackerLayoutLabelDto.getValue(getTrackerItem(), labelId.intValue());
			}
			values = convertToChoiceFieldIds(labelId, list);
		}
		return values;
	}

	/**
	 * Keeps the trimmed raw text, then converts it by input type: 1 and 2 are parsed as numbers, 3
	 * as a date, 4 as a Boolean, and anything else stays a string. The "NULL" placeholder and
	 * empty input clear the field. A label missing from the layout is only logged, and failures in
	 * setValue are logged rather than thrown, so validation sees whatever value the item keeps.
	 */
	public void setCustomFieldValue(String key, Object object) {
		Integer labelId = Integer.valueOf(key);
		String value = object != null
						? StringUtils.trimToNull(object.toString())
						: null;
		numericInputValues.put(labelId, value);

		TrackerLayoutLabelDto field = getLayout().getField(labelId);
		if (field == null) {
			log.warn("Label (id: " + labelId + ") not accessible in tracker (id: " + getTracker_id() + ")");
		} else {
			if (value != null) {
				if ("NULL".equals(value)) {
					object = null;
				} else {
					switch (field.getInputType()) {
						case 1:
							object = parseNumber(value);
							break;
						case 2:
							object = parseNumber(value);
							break;
						case 3:
							object = parseDate(value);
							break;
						case 4:
							object = Boolean.valueOf(value);
							break;
						default:
							object = value;
						break;
					}
				}
			} else {
				object = null;
			}
			try {
				field.setValue(trackerItem, object);
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Raw submitted text wins. Otherwise numbers are formatted, with decimals when the input type
	 * is 2, and dates use formatDate. If an exception occurs it is logged, and the value obtained
	 * so far is returned.
	 */
	public Object getCustomFieldValue(String key) {
		Integer labelId = Integer.valueOf(key);
		Object value = numericInputValues.get(labelId);
		if (value != null) {
			return value;
		}
		try {
			TrackerLayoutLabelDto field = getLayout().getField(labelId);
			if (field != null) {
				value = field.getValue(getTrackerItem());
				if (value != null) {
					if (value instanceof Number) {
						value = formatNumber(field, (Number)value, field.getInputType() == 2);
					} else if (value instanceof Date) {
						value = formatDate((Date)value);
					}
				}
			}
		}
		catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
		return value;
	}

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// The superclass reset runs first, because the tracker and layout state it prepares are
		// read below.
		super.reset(mapping, request);
		this.locale = request.getLocale();

		this.integerFormat = NumberFormat.getIntegerInstance(locale);

		this.groupedDecimalFormat = NumberFormat.getNumberInstance(locale);
		this.groupedDecimalFormat.setMinimumFractionDigits(2);
		this.groupedDecimalFormat.setMaximumFractionDigits(6);

		this.nogroupDecimalFormat = NumberFormat.getNumberInstance(locale);
		this.nogroupDecimalFormat.setMinimumFractionDigits(2);
		this.nogroupDecimalFormat.setMaximumFractionDigits(6);
		this.nogroupDecimalFormat.setGroupingUsed(false);

		this.durationFormat = new DurationFormat();

		// Association inputs and raw field text are per-request and must not leak from an earlier
		// submit.
		this.associationType = null;
		this.association = null;
		this.associationComment = null;
		this.numericInputValues.clear();

		changingTrackerSubmit = false;
		//use the allowedTrackersConfig that was dropped into session
		AllowedTrackersConfig cfg = (AllowedTrackersConfig)request.getSession().getAttribute(SESSION_ATTRIBUTE_ALLOWED_TRACKER_CONFIG);
		if (cfg != null) {
			log.info("Using AllowedFilterConfig arrived in session: " + cfg);
			allowedTrackersConfig = cfg;
			// Removing the attribute makes the session-supplied config apply to one request only.
			request.getSession().removeAttribute(SESSION_ATTRIBUTE_ALLOWED_TRACKER_CONFIG);
		} else {
			// Without a session config, trackers are limited to the current project only when a
			// tracker is already known. CTIMode can override these flags afterwards.
			allowedTrackersConfig.setShowOnlyCurrentProjectsTracker(tracker != null);
			allowedTrackersConfig.setShowOnlyTrackersWithWritableOwner(false);
			setProj_id(NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("proj_id"))));
			setCTIMode(request.getParameter("CTIMode"));
		}

		// In this branch the item gets no task, transition or reference loading. Only
		// processRequest below still runs.
		if (insertAnyField) {
			setTrackerItem(new TrackerItemDto());
		} else {
			String defaultOwner = request.getParameter(PARAM_DEFAULT_OWNER);
			UserDto supervisor = StringUtils.isNotBlank(defaultOwner) ? Acl.findUser(defaultOwner) : null;

			// either a new item added in the selected tracker, or an existing item is being edited/transited
			if (tracker == null) {
				trackers = allowedTrackersConfig.findTrackers(getUser(), tracker, supervisor);
				// With no allowed tracker, reset returns early. trackerItem stays unset,
				// processRequest is skipped, and validate reports the missing permission.
				if (trackers == null || trackers.size() <= 0) {
					return;
				}

				// The first allowed tracker becomes the default selection, and its id is exposed
				// to the page.
				tracker = trackers.get(0);
				request.setAttribute("tracker_id", tracker.getId());
			} else {
				setProj_id(tracker.getProject().getId());
			}

			String task_id = request.getParameter("task_id");
			if (StringUtils.isNotBlank(task_id)) {
				// The form works on item.clone() rather than on the object the DAO returned. If
				// the lookup gives null, a new item is used and only the tracker is taken from the
				// item's id.
				TrackerItemDto item = trackerItemDao.findById(user, Integer.valueOf(task_id));
				if (item == null) {
					setTrackerItem(new TrackerItemDto());
					TrackerDto trc = trackerDao.findByItemId(Integer.valueOf(task_id));
					if (trc != null) {
						setTracker_id(trc.getId().toString());
					}
				} else {
					setTrackerItem(item.clone());
					request.setAttribute("isItemClosed", item.isClosed());
					setTracker_id(item.getTracker().getId().toString());
				}
			} else {
				//creating a new task
				setTrackerItem(new TrackerItemDto());
				// Missing or non-numeric values default to -1, so only positive ids create a
				// subtask.
				int parentId = NumberUtils.toInt(request.getParameter("parent_id"), -1);
				if (parentId > 0) {
					//creating a subtask
					trackerItem.setParent(trackerItemDao.findById(user, Integer.valueOf(parentId)));
				}
				if (supervisor != null) {
					trackerItem.setSupervisors(PersistenceUtils.createSingleItemList(supervisor));
					setReferrerUrl("/userdata.do?user_id=" + supervisor.getId());
				}
			}

			int transition_id = NumberUtils.toInt(request.getParameter("transition_id"), -1);
			// Non-positive ids become null, and setTransition_id also drops a layout cached for a
			// different transition.
			setTransition_id(transition_id > 0 ? new Integer(transition_id) : null);

			if (transitionId != null) {
				try {
					// Any failure while resolving the transition is swallowed, and the form falls
					// back to plain editing.
					transition = trackerItemManager.getTransition(user, trackerItem, transitionId);
				} catch (Throwable ex) {
					transition = null;
				}
			} else if (trackerItem.getId() == null) {
				// A new item with exactly one available initial transition gets that transition
				// automatically. With zero or several, none is chosen.
				List<WorkflowTransitionDto> initialTransitions = trackerItemManager.getAvailableTransitions(user, trackerItem);
				if (initialTransitions != null && initialTransitions.size() == 1){
					transition = initialTransitions.get(0);
				}
			}

			String transitionName = null;
			if (transition != null) {
				transitionId = transition.getId();
				transitionName = transition.getName();
			} else {
				transitionId = null;
				// Without a transition, the page is labelled "New" or "Edit" depending on whether
				// the item has an id.
				transitionName = trackerItem.getId() == null ? "New" : "Edit";
			}
			request.setAttribute("transitionName", transitionName);

			// Defaults are applied only to new items or on a transition, so a plain edit keeps the
			// stored values.
			if (trackerItem.getId() == null || transition != null) {
				trackerItemManager.initialize(user, trackerItem, getLayoutList(), transition);
			}
			referenceHandlerSupport.loadReferencesFromTrackerItem(trackerItem.getTracker().getId(), trackerItem, getLayoutList(), null);
			populateRequest(request);
		}

		// Runs in both branches, but not after the early return above.
		referenceHandlerSupport.processRequest(request);
	}

	/**
	 * && binds tighter than ||, so this means: a new item in a writable tracker, or a writable
	 * existing item.
	 */
	public boolean isWritable() {
		return getTask_id() == null && tracker != null && tracker.isWritable()
				|| trackerItem != null && trackerItem.isWritable();
	}

	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		ActionErrors errors = super.validate(mapping, request);

		// Non-POST requests are rejected before anything else, so a GET never writes references or
		// produces field errors.
		if (!request.getMethod().equalsIgnoreCase("POST")) {
			String msg = "The method was <" + request.getMethod() + "> instead of POST.";
			log.warn(msg);
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("errors.message", msg));
			return errors;
		}

		// The message mentions the writable-owner restriction when that filter was active.
		if (tracker == null) {
			String msg = "The user <" + user + "> has no 'Add Issue' permission in any tracker";
			if (allowedTrackersConfig.isShowOnlyTrackersWithWritableOwner()) {
				msg += " with editable 'Owner/Supervisors' field";
			}
			log.info(msg);
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("errors.message", msg));
			return errors;
		}

		if (!isChangingTracker()) {
			// References are copied into the item before validation, so dynamic-choice fields can
			// be checked against their current values.
			saveReferencesToTrackerItem(request, trackerItem);
			validateParameters(errors);
		}

		return errors;
	}

	/**
	 * Populate the request with helper variables.
	 */
	public void populateRequest(HttpServletRequest request) {
		// Assumes the request principal is a UserDto. The permission flags are read by the page.
		EntityCache cache = EntityCache.getInstance((UserDto)request.getUserPrincipal());
		Set<String> trackerPerms = cache.getUserPermissions(EntityCache.TRACKER_TYPE, tracker.getId());
		request.setAttribute("canSubmitNew", trackerPerms.contains("issue_add"));
		request.setAttribute("canViewComment", trackerPerms.contains("issue_comment_view"));
		request.setAttribute("canInsertComment", trackerPerms.contains("issue_comment_add"));
		request.setAttribute("canAddAttachment", trackerPerms.contains("issue_attachment_add"));
		Set<String> projectPerms = cache.getUserPermissions(EntityCache.PROJECT_TYPE, tracker.getProject().getId());
		request.setAttribute("canConfigChoiceList", projectPerms.contains("tracker_admin"));
	}

	protected String getFieldTypeError(TrackerLayoutLabelDto field) {
		switch (field.getInputType()) {
			case 1:
				return "errors.integer";
			case 2:
				return "errors.invalid.decimal";
			case 3:
				return "errors.date";
		}
		return "errors.value";
	}

	/**
	 * A value counts as empty when it is "NULL" or compares equal to null. If it is empty but
	 * non-blank raw text was submitted, the text failed to parse and a type error is reported.
	 * Otherwise only a required field is flagged. Non-empty values are checked against the decoded
	 * min and max; for example, a max of "100" with a value of 150 gives errors.invalid_max_value.
	 * Min and max strings that cannot be decoded are logged and ignored.
	 */
	protected void validateField(ActionErrors errors, TrackerLayoutLabelDto field, Object value) {
		String label = field.getLabelWithoutBR();
		boolean empty = "NULL".equals(value) || DtoComparator.IgnoreCase.compare(value, null) == 0;
		if (empty) {
			String strval = numericInputValues.get(field.getId());
			if (StringUtils.isNotBlank(strval) && !"NULL".equals(strval)){
				log.info("Field <" + label + "> (" + field.getId() + ") has invalid value <" + strval + ">");
				errors.add(label, new ActionMessage(getFieldTypeError(field), "\"" + label + "\""));
			} else if (Boolean.TRUE.equals(field.getRequired())) {
				log.info("Field <" + label + "> (" + field.getId() + ") is required but is empty <" + value + ">");
				errors.add(label, new ActionMessage("errors.required", "\"" + label + "\""));
			}
		} else if (!getTrackerItem().isAggregated()) {
			// aggregated values are not validated against the min and/or max value

			if (StringUtils.isNotBlank(field.getMinValue())) {
				try {
					Comparable minValue = TrackerLayoutLabelDto.decodeString(field.getMinValue(), field.getInputType());
					if (minValue.compareTo(value) > 0) {
						errors.add(label, new ActionMessage("errors.invalid_min_value", label, field.getMinValue()));
					}
				} catch (Throwable ex) {
					log.warn("Field <" + label + "> (" + field.getId() + ") has invalid minimum value <" + field.getMinValue() + ">", ex);
				}
			}

			if (StringUtils.isNotBlank(field.getMaxValue())) {
				try {
					Comparable maxValue = TrackerLayoutLabelDto.decodeString(field.getMaxValue(), field.getInputType());
					if (maxValue.compareTo(value) < 0) {
						errors.add(label, new ActionMessage("errors.invalid_max_value", label, field.getMaxValue()));
					}
				} catch (Throwable ex) {
					log.warn("Field <" + label + "> (" + field.getId() + ") has invalid maximum value <" + field.getMaxValue() + ">", ex);
				}
			}

		}
	}

	protected void validateParameters(ActionErrors errors) {
		boolean endDateValidated = false;
		for (TrackerLayoutLabelDto field : getLayoutList()) {
			// Fields that are neither visible nor editable are not validated at all.
			if (Boolean.TRUE.equals(field.getVisible()) || Boolean.TRUE.equals(field.getEditable())) {
				Object value = null;
				if(field.isDynamicChoice()) {
					value = referenceHandlerSupport.getCurrentValue(getTracker().getId(),field.getId());
				} else {
					value = field.getValue(getTrackerItem());
				}

				validateField(errors, field, value);
				// Only when field 9 has been validated is the start-before-end check below
				// applied.
				if (field.getId().equals(9)) {
					endDateValidated = true;
				}
			}
		}
		// The check runs only when no other error exists, so a date that failed to parse does not
		// also cause an ordering error.
		if (errors.isEmpty() && endDateValidated) {
			Date startDateValue = trackerItem.getStartDate();
			Date closeDateValue = trackerItem.getEndDate();
			if (startDateValue != null && closeDateValue != null) {
				if (startDateValue.after(closeDateValue)) {
					errors.add("startDate", new ActionMessage("errors.start.close.date"));
				}
			}
		}
	}

	public boolean isSubmitted() {
		return submitted;
	}

	public void setSubmitted(boolean submitted) {
		this.submitted = submitted;
	}

	public TrackerItemDto getTrackerItem() {
		return trackerItem;
	}

	/**
	 * New items take the form's current tracker and the "W" format, so reset must choose the
	 * tracker before creating the item. Items with an id are left unchanged.
	 */
	public void setTrackerItem(TrackerItemDto trackerItem) {
		if (trackerItem != null && trackerItem.getId() == null) {
			trackerItem.setTracker(getTracker());
			trackerItem.setDescriptionFormat("W");
		}
		this.trackerItem = trackerItem;
	}

	public Integer getTransition_id() {
		return transitionId;
	}

	/**
	 * Sets the transition id.
	 */
	public void setTransition_id(Integer id) {
		// Zero and negative ids are treated as no transition.
		if (id != null && id <= 0) {
			id = null;
		}
		if (IdentifiableDto.compareInteger(transitionId, id) != 0) {
			// A layout already cached for a different transition would be stale. In development
			// mode this fails fast; otherwise the layout and transition are dropped so the next
			// getLayout rebuilds them.
			if (layout != null) {
				String msg = "The transitionId has been cached for transitionId=" + transitionId + ", but transitionId changes to:" + id;
				if (Config.isDevelopmentMode()) {
					throw new AssertionError(msg);
				} else {
					log.warn(msg + ", expiring cached layout.");
					layout = null;
					transition = null;
				}
			}
		}
		transitionId = id;
	}

	/**
	 * Returns the workflow transition this form has been opened for, or null if this form has been opened for an "editing" transition, or
	 * the user has not specified any valid "Transition ID" parameter.
	 */
	public WorkflowTransitionDto getTransition() {
		return transition;
	}

	/**
	 * Returns the layout of the tracker this form was opened for according to the status field value of the item
	 * or the transition.
	 */
	@Override
	public TrackerLayoutDto getLayout() {
		// The layout is built once per form. It follows the transition when there is one;
		// otherwise it follows the item's status, and that status is passed only for category or
		// workflow trackers.
		if (layout == null) {
			if (getTransition() != null) {
				layout = trackerManager.findTrackerLayoutByTrackerAndTransition(user, tracker.getId(), getTransition(), getFieldVisibility());
			} else {
				Integer status = trackerItem != null && trackerItem.getStatus() != null ? trackerItem.getStatus().getId() : null;
				layout = trackerManager.findTrackerLayoutByTrackerAndStatus(user, tracker.getId(), tracker.isCategory() || tracker.isUsingWorkflow() ? status : null, getFieldVisibility());
			}

			// For existing items, an editable field the user cannot write is copied and marked
			// read-only, so the field object obtained from the tracker manager is not changed.
			if (layout != null && trackerItem != null && trackerItem.getId() != null) {
				// wrap existing non-readonly fields into read-only fields if the current trackerItem field is not writable for the user
				List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(layout.getFields().size());
				for (TrackerLayoutLabelDto field: layout.getFields()) {
					if (Boolean.TRUE.equals(field.getEditable()) && !field.isAccessible(trackerItem, true)) {
						field = new TrackerLayoutLabelDto(field);
						field.setEditable(Boolean.FALSE);
					}
					fields.add(field);
				}
				layout = new TrackerLayoutDto(tracker, fields);
			}
		}
		return layout;
	}

	/**
	 * @return the association
	 */
	public String getAssociation() {
		return association;
	}

	/**
	 * @param association the association to set
	 */
	public void setAssociation(String association) {
		this.association = association;
	}


	/**
	 * @return the associationTypes
	 */
	public List<LabelValueBean> getAssociationTypes() {
		// Built on first call from all association types, with the type name as the label and the
		// id as the value.
		if(associationTypes == null){
			associationTypes = new ArrayList<LabelValueBean>();
			List<AssociationTypeDto> associationTypeList = AssociationDaoImpl.getInstance().findTypes();
			for (AssociationTypeDto type : associationTypeList) {
				associationTypes.add(new LabelValueBean(type.getName(), type.getId().toString()));
			}
		}
		return associationTypes;
	}

	/**
	 * @return the associationType
	 */
	public String getAssociationType() {
		return associationType;
	}

	/**
	 * @param associationType the associationType to set
	 */
	public void setAssociationType(String associationType) {
		this.associationType = associationType;
	}

	/**
	 * @param associationTypes the associationTypes to set
	 */
	public void setAssociationTypes(List<LabelValueBean> associationTypes) {
		this.associationTypes = associationTypes;
	}


	/**
	 * @return the associationComment
	 */
	public String getAssociationComment() {
		return associationComment;
	}

	/**
	 * @param associationComment the associationComment to set
	 */
	public void setAssociationComment(String associationComment) {
		this.associationComment = associationComment;
	}


	/**
	 * Formats the value stored in the specified field to a string
	 * by using the user's locale.
	 */
	protected String formatNumber(TrackerLayoutLabelDto field, Number number, boolean decimal) {
		String string = null;
		if (number != null) {
			if (decimal) {
				if (field != null && Boolean.TRUE.equals(field.getMultipleSelection())) {
					string = groupedDecimalFormat.format(number);
				} else {
					string = nogroupDecimalFormat.format(number);
				}
			} else if (field != null && Boolean.TRUE.equals(field.getMultipleSelection())) {
				string = integerFormat.format(number);
			} else {
				string = number.toString();
			}
		}
		return string;
	}

	/**
	 * Every numeric type is parsed with groupedDecimalFormat. The ParsePosition check rejects
	 * trailing text: "12abc" stops at index 2 and yields null instead of 12.
	 */
	private Number parseNumber(String str) {
		Number value = null;
		if ((str = StringUtils.trimToNull(str)) != null) {
			try {
				ParsePosition pos = new ParsePosition(0);
				value = groupedDecimalFormat.parse(str, pos);
				if(pos.getIndex() != str.length()){
					log.warn("Cannot parse value <" + str + "> as number");
					value = null;
				}
			} catch (Exception ex) {
				log.warn("Cannot parse value <" + str + "> as number: " + ex.getMessage());
			}
		}
		return value;
	}

	/**
	 * Formats a duration value as a duration string or as a plain decimal number, depending on the field.
	 */
	protected String formatDuration(TrackerLayoutLabelDto field, Number duration) {
		String string = null;
		if (duration != null) {
			if (field != null && Boolean.TRUE.equals(field.getMultipleSelection())) {
				string = durationFormat.format(duration);
			} else {
				string = nogroupDecimalFormat.format(duration);
			}
		}
		return string;
	}

	/**
	 * Parses a duration string (like 15:35) or a plain number back to a Number representing a duration.
	 */
	protected Number parseDuration(String str) {
		Number value = null;
		if ((str != null) && (str.indexOf(':') > 0)) {
			try {
				value = durationFormat.parse(str);
			} catch (Exception ex) {
				log.warn("Cannot parse value <" + str + "> as duration: " + ex.getMessage());
			}
		} else {
			value = parseNumber(str);
		}
		return value;
	}

	/**
	 * Parsing is delegated to FancyDate with the current user.
	 */
	protected Date parseDate(String string) {
		Date date = FancyDate.getInstance(string, getUser());
		return date;
	}

	/**
	 * Formats the specified date to a string by using the pattern yyyy-MM-dd HH:mm
	 */
	protected String formatDate(Date date) {
		// Uses the user's time zone. Without a user, null is passed as the zone.
		String string = null;
		if (date != null) {
			UserDto usr = getUser();
			FastDateFormat df = FastDateFormat.getInstance(DATETIME_FORMAT, usr != null ? usr.getTimeZone() : null);
			string = df.format(date);
		}
		return string;
	}

	public boolean isChangingTracker() {
		return changingTrackerSubmit;
	}

	/**
	 * Always renders empty, so a tracker switch is signalled only when the page explicitly posts
	 * "true".
	 */
	public String getChangingTrackerSubmit() {
		return null;
	}

	public void setChangingTrackerSubmit(String value) {
		// Any value other than exactly "true", including null, means this is not a tracker switch.
		changingTrackerSubmit = "true".equals(value);
	}

	/**
	 * The project id lives only in allowedTrackersConfig, so replacing that config also replaces
	 * the project id.
	 */
	public void setProj_id(Integer proj_id) {
		allowedTrackersConfig.setProj_id(proj_id);
	}

	public Integer getProj_id() {
		return allowedTrackersConfig.getProj_id();
	}

	public String getCTIMode() {
		return CTIMode;
	}

	/**
	 * A blank mode leaves the flags unchanged. "true" lists trackers from all projects but only
	 * those with a writable owner field. Any other non-blank text, such as "yes", limits the list
	 * to the current project with no owner restriction.
	 */
	public void setCTIMode(String mode) {
		this.CTIMode = mode;
		if (StringUtils.isNotBlank(mode)) {
			boolean ctiMode = Boolean.valueOf(mode);
			allowedTrackersConfig.setShowOnlyCurrentProjectsTracker(!ctiMode);
			allowedTrackersConfig.setShowOnlyTrackersWithWritableOwner(ctiMode);
		}
	}

	public AllowedTrackersConfig getAllowedTrackersConfig() {
		return allowedTrackersConfig;
	}

	public void setAllowedTrackersConfig(AllowedTrackersConfig allowedTrackersConfig) {
		this.allowedTrackersConfig = allowedTrackersConfig;
	}

	/**
	 * Built lazily. A single UserDto supervisor on the item narrows the search, and any other
	 * supervisor list is ignored. This needs trackerItem to be set.
	 */
	public List<TrackerDto> getTrackers() {
		if (trackers == null) {
			UserDto supervisor = null;
			if (trackerItem.getSupervisors() != null && trackerItem.getSupervisors().size() == 1
					&& (trackerItem.getSupervisors().get(0) instanceof UserDto)) {
				supervisor = (UserDto)trackerItem.getSupervisors().get(0);
			}
			trackers = allowedTrackersConfig.findTrackers(getUser(), tracker, supervisor);
		}
		return trackers;
	}

	/**
	 * Returns the allowed trackers as label-value pairs, with the project name prepended
	 * unless only the current project's trackers are shown.
	 */
	@Override
	protected List<LabelValueBean> createTrackerList() {
		List<TrackerDto> trks = getTrackers();
		List<LabelValueBean> list = new ArrayList<LabelValueBean>(trks.size());
		for (TrackerDto trk: trks) {
			String name = trk.getName();
			// Outside current-project mode, names get the project name as a prefix, so trackers
			// from different projects can be told apart.
			if (!allowedTrackersConfig.isShowOnlyCurrentProjectsTracker()) {
				name = trk.getProject().getName() + " - " + trk.getName();
			}
			list.add(new LabelValueBean(name, trk.getId().toString()));
		}
		return list;
	}

	public String getParent_id() {
		return parent_id;
	}

	public void setParent_id(String parent_id) {
		// "-1" is the same "no parent" default that reset uses for parent_id.
		if ("-1".equals(parent_id)) {
			parent_id = null;
		}
		this.parent_id = parent_id;
	}

	/**
	 * Returns the parent task specified by the parent_id, or null if no subtask is being created
	 * or the parent_id is not a valid number.
	 */
	public TrackerItemDto getParentTask() {
		// The parent is fetched again on each call. A parent_id that does not parse, such as " ",
		// gives null instead of an exception.
		if (isCreatingSubTask()) {
			try {
				return trackerItemDao.findById(user, Integer.valueOf(getParent_id()));
			} catch (NumberFormatException nfe) {
				// the parameter cannot be parsed as Integer
			}
		}
		return null;
	}

	/**
	 * Returns true if the item will be created as a subtask, that is, a parent_id has been specified.
	 */
	public boolean isCreatingSubTask() {
		// Uses isEmpty, not isBlank, so whitespace counts as a parent id.
		return !StringUtils.isEmpty(parent_id);
	}

	protected void saveReferencesToTrackerItem(HttpServletRequest request, TrackerItemDto targetTrackerItem) {
		// The checked exception is wrapped in a runtime exception, so validate can call this
		// without declaring it.
		try {
			Integer trackerId = getTracker().getId();
			referenceHandlerSupport.saveReferencesToTrackerItem(request, trackerId, targetTrackerItem, getLayoutList());
		} catch (CodebeamerException ex) {
			throw new CodebeamerRuntimeException(ex);
		}
	}

}
