/*
 * Serves the tracker document view over AJAX: it renders the view as an HTML fragment, reports
 * which choice values each status layout allows per field, and saves inline edits to status,
 * priority, target versions and type (category). Rendering fills request attributes in a fixed
 * order before the JSP is rendered, and the JSP reads those attributes. visibleFields sets both
 * which fields are shown and their order: filterNotVisibleFields selects them and sortFields
 * orders them. A save validates the required fields first and then changes the loaded item. It
 * persists the item only if every check passes, and replies with a hand-built JSON snapshot or
 * with an error code and its arguments.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.WorkflowTransitionDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;
import com.oblavel.codebeamer.search.IndexSearcherFactory;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.taglib.UserLink;
import com.oblavel.codebeamer.utils.FancyDateFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Controller for the Rendered view.
 *
 */
@Controller
public class DocumentViewController {
	
	/**
	 * Only warnings are logged: search being unavailable during rendering, and failures to
	 * serialize a JSON object.
	 */
	private static Logger logger = Logger.getLogger(DocumentViewController.class); 

	/**
	 * These are the fields that should appear on the view in order.
	 */
	public static final Integer[] visibleFields = new Integer[] {
		TrackerItemFieldHandler.CATEGORY_LABEL_ID,
		TrackerItemFieldHandler.STATUS_LABEL_ID,
		TrackerItemFieldHandler.PRIORITY_LABEL_ID,
		TrackerItemFieldHandler.VERSION_LABEL_ID,
		TrackerItemFieldHandler.SUBMITTED_BY_LABEL_ID,
		TrackerItemFieldHandler.MODIFIED_BY_LABEL_ID
	};
	
	/**
	 * Used only to prepare the request before the document view is rendered.
	 */
	@Autowired
	private BrowseTrackerAction action;
	
	@Autowired
	private TrackerItemDao trackerItemDao;
	
	/**
	 * Loads and updates items, and also looks up the localized choice labels in
	 * getLocalizedChoiceName.
	 */
	@Autowired
	private TrackerItemManager trackerItemManager;
	/**
	 * Used by the inner UserLinkCreator to reload the modifier, which is why that class is not
	 * static.
	 */
	@Autowired
	private UserDao userDao;
	@Autowired
	private TrackerManager trackerManager;


	/**
	 * Returns the rendered HTML as the body of a JsonView with a text/html content type.
	 * addFieldsToRequest and addChoicesToRequest must run before renderJSP, because the JSP reads
	 * the attributes they set. Only SearchNotAvailableException is caught here; every other
	 * exception propagates.
	 */
	@RequestMapping(value = "/trackers/ajax/getDocumentView.spr", method = RequestMethod.GET)
	public JsonView getDocumentViewRendered(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId, HttpServletResponse response) {

		JsonView view = new JsonView();
		view.setContentType("text/html");
		// When rendering fails because search is unavailable, this empty body is what the client
		// receives.
		view.setJson("");	//it should return with empty json, a non-empty json will change the html (the whole document view page)
		
		try {
			action.setupRequest(request, trackerId);
			addFieldsToRequest(trackerId, request);
			addChoicesToRequest(trackerId, request);
			String rendered = ControllerUtils.renderJSP(request, "/bugs/tracker/documentView.jsp");
			view.setJson(rendered); // it should return whatever comes from the JSP
		} catch (IndexSearcherFactory.SearchNotAvailableException ex) {
			logger.warn(ex);
			return view;
		}

		return view;
	}
	
