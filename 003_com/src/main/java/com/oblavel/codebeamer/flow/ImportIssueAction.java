/*
 * Imports rows of already-parsed tabular data into one tracker, creating one tracker item per row
 * and mapping columns to layout fields through the form's import field map. setupForm fills the
 * form with project, tracker id, layout, number format and current user.
 * createPreviewParameterList reads that user and tracker to build the selectable user and status
 * lists. importData relies on the layout stored by setupForm, converts each cell by field kind
 * (choices, users or roles, dates, numbers, text), creates items and optional comments, and
 * reports the counts through request attributes and the form. A single choice-option map is shared
 * across all rows and reloaded whenever a new option is created during the import.
 */
package com.oblavel.codebeamer.flow;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.flow.form.ImportIssueForm;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemCommentDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.search.Indexer;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.struts.LabelValueBean;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.validation.Errors;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class ImportIssueAction extends AbstractImportAction {
	private static final Logger log = Logger.getLogger(ImportIssueAction.class);

	/**
	 * Collaborators are injected through the setters at the end of the class and used without null
	 * checks, so every one must be set before any flow method runs.
	 */
	private Indexer indexer;
	private UserDao userDao;
	private TrackerDao trackerDao;
	private TrackerLayoutDao trackerLayoutDao;
	private TrackerItemDao trackerItemDao;
	private TrackerItemCommentDao trackerItemCommentDao;
	private EntityReferenceResolver entityReferenceResolver;

	/**
	 * Returns error() only when no rows remain after the start-row offset; otherwise it returns
	 * success() even if cells failed, because per-cell failures are only counted in importErrors.
	 */
	@Override
	public Event importData(RequestContext context) throws Exception {

		super.importData(context);

		ImportIssueForm importIssueForm = (ImportIssueForm) getFormObject(context);
		Map<String, String> importFieldMap = importIssueForm.getImportFieldMap();

		HttpServletRequest request = (HttpServletRequest) context.getExternalContext().getNativeRequest();
		UserDto user = ControllerUtils.getCurrentUser(request);

		String tracker_id = String.valueOf(importIssueForm.getTrackerId());
		Boolean emptyTracker = importIssueForm.getEmptyTracker();
		int defaultUserId = importIssueForm.getDefaultUserId();
		Integer defaultStatusId = importIssueForm.getDefaultStatusId();

		// The form's detail and closed-at offsets are keys into importFieldMap, and the mapped
		// value is a 1-based column number, with 0 or less meaning unmapped; if the key has no
		// entry, parseInt throws and the whole import stops.
		int details_label_offset = Integer.parseInt(importFieldMap
				.get(String.valueOf(importIssueForm.getDetailsLabelOffset())));
		int closed_at_label_offset = Integer.parseInt(importFieldMap
				.get(String.valueOf(importIssueForm.getClosedAtLabelOffset())));

		String dateFormat = importIssueForm.getDateFormat();

		String numberFormat = null;

		// If getNumberFormat throws, numberFormat stays null and getDecimal then parses with the
		// US locale.
		try {
			numberFormat = importIssueForm.getNumberFormat();
		} catch (IllegalArgumentException ex) {
			// ignored
		}

		// Converts the 1-based start row to a list index: 2 skips a header row, and both 0 and 1
		// start at index 0.
		int startImportAtRow = importIssueForm.getStartImportAtRow() - 1;
		if (startImportAtRow < 0) {
			startImportAtRow = 0;
		}

		log.info("dateFormat: <" + dateFormat + "> numberFormat <" + numberFormat + "> startImportAtRow: "
				+ startImportAtRow);

		// The submitter is the configured default user when its id is positive and it is found,
		// otherwise the importing user.
		UserDto defaultSubmitter = null;

		if (defaultUserId > 0)
			defaultSubmitter = Acl.findUser(defaultUserId);

		if (defaultSubmitter == null)
			defaultSubmitter = user;

		Integer trackerId = Integer.valueOf(tracker_id);

		// A TrackerDto carrying only the id is enough here for the choice-option lookup, for the
		// item query and as the parent of new items.
		TrackerDto tracker = new TrackerDto();
		TrackerLayoutDto layout = importIssueForm.getLayout();

		tracker.setId(trackerId);

		Map<Integer, Map<Object, TrackerChoiceOptionDto>> readOnlyChoiceOptions = trackerLayoutDao
				.getTrackerChoiceOptions(tracker);
		// The copy is the map that getChoiceValues clears and refills after creating options, so
		// the map returned by the DAO is never modified.
		Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceOptions = new HashMap<Integer, Map<Object, TrackerChoiceOptionDto>>(
				readOnlyChoiceOptions);

		// Deletion runs before the empty-data check below, so an import with no usable rows still
		// removes every item that findByTrackers returns for this user.
		if (Boolean.TRUE.equals(emptyTracker)) {
			List trackerList = new ArrayList();
			trackerList.add(tracker);

			List allItems = trackerItemDao.findByTrackers(user, trackerList, false);
			trackerItemDao.delete(allItems);
		}

		int importedItems = 0;
		int importErrors = 0;

		int counter = 0;

		List<List<String>> data = importIssueForm.getDataList();
		// Example: with 3 rows, a start index of 2 leaves one row to import, while an index of 3
		// leaves none and returns error().
		if (data.size() <= startImportAtRow) {
			request.setAttribute("importedItems", 0);
			log.warn("Nothing to import");
			return error();
		}
		data = data.subList(startImportAtRow, data.size());

		for (List<String> field : data) {
			TrackerItemDto trackerItem = new TrackerItemDto();
			trackerItem.setTracker(tracker);
			trackerItem.setSubmitter(defaultSubmitter);

			String value;

			// The closed-at column is 1-based, so column 5 requires at least 5 cells; shorter rows
			// keep a null closedAt.
			if (closed_at_label_offset > 0 && field.size() >= closed_at_label_offset) {
				value = field.get(closed_at_label_offset - 1);
				Date closedAt = getDateTime(value, dateFormat);
				trackerItem.setClosedAt(closedAt);
			}
			// scannedColumns counts the cells converted without an exception, and order is the
			// 1-based position of the layout field, used as its key in importFieldMap.
			int scannedColumns = 0;
			int order = 1;
			for (TrackerLayoutLabelDto ld : layout.getFields()) {
				int lid = ld.getId();
				// toInt yields 0 for a missing or non-numeric entry, so such fields take the skip
				// branch.
				int off = NumberUtils.toInt(importIssueForm.getImportFieldMap().get(String.valueOf(order++)));
				if (off <= 0) {
					// ignore this field
					int fid = lid;
					// An unmapped status field still gets a value: the empty name misses the name
					// lookup, so getChoiceValues falls back to defaultStatusId, or leaves status
					// null if that is null, since empty names never create options.
					switch (fid) {
						case 7: // status
							trackerItem.setStatus(getChoiceValue(trackerId, ld.getId(), "", defaultStatusId,
									choiceOptions));
							break;
						default:
							log.debug("Skipping column with label-id: " + fid + " offset: <" + String.valueOf(off) + ">");
							break;
					}
					continue;
				}
				// Converts the 1-based column number to a list index.
				off--;
				// safely get only 'n'th element, if there is no so much, just
				// skip it
				value = "";
				// A row shorter than the mapped column yields an empty value instead of failing
				// the row.
				try {
					value = field.get(off);
				} catch (IndexOutOfBoundsException ex) {
					log.warn("IndexOutOfBoundsException");
				}

				// A blank cell keeps the item's default and is not counted in scannedColumns.
				value = StringUtils.trimToNull(value);
				if (value == null) {
					// empty cell, keep the default values
					continue;
				}

				// The branches are tried in a fixed order: dynamic choice, reference-configurable
				// choice, user-defined field by input type, then built-in fields by label id.
				try {
					if (ld.isDynamicChoice()) {
						// resolve the value as entity references
						List<ReferableDto> references = entityReferenceResolver.resolveList(user, value);
						ld.setValue(trackerItem, references);
					}
					else if (ld.isReferenceFieldConfigurationAllowed()) {
						// set the field value to the imported value
						List<TrackerChoiceOptionDto> choiceValues = getChoiceValues(
								trackerId, ld.getId(), value, null, choiceOptions);
						// Without a default id, an unknown name is saved as a new choice option of
						// this tracker, and a value starting with '-' yields null.
						ld.setValue(trackerItem, choiceValues);
					}
					else if (ld.isUserDefined()) {
						Object object = value;
						// Input types 1 and 2 are parsed as decimals and type 3 as a date, while
						// all others store the trimmed string; an unparsable number becomes null
						// without an exception, so the cell still counts.
						switch (ld.getInputType()) {
							case 1: // numeric
							case 2:
								object = getDecimal(numberFormat, value);
								break;

							case 3: // date
								object = getDateTime(value, dateFormat);
								break;

							default:
								;
						}
						ld.setValue(trackerItem, object);
					} else {
						// Label ids not listed here set nothing but are still counted in
						// scannedColumns.
						switch (lid) {
							case 2: // priority
								trackerItem.setNamedPriority(getChoiceValue(trackerId, ld.getId(),
										value, null, choiceOptions));
								break;

							case 3: // subject
								trackerItem.setName(value);
								break;

							case 4: // submitted at
								trackerItem.setSubmittedAt(getDateTime(value, dateFormat));
								break;

							case 5: // assigned to
								trackerItem.setAssignedTo(getUsersOrRoles(user, value));
								// The assignment time is the import time; a mapped assigned-at
								// column (29) later in the layout order overwrites it.
								trackerItem.setAssignedAt(new Date());
								break;

							case 6: // submitted by
								// getUser returns defaultSubmitter for an unknown name, so an
								// unmatched submitter cell never leaves the item without a
								// submitter.
								trackerItem.setSubmitter(getUser(value, defaultSubmitter));
								break;

							case 7: // status
								// Because a default id is passed, an unknown status name maps to
								// the default status instead of creating a new option; a new
								// option is created only when defaultStatusId is null.
								trackerItem.setStatus(getChoiceValue(trackerId,
										ld.getId(), value, defaultStatusId, choiceOptions));
								break;

							case 8: // start date
								trackerItem.setStartDate(getDateTime(value, dateFormat));
								break;

							case 9: // end date
								trackerItem.setEndDate(getDateTime(value, dateFormat));
								break;

							case 10: // estimated hours
								trackerItem.setEstimatedHours(getDecimal(numberFormat, value));
								break;

							case 11: // spent hours
								trackerItem.setSpentHours(getDecimal(numberFormat, value));
								break;

							case 80: // description
								trackerItem.setDescription(value);
								break;

							case 29: // assigned at
								trackerItem.setAssignedAt(getDateTime(value, dateFormat));
								break;

							case 74: // last modified at
								trackerItem.setModifiedAt(getDateTime(value, dateFormat));
								break;

							case 75: // last modified by
								trackerItem.setModifier(getUser(value, defaultSubmitter));
								break;

							case 32: // supervisors
								trackerItem.setSupervisors(getUsersOrRoles(user, value));
								break;

							// unknown field, ignore it
							default:
								break;
						}
					}
					scannedColumns++;
				} catch (Throwable t) {
					// Any failure, errors included, is logged and counted per cell, and the
					// remaining fields of the row are still processed.
					log.warn("Cannot import value <" + value + "> of field with label-id: " + lid, t);
					importErrors++;
				}
			}
			// A row whose cells are all unmapped, blank or failing is not created and not counted
			// as imported.
			if (scannedColumns == 0) {
				log.info("No column found, skipping record...");
			} else {
				// check if submitter name is empty, then use the user which is
				// importing
				if (trackerItem.getSubmitter() == null)
					trackerItem.setSubmitter(user);

				// The item is created before its comment so that the comment can refer to it.
				trackerItemDao.create(trackerItem);

				// The details column is 1-based, like closed-at; its text becomes one comment
				// submitted by defaultSubmitter, not by the row's submitter.
				if (details_label_offset > 0 && field.size() >= details_label_offset) {
					TrackerItemCommentDto comment;
					String comment_str = StringUtils.trimToNull(field.get(details_label_offset - 1));
					if (comment_str != null) {
						comment = new TrackerItemCommentDto();
						comment.setTrackerItem(trackerItem);
						comment.setDescription(comment_str);
						comment.setSubmitter(defaultSubmitter);
						comment.setSubmittedAt(new Date());
						trackerItemCommentDao.create(comment);
					}
				}
				importedItems++;
			}
			counter++;
		}// end of importing
		request.setAttribute("importedItems", importedItems);
		request.setAttribute("importErrors", importErrors);

		// The index is rebuilt only when at least one item was created.
		if (importedItems > 0) {
			indexer.indexArtifacts(TrackerItemDto.class);
		}

		importIssueForm.setImportedIssues(importedItems);

		return success();
	}

	/**
	 * Strips one leading and one trailing quote, so 'abc' becomes abc; looks up the login name,
	 * then scans all users for an equal real name; returns defaultUser when nothing matches, and
	 * null for a blank name.
	 */
	private UserDto getUser(String name, UserDto defaultUser) {
		if (StringUtils.isNotBlank(name)) {
			if (name.startsWith("\"") || name.startsWith("'")) {
				name = name.substring(1).trim();
			}

			if (name.endsWith("\"") || name.endsWith("'")) {
				name = name.substring(0, name.length() - 1).trim();
			}

			if (StringUtils.isNotBlank(name)) {
				UserDto found = Acl.findUser(name);

				if (found == null) {
					for (UserDto user : Acl.getUsers()) {
						if (name.equals(user.getRealName())) {
							found = user;
							break;
						}
					}
				}

				return found != null ? found : defaultUser;
			}
		}
		return null;
	}

	/**
	 * Splits on ';' and falls back to ',' when there are at most one ';'-separated token, so
	 * "a;b,c" gives "a" and "b,c" while "a,b" gives "a" and "b"; returns null for a blank input
	 * and an empty list when no token resolves.
	 */
	private List<NamedDto> getUsersOrRoles(UserDto user, String name) {

		if (StringUtils.isBlank(name)) {
			return null;
		}

		if (name.startsWith("\"") || name.startsWith("'")) {
			name = name.substring(1).trim();
		}

		if (name.endsWith("\"") || name.endsWith("'")) {
			name = name.substring(0, name.length() - 1).trim();
		}

		StringTokenizer st = new StringTokenizer(name, ";", false);

		if (st.countTokens() <= 1) {
			st = new StringTokenizer(name, ",", false);
		}

		List<NamedDto> usersOrRoles = new ArrayList<>();

		// users and roles are separated by ';' or ','
		while (st.hasMoreTokens()) {
			String token = StringUtils.trimToNull(st.nextToken());
			if (token != null) {
				// Each token is first resolved as an entity reference and then as a user name with
				// no default; tokens that match neither are dropped.
				ReferableDto userOrRole = entityReferenceResolver.resolve(user, token);

				// Try to resolve by name reference
				if (userOrRole != null) {
					// The cast assumes that the resolver only returns named entities.
					usersOrRoles.add((NamedDto) userOrRole);
					continue;
				}

				if ((userOrRole = getUser(token, null)) != null) {
					usersOrRoles.add((NamedDto) userOrRole);
				}
			}
		}

		return usersOrRoles;
	}

	/**
	 * Looks up options by lowercased name first and then by default id, so the option map must
	 * hold both kinds of key; an unknown label id or a name starting with '-' returns null.
	 */
	private List<TrackerChoiceOptionDto> getChoiceValues(Integer trackerId, Integer labelId, String name, Integer defaultId, Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceOptions) {

		List<TrackerChoiceOptionDto> result = null;

		if (!name.startsWith("-")) {
			Map<Object, TrackerChoiceOptionDto> choices = choiceOptions.get(labelId);
			if (choices != null) {

				TrackerChoiceOptionDto choice = choices.get(name.toLowerCase());
				if (choice == null) {
					if (defaultId != null) {
						choice = choices.get(defaultId);
					} else if (name.length() > 0) {
						// The new option is persisted, and the whole option map is reloaded, so
						// later rows with the same name find it instead of creating a duplicate.
						choice = new TrackerChoiceOptionDto();
						choice.setTracker(new TrackerDto(trackerId, null));
						choice.setLabelId(labelId);
						choice.setName(name);
						trackerLayoutDao.setChoiceOptions(PersistenceUtils.createSingleItemList(choice));

						Map extendedChoiceOptions = trackerLayoutDao.getTrackerChoiceOptions(choice.getTracker());
						// The map is cleared and refilled in place so that the caller's reference,
						// shared across rows, sees the new options.
						choiceOptions.clear();
						choiceOptions.putAll(extendedChoiceOptions);
					}
				}

				if (choice != null) {
					result = PersistenceUtils.createSingleItemList(choice);
				}
			}
		}

		return result;
	}

	private TrackerChoiceOptionDto getChoiceValue(Integer trackerId, Integer labelId, String name, Integer defaultId, Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceOptions) {
		List<TrackerChoiceOptionDto> result = getChoiceValues(trackerId, labelId, name, defaultId, choiceOptions);
		// Returns only the first option, or null when none was found or created.
		return (result != null && !result.isEmpty()) ? result.get(0) : null;
	}

	private Double getDecimal(String format, String n) {
		if (StringUtils.isBlank(n)) {
			return null;
		}

		Locale locale;

		// "de" selects German grouping, so "1.234,5" reads as 1234.5; any other value, null
		// included, uses the US form "1,234.5".
		locale = "de".equalsIgnoreCase(format) ? Locale.GERMANY : Locale.US;

		NumberFormat nr_fmt = NumberFormat.getInstance(locale);
		Double num = null;
		try {
			// NumberFormat.parse reads the longest numeric prefix, so "12abc" gives 12, while text
			// with no leading number gives null and a warning.
			Number number = nr_fmt.parse(n.trim());
			num = new Double(number.doubleValue());
		} catch (ParseException ex) {
			log.warn("Cannot parse <" + n + "> as number");
		}
		return num;
	}

	/**
	 * Parses a date-time with the given date format, falling back to the date
	 * only and finally to the yyyy-MM-dd based patterns.
	 */
	private Date getDateTime(String dt_str, String dateFormat) {

		if (StringUtils.isBlank(dt_str)) {
			return null;
		}

		// dateFormat must not be null, because it is trimmed without a check.
		dateFormat = dateFormat.trim();

		// Example: for a time part such as hh:mm, one ':' gives the pattern "<format> H:m"; for
		// hh:mm:ss the first and last ':' differ, so ":s" is appended.
		String dateTimeFormatPattern = dateFormat + " H:m";

		// compare the first and last ':' to tell whether seconds are present
		int off1 = dt_str.indexOf(':');
		int off2 = dt_str.lastIndexOf(':');

		if (off1 != off2) {
			// two or more ':' found, add sec
			dateTimeFormatPattern += ":s";
		}

		// SimpleDateFormat parses a leading prefix, so the date-only format also accepts input
		// that has a trailing time the first pattern rejected.
		SimpleDateFormat parseDatetimeFormat = new SimpleDateFormat(dateTimeFormatPattern);
		SimpleDateFormat parseDateFormat = new SimpleDateFormat(dateFormat);

		log.debug("Parsing date: <" + dt_str + "> using format: <" + dateTimeFormatPattern + ">");

		Date date = null;
		try {
			date = parseDatetimeFormat.parse(dt_str);
		} catch (ParseException ex) {
			log.debug("Cannot parse <" + dt_str + "> as date-time with format <" + parseDatetimeFormat.toPattern()
					+ "> ;" + ex.getMessage());

			try {
				date = parseDateFormat.parse(dt_str);
			} catch (ParseException dex) {
				log.debug("Cannot parse <" + dt_str + "> as date with format <" + parseDateFormat.toPattern() + "> ;"
						+ dex.getMessage());

				try {
					// Last fallback: input longer than 10 characters is read as "yyyy-MM-dd
					// HH:mm:ss", shorter input as "yyyy-MM-dd", and dots are turned into dashes
					// first; any failure here returns null silently.
					String datePattern = dt_str.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";

					parseDateFormat = new SimpleDateFormat(datePattern);
					date = parseDateFormat.parse(dt_str.replace('.', '-'));

				} catch (Exception sex) {
				}
			}
		}

		return date;
	}

	/**
	 * Creates a fresh, empty form object for the flow.
	 */
	protected Object createFormObject(RequestContext context) throws Exception {
		return new ImportIssueForm();
	}

	/**
	 * A project or tracker id of -1 means unset: the project comes from the PROJECT_DTO request
	 * attribute and the tracker from the tracker_id parameter, where a non-numeric value becomes 0
	 * through toInt. The layout, number format and user are stored only when the tracker is found.
	 */
	@Override
	public Event setupForm(RequestContext context) throws Exception {
		ImportIssueForm form = (ImportIssueForm) getFormObject(context);
		HttpServletRequest request = (HttpServletRequest) context.getExternalContext().getNativeRequest();

		int projId = -1;
		if (form.getProjId() == projId) {
			ProjectDto project = (ProjectDto) request.getAttribute("PROJECT_DTO");
			form.setProjId(project != null ? project.getId() : -1);
		}

		int trackerId = -1;
		if (form.getTrackerId() == trackerId) {
			String tracker_id = request.getParameter("tracker_id");

			if (tracker_id != null) {
				try {
					trackerId = NumberUtils.toInt(StringUtils.trimToNull(tracker_id));
				} catch (NumberFormatException nfEx) {
					return error();
				}
			}

			form.setTrackerId(trackerId);
		}

		TrackerDto tracker = trackerDao.findById(new Integer(trackerId));
		if (tracker != null) {
			TrackerLayoutDto layout = trackerLayoutDao.findByTrackerAndRoles(tracker.getId(), null, new Boolean(false));
			form.setLayout(layout);

			// The number format is derived from the request locale, and importData reads it back
			// through getNumberFormat.
			form.setNumberFormat(request.getLocale());

			// The following are used later
			form.setUser((UserDto) context.getExternalContext().getCurrentUser());
			form.setTrackerShortDescription(tracker.getShortDescription());
		}
		return super.setupForm(context);
	}

	/**
	 * Fails with a form error when the tracker is not found; otherwise it offers only activated
	 * users with a positive id, labelled "name(last,first)" with the id as value, and the
	 * tracker's status options (label 7).
	 */
	@Override
	public Event createPreviewParameterList(RequestContext context) throws Exception {
		ImportIssueForm form = (ImportIssueForm) getFormObject(context);
		TrackerDto tracker = trackerDao.findById(new Integer(form.getTrackerId()));

		// Users
		List<LabelValueBean> userList = new ArrayList<>();

		if (tracker == null) {
			// tracker not found or not accessible
			Errors errors = getFormErrors(context);
			errors.reject("errors.import.tracker.notfound", new Object[] { form.getTrackerShortDescription() },
					"Tracker " + form.getTrackerShortDescription()
							+ " not exists or you have no permission to access it");

			return error();
		}

		for (UserDto usr : userDao.findByProjectId(form.getUser(), tracker.getProject().getId())) {
			if (usr.getId() > 0 && usr.isActivated()) {
				String lbl = usr.getName() + "(" + usr.getLastName() + "," + usr.getFirstName() + ")";
				userList.add(new LabelValueBean(lbl, usr.getId().toString()));
			}
		}

		form.setUserList(userList);

		// Status
		List<TrackerChoiceOptionDto> statusValues = trackerLayoutDao.findChoiceOptionsByTrackerAndLabel(
				new Integer(form.getTrackerId()), 7);
		List<LabelValueBean> statusList = new ArrayList<>();

		// The leading "--" entry has an empty value and stands for choosing no default status.
		statusList.add(new LabelValueBean("--", ""));
		for (TrackerChoiceOptionDto status : statusValues) {
			statusList.add(new LabelValueBean(status.getName(), status.getId().toString()));
		}

		form.setStatusList(statusList);

		return success();
	}

	/**
	 * Inject the indexer.
	 */
	public void setIndexer(Indexer indexer) {
		this.indexer = indexer;
	}

	/**
	 * Set the tracker layout dao.
	 */
	public void setTrackerLayoutDao(TrackerLayoutDao trackerLayoutDao) {
		this.trackerLayoutDao = trackerLayoutDao;
	}

	/**
	 * Set the tracker item dao.
	 */
	public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
		this.trackerItemDao = trackerItemDao;
	}

	/**
	 * Set the comment dao.
	 */
	public void setTrackerItemCommentDao(TrackerItemCommentDao trackerItemCommentDao) {
		this.trackerItemCommentDao = trackerItemCommentDao;
	}

	/**
	 * Set a resolver for entity references.
	 */
	public void setEntityReferenceResolver(EntityReferenceResolver entityReferenceResolver) {
		this.entityReferenceResolver = entityReferenceResolver;
	}

	/**
	 * Set the tracker dao.
	 */
	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	/**
	 * Set the user dao.
	 */
	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}
}
