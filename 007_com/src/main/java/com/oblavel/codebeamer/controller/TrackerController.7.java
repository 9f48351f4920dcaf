package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.support.CountryOptions;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.FieldValueCombinations;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.struts.LabelValueBean;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Request handlers that build choice option lists, choice option markup, context-dependent field values and item
 * revision diffs.
 */
@Controller
public class TrackerController extends AbstractJsonController implements IReportSelectorController {

    @Autowired
    private TrackerManager trackerManager;

    @Autowired
    private TrackerItemManager trackerItemManager;

    @Autowired
    private WorkflowTransitionDao workflowTransitionDao;
    
    @Autowired
    private IssueStatusStyles issueStatusStyles;

	/**
	 * Get the tracker choice options from Tracker settings as JSON objects
	 */
	@RequestMapping(value = "/trackers/ajax/choiceOptions.spr", method = RequestMethod.GET)
	@ResponseView("TrackerChoiceOptionDefinition")
	public List<TrackerChoiceOptionDto> getTrackerChoiceOptions(HttpServletRequest servletRequest,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam(value="statusId", required = false) Integer statusId,
			@RequestParam("fieldId") Integer fieldId) throws AccessRightsException {

    	UserDto user = ControllerUtils.getCurrentUser(servletRequest);
		TrackerDto tracker = trackerManager.findById(user, trackerId);

		// A tracker the user may not see comes back as null and is reported as denied access. The
		// message falls back to "null" when there is no current user.
		if (tracker == null) {
			throw new AccessRightsException(trackerManager.getText(servletRequest,
					"error.access.to.entity.denied", "User \"{0}\" has no permission to access {1} with id = {2}",
					(user != null ? user.getName() : "null"), trackerManager.getText(servletRequest, "tracker.label", "Tracker"), trackerId));
		}

		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

		final TrackerLayoutDto layout;
		// The presence of the raw parameter decides the layout, not whether statusId parsed to a
		// value. A statusId given in the query but empty selects the status layout with a null
		// status.
		if (servletRequest.getParameter("statusId")!=null) {
			layout = resolver.getStatusLayout(trackerId, statusId);
		} else {
			layout = resolver.getBasicLayout(trackerId);
		}
		final TrackerLayoutLabelDto field = layout.getField(fieldId);

		// get the choice options as JSON objects
		List<TrackerChoiceOptionDto> options = Collections.emptyList();

		if (field!=null) {
			// restrict choices from layout
			if (StringUtils.isNotBlank(field.getFilter())) {
				options = (List<TrackerChoiceOptionDto>) resolver.decodeChoiceValues(field, field.getFilter());
			} else {
				Map<Object, TrackerChoiceOptionDto> optionMap = resolver.getFieldChoiceOptions(tracker, field.getId());
				if (optionMap!=null && optionMap.size()>0) {
					// The option map is sized at half its size because only its Integer keys are
					// used below.
					options = new ArrayList<TrackerChoiceOptionDto>(optionMap.size()/2);

					// filter status options using transitions only for existing items!
					if (tracker.isUsingWorkflow() && TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId()) && servletRequest.getParameter("statusId")!=null) {
					    List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerIdAndFromStatusId(tracker.getId(), statusId);
                        if (transitions!=null && transitions.size()>0) {
                            Set<Integer> targetStatusIds = new HashSet<Integer>(transitions.size());
                            for (WorkflowTransitionDto transition : transitions) {
                                if (transition.getToStatus() != null) {
                                    targetStatusIds.add(transition.getToStatus().getId());
                                }
                            }
                            for (Integer targetStatusId : targetStatusIds) {
                                TrackerChoiceOptionDto status = optionMap.get(targetStatusId);
                                if (status != null) {
                                    options.add(status);
                                }
                            }
                        }
					} else {
						for (Map.Entry<Object, TrackerChoiceOptionDto> option : optionMap.entrySet()) {
							// Only Integer keys are taken, so each option is added once.
							if (option.getKey() instanceof Integer) {
								final TrackerChoiceOptionDto choiceOption = option.getValue();
								if (TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId())) {
									// this dto we change, so copy it first
									TrackerStatusOptionDto statusOption = (TrackerStatusOptionDto)choiceOption.clone();
									statusOption.setCssClass(issueStatusStyles.getStyle(statusOption,true).getCssClass());
									options.add(statusOption);
								} else {
									options.add(choiceOption);
								}
							}
						}
					}
				}
			}
		}
		// Sorting relies on TrackerChoiceOptionDto being Comparable. The empty list from
		// Collections.emptyList() sorts without error.
		Collections.sort(options);
        return options;
	}

	/**
	 * Get the HTML for editing/displaying a tracker choice option.
	 *
	 * @return JsonView containing the HTML snippet
	 */
	@RequestMapping(value = "/trackers/ajax/choiceOption.spr", method = RequestMethod.GET)
	public JsonView renderTrackerChoiceOption(HttpServletRequest servletRequest,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam("fieldId") Integer fieldId,
			@RequestParam(value="id", required = false) Integer optionId,
			@RequestParam(value="name", required = false) String optionName,
			@RequestParam(value="flags", required = false) Integer optionFlags,
			@RequestParam(value="style", required = false) String optionStyle) {

		final UserDto user = ControllerUtils.getCurrentUser(servletRequest);
		final TrackerDto tracker = trackerManager.findById(user, trackerId);

		final TrackerChoiceOptionDto option;
		if (TrackerItemFieldHandler.STATUS_LABEL_ID.equals(fieldId)) {
			// Missing flags default to 0.
			TrackerStatusOptionDto status = new TrackerStatusOptionDto(tracker, optionId, optionName, null, (optionFlags!=null ? optionFlags : 0));

			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			TrackerChoiceOptionDto existing = resolver.getFieldChoiceOption(tracker, fieldId, optionId);
			if (existing!=null) {
				// The submitted name is compared with the localized label of the stored option. If
				// they match, the option was not renamed, so the stored key name is kept instead
				// of the translated text.
				String label = this.trackerManager.getText(servletRequest.getLocale(), "tracker.choice." + existing.getName() + ".label", existing.getName());
				if (StringUtils.equals(optionName, label)) {
					// was not renamed: keep original name
					status.setName(existing.getName());
				}
			}

			// A blank style is stored as null.
			status.setStyle(StringUtils.trimToNull(optionStyle));
			option = status;
		} else {
			option = new TrackerChoiceOptionDto(tracker, fieldId, optionId, optionName, null, (optionFlags!=null ? optionFlags : 0));
		}

		JsonView view = new JsonView(showTrackerChoiceOption(servletRequest, option, optionName));
		// The option markup is sent as HTML inside the JsonView.
		view.setContentType("text/html");
		return view;
	}

    @RequestMapping(value = "/trackers/ajax/contextSpecificChoiceOptions.spr", method = RequestMethod.GET)
	@ResponseView
	public List<LabelValueBean> getContextSpecificChoiceFieldOptions(HttpServletRequest servletRequest, @RequestParam("tracker_id") Integer trackerId,
				@RequestParam("status_id") Integer statusId, @RequestParam("field_id") Integer fieldId) {

		UserDto user = ControllerUtils.getCurrentUser(servletRequest);

		final TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(user);
		TrackerDto tracker = handler.getEntityCache().getTracker(trackerId);

		final TrackerLayoutDto layout = handler.getStatusLayout(trackerId, statusId);
		final TrackerLayoutLabelDto field = layout.getField(fieldId);

		List<LabelValueBean> result = Collections.emptyList();

		Set<String> possible = trackerItemManager.getPossibleValues(user, tracker, fieldId, servletRequest.getParameter("context"));
		// "*" in the possible set means every value is allowed. Each branch below accepts an
		// option when "*" or its own value is present. An empty set yields an empty result.
		if (possible.size()>0) {
			result = new ArrayList<LabelValueBean>(possible.size());

			if (field.isBooleanField()) {

				// Boolean fields offer exactly "true" and "false", labelled through the
				// boolean.<value>.label texts.
				String[] options = new String[] { Boolean.TRUE.toString(), Boolean.FALSE.toString() };
				for (String option : options) {
					if (possible.contains("*") || possible.contains(option)) {
						LabelValueBean value = new LabelValueBean(trackerManager.getText(servletRequest, "boolean."+option+".label", option), option);
						result.add(value);
					}
				}
			} else if (field.isCountryField()) {
				Map<String,String> countries = CountryOptions.getCountries(servletRequest.getLocale());
				for (Map.Entry<String,String> country : countries.entrySet()) {
					// Country and language options are matched by their map value, which is also
					// sent as the option value. The map key serves as the label.
					if (possible.contains("*") || possible.contains(country.getValue())) {
						result.add(new LabelValueBean(country.getKey(), country.getValue()));
					}
				}
			} else if (field.isLanguageField()) {
				Map<String,String> languages = CountryOptions.getLanguages(servletRequest.getLocale());
				for (Map.Entry<String,String> lang : languages.entrySet()) {
					if (possible.contains("*") || possible.contains(lang.getValue())) {
						result.add(new LabelValueBean(lang.getKey(), lang.getValue()));
					}
				}
			} else {

				List<TrackerChoiceOptionDto> options = Collections.emptyList();

				// filter choice options
				if (StringUtils.isNotBlank(field.getFilter())) {
					List<? extends NamedDto> optionList = handler.decodeChoiceValues(field, field.getFilter());
					if (optionList!=null && optionList.size()>0) {
						options = new ArrayList<TrackerChoiceOptionDto>(optionList.size());
						for (NamedDto option : optionList) {
							// Options from the layout filter are matched on the string form of
							// their id. Entries that are not choice options are dropped.
							if (option instanceof TrackerChoiceOptionDto && (possible.contains("*") || possible.contains(option.getId().toString())) ) {
								options.add( (TrackerChoiceOptionDto)option );
							}
						}
					}
				} else {
					Map<Object, TrackerChoiceOptionDto> optionMap = handler.getFieldChoiceOptions(tracker, field.getId());
					if (optionMap!=null && optionMap.size()>0) {
						// The option map is sized at half its size plus one because only its
						// Integer keys are used below.
						options = new ArrayList<TrackerChoiceOptionDto>(1+optionMap.size()/2);
						for (Map.Entry<Object, TrackerChoiceOptionDto> option : optionMap.entrySet()) {
							// As in the filter branch, options are matched on the Integer key
							// written as a string.
							if (option.getKey() instanceof Integer && (possible.contains("*") || possible.contains( ((Integer)option.getKey()).toString() ) ) ) {
								options.add(option.getValue());
							}
						}
					}
				}

				// Only lists with more than one entry are sorted.
				if (options.size()>1) {
					Collections.sort(options);
				}

				for (TrackerChoiceOptionDto option : options) {
					LabelValueBean optionBean = new LabelValueBean(
							trackerManager.getText(servletRequest, "tracker.choice."+option.getName()+".label", option.getName()),
							option.getId().toString());
					optionBean.setTitle(option.getDescription());
					result.add(optionBean);
				}
			}
		}
		return result;
	}

	@RequestMapping(value = "/trackers/ajax/getChoiceOptions.spr", method = RequestMethod.GET)
	public JsonView getContextDependendChoiceFieldOptions(HttpServletRequest servletRequest, @RequestParam("tracker_id") Integer trackerId,
				@RequestParam("status_id") Integer statusId, @RequestParam("field_id") Integer fieldId) {

		List<LabelValueBean> options = getContextSpecificChoiceFieldOptions(servletRequest, trackerId, statusId, fieldId);

		String closeOption = "</option>\n";
		StringBuilder optionsHtml = new StringBuilder((1+options.size())*160);
		// The first entry is always the "--" option with value NULL, even when no options are
		// allowed.
		optionsHtml.append("<option value=\"NULL\">--</option>\n");
		if (options.size()>0) {
			// values to check (selected): parameter values to select in list
			String[] current = StringUtils.split(servletRequest.getParameter("values"), ',');

			for (LabelValueBean option : options) {
				// Value, title and label are HTML-escaped before being placed inside attributes
				// and text.
				optionsHtml.append("<option value=\"").append(StringEscapeUtils.escapeHtml(option.getValue()));

				if (option.getTitle()!=null) {
					optionsHtml.append("\" title=\"").append(StringEscapeUtils.escapeHtml(option.getTitle()));
				}
				if (current!=null && ArrayUtils.contains(current, option.getValue())) {
					optionsHtml.append("\" selected=\"selected");
				}

				optionsHtml.append("\">").append(StringEscapeUtils.escapeHtml(option.getLabel())).append(closeOption);
			}
		}

		JsonView view = new JsonView(optionsHtml.toString());
		view.setContentType("text/html");

		return view;
	}

	@RequestMapping(value = "/trackers/ajax/checkFieldValues.spr", method = RequestMethod.GET)
	@ResponseView
	public String[] checkContextDependendFieldValues(HttpServletRequest servletRequest,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam(value="field_id", required=true) Integer fieldId,
			@RequestParam(value="values", required=false) String values,
			@RequestParam(value="context", required=false) String context) {

		UserDto user = ControllerUtils.getCurrentUser(servletRequest);
		TrackerDto tracker = trackerManager.findById(user, trackerId);

		Set<String> invalid = new HashSet<String>();
		// Blank or missing values return an empty array without looking up the possible values.
		if (StringUtils.isNotBlank(values)) {
			Set<String> possible = trackerItemManager.getPossibleValues(user, tracker, fieldId, context);

			StringTokenizer parser = new StringTokenizer(values, ",");
			while (parser.hasMoreTokens()) {
				// Tokens that are empty after trimming are skipped. An invalid value is reported
				// as trimmed, and the set removes duplicates.
				String value = StringUtils.trimToNull(parser.nextToken());
				if (value!=null) {
					// The reference part is stripped from each value before it is checked against
					// the possible values.
					if (possible.contains("*") || possible.contains(FieldValueCombinations.stripReference(value))) {
						continue;
					}

					invalid.add(value);
				}
			}
		}

		return invalid.toArray( new String[invalid.size()] );
	}

	/**
	 * Render the history of a tracker item between two versions as HTML.
	 *
	 * @param itemId tracker item ID
	 */
	@RequestMapping(value="/trackers/ajax/getTrackerItemDiff.spr", method = RequestMethod.GET)
	public JsonView getItemDiff(HttpServletRequest servletRequest,
			@RequestParam("item_id") Integer itemId,
			@RequestParam("version1") Integer version1,
			@RequestParam("version2") Integer version2) {

		final UserDto user = ControllerUtils.getCurrentUser(servletRequest);
		EntityCache cache = EntityCache.getInstance(user);

		String result = "";
		// Deleted items must still be found so their history can be shown. The previous options
		// are returned here so the finally block can put them back even if the lookup throws.
		EnumSet<EntityCache.Option> cacheOptions = cache.setOptions(EntityCache.TRACKER_ITEM_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);

		TrackerItemDto task = null;
		try {
			task = trackerItemManager.findById(user, itemId);
		} finally {
			// restore the previous cache options
			cache.setOptions(EntityCache.TRACKER_ITEM_TYPE, cacheOptions);
		}

		// A null task or a user without issue_history_view permission both yield an empty HTML
		// body rather than an error.
		if (task!=null && TrackerItemFieldHandler.getInstance(cache)
				.checkUserItemPermission(task, TrackerPermission.issue_history_view))
		{
			List<TrackerItemRevisionDto> diff = getItemDiff(user, task, version1, version2);
			servletRequest.setAttribute("itemHistory", diff);
			// These attributes drive itemHistory.jsp, which renders the filtered revisions without
			// swapping the old and new values and with headers shown.
			servletRequest.setAttribute("swapOldAndNew", Boolean.FALSE);
			servletRequest.setAttribute("showHeaders", Boolean.TRUE);

			result = ControllerUtils.renderJSP(servletRequest, "/bugs/itemHistory.jsp");
		}

		JsonView view = new JsonView(result);
		view.setContentType("text/html");
		return view;
	}

	protected List<TrackerItemRevisionDto> getItemDiff(UserDto user, TrackerItemDto item, Integer fromRev, Integer toRev) {
		List<TrackerItemRevisionDto> diff = Collections.emptyList();

		List<TrackerItemRevisionDto> history = trackerItemManager.getRevisionHistory(user, item, false, false);
		if (history!=null && history.size()>0) {
			diff = new ArrayList<TrackerItemRevisionDto>();

			for (TrackerItemRevisionDto revision : history) {
				// Keeps only revisions with fromRev < version <= toRev, so the lower bound is
				// exclusive and the upper inclusive. With fromRev=2 and toRev=5, versions 3, 4 and
				// 5 are kept. A null bound leaves that side open.
				if ((fromRev!=null && fromRev.compareTo(revision.getVersion())>=0)
						|| (toRev!=null && toRev.compareTo(revision.getVersion())<0)) {
					continue;
				}

				diff.add(revision);
			}
		}

		return diff;
	}

}