	/**
	 * Builds a map from each requested field id to the option id and option name pairs that the
	 * status layout's filter allows. For example, a filter of "2,5" yields {"2": name of option 2,
	 * "5": name of option 5}. If the status has no layout, the view is returned with no JSON
	 * object at all.
	 */
	@RequestMapping(value="/trackers/ajax/getPossibleValuesForStatus.spr", method = RequestMethod.GET)
	public JsonView getPossibleValuesForStatus(HttpServletRequest request, @RequestParam("trackerId") Integer trackerId, @RequestParam("status") Integer status, @RequestParam("fieldIds") Integer[] fieldIds) {
		JsonView view = new JsonView();
		
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		ReadOnlyLayoutDto layout = fieldHandler.getStatusLayout(trackerId, status);
		TrackerDto tracker = trackerManager.findById(user, trackerId);

		if (layout != null) {
			Map<Integer, Map<String /* idList */, String /* valueList */>> filters = new HashMap<Integer, Map<String /* idList */, String /* valueList */>>();
			
			for (Integer fieldId : fieldIds) {
				// getFilter is called on the looked-up field without a null check, so every
				// requested field id must exist in the status layout. Fields with a null filter
				// get no entry in the result.
				String filter = layout.getField(fieldId).getFilter();
				
				if (filter != null) {
					
					Map<String /* idList */, String /* valueList */> idsToValues = new HashMap<String, String>();
					
					String[] keys = new String[] { filter };

					// Only a filter that contains a comma is split; a single id stays as a
					// one-element array.
					if (filter.contains(",")) {
						keys = filter.split(",");
					}
					
					for (String key : keys) {
						// The string key is converted with Integer.valueOf to match the map's
						// Integer keys, so a non-numeric key throws NumberFormatException. Keys
						// with no matching option are left out of idsToValues.
						@SuppressWarnings("unchecked")
						TrackerChoiceOptionDto option = (TrackerChoiceOptionDto) fieldHandler.getFieldChoiceOptions(tracker, fieldId).get(Integer.valueOf(key));
						
						if (option != null) {
							idsToValues.put(key, option.getName());
						}
					}
					
					filters.put(fieldId, idsToValues);
				}
			}
			
			// A serialization failure is only logged, and the view goes back with no JSON object.
			try {
				view.setJsonObject(filters);
			} catch (Exception e) {
				logger.warn(e);
			}
		}
		
		return view;
	}

	
	
 
	/**
	 * Adds the fields to the request.
	 */
	public static void addFieldsToRequest(Integer trackerId, HttpServletRequest request) {
		
		// Sets these request attributes: layoutList (the visible fields in visibleFields order),
		// writableFields (the visible fields of the second layout, kept in that layout's order),
		// multipleVersions, multipleTypes, and statusEditable.
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		
		// The layout itself is dereferenced; a null field list becomes an empty list inside
		// filterNotVisibleFields.
		TrackerLayoutDto layout = fieldHandler.getTrackerLayout(trackerId, 1);
		List<TrackerLayoutLabelDto> allFields = layout.getFields();
		List<TrackerLayoutLabelDto> fields = sortFields(filterNotVisibleFields(allFields));
		request.setAttribute("layoutList", fields);
		
		boolean multipleVersions = false;
		boolean multipleTypes = false;
		
		// If this layout has no field list, writableFields stays empty and both multiple-selection
		// flags stay false.
		TrackerLayoutDto writableLayout = fieldHandler.getTrackerLayout(trackerId, 2);
		List<TrackerLayoutLabelDto> allWritableFields = writableLayout.getFields();
		
		List<TrackerLayoutLabelDto> writableFields = new ArrayList<TrackerLayoutLabelDto>();
		List<Integer> visibleIds = Arrays.asList(DocumentViewController.visibleFields);
		
		if (allWritableFields != null) {
			for (TrackerLayoutLabelDto field : allWritableFields) {
				if (visibleIds.contains(field.getId())) {
					writableFields.add(field);

					// statusEditable is only ever set to TRUE; when status is not writable the
					// attribute is left unset.
					if (field.getId().equals(TrackerItemFieldHandler.STATUS_LABEL_ID)) {
						request.setAttribute("statusEditable", Boolean.TRUE);
					}

					if (field.getId().equals(TrackerItemFieldHandler.VERSION_LABEL_ID)) {
						// A null multipleSelection counts as single selection.
						if (field.getMultipleSelection() != null && field.getMultipleSelection().booleanValue()) {					
							multipleVersions = true;
						}
					}
					else if (field.getId().equals(TrackerItemFieldHandler.CATEGORY_LABEL_ID)) {
						if (field.getMultipleSelection() != null && field.getMultipleSelection().booleanValue()) {					
							multipleTypes = true;
						}						
					}
				}
			}
		}
				
		request.setAttribute("writableFields", writableFields);
		request.setAttribute("multipleVersions", multipleVersions);
		request.setAttribute("multipleTypes", multipleTypes);
	}
	
