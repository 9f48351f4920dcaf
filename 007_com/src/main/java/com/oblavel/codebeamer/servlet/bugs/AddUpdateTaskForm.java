/*
 * Backs the form for creating or editing one tracker item through a workflow transition. reset()
 * builds the working item for each request: it loads it from the task_id parameter, or starts a
 * new item with a parent, owner or source item taken from the request, then picks a transition and
 * fills request attributes. During binding, the setters turn submitted strings into typed values
 * on that item and keep the raw text plus any parse failures. validate() then reports those
 * failures and the field constraints. The getters format the item for display but prefer the raw
 * text, so a rejected entry is shown again as typed. reset must run before binding because it
 * creates the item the setters write into and clears the error maps.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.google.common.base.Predicates;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.bugs.TimeRecordingController;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.persistence.dao.impl.AssociationDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.Position;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.struts.LabelValueBean;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.utils.DurationFormat;
import com.oblavel.codebeamer.utils.FancyDate;
import com.oblavel.codebeamer.wiki.AttachmentsRelinkingWikiMarkupRewriter;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class AddUpdateTaskForm extends TrackerBrowseForm {
	private static final Logger log = Logger.getLogger(AddUpdateTaskForm.class);

	public static final String PARAM_DEFAULT_OWNER  = "defaultOwner";
	public static final String PARAM_DEFAULT_TRACKER = "defaultTracker";
	public static final String SESSION_ATTRIBUTE_ALLOWED_TRACKER_CONFIG = "SESSION_ATTRIBUTE_ALLOWED_TRACKER_CONFIG";

	protected static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm";
	/**
	 * Field id 7 as a string, because getChoiceOptions receives field ids as request strings.
	 */
	protected static final String STATUS_FIELD = String.valueOf(7);
	/**
	 * A '#' followed by exactly six hex digits; matches() needs the whole string, so "#A1B2C3"
	 * passes while "#fff" fails.
	 */
	private static final Pattern COLOR_PATTERN = Pattern.compile("#[0-9a-fA-F]{6}");

	/**
	 * The item exactly as stored, loaded in reset; form values go into the clone in trackerItem,
	 * so access checks and the layout lookup use this one when it exists.
	 */
	private TrackerItemDto origItem     = null;

	private TrackerItemDto trackerItem  = null;
	private WorkflowTransitionDto transition = null;
	private Integer transitionId      = null;

	/**
	 * Raw submitted text per field id, kept so getters can show unparsable input again and
	 * validation can tell a bad entry from an empty one. Keys 10 and 11 hold the estimated and
	 * spent duration input.
	 */
	@SuppressWarnings("unchecked")
	private Map<Integer, String> numericInputValues = new HashMap<Integer, String>();

	private boolean submitted  = false;

	/**
	 * Defaults to "W", the same format code setTrackerItem gives new items and getWikiTextFormat
	 * returns.
	 */
	private String comment_format = "W";
	private String comment   = null;
	private String visibility  = null;
	private String association = null;
	private String associationType = null;
	private String associationComment = null;
	private List<LabelValueBean> associationTypes = null;

	private NumberFormat integerFormat;
	private NumberFormat groupedDecimalFormat;
	private NumberFormat nogroupDecimalFormat;
	private DurationFormat durationFormat;
	private TrackerSimpleLayoutDecorator decorator;

	/**
	 * Per-field access caches filled lazily by getReadable and getEditable and dropped in reset.
	 */
	private transient Map<Integer, Boolean> readable = null;
	protected transient Map<Integer, Boolean> editable = null;

	/**
	 * Text that parseDate rejected, keyed by field id; the date getters return it instead of a
	 * formatted date, and validateParameters turns it into a detailed error.
	 */
	private transient Map<Integer, String> dateParsingErrors;
	/**
	 * Values rejected by the color check in setCustomFieldValue, keyed by field id, read by
	 * validateParameters.
	 */
	private transient Map<Integer, String> customFieldParsingErrors;

	/**
	 * With insertAnyField false, reset loads or creates the item from request parameters; the maps
	 * are built here once because reset only clears them.
	 */
	public AddUpdateTaskForm() {
		insertAnyField = false;
		dateParsingErrors = new HashMap<Integer, String>();
		customFieldParsingErrors = new HashMap<Integer, String>();
	}

	/**
	 * @param id the task_id to set
	 */
	public void setTask_id(String id) {
		// Keeps the existing DTO when the id is the same, so values already bound in this request
		// are not lost; non-numeric text makes Integer.valueOf throw NumberFormatException.
		if (StringUtils.isNotBlank(id)) {
			Integer taskId = Integer.valueOf(id);
			if (trackerItem == null || !taskId.equals(trackerItem.getId())) {
				trackerItem = new TrackerItemDto(taskId);
			}
		} else {
			trackerItem = null;
		}
	}

	public String getTask_id() {
		String id = (getTrackerItem() != null && getTrackerItem().getId() != null) ? getTrackerItem().getId().toString() : null;
		return id;
	}

	/**
	 * @param f the descriptionFormat to set
	 */
	public void setDescriptionFormat(String f) {
		// Needs a working item, so it only works after reset or setTask_id has created one.
		getTrackerItem().setDescriptionFormat(StringUtils.trimToEmpty(f));
	}

	public String getDescriptionFormat() {
		// Reads through the layout field when the layout has one, so any value logic the field
		// applies is used; otherwise falls back to the plain DTO getter.
		TrackerLayoutLabelDto field = getLayout().getField(TrackerLayoutLabelDto.DESCRIPTION_FORMAT_ID);
		if (field != null) {
			return (String) field.getValue(getTrackerItem());
		}
		return getTrackerItem().getDescriptionFormat();
	}

	/**
	* @param f the commentFormat to set
	*/
	public void setCommentFormat(String f) {
		comment_format = StringUtils.trimToEmpty(f);
	}

	public String getCommentFormat() {
		return comment_format;
	}

	/**
	 * @return the comment
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * @param c the comment to set
	 */
	public void setComment(String c) {
		comment = StringUtils.trimToNull(c);
	}

	/**
	 * @param s the summary to set
	 */
	public void setSummary(String s) {
		getTrackerItem().setName(StringUtils.trimToEmpty(s));
	}

	/**
	 * @return the summary
	 */
	public String getSummary() {
		// Same layout-first read as getDescriptionFormat, here for the name field.
		TrackerLayoutLabelDto field = getLayout().getField(TrackerLayoutLabelDto.NAME_LABEL_ID);
		if (field != null) {
			return (String) field.getValue(getTrackerItem());
		}
		return getTrackerItem().getName();
	}

	/**
	 * @param s the details to set
	 */
	public void setDetails(String s) {
		getTrackerItem().setDescription(StringUtils.trimToNull(s));
	}

	/**
	 * @return the details
	 */
	public String getDetails() {
		// Same layout-first read, for the description field.
		TrackerLayoutLabelDto field = getLayout().getField(TrackerLayoutLabelDto.DESCRIPTION_LABEL_ID);
		if (field != null) {
			return (String) field.getValue(getTrackerItem());
		}
		return getTrackerItem().getDescription();
	}

	/**
	* @param s the start date to set
	*/
	public void setStartDate(String s) {
		// Blank input clears the date without an error, but non-blank text that cannot be parsed
		// is recorded under key 8 while the item's start date becomes null.
		Date date = parseDate(s);
		if (date == null && StringUtils.isNotBlank(s)) {
			dateParsingErrors.put(8, s);
		}
		getTrackerItem().setStartDate(date);
	}

	/**
	* @return the start date
	*/
	public String getStartDate() {
		String result;

		// Returns the rejected text if there is one, so the user sees what they typed rather than
		// an empty box.
		if (dateParsingErrors.containsKey(8)) {
			result = dateParsingErrors.get(8);
		}  else {
			result = formatDate(getTrackerItem().getStartDate());
		}

		return result;
	}

	/**
	* @param s the close date to set
	*/
	public void setCloseDate(String s) {
		// Same handling as setStartDate, using key 9 and the item's end date.
		Date date = parseDate(s);
		if (date == null && StringUtils.isNotBlank(s)) {
			dateParsingErrors.put(9, s);
		}
		getTrackerItem().setEndDate(date);
	}

	/**
	 * @return the close date
	 */
	public String getCloseDate() {
		String result;

		if (dateParsingErrors.containsKey(9)) {
			result = dateParsingErrors.get(9);
		}  else {
			result = formatDate(getTrackerItem().getEndDate());
		}

		return result;
	}

	/**
	 * @param storyPointsStr - story points.
	 */
	public void setStoryPoints(String storyPointsStr) {
		Integer storyPoints = null;
		// isNumeric accepts digits only, so "-3" or "2.5" quietly become null; a digit string
		// beyond int range makes Integer.valueOf throw.
		if (StringUtils.isNotBlank(storyPointsStr) && StringUtils.isNumeric(storyPointsStr)) {
			storyPoints = Integer.valueOf(storyPointsStr);
		}
		getTrackerItem().setStoryPoints(storyPoints);
	}

	/**
	 * @return story points
	 */
	public String getStoryPoints() {
		Integer storyPoints = getTrackerItem().getStoryPoints();
		return (storyPoints != null) ? storyPoints.toString() : "";
	}

	/**
	 * @param duration the estimatedMillis to set
	 */
	public void setEstimatedMillis(String duration) throws ParseException {
		// The raw text is stored before parsing, so getEstimatedMillis can show it even when
		// parseDuration throws ParseException.
		numericInputValues.put(10, duration);
		getTrackerItem().setEstimatedMillis(parseDuration(duration));
	}

	/**
	 * @return the estimatedMillis
	 */
	public String getEstimatedMillis() {
		// Any stored raw text, even an empty string, takes precedence over the formatted item
		// value.
		String value = numericInputValues.get(10);
		if (value != null) {
			return value;
		}
		return formatDuration(getTrackerItem().getEstimatedMillis());
	}

	/**
	 * @param duration the spentMillis to set
	 */
	public void setSpentMillis(String duration) throws ParseException {
		// Same raw-first storage as setEstimatedMillis, under key 11.
		numericInputValues.put(11, duration);
		getTrackerItem().setSpentMillis(parseDuration(duration));
	}

	/**
	 * @return the spentMillis
	 */
	public String getSpentMillis() {
		String value = numericInputValues.get(11);
		if (value != null) {
			return value;
		}
		return formatDuration(getTrackerItem().getSpentMillis());
	}



	@Override
	protected Map<Object, TrackerChoiceOptionDto> getFieldChoiceOptionMap(Integer fieldId) {
		// When the layout field has a filter, only the choices decoded from that filter are
		// offered. Decoded entries that are not TrackerChoiceOptionDto are dropped, the
		// LinkedHashMap keeps the filter's order, and an empty decode gives an immutable empty
		// map.
		TrackerLayoutDto layout_ = getLayout();
		TrackerLayoutLabelDto field = layout_ != null ? layout_.getField(fieldId) : null;
		if (field == null || StringUtils.isBlank(field.getFilter())) {
			//We have no filter, so return all the choices as defined in the tracker
			return super.getFieldChoiceOptionMap(fieldId);
		}
		//Get all the allowed choices for the field from the existing field filter.
		Map<Object, TrackerChoiceOptionDto> filteredOptionMap = Collections.emptyMap();
		List<? extends NamedDto> filtered = TrackerItemFieldHandler.getInstance(user).decodeChoiceValues(field, field.getFilter());
		if (filtered != null && filtered.size() > 0) {
			filteredOptionMap = new LinkedHashMap<Object, TrackerChoiceOptionDto>(filtered.size());

			// get the choice labels from the tracker
			for (NamedDto choice : filtered) {
				//TODO Convert any NamedDto to Choice
				if (choice instanceof TrackerChoiceOptionDto) {
					filteredOptionMap.put(choice.getId(), (TrackerChoiceOptionDto) choice);
				}
			}
		}
		return filteredOptionMap;
	}

	@Override
	public List<LabelValueBean> getChoiceOptions(String fieldId) {
		// For the status field only, the option with value "-1" is always removed. Closed-flagged
		// statuses are also removed when there is no transition, the item is not yet closed and
		// the user lacks close permission. Example: if the closed statuses have ids 5 and 6, the
		// options "5", "6" and "-1" are dropped.
		List<LabelValueBean> result = super.getChoiceOptions(fieldId);
		if (result != null && result.size() > 0 && STATUS_FIELD.equals(fieldId)) {
			// Starts as an immutable empty set, which is safe because only contains() is called on
			// it unless it is replaced.
			Set<String> valueToRemove = Collections.emptySet();
			//Allow changing status to closed only if the issue is not closed yet or
			if (getTransition() == null && !getTrackerItem().isClosed() && //not flagged yet as closed
					!TrackerPermission.issue_close.check(TrackerItemFieldHandler.getInstance(getUser()).getUserItemAccess(getTrackerItem()))) { //no permission for closing
				//The in-working status has an explicit close flag, so remove it from the possible choices.
				List<TrackerStatusOptionDto> closedValues = trackerManager.getFlaggedStatusOptions(getTracker(), TrackerItemDto.Flag.Closed);
				if (closedValues != null && closedValues.size() > 0) {
					valueToRemove = new HashSet<String>(closedValues.size());
					for (TrackerStatusOptionDto status : closedValues) {
						valueToRemove.add(status.getId().toString());
					}
				}
			}
			//Remove the "TRANSITIONS" and the values which do no need to be closed.
			Iterator<LabelValueBean> it = result.iterator();
			while (it.hasNext()) {
				LabelValueBean value = it.next();
				if ("-1".equals(value.getValue()) || valueToRemove.contains(value.getValue())) {
					it.remove();
				}
			}
		}
		return result;
	}

	/**
	 * @param labelId - the field id to look at
	 * @param name - the choice value/label
	 *
	 * @return the choice matching the value or null
	 */

	protected TrackerChoiceOptionDto getChoice(Integer labelId, String name) {
		TrackerChoiceOptionDto option = null;
		// Blank input and the "NULL" marker give no choice. Numeric text is looked up only as an
		// id, so "42" with no id 42 returns null. Text that Integer.valueOf rejects is looked up
		// by its lower-cased form.
		if (StringUtils.isNotBlank(name) && !"NULL".equals(name)) {
			@SuppressWarnings("unchecked")
			Map<Object, TrackerChoiceOptionDto> choices = getChoiceValueMap().get(labelId);
			if (choices != null) {
				try {
					//Try to find it by id.
					option = choices.get(Integer.valueOf(name));
				} catch (Throwable ex) {
					//Or by label.
					option = choices.get(name.toLowerCase());
				}
			}
		}
		return option;
	}

	/**
	 * @param labelId - the field id to look at
	 * @param id - the choice id
	 *
	 * @return the choice matching the id or null
	 */
	protected TrackerChoiceOptionDto getChoice(Integer labelId, Integer id) {
		// A null id or an unknown field gives null.
		if (id != null) {
			@SuppressWarnings("unchecked")
			Map<Object, TrackerChoiceOptionDto> choices = getChoiceValueMap().get(labelId);
			if (choices != null) {
				return choices.get(id);
			}
		}
		return null;
	}

	/**
	 * Values that match no choice are skipped silently, and a null or empty array gives null
	 * rather than an empty list.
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
	 * Converts the given list of items to an array of ids. When no ids are
	 * found, it returns an array containing the "NULL" value.
	 */
	private String[] convertToChoiceFieldIds(Integer label_id, List<? extends IdentifiableDto> items) {
		// Returns the "NULL" marker when nothing has an id, which getChoice and
		// setCustomFieldValue treat as "no value", so an empty selection survives a round trip.
		if (items == null || items.isEmpty()) {
			return new String[] {"NULL"};
		}
		List<String> ids = new ArrayList<String>(items.size());
		for (IdentifiableDto dto : items) {
			if (dto != null && dto.getId() != null) {
				ids.add(dto.getId().toString());
			}
		}
		if (ids.isEmpty()) {
			ids.add("NULL");
		}
		return ids.toArray(new String[ids.size()]);
	}

	@Override
	public void setChoiceFieldValues(String fieldId, String[] values) {
		// A foreign-key field keeps only the first resolved choice; other fields get the whole
		// list. Example: {"3","x","4"} with "x" unknown gives [3,4], and a foreign-key field would
		// get 3.
		if (fieldId != null) {
			Integer labelId = Integer.valueOf(fieldId);
			List<TrackerChoiceOptionDto> list = convertToChoiceField(labelId, values);
			if (TrackerLayoutLabelDto.isForeignKey(labelId)) {
				TrackerLayoutLabelDto.setValue(getTrackerItem(), labelId, (list != null && !list.isEmpty()) ? list.get(0) : null);
			} else {
				TrackerLayoutLabelDto.setValue(getTrackerItem(), labelId, list);
			}
		}
	}

	@Override
	public String[] getChoiceFieldValues(String fieldId) {
		// Reads the trackerItem field directly, so reset must have created it. Status and priority
		// are single values read from their own getters, choice fields may hold a list or a single
		// option, and anything else ends up as the "NULL" marker.
		String[] values = null;
		if (fieldId != null) {
			Integer labelId = Integer.valueOf(fieldId);
			List<? extends IdentifiableDto> list = null;
			if (labelId.intValue() == 7) {
				//Status is not allowed to be multiple.
				if (trackerItem.getStatus() != null && trackerItem.getStatus().getId() != null) {
					list = PersistenceUtils.createSingleItemList(trackerItem.getStatus());
				}
			} else if (labelId.intValue() == 2) {
				//Priority is not allowed to be multiple.
				if (trackerItem.getNamedPriority() != null && trackerItem.getNamedPriority().getId() != null) {
					list = PersistenceUtils.createSingleItemList(trackerItem.getNamedPriority());
				}
			} else if (TrackerLayoutLabelDto.isChoiceField(labelId)) {
				Object choiceValue = TrackerLayoutLabelDto.getValue(getTrackerItem(), labelId);
				if (choiceValue instanceof List<?>) {
					list = (List<TrackerChoiceOptionDto>) choiceValue;
				} else if (choiceValue instanceof TrackerChoiceOptionDto) {
					list = PersistenceUtils.createSingleItemList((TrackerChoiceOptionDto) choiceValue);
				}
			} else {
				// Table column ids return the stored cell strings as they are, without the id
				// conversion or the "NULL" fallback.
				int tableIndex = TrackerLayoutLabelDto.getTableIndex(labelId);
				if (tableIndex != -1) {
					int columnIndex = TrackerLayoutLabelDto.getTableColumnIndex(labelId);
					List<String> column = trackerItem.getTableColumn(tableIndex, columnIndex);
					return column.toArray(new String[column.size()]);
				}
			}
			values = convertToChoiceFieldIds(labelId, list);
		}
		return values;
	}

	public Map<Integer, String> getTable() {
		// The map never stores anything: each put decodes the cell text and writes the whole table
		// into the item, and put returns null. A null key is mapped as -1. The write happens only
		// if the resolved field is a table and the user has access level 2 to it.
		return new HashMap<Integer, String>(2) {
			@Override
			public String put(Integer key, String value) {
				//Simply set the value into the TrackerItemDto since it is easier than manually saving the table fields later.
				int tableId = TrackerLayoutLabelDto.getTableId(key != null ? key.intValue() : -1);
				TrackerItemDto item = getTrackerItem();
				TrackerLayoutDto layout_ = getLayout();
				TrackerLayoutLabelDto tableField = layout_.getField(tableId);
				TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
				if (tableField != null && tableField.isTable() && resolver.hasAccess(item, layout_, tableField, 2)) {
					List<TrackerLayoutLabelDto> columns = resolver.getTableColumns(user, item, layout_, tableField);
					Object[][] values = decorator.decodeTableCells(columns, value);
					resolver.setTable(user, item, layout_, new TrackerItemFieldHandler.Table(tableField, columns, false, values));
				}
				return null;
			}
		};
	}

	/**
	 * Ignores its argument; table values reach the item only through the put override of the map
	 * that getTable returns.
	 */
	public void setTable(Map<Integer, String> table) {
	}

	/**
	 * Sets the custom field's value.
	 */
	@SuppressWarnings("deprecation")
	public void setCustomFieldValue(String key, Object object) throws ParseException {
		// The raw text is stored under the key as submitted, before any remapping to a table cell,
		// so getCustomFieldValue with the same key shows it again. A table cell key is split into
		// table, row and column, and the column's field is looked up. An unknown field is logged
		// and nothing is set.
		Integer labelId = Integer.valueOf(key);
		String value = object != null ? StringUtils.trimToNull(object.toString()) : null;
		numericInputValues.put(labelId, value);

		int tableIndex = TrackerLayoutLabelDto.getTableIndex(labelId);
		int rowIndex = -1;
		int colIndex = -1;
		if (tableIndex != -1) {
			rowIndex = TrackerLayoutLabelDto.getTableRowIndex(labelId);
			colIndex = TrackerLayoutLabelDto.getTableColumnIndex(labelId);
			labelId = TrackerLayoutLabelDto.getTableColumnId(tableIndex, colIndex);
		}

		TrackerLayoutLabelDto field = getLayout().getField(labelId);
		if (field == null) {
			log.warn("Label (id: " + labelId + ") not accessible in tracker (id: " + getTracker_id() + ")");
			return;
		}

		if (value != null) {
			// "NULL" explicitly clears the value.
			if ("NULL".equals(value)) {
				object = null;
			} else {
				// Converts by input type. Types 1 and 2 use parseNumber and give null if
				// unparsable. Type 3 parses a date and records failures. With type 4, anything
				// other than case-insensitive "true" becomes false. Type 11 may throw
				// ParseException to the caller. Type 13 must match COLOR_PATTERN. Other types keep
				// the text.
				switch (field.getInputType()) {
				case 1:
				case 2:
					object = parseNumber(value);
					break;
				case 3:
					object = parseDate(value);
					if (object == null && StringUtils.isNotBlank(value)) {
						dateParsingErrors.put(labelId, value);
					}
					break;
				case 4:
					object = Boolean.valueOf(value); //TODO what should the format be?
					break;
				case 11:
					object = parseDuration(value);
					break;
				case 13:
					if (COLOR_PATTERN.matcher(value).matches()) {
						object = value;
					} else {
						customFieldParsingErrors.put(labelId, value);
						object = null;
					}
					break;
				default:
					object = value;
				}
			}
		} else {
			object = null;
		}

		try {
			if (tableIndex != -1) {
				// Cells are stored as strings, with dates in the GMT date-time format. Formula
				// columns are skipped because their values are computed. Exceptions from storing
				// are logged and swallowed, so binding of the other fields continues.
				if (field.getCompiledFormula() == null) {
					//Set the value into the TrackerItemDto since it is easier than manually saving the table fields later.
					getTrackerItem().setTableCell(tableIndex, rowIndex, colIndex, (object instanceof Date) ? TrackerLayoutLabelDto.getGMTDateTimeFormat().format((Date) object) : (object != null ? object.toString() : null));
				}
			} else {
				//Set the value into the TrackerItemDto since it is easier than manually saving the underlying fields later.
				field.setValue(getTrackerItem(), object);
			}
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Gets the custom field's value.
	 */
	public Object getCustomFieldValue(String key) {
		// Raw input stored by setCustomFieldValue wins, looked up with the key before table
		// remapping.
		Integer labelId = Integer.valueOf(key);
		Object value = numericInputValues.get(labelId);
		if (value != null) {
			return value;
		}

		int tableIndex = TrackerLayoutLabelDto.getTableIndex(labelId);
		int rowIndex = -1;
		int colIndex = -1;
		if (tableIndex != -1) {
			rowIndex = TrackerLayoutLabelDto.getTableRowIndex(labelId);
			colIndex = TrackerLayoutLabelDto.getTableColumnIndex(labelId);
			labelId = TrackerLayoutLabelDto.getTableColumnId(tableIndex, colIndex);
		}

		try {
			TrackerLayoutLabelDto field = getLayout().getField(labelId);
			if (field != null) {
				if (tableIndex != -1) {		//table field
					String cellValue = null;
					// A formula column yields one value per row, and a row beyond the list gives
					// null.
					if (field.getCompiledFormula() != null) {	//evaluate a formula
						@SuppressWarnings("unchecked")
						List<String> columnValues = (List) field.getValue(getTrackerItem());
						cellValue = (columnValues != null && columnValues.size() > rowIndex) ? columnValues.get(rowIndex) : null;
					} else {
						cellValue = getTrackerItem().getTableCell(tableIndex, rowIndex, colIndex);
					}
					// Cell text is decoded to a typed value for the field's input type, so the
					// formatting below applies to table cells too.
					value = TrackerLayoutLabelDto.decodeString(user, cellValue, field.getInputType());
				} else {
					value = field.getValue(getTrackerItem());
				}
				// Numbers of input type 11 show as durations, type 2 as decimals and other numbers
				// through formatNumber's integer path; dates use formatDate. Other values are
				// returned unchanged. Any exception is logged and the value read so far is
				// returned.
				if (value != null) {
					if (value instanceof Number) {
						if (field.getInputType() == 11) {
							value = formatDuration((Number) value);
						} else {
							value = formatNumber(field, (Number)value, (field.getInputType() == 2));
						}
					} else if (value instanceof Date) {
						value = formatDate((Date) value);
					}
				}
			}
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}

		return value;
	}

	/** The URL the browser should navigate to after a "save and new" button */
	private String forwardUrlAfterSaveAndNew = null;

	//TODO: should this be here?
	public String getForwardUrlAfterSaveAndNew() {
		return forwardUrlAfterSaveAndNew;
	}

	public void setForwardUrlAfterSaveAndNew(String forwardUrlAfterSaveAndNew) {
		this.forwardUrlAfterSaveAndNew = forwardUrlAfterSaveAndNew;
	}

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// A normal Struts reset is not treated as a GET unless the request method is GET.
		reset(mapping, request, false);
	}

	public void reset(ActionMapping mapping, HttpServletRequest request, boolean treatAsGet) {
		// The request is kept for getRequest and setTemplate_id. tracker is cleared before the
		// superclass reset, and if it is still null later, new-item setup returns early.
		_request = request;
		tracker = null;
		super.reset(mapping, request);

		// treatAsGet lets a caller handle a POST as a first display, which records the
		// save-and-new URL and allows item initialization.
		boolean isGetRequest = treatAsGet || "GET".equalsIgnoreCase(request.getMethod());

		if (isGetRequest) {
			// We are obviously in GET or a POST that masqueraded as a GET,
			// this is a new AddUpdateTaskForm, so we record the URL the user
			// sees in the address bar. It will enable "save and new".
			forwardUrlAfterSaveAndNew = ControllerUtils.getOriginatingRequestUrl(request);
		}

		decorator = new TrackerSimpleLayoutDecorator(request);

		// Formats are rebuilt from locale on every reset. The two decimal formats differ only in
		// grouping and show 2 to 6 fraction digits, so in an English locale 1234.5 becomes
		// "1,234.50" or "1234.50".
		integerFormat = NumberFormat.getIntegerInstance(locale);
		groupedDecimalFormat = NumberFormat.getNumberInstance(locale);
		groupedDecimalFormat.setMinimumFractionDigits(2);
		groupedDecimalFormat.setMaximumFractionDigits(6);
		nogroupDecimalFormat = NumberFormat.getNumberInstance(locale);
		nogroupDecimalFormat.setMinimumFractionDigits(2);
		nogroupDecimalFormat.setMaximumFractionDigits(6);
		nogroupDecimalFormat.setGroupingUsed(false);

		durationFormat = new DurationFormat(locale);

		// Clears all per-request state so nothing bound in an earlier request survives into this
		// one.
		origItem     = null;
		trackerItem  = null;
		parent_id    = null;
		position     = null;
		readable     = null;
		editable     = null;
		associationType = null;
		association  = null;
		associationComment   = null;

		this.numericInputValues.clear();
		this.dateParsingErrors.clear();
		this.customFieldParsingErrors.clear();
		TrackerItemDto sourceTrackerItem = null;

		if (insertAnyField) {
			// We do not initialize the tracker item: let the any field take care of that
			setTrackerItem(new TrackerItemDto());
		} else {
			// A blank parameter gives null; createInteger uses Integer.decode, so non-numeric text
			// throws.
			Integer task_id = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("task_id")));
			if (task_id != null) {
				origItem = trackerItemDao.findById(user, task_id);
				if (origItem != null) {
					// The form edits a clone, so origItem keeps the stored values used for access
					// checks and the layout.
					setTrackerItem(origItem.clone());
					setTracker_id(origItem.getTracker().getId());
					request.setAttribute("isItemClosed", origItem.isClosed());
				} else {
					//The item was not found, so use at least the tracker it belongs to.
					TrackerDto trc = trackerDao.findByItemId(task_id);
					if (trc != null) {
						setTracker_id(trc.getId());
					}
				}
			}
			if (trackerItem == null) {
				String defaultOwner = request.getParameter(PARAM_DEFAULT_OWNER);
				UserDto supervisor = StringUtils.isNotBlank(defaultOwner) ? Acl.findUser(defaultOwner) : null;
				setTrackerItem(new TrackerItemDto());
				getTrackerItem().setSubmitter(user);
				// The first positive value among parent_id, before and after decides the position,
				// because each else-if reassigns parentId. Example: no parent_id and before=42
				// gives Before with parent 42; if none is positive, parentId stays -1.
				int parentId = NumberUtils.toInt(request.getParameter("parent_id"), -1);
				if (parentId > 0) {
					position = Position.Child.name();
				} else if ((parentId = NumberUtils.toInt(request.getParameter("before"), -1)) > 0) {
					//Insert before the parent's the sibling.
					position = Position.Before.name();
				} else if ((parentId = NumberUtils.toInt(request.getParameter("after"), -1)) > 0) {
					//Insert after the parent's the sibling.
					position = Position.After.name();
				}
				if (parentId > 0) {
					TrackerItemDto parent = trackerItemDao.findById(user, parentId);
					// Only a parent that is actually found sets the item's parent and tracker and
					// sets parent_id.
					if (parent != null) {
						//The parent Id can be invalid in case of invalid URL called.
						getTrackerItem().setParent(parent);
						setTracker_id(parent.getTracker().getId());
						parent_id = Integer.toString(parentId);
					}
				}
				getTrackerItem().setTracker(tracker);
				if (supervisor != null) {
					getTrackerItem().setSupervisors(PersistenceUtils.createSingleItemList(supervisor));
					setReferrerUrl(supervisor.getUrlLink());
				}
				// A source item is only looked up here and is passed to initialize below.
				int sourceTrackerItemId = NumberUtils.toInt(request.getParameter("source_task_id"), -1);
				if (sourceTrackerItemId > 0) {
					sourceTrackerItem = trackerItemManager.findById(user, sourceTrackerItemId);
				}
			}
			// With no tracker and no stored item, everything below is skipped, including decorator
			// and reference-handler setup.
			if (tracker == null && (getTrackerItem() == null || getTrackerItem().getId() == null)) {
				return;
			}

			int transition_id = NumberUtils.toInt(request.getParameter("transition_id"), -1);
			findTransition(request, transition_id);
			try {
				// Full initialization runs only when displaying a new item or a transition. On a
				// POST with a transition, only the status is preset to the transition's target.
				// Failures become a global message instead of aborting the reset.
				if (isGetRequest && (getTrackerItem().getId() == null || this.transition != null)) {
					trackerItemManager.initialize(request, user, getTrackerItem(), getLayoutList(), this.transition, sourceTrackerItem);
				} else if (trackerItem != null && this.transition != null) {
					//Use the transition's to-state as default value.
					trackerItem.setStatus(this.transition.getToStatus());
				}
			} catch (Throwable ex) {
				GlobalMessages.getInstance(request).error("errors.message", GlobalMessages.getMessage(ex, false));
			}

			initFromTrackerItem();
			populateRequest(request);
		}

		decorator.initForTrackerItem(trackerItem);

		//Initialize helper handlers
		referenceHandlerSupport.processRequest(request);
	}

	private void findTransition(HttpServletRequest request, int transition_id) {
		// setTransition_id drops a cached layout and transition when the id changes. A failed
		// transition check is logged and shown but the transition is kept. A new item with no
		// transition_id gets the initial transition only when exactly one is available; with zero
		// or several it gets none.
		setTransition_id(transition_id > 0 ? new Integer(transition_id) : null);
		if ((transitionId != null)) {
			transition = trackerItemManager.getTransition(getTrackerItem(), transitionId);
			if (transition != null) {
				try {
					trackerItemManager.checkTransition(request, user, getTrackerItem(), transition, TrackerItemFieldHandler.getInstance(user));
				} catch (Exception ex) {
					log.info(ex.getMessage());
					GlobalMessages.getInstance(request).error("errors.message", GlobalMessages.getMessage(ex, false));
				}
			}
		} else {
			if (getTrackerItem().getId() == null) {
				//For a new item use the only available initial transition, if there is exactly one.
				List<WorkflowTransitionDto> initialTransitions = trackerItemManager.getAvailableTransitions(request, user, this.getTrackerItem());
				if (initialTransitions != null && initialTransitions.size() == 1) {
					transition = initialTransitions.get(0);
				}
			}
		}

		String transitionName = null;
		// The "transitionName" attribute is the transition's name, or "Submit" for a new item and
		// "Edit" for a stored one.
		if (transition != null) {
			transitionId = transition.getId();
			transitionName = transition.getName();
		} else {
			transitionId  = null;
			transitionName = (getTrackerItem().getId() == null ? "Submit" : "Edit");
		}

		request.setAttribute("transitionName", transitionName);
	}

	private void loadReferencesFromTrackerItem() {
		// Returns without loading references when the item or its tracker id is missing.
		if (getTrackerItem() == null || getTrackerItem().getTracker() == null || getTrackerItem().getTracker().getId() == null) {
			return;
		}

		referenceHandlerSupport.loadReferencesFromTrackerItem(getTrackerItem().getTracker().getId(), getTrackerItem(), getLayoutList(), null);
	}

	public void initFromTrackerItem() {
		loadReferencesFromTrackerItem();
	}

	public String getDefaultValue(Integer fieldId) {
		return referenceHandlerSupport.getDefaultValue(fieldId, getLayoutList());
	}


	/**
	 * Writable if:
	 * - a transition is selected, or
	 * - item specified, its tracker is not a pull request tracker and the item is editable, or
	 * - tracker specified, tracker.writable, not a pull request tracker and a new item can be created
	 */
	public boolean isWritable() {
		// Any selected transition makes the form writable. A stored item needs a tracker that is
		// not a pull request and must be editable. A new item needs a writable tracker that is not
		// a pull request and that allows new items.
		TrackerItemDto subject = (origItem != null) ? origItem : getTrackerItem();

		return (transition != null) ? true :
			(subject != null && subject.getId() != null) ? (subject.getTracker() != null && !subject.getTracker().isPullRequest() && TrackerItemFieldHandler.getInstance(user).isEditable(subject)) :
				(tracker != null && tracker.isWritable() && !tracker.isPullRequest() && trackerItemManager.canCreateNewItem(null, user, tracker));
	}

	/**
	 * Accepts only POST requests with a tracker, then saves the references and validates the parameters.
	 * */
	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		// Non-POST requests and a missing tracker return before any references are saved. An
		// IllegalArgumentException from saving or validating becomes a global error; other runtime
		// exceptions propagate.
		ActionErrors errors = super.validate(mapping, request);

		if (!request.getMethod().equalsIgnoreCase("POST")) {
			String msg = "The method was <" + request.getMethod () + "> instead of POST.";
			AddUpdateTaskForm.log.warn(msg);
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("errors.message", msg));
			return errors;
		} else if (tracker == null) {
			String msg = "The user <" + user + "> has no 'Add Issue' permission in any tracker";
			AddUpdateTaskForm.log.info(msg);
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("errors.message", msg));
			return errors;
		}


		//Save the users selected reference field candidates as part of the tracker item.
		try {
			saveReferencesToTrackerItem(request, getTrackerItem());
			validateParameters(errors);
		} catch (IllegalArgumentException ex) {
			log.info(ex.getMessage());
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("errors.message", ex.getMessage()));
		}

		return errors;
	}

	public void populateRequest(HttpServletRequest request) {
		// An anonymous caller skips the lookups, so access stays 0 and trackerAdmin stays false.
		// Otherwise access is computed on the stored item when editing.
		UserDto caller = (UserDto) request.getUserPrincipal();
		boolean trackerAdmin = false;
		int itemAccess = 0;
		if (!Config.isAnonymousUser(caller)) {
			TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(caller);
			itemAccess = handler.getUserItemAccess(origItem != null ? origItem : getTrackerItem());
			if (tracker != null && tracker.getProject() != null) {
				trackerAdmin = handler.getEntityCache().hasPermission(tracker.getProject(), ProjectPermission.tracker_admin);
			}
		}
		request.setAttribute("canSubmitNew", TrackerPermission.issue_add.check(itemAccess));
		request.setAttribute("canViewComment", TrackerPermission.issue_attachment_view.check(itemAccess));
		request.setAttribute("canAddComment", TrackerPermission.issue_comment_add.check(itemAccess));
		request.setAttribute("canViewAttachment", TrackerPermission.issue_attachment_view.check(itemAccess));
		request.setAttribute("canCreateAssociation", TrackerPermission.issue_association_edit.check(itemAccess));
		request.setAttribute("canConfigChoiceList", trackerAdmin);
		request.setAttribute("wikiFieldSizes", UserSettingSupport.getInstance().getUserSetting(ControllerUtils.getCurrentUser(request), UserSetting.ISSUE_WIKI_FIELD_SIZES));
	}

	protected String getFieldTypeError(TrackerLayoutLabelDto field) {
		// Maps the input type to a message key; unlisted types get the generic invalid-value key.
		switch (field.getInputType()) {
		case 1:
			return "errors.integer";
		case 2:
			return "errors.invalid.decimal";
		case 3:
			return "errors.date";
		case 13:
			return "errors.color";
		case 14:
			return "errors.url";
		default:
			return "errors.invalid.field.value";
		}
	}

	/**
	 * Validate the field value acording to the field type.
	 *
	 * @param errors the error container
	 * @param field validated field
	 * @param value field value to be validated
	 */
	protected void validateField(ActionErrors errors, TrackerLayoutLabelDto field, Object value) {
		// A value counts as empty if it is the "NULL" marker or compares equal to null. An empty
		// value with non-blank raw input means parsing failed and gets a type error; otherwise it
		// gets a required error only if the field is required.
		String label = getText("tracker.field." + field.getLabel() + ".label", field.getLabelWithoutBR());

		// filled constraints
		boolean empty = "NULL".equals(value) || DtoComparator.IgnoreCase.compare(value, null) == 0;
		if (empty) {
			String strval = numericInputValues.get(field.getId());
			if (StringUtils.isNotBlank(strval) && !"NULL".equals(strval)) {
				log.info("Field <" + label + "> (" + field.getId() + ") has invalid value <" + strval + ">");
				errors.add(label, new ActionMessage(getFieldTypeError(field), "\"" + label + "\""));
			} else if (Boolean.TRUE.equals(field.getRequired())) {
				log.info("Field <" + label + "> (" + field.getId() + ") is required but is empty <" + value + ">");
				errors.add(label, new ActionMessage("errors.required", "\"" + label + "\""));
			}

			return;
		}

		// Bounds are decoded with the field's input type, so a min of "10" and a value of 5 adds
		// an invalid_min_value error. A bound that cannot be decoded is logged, not reported.
		if (!getTrackerItem().isAggregated()) { // min and max value constraints are not checked for aggregated items
			if (StringUtils.isNotBlank(field.getMinValue())) {
				try {
					Comparable minValue = TrackerLayoutLabelDto.decodeString(user, field.getMinValue(), field.getInputType());
					if (minValue.compareTo(value) > 0) {
						errors.add(label, new ActionMessage("errors.invalid_min_value", label, field.getMinValue()));
					}
				} catch (Throwable ex) {
					log.warn("Field <" + label + "> (" + field.getId() + ") has invalid minimum value <" + field.getMinValue() + ">", ex);
				}
			}

			if (StringUtils.isNotBlank(field.getMaxValue())) {
				try {
					Comparable maxValue = TrackerLayoutLabelDto.decodeString(user, field.getMaxValue(), field.getInputType());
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
		// Only fields with access level 3 and an empty value are checked. Raw text that did not
		// parse gives a detailed date error if one was recorded, else a type error. Rejected
		// colors also give a type error. There is no required check here.
		boolean endDateValidated = false;

		TrackerItemDto item = getTrackerItem();
		TrackerLayoutDto fields = getLayout();

		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

		for (TrackerLayoutLabelDto field: getLayoutList()) {
		    if (resolver.hasAccess(item, fields, field, 3)) {
    			Object value = field.getValue(item);
				if ("NULL".equals(value) || DtoComparator.IgnoreCase.compare(value, null) == 0) {
    				String strval = numericInputValues.get(field.getId());
					if (StringUtils.isNotBlank(strval) && !"NULL".equals(strval)) {
						String label = getText("tracker.field."+field.getLabel()+".label", field.getLabelWithoutBR());
						if (dateParsingErrors.containsKey(field.getId())) {
							errors.add(label, new ActionMessage("errors.date.detailed", dateParsingErrors.get(field.getId()), label));
						} else {
							errors.add(label, new ActionMessage(getFieldTypeError(field), label, strval));
						}
					} else if (dateParsingErrors.containsKey(field.getId())) {
						String label = getText("tracker.field."+field.getLabel()+".label", field.getLabelWithoutBR());
						errors.add(label, new ActionMessage("errors.date.detailed", dateParsingErrors.get(field.getId()), label));
					} else if (customFieldParsingErrors.containsKey(field.getId())) {
						String fieldLabel = getText("tracker.field."+field.getLabel()+".label", field.getLabelWithoutBR());
						errors.add(fieldLabel, new ActionMessage(getFieldTypeError(field), fieldLabel, strval));
					}
				}

				// Set when field 9 is among the editable fields, which enables the date-order
				// check below.
				endDateValidated |= (field.getId().equals(9));
			}
		}

		// No Errors and ended date is modified
		if (errors.isEmpty() && endDateValidated) {
			// Runs only with no earlier errors. A start date after the close date adds an error
			// under "startDate".
			Date startDateValue = item.getStartDate();
			Date closeDateValue = item.getEndDate();

			if (startDateValue != null && closeDateValue != null &&
					startDateValue.after(closeDateValue)) {
				errors.add("startDate", new ActionMessage("errors.start.close.date"));
			}
		}
	}

	/**
	 * @return the submitted
	 */
	public boolean isSubmitted() {
		return submitted;
	}

	/**
	 * @param submitted the submitted to set
	 */
	public void setSubmitted(boolean submitted) {
		this.submitted = submitted;
	}

	/**
	 * @see #trackerItem
	 */
	public final TrackerItemDto getTrackerItem() {
		return trackerItem;
	}

	/**
	 * @see #trackerItem
	 */
	public void setTrackerItem(TrackerItemDto trackerItem) {
		// A new item gets the current tracker and the "W" format. A stored item clears the
		// save-and-new URL that reset records just before it loads the item.
		if (trackerItem != null) {
			if (trackerItem.getId() == null) {
				trackerItem.setTracker(getTracker());
				//Set the default description format at once to avoid later to trigger lazy loading setting the description format.
				trackerItem.setDescriptionFormat("W");
			} else {
				forwardUrlAfterSaveAndNew = null;
			}
		}
		this.trackerItem = trackerItem;
	}
	/**
	 * @return the transition_id
	 */
	public Integer getTransition_id() {
		return transitionId;
	}

	/**
	 * @param id the transition id to set
	 */
	public void setTransition_id(Integer id) {
		// Zero or negative ids become null. An id change with a cached layout drops both the
		// layout and the transition, so getLayout rebuilds them; with no cached layout, the
		// transition is kept.
		if (id != null && id <= 0) {
			id = null;
		}
		if (IdentifiableDto.compareInteger(transitionId, id) != 0 && layout != null) {
			layout     = null;
			transition = null;
		}
		transitionId = id;
	}

	/**
	 * @return the transition
	 */
	public WorkflowTransitionDto getTransition() {
		return transition;
	}

	@Override
	public TrackerLayoutDto getLayout() {
		// Built lazily. A stored item gets its layout from the manager with the transition, a new
		// item with a transition gets the transition layout (which needs tracker), and otherwise
		// the tracker layout is used. It is then filtered by visibility with pseudo fields
		// excluded.
		if (layout == null) {
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			TrackerItemDto subject = (origItem != null) ? origItem : getTrackerItem();
			if (subject != null && subject.getId() != null) {
				layout = trackerItemManager.getLayout(user, subject, getTransition(), null);
			} else if (getTransition() != null) {
				layout = resolver.getTransitionLayout(tracker.getId(), getTransition());
			} else if (tracker != null) {
				Integer trackerIdToCheck = tracker.getId();
				layout = resolver.getTrackerLayout(trackerIdToCheck);
			}
			layout = resolver.filterFields(layout, subject, getFieldVisibility(), Predicates.not(TrackerItemFieldHandler.PseudoFieldPredicate));
		}
		return layout;
	}

	public Map<Integer, Boolean> getFieldAccessMap(int access) {
		// If another user holds the lock, the map is empty, so no field is granted. The
		// spent-hours field is reported as not granted for access above 1 when the user can record
		// time, since it has its own control.
		Map<Integer, Boolean> result = Collections.emptyMap();
		if (getTrackerItem() != null && trackerItemManager.isLockedByAnotherUser(user, getTrackerItem().getId())) {
			// Return empty result => all fields are READ_ONLY
			return result;
		}

		TrackerLayoutDto _layout = getLayout();
		if (_layout != null && _layout.getFields() != null) {
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			TrackerItemDto subject = (origItem != null) ? origItem : getTrackerItem();
			result = new HashMap<Integer, Boolean>(_layout.getFields().size());
			for (TrackerLayoutLabelDto field : _layout.getFields()) {
			    boolean granted;
				if (access > 1 && TrackerItemFieldHandler.SPENT_H_LABEL_ID.equals(field.getId()) && TimeRecordingController.canRecordSpentHours(user, subject)) {
					//Record spent hours uses a special control.
				    granted = false;
				} else {
				    granted = resolver.hasAccess(subject, _layout, field, access);
				}
				result.put(field.getId(), granted);
			}
		}
		return result;
	}

	/**
	 * @return the readable
	 */
	public Map<Integer, Boolean> getReadable() {
		// getFieldAccessMap with level 1, cached until reset.
		if (readable == null) {
			readable = getFieldAccessMap(1);
		}
		return readable;
	}

	/**
	 * @return the editable
	 */
	public Map<Integer, Boolean> getEditable() {
		// getFieldAccessMap with level 3, cached until reset.
		if (editable == null) {
			editable = getFieldAccessMap(3);
		}
		return editable;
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

	/** @return the available associations types */
	public List<LabelValueBean> getAssociationTypes() {
		// Loaded once per form instance; reset does not clear it.
		if (associationTypes == null) {
			associationTypes = new ArrayList<LabelValueBean>();
			for (AssociationTypeDto type : AssociationDaoImpl.getInstance().findTypes()) {
				associationTypes.add(new LabelValueBean(type.getName(), type.getId().toString()));
			}
		}
		return associationTypes;
	}

	/** @return the currently chosen association type */
	public String getAssociationType() {
		return associationType;
	}

	/** Sets the association type to create */
	public void setAssociationType(String associationType) {
		this.associationType = associationType;
	}

	/** Allows overriding default association types list */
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
	 * The multipleSelection flag picks the grouped form. Example: decimal 1234.5 shows as
	 * "1,234.50" with the flag and "1234.50" without it; an integer without the flag is plain
	 * toString, for example "1234".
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
			} else {
				if (field != null && Boolean.TRUE.equals(field.getMultipleSelection())) {
					string = integerFormat.format(number);
				} else {
					string = number.toString();
				}
			}
		}
		return string;
	}

	/**
	 * Always parses with the grouped decimal format, and the whole string must be used up. In an
	 * English locale "1,234.5" gives 1234.5, while "12abc" gives null with a warning.
	 */
	private Number parseNumber(String str) {
		Number value = null;
		if ((str = StringUtils.trimToNull(str)) != null) {
			try {
				ParsePosition pos = new ParsePosition(0);
				value = groupedDecimalFormat.parse(str, pos);
				if (pos.getIndex() != str.length()) {
					log.warn("Cannot parse value <" + str + "> as number");
					value = null;
				}
			} catch (Exception ex) {
				log.warn("Cannot parse value <" + str + "> as number: " + ex.getMessage());
			}
		}
		return value;
	}

	protected String formatDuration(Number duration) {
		// A null duration gives an empty string, not null.
		return (duration != null) ? durationFormat.format(duration) : "";
	}

	/**
	 * Blank input gives null. A parse failure throws ParseException, and a non-Long result is cut
	 * to a Long through longValue.
	 */
	protected Long parseDuration(String str) throws ParseException {
		Number value = null;

		if ((str = StringUtils.trimToNull(str)) != null) {
			value = durationFormat.parse(str);
		}

		return (value instanceof Long)  ? (Long)value :
			(   value != null)          ? new Long(value.longValue()) :
				null;
	}

	protected Date parseDate(String string) {
		// Parses with the user's settings and locale; the setters treat a null result as a
		// failure.
		return FancyDate.getInstance(string, getUser(), locale, false);
	}

	protected String formatDate(Date date) {
		String string = null;
		if (date != null) {
			UserDto usr = getUser();
			// Uses the user's own pattern, falling back to "yyyy-MM-dd HH:mm" when there is no
			// user or the pattern is empty; a null time zone means the JVM default zone.
			FastDateFormat df = FastDateFormat.getInstance(
					usr != null ? StringUtils.defaultIfEmpty(usr.getDateTimeFormatPattern(), DATETIME_FORMAT) : DATETIME_FORMAT,
					usr != null ? usr.getTimeZone() : null,
							locale);
			string = df.format(date);
		}
		return string;
	}

	private String parent_id;
	private String position;

	public String getParent_id() {
		return parent_id;
	}

	public void setParent_id(String parent_id) {
		// "-1" is treated as no parent.
		if ("-1".equals(parent_id)) {
			parent_id = null;
		}
		this.parent_id = parent_id;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public Integer getVersion() {
		// Gives 1 when no item exists yet.
		return (getTrackerItem() != null) ? getTrackerItem().getVersion() : Integer.valueOf(1);
	}

	public void setVersion(Integer version) {
		if (getTrackerItem() != null) {
			getTrackerItem().setVersion(version);
		}
	}

	public TrackerItemDto getParentTask() {
		// Fetches the parent again on every call; a non-numeric parent_id gives null.
		if (isCreatingSubTask()) {
			try {
				TrackerItemDto parentTask = trackerItemManager.getTrackerItemDao().findById(user, Integer.valueOf(getParent_id()));
				return parentTask;
			} catch (NumberFormatException e) {
				// Somehow the parent_id is not a number
				return null;
			}
		} else {
			return null;
		}

	}

	public boolean isCreatingSubTask() {
		// True for any non-empty parent_id, even a non-numeric one.
		return !StringUtils.isEmpty(parent_id);
	}

	/** @return always wiki */
	public String getWikiTextFormat() {
		return "W";
	}

	/**
	 * @param request
	 *            the request
	 * @param targetTrackerItem
	 *            the target tracker item to save references into
	 */
	protected void saveReferencesToTrackerItem(HttpServletRequest request, TrackerItemDto targetTrackerItem) {
		try {
			// getTracker must be non-null, which validate checks first; checked exceptions are
			// rethrown unchecked.
			Integer trackerId = getTracker().getId();
			referenceHandlerSupport.saveReferencesToTrackerItem(request, trackerId, targetTrackerItem, getLayoutList());
		} catch (CodebeamerException ex) {
			throw new CodebeamerRuntimeException(ex);
		}
	}

	private Integer template_id;

	public Integer getTemplate_id() {
		return template_id;
	}

	public void setTemplate_id(Integer template_id) {
		// An unknown template leaves the form unchanged. Otherwise a copy replaces the working
		// item, its references are loaded, and attachment links in the description are rewritten.
		// Image links such as "[!pic.png!]" ("[!", then characters other than "]", then "!]") are
		// then rewritten one by one. It uses the request from the last reset.
		TrackerItemDto templateIssue = trackerItemManager.findById(user, template_id);
		if (templateIssue != null) {
			this.template_id = template_id;
			this.trackerItem = templateIssue.copyToNewInstance();
			this.initFromTrackerItem();

			AttachmentsRelinkingWikiMarkupRewriter rewriter = new AttachmentsRelinkingWikiMarkupRewriter(this._request, this.trackerItem);
			trackerItem.setDescription(rewriter.rewrite(trackerItem.getDescription()));

			// Process the image links
			if (trackerItem.getDescription() != null) {
				Pattern imageLinkPattern = Pattern.compile("\\[![^\\]]+!\\]");
				Matcher matcher = imageLinkPattern.matcher(trackerItem.getDescription());
				while (matcher.find()) {
					int start = matcher.start();
					int end = matcher.end();
					String link = matcher.group();
					String updated = trackerItem.getDescription().replace(link, rewriter.rewrite(link));
					trackerItem.setDescription(updated);
				}
			}
		}
	}

	/**
	 * Check if the tracker item is a folder or has a category flagged as 'Folder'.
	 */
	protected boolean isFolder() {
		// True if the item itself is a folder or any category option carries the Folder flag.
		TrackerItemDto issue = getTrackerItem();
		boolean folder = issue.isFolder();

		List<? extends NamedDto> cats = issue.getCategories();
		if (cats != null) {
			for (NamedDto cat : cats) {
				if (cat instanceof TrackerChoiceOptionDto) {
					TrackerChoiceOptionDto opt = (TrackerChoiceOptionDto)cat;
					if (TrackerItemDto.Flag.Folder.check(opt.getFlags())) {
						folder = true;
						break;
					}
				}
			}
		}

		return folder;
	}

	public TrackerItemDto getOrigitem() {
		return origItem;
	}

	/**
	 * Gives access to the request of the last reset, when the <tt>request</tt> parameter is not available.
	 */
	protected HttpServletRequest getRequest() {
		return _request;
	}
	/**
	 * Set at the start of every reset and read by getRequest and setTemplate_id.
	 */
	private HttpServletRequest _request;
	public String getVisibility() {
		return visibility;
	}
	public void setVisibility(String visibility) {
		this.visibility = visibility;
	}
}