	/**
	 * This method sets the choice fields of a tracker.
	 *
	 * @param trackerId
	 * @param request
	 */
	protected void addChoicesToRequest(Integer trackerId, HttpServletRequest request) {
		// Takes the tracker from the field handler's entity cache instead of a manager lookup.
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);		
		TrackerDto tracker = fieldHandler.getEntityCache().getTracker(trackerId);
		
		ReferenceHandlerSupport referenceHandlerSupport = new ReferenceHandlerSupport();
		// Gives the JSP the version field's current value as it comes from
		// ReferenceHandlerSupport.
		String versionIds = referenceHandlerSupport.getCurrentValue(trackerId, TrackerItemFieldHandler.VERSION_LABEL_ID);
		request.setAttribute("versionIds", versionIds);	
				
		// The JSP receives one map per field, sorted by option id, holding localized copies of the
		// options.
		Map<Integer,Map<Integer,TrackerChoiceOptionDto>> choiceOptions = filterChoiceOptions(fieldHandler.getChoiceOptions(tracker), request.getLocale());
		request.setAttribute("choiceOptions", choiceOptions);
	}
	
	/**
	 * Sorts the fields according to the visibleFields array.
	 */
	private static List<TrackerLayoutLabelDto> sortFields(List<TrackerLayoutLabelDto> fields) {
		
		// A null input gives an immutable empty list, so callers must not add to the result.
		if (fields == null) {
			return Collections.emptyList();
		}
		
		// If two fields share an id, the later one replaces the earlier one.
		Map<Integer, TrackerLayoutLabelDto> idsToFields = new HashMap<Integer, TrackerLayoutLabelDto>();

		for (TrackerLayoutLabelDto field : fields) {
			idsToFields.put(field.getId(), field);
		}
		
		List<TrackerLayoutLabelDto> sorted = new ArrayList<TrackerLayoutLabelDto>();
		
		// The output follows visibleFields, not the input order. For example, the input [Status,
		// Category] gives [Category, Status]; ids not in visibleFields are dropped.
		for (Integer fieldId : visibleFields) {
			if (idsToFields.containsKey(fieldId)) {
				sorted.add(idsToFields.get(fieldId));
			}
		}
		
		return sorted;
	}

	/**
	 * Filters the given choice options for including only such ones which has Integer keys and localizes the values.
	 */
	private Map<Integer, Map<Integer,TrackerChoiceOptionDto>> filterChoiceOptions(Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceOptions, Locale locale) {

		// A null input gives null, which is then stored as the choiceOptions attribute.
		if (choiceOptions == null) {
			return null;
		}
		
		Map<Integer, Map<Integer,TrackerChoiceOptionDto>> result = new HashMap<Integer, Map<Integer, TrackerChoiceOptionDto>>();
		
		for (Map.Entry<Integer, Map<Object, TrackerChoiceOptionDto>> entry : choiceOptions.entrySet()) {
			Map<Integer,TrackerChoiceOptionDto> filtered = new TreeMap<Integer, TrackerChoiceOptionDto>();	//TreeMap keeps the choices sorted by id
			
			for (Map.Entry<Object, TrackerChoiceOptionDto> e : entry.getValue().entrySet()) {
				// Options whose key is not an Integer are skipped. A field whose keys are all of
				// other types still gets an entry, holding an empty map.
				if (e.getKey() instanceof Integer) {
					// The clone is renamed, so localizing does not change the option object the
					// field handler returned.
					TrackerChoiceOptionDto localized = e.getValue().clone();
					localized.setName(getLocalizedChoiceName(locale, localized.getName()));
					
					filtered.put((Integer)e.getKey(), localized);
				}
			}
			
			result.put(entry.getKey(), filtered);
		}
		
		return result;
	}
	
	/**
	 * Order matters. The required-field check runs first, then status, versions, priority and
	 * type; each missing required value returns an error before update is reached. Changes already
	 * made to the loaded DTO before an error return are not persisted by this method. An issue id
	 * that finds nothing gives an empty body.
	 */
	@RequestMapping(value="/trackers/ajax/saveIssueProperties.spr", method = RequestMethod.POST)
	public JsonView editIssueProperties(HttpServletRequest request,	
										@RequestParam("issue_id") Integer issueId, 
										@RequestParam(value="type", required=false) String type,
										@RequestParam(value="priority", required=false) Integer priority,
										@RequestParam(value="status", required=false) Integer status,
										@RequestParam(value="targetVersion", required=false) String targetVersion) 
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException, ParseException {

		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto issue = trackerItemManager.findById(user, issueId);
		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		if (issue != null) {
				
			ReadOnlyLayoutDto layout = fieldHandler.getItemLayout(issue);

			// Check if there is a required field with no default value.
			if (hasRequiredFieldsWithNoDefault(user, issue.getTracker().getId(), fieldHandler, issue)) {
				// This error comes back before any field is changed.
				JsonView view = getErrorView("tracker.view.layout.document.required.field.no.default.error");
				
				return view;
			}		

			if (status != null) {				
				// -1 clears the status; any other value is looked up as a status option id. For
				// example, status=7 sets option 7.
				if (Integer.valueOf(-1).equals(status)) {
					issue.setStatus(null);
				} else {
					issue.setStatus(fieldHandler.getFieldChoiceOption(issue.getTracker(), TrackerItemFieldHandler.STATUS_LABEL_ID, status));
				}
			} else if (Boolean.TRUE.equals(layout.getField(TrackerItemFieldHandler.STATUS_LABEL_ID).getRequired())) {
				// This error is reached only when the status parameter is absent and the layout
				// marks status as required; its argument is the field's label.
				JsonView error = getErrorView("issue.mandatory.field.missing", layout.getField(TrackerItemFieldHandler.STATUS_LABEL_ID).getLabel());
				
				return error;
			}
			
			
			// A null targetVersion leaves the versions unchanged, and a blank one clears them.
			// Otherwise it is a comma list in the "groupType-id" form that computeVersionsString
			// produces. For example, "g-1234,g-1240" yields items 1234 and 1240.
			if (targetVersion != null) {		
				
				if (StringUtils.trimToNull(targetVersion) != null) {	
					
					// The version field is cleared through the layout, and then the submitted
					// versions are added one by one.
					layout.getField(TrackerItemFieldHandler.VERSION_LABEL_ID).setValue(issue, null);					
					String[] versionIds = StringUtils.split(targetVersion, ",");					
					List<? extends NamedDto> versionDtos = issue.getVersions();				
					List<Integer> versionDtoIds = PersistenceUtils.grabIds(versionDtos);
					
					for (String versionId : versionIds) {	
						// Only the part after the first hyphen is parsed as the item id; the group
						// type prefix is ignored.
						String id = StringUtils.substringAfter(versionId, "-");						
						if (id != null) {
							Integer i = Integer.valueOf(id);
							TrackerItemDto version = trackerItemManager.findById(user, i);							
							// Only items that exist for this user are added. An id already in
							// versionDtoIds is skipped, and a null versionDtoIds turns that check
							// off.
							if (version != null && (versionDtoIds == null || !versionDtoIds.contains(i))) {
								fieldHandler.addItemFieldValue(issue, TrackerItemFieldHandler.VERSION_LABEL_ID.intValue(), version);					
							}							
						}	
					}				
				}
				else {
					issue.setVersions(Collections.emptyList());
				}
			} 
						
			if (priority != null) {
				// The priority is stored as the raw option id sent by the client.
				issue.setPriority(priority);
			} else if (Boolean.TRUE.equals(layout.getField(TrackerItemFieldHandler.PRIORITY_LABEL_ID).getRequired())) {
				JsonView error = getErrorView("issue.mandatory.field.missing", layout.getField(TrackerItemFieldHandler.PRIORITY_LABEL_ID).getLabel());
				
				return error;
			}

			// The empty default means a blank type on a non-required field clears the categories.
			List<TrackerChoiceOptionDto> typeToSet  = Collections.emptyList();

			if (StringUtils.trimToNull(type) != null) {
				if (!type.contains(",")) {
					// A single type is looked up by its lowercased name. In the comma branch, each
					// name is lowercased separately and names with no matching option are dropped;
					// for example, "Bug,Task" looks up "bug" and "task".
					typeToSet = Collections.singletonList(fieldHandler.getFieldChoiceOption(issue.getTracker(), TrackerItemFieldHandler.CATEGORY_LABEL_ID, type.toLowerCase()));
				} else {
					typeToSet = new ArrayList<TrackerChoiceOptionDto>();
					String[] allTypes = StringUtils.split(type, ",");
				
					for (String t : allTypes) {
						TrackerChoiceOptionDto o = fieldHandler.getFieldChoiceOption(issue.getTracker(), TrackerItemFieldHandler.CATEGORY_LABEL_ID, t.toLowerCase());
				
						if (o != null) {
							typeToSet.add(o);
						}
	 				}	
				}	
			} else if (Boolean.TRUE.equals(layout.getField(TrackerItemFieldHandler.CATEGORY_LABEL_ID).getRequired())) {
				JsonView error = getErrorView("issue.mandatory.field.missing", layout.getField(TrackerItemFieldHandler.CATEGORY_LABEL_ID).getLabel());
				
				return error;
			}
		
			// The categories are replaced on every path that reaches this point.
			issue.setCategories(typeToSet);		

			// Exceptions thrown here, such as AccessRightsException or ChangeVetoedException,
			// propagate to the caller.
			trackerItemManager.update(user, issue, null);

			// The response describes the item as it is after the update.
			String json = getJsonForFields(issue, fieldHandler, request);

			return new JsonView(json);
		}
		return new JsonView("");
	}

	/**
	 * Produces {"errorCode": code, "args": args joined by commas}. For example,
	 * getErrorView("issue.mandatory.field.missing", "Priority") gives args "Priority"; with no
	 * args the value is an empty string.
	 */
	private JsonView getErrorView(String errorCode, String... args) {
		JsonView view = new JsonView();
	
		try {
			Map<String, String> jsonMap = new HashMap<String, String>();
			jsonMap.put("errorCode", errorCode);
			jsonMap.put("args", StringUtils.join(args, ","));
			view.setJsonObject(jsonMap);
		} catch (Exception e) {
			logger.warn(e);
		}

		return view;
	}

	/**
	 * Returns the JSON string for the given issue.
	 * @param issue
	 * @param fieldHandler
	 * @param request
	 */
	private String getJsonForFields(TrackerItemDto issue, TrackerItemFieldHandler fieldHandler, HttpServletRequest request) {
		// Builds the JSON by hand. The modifier link, version links and date have their double
		// quotes turned into single quotes by their helpers, while versionNames and typeNames go
		// through escapeJsonValue. A missing status or priority is shown as "--".
		StringBuilder json = new StringBuilder();

		TrackerChoiceOptionDto priority = fieldHandler.getFieldChoiceOption(issue.getTracker(), TrackerItemFieldHandler.PRIORITY_LABEL_ID, issue.getPriority());
		// The modifier is rendered with the current viewer's date format; the result is null if
		// writing fails.
		String modifiedByUserLink =  new UserLinkCreator().getUserLink(request, issue.getModifier());
		if (modifiedByUserLink != null) {
			modifiedByUserLink = modifiedByUserLink.replaceAll("\"", "'");	//replacing double quotes with single ones
		}
		String modifiedDate = formatDate(request, issue.getModifiedAt());
		String versionsString = computeVersionsString(issue);		
		String versionLinks = getVersionLinks(issue, fieldHandler, request);
		
		// With names false, the raw option names are joined, with "null" as the default. With
		// names true, each name is localized and the default is "--".
		String typeIds = computeTypeIdsOrNames(request, issue, fieldHandler, false, "null");
		String typeNames = computeTypeIdsOrNames(request, issue, fieldHandler, true, "--");

		json.append("{");
		json.append("\"status\":\"").append(issue.getStatus() == null ? "--" : getLocalizedChoiceName(request.getLocale(), issue.getStatus().getName())).append("\",");
		// -1 stands for no status, the same value editIssueProperties treats as clearing the
		// status.
		json.append("\"statusId\":").append(issue.getStatus() == null ? "-1" : issue.getStatus().getId()).append(",");
		json.append("\"priorityId\":").append(issue.getPriority()).append(",");
		json.append("\"priority\":\"").append(priority == null ? "--" : getLocalizedChoiceName(request.getLocale(), priority.getName())).append("\",");
		json.append("\"versionIds\":\"").append(versionsString).append("\",");
		json.append("\"versionNames\":\"").append(escapeJsonValue(computeVersionNames(issue))).append("\",");
		json.append("\"version\":\"").append(versionLinks).append("\",");
		json.append("\"typeNames\":\"").append(escapeJsonValue(typeNames)).append("\",");
		json.append("\"typeIds\":\"").append(typeIds).append("\",");
		json.append("\"modifiedBy\":\"").append(modifiedByUserLink).append("&nbsp;").append(modifiedDate).append("\"");
		json.append("}");

		return json.toString();
	}

	/**
	 * Escapes the given text for use as a JSON string value displayed in the page.
	 */
	private static String escapeJsonValue(String value) {
		// Null stays null. The text is HTML-escaped first, then backslashes are doubled before
		// quotes are escaped, so the backslashes added for quotes are not doubled again. For
		// example, R&D becomes R&amp;D, and a\b becomes a\\b.
		if (value == null) {
			return null;
		}
		String html = StringEscapeUtils.escapeHtml(value);
		return StringUtils.replace(StringUtils.replace(html, "\\", "\\\\"), "\"", "\\\"");
	}
	
	public static String computeTypeIdsOrNames(HttpServletRequest request, TrackerItemDto issue, TrackerItemFieldHandler fieldHandler, boolean names, String defaultValue) {
		// Reads the category value through the tracker's layout and casts it to a list of options.
		// A null or empty value returns defaultValue.
		Object o = fieldHandler.getTrackerLayout(issue.getTracker().getId()).getField(TrackerItemFieldHandler.CATEGORY_LABEL_ID.intValue()).getValue(issue);
		
		if (o != null) {	
			@SuppressWarnings("unchecked")
			List<TrackerChoiceOptionDto> options = (List<TrackerChoiceOptionDto>)o;
			
			if (!options.isEmpty()) {
				// grabNames returns a SortedSet, so the names come out sorted and without
				// duplicates. For example, options task and bug give "bug,task".
				SortedSet<String> nameList = PersistenceUtils.grabNames(options);	
				
				if (!names) {	
					return StringUtils.join(nameList, ",");
				} else {
					List<String> result = new ArrayList<String>();

					Locale locale = request.getLocale();
					
					for (String name : nameList) {
						// Each label is looked up under tracker.choice.<name>.label, and the name
						// itself is used when no text is found.
						String localized = TrackerItemManager.getInstance().getText(locale, "tracker.choice." + name + ".label", name);

						result.add(localized);
					}
					
					return StringUtils.join(result, ",");
				}
			}
		}
		
		return defaultValue;
	}

	

	
	/**
	 * Returns a comma separated list of the HTML code for all of the versions
	 */
	public String getVersionLinks(TrackerItemDto issue, TrackerItemFieldHandler fieldHandler, HttpServletRequest request) {
		// Returns "--" when the layout has no version field or its value is null; an empty
		// collection gives an empty string. Each value is cast to ReferableDto and turned into a
		// reference link, and the links are joined with commas.
		EntityReferenceManager referenceManager = EntityReferenceManager.getInstance();
		List<String> links = new ArrayList<String>();
		Collection<?> versions = null;
		TrackerLayoutLabelDto versionField = fieldHandler.getTrackerLayout(issue.getTracker().getId(), 1).getField(TrackerItemFieldHandler.VERSION_LABEL_ID.intValue());
		
		// The assignment inside the condition both stores versions and tests them for null, so the
		// loop below never sees null.
		if (versionField == null || (versions = (Collection<?>)versionField.getValue(issue)) == null) {
			return "--";
		}
		
		for (Object o : versions) {
			ReferableDto dto = (ReferableDto) o;
			String link = referenceManager.getReference(request.getContextPath(), request.getLocale(), dto);
			links.add(link);
		}
		
		return StringUtils.join(links, ",").replaceAll("\"", "'");	//we have to escape double quotes in producing the JSON
	}
	
	/**
	 * Null or empty versions give an empty string. The names are sorted and deduplicated by
	 * grabNames; for example, versions 2.0 and 1.0 give "1.0,2.0".
	 */
	public static String computeVersionNames(TrackerItemDto issue) {
		List<? extends NamedDto> versions = issue.getVersions();
		
		if (versions == null || versions.isEmpty()) {
			return "";
		}
		
		return StringUtils.join(PersistenceUtils.grabNames(versions), ",");
	}
	


	/**
	 * Returns a comma separated list of the version IDs, each prefixed with its group type.
	 * 
	 * @param issue
	 */
	public static String computeVersionsString(TrackerItemDto issue) {
		// Null versions give an empty string. Entries keep list order as "<groupType>-<id>"; for
		// example, id 42 with group type g becomes "g-42", which editIssueProperties parses back
		// by the part after the hyphen.
		List<? extends NamedDto> versions = issue.getVersions();
		
		if (versions == null) {
			return "";
		}
		
		List<String> versionsWithGroupType = new ArrayList<String>();
		
		for (NamedDto dto : versions) {
			Integer groupType = GroupTypeClassUtils.objectToGroupType(dto);
			
			versionsWithGroupType.add(groupType  + "-" + dto.getId());
		}
		
		return StringUtils .join(versionsWithGroupType, ",");
	}
	
	/**
	 * Formats the given date according to the user's/global settings.
	 */
	private String formatDate(HttpServletRequest request, Date date) {
		// Uses the user's pattern and time zone when a user is present. Otherwise it uses the
		// global format with a null time zone.
		UserDto user = ControllerUtils.getCurrentUser(request);
		String pattern = user != null ? user.getDateTimeFormatPattern() : Config.getDateTimeFormat();
		MessageSource texts = ControllerUtils.getMessageSource(request);
		Locale locale = request.getLocale();
		TimeZone timezone = user != null ? user.getTimeZone() : null;
		String formatted = FancyDateFormat.getInstance(pattern, timezone, locale, texts).format(date);
		
		// Spaces become &nbsp; so the date stays on one line in the HTML, and double quotes become
		// single quotes so the hand-built JSON string stays closed.
		formatted = StringUtils.replace(formatted, " ", "&nbsp;");
		formatted = StringUtils.replace(formatted, "\"", "'");	//escape double quotes
		
		return formatted;
	}

	
	/**
	 * Localizes the given Choice field associated with the Issue.
	 * @param locale
	 * @param choiceName
	 */
	private String getLocalizedChoiceName(Locale locale, String choiceName) {
		// An empty or null name gives "--". Otherwise the text is looked up under
		// tracker.choice.<name>.label, falling back to the raw name; for example, "Open" uses the
		// key tracker.choice.Open.label.
		if (StringUtils.isEmpty(choiceName)) {
			return "--";
		}

		return trackerItemManager.getText(locale, "tracker.choice." + choiceName + ".label", choiceName);

	}
	
	/**
	 * Filter for the not visible fields.
	 *
	 * @param fields all fields
	 * @return visible fields
	 */
	private static List<TrackerLayoutLabelDto> filterNotVisibleFields(List<TrackerLayoutLabelDto> fields){
		// Keeps the input order; sortFields applies the visibleFields order afterwards. A null
		// input gives an immutable empty list.
		if (fields == null)
			return Collections.emptyList();

		List<TrackerLayoutLabelDto> result = new ArrayList<TrackerLayoutLabelDto>();
		List<Integer> visible = Arrays.asList(visibleFields);

		for(TrackerLayoutLabelDto field : fields) {
			if (visible.contains(field.getId())) {
				result.add(field);
			}
		}
		return result;
	}
	
	/**
	 * Returns a field to editable map for the given layout and item.
	 * @param layout
	 * @param item
	 * @param user
	 */
	public Map<Integer, Boolean> getEditable(TrackerLayoutDto layout, TrackerItemDto item, UserDto user) {
		// Passes the fixed access value 3 to getFieldAccessMap.
		Map<Integer, Boolean> editable = getFieldAccessMap(layout, item, user, 3);
		return editable;
	}

	/**
	 * Field editability map, key is the label id
	 * @param layout
	 * @param item
	 * @param user
	 * @param access
	 */
	public Map<Integer, Boolean> getFieldAccessMap(TrackerLayoutDto layout, TrackerItemDto item, UserDto user, int access) {
		// The result is an immutable empty map when there is no layout or no field list. Otherwise
		// it holds one entry per field id with that field's hasAccess result, and a later field
		// with the same id replaces the earlier one.
		Map<Integer, Boolean> result = Collections.emptyMap();
		if (layout != null && layout.getFields() != null) {
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			result = new HashMap<Integer, Boolean>(layout.getFields().size());
			for (TrackerLayoutLabelDto field : layout.getFields()) {
				result.put(field.getId(), resolver.hasAccess(item, layout, field, access));
			}
		}
		return result;

	}
	
	/**
	 * Turns the inherited UserLink rendering into a string. It is an inner class so it can reach
	 * the controller's userDao.
	 */
	class UserLinkCreator extends UserLink {
		public String getUserLink(HttpServletRequest request, UserDto user) {

			// The date format comes from the viewer, not from the user being linked.
			UserDto currentUser = ControllerUtils.getCurrentUser(request);	
			FastDateFormat dateFormat = (currentUser != null) ? currentUser.getDateTimeFormat() : null;	
			ByteArrayOutputStream out = new ByteArrayOutputStream(1024);	
			
			// The user passed in must be non-null, because it is reloaded by its id before
			// rendering.
			user = (UserDto) userDao.findById(user.getId());
			
			// The writer and out.toString both use the platform default charset, so the encoding
			// and decoding match.
			OutputStreamWriter writer = new OutputStreamWriter(out);
			
			try {
				doWrite(request, null, user, dateFormat, writer);
				writer.flush();
			} catch (IOException e) {
				// An IO failure yields null; getJsonForFields tests for null before replacing
				// quotes.
				return null;
			}

			return out.toString();
		}
	}
	
	/**
	 * Checks up to three layouts: the status layout for the first workflow transition's target,
	 * the status layout for the issue's current status, and the tracker layout with argument 2.
	 * When the issue has a status, its result replaces the workflow result instead of being
	 * combined with it.
	 */
	public static boolean hasRequiredFieldsWithNoDefault(UserDto user, Integer trackerId, TrackerItemFieldHandler fieldHandler, TrackerItemDto issue) {
		TrackerLayoutDto layout = fieldHandler.getTrackerLayout(trackerId, 2);
		TrackerDto tracker = TrackerManager.getInstance().findById(user, trackerId);
		boolean hasRequiredField = false;
		
		// Enabled workflows
		if (tracker != null && tracker.isUsingWorkflow()) {
			// Uses the first transition in the order the DAO returns them; no transitions means no
			// workflow check.
			List<WorkflowTransitionDto> transitions = WorkflowTransitionDaoImpl.getInstance().findByTrackerId(trackerId);					
			if (transitions != null && transitions.size() > 0) {
				NamedDto status = transitions.get(0).getToStatus();
				if (status != null) {
					TrackerLayoutDto statusLayout = fieldHandler.getStatusLayout(trackerId, status.getId());
					hasRequiredField = hasLayoutRequiredFieldWithoutDefault(statusLayout);
				}
			}
		}
		
		// The issue's current status layout
		if (issue != null && issue.getStatus() != null) {
			TrackerLayoutDto statusLayout = fieldHandler.getStatusLayout(trackerId, issue.getStatus().getId());
			hasRequiredField = hasLayoutRequiredFieldWithoutDefault(statusLayout);
		}
		
		return hasRequiredField || hasLayoutRequiredFieldWithoutDefault(layout);
	}

	public static boolean hasLayoutRequiredFieldWithoutDefault(TrackerLayoutDto layout) {
		// A null layout or a null field list counts as having no required fields.
		if (layout == null || layout.getFields() == null) {
			return false;
		}
		List<TrackerLayoutLabelDto> allWritableFields = layout.getFields();
		List<Integer> visible = new ArrayList<Integer>();
		// Fields with id 3 or 80 are exempt from the check.
		visible.add(Integer.valueOf(3));
		visible.add(Integer.valueOf(80));
		
		for (TrackerLayoutLabelDto field : allWritableFields) {
			if (field.getRequired() != null && field.getRequired().booleanValue() && 
					!visible.contains(field.getId())) {
				
				String defaultValue = field.getDefaultValue();
				// Only a null default counts as missing, so a required field with any non-null
				// default passes. The method returns true at the first required field that has
				// none.
				if (defaultValue == null) {
					return true;
				}
			}
		}
		
		return false;
	}
	
}
