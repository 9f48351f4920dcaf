/*
 * Serves the pages where a project admin configures cardboard columns and display options for a
 * tracker or for a release item. The GET handlers resolve the subject, choose a populator, check
 * project admin rights, copy the stored display flags into the form and build a model that links
 * columns to their explicitly assigned statuses and to automatically grouped statuses per tracker.
 * The POST handlers show the page again when validation fails. Otherwise they rebuild column
 * configs from the form's parallel arrays, store them and the display flags through
 * CardboardSupport, and redirect to the cardboard. Status options per tracker yield
 * derived-to-parent tracker ids, which resolve the explicit statuses, which are then left out of
 * automatic grouping.
 */
package com.oblavel.codebeamer.controller.agile;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.CardboardSupport;
import com.oblavel.codebeamer.controller.support.PlannerSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Controller class for configuring a cardboard.
 */
@Controller
public class CardboardConfigurationController {
	
	/**
	 * Written to only when a configured status key cannot be parsed or resolved in
	 * getExplicitStatusesPerColumn.
	 */
	private static final Logger LOGGER = Logger.getLogger(CardboardConfigurationController.class);

	/**
	 * View returned by show, both for the GET handlers and when a POST fails validation.
	 */
	private static final String JSP = "/agile/configureCardboard.jsp";
	
	

	@Autowired
	private CardboardSupport cardboardSupport;

	@Autowired
	private IssueStatusStyles issueStatusStyles;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private CardboardConfigurationValidator validator;
	
	@Autowired
	private PlannerSupport plannerSupport;
	

	@InitBinder("command")
	protected void initBinder(WebDataBinder binder) {
		binder.setValidator(validator);
	}

	/**
	 * Spring calls this before each handler, so every request starts with a new form that binding
	 * or show then fills.
	 */
	@ModelAttribute("command")
	public CardboardConfigurationForm createForm() {
		return new CardboardConfigurationForm();
	}
	
	/**
	 * Requests with tracker_id and requests with task_id share show; the parameter name only
	 * selects the mapping, and show decides urlParam from the tracker itself.
	 */
	@RequestMapping(value = "/cardboard/configureCardboard.spr", method = RequestMethod.GET, params = "tracker_id")
	public String showTrackerConfiguration(HttpServletRequest request,
			@RequestParam("tracker_id") Integer subjectId,
			CardboardConfigurationForm form, Model model) throws NumberFormatException, ParseException, AccessRightsException {

		return show(request, subjectId, form, model);
	}

	@RequestMapping(value = "/cardboard/configureCardboard.spr", method = RequestMethod.GET, params = "task_id")
	public String showReleaseConfiguration(HttpServletRequest request,
			@RequestParam("task_id") Integer subjectId,
			CardboardConfigurationForm form, Model model) throws NumberFormatException, ParseException, AccessRightsException {

		return show(request, subjectId, form, model);
	}

	/**
	 * Public because update calls it to show the page again after validation errors. Throws
	 * AccessRightsException when no populator fits the subject or when the user is not admin of
	 * the project that owns the populator's tracker. Settings are always read and written against
	 * that tracker's id, even when the subject is a release item.
	 */
	public String show(HttpServletRequest request, Integer subjectId, CardboardConfigurationForm form, Model model) throws NumberFormatException, ParseException, AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		IdentifiableDto subject = cardboardSupport.findSubject(user, subjectId);
		AbstractCardboardModelPopulator populator = AbstractCardboardModelPopulator.getPopulator(subject, user, cardboardSupport, plannerSupport);
		if (populator == null) {
			throw new AccessRightsException();
		}
		TrackerDto tracker = populator.getTracker();
		// Admin rights are checked on the project of the resolved tracker, not on the subject id
		// that was passed in.
		if (!EntityCache.getInstance(user).isProjectAdmin(tracker.getProject().getId())) {
			throw new AccessRightsException();
		}

		// Only version-category trackers carry the recursive flag and use task_id in the page's
		// links. Every other case keeps tracker_id.
		if (subject != null && tracker.isVersionCategory()) {
			Integer releaseTrackerId = tracker.getId();
			Boolean recursive = cardboardSupport.isRecursive(user, releaseTrackerId);
			form.setRecursive(recursive);
			model.addAttribute("isVersionCategory", tracker.isVersionCategory());
			model.addAttribute("urlParam", "task_id");
		} else {
			model.addAttribute("urlParam", "tracker_id");
		}

		model.addAttribute("subject", subject);
		model.addAttribute("cardboardUrl", populator.getBaseUrl());


		// When show is reached from a failed update, these calls replace the submitted display
		// flags with the stored ones. Submitted minimums, maximums and names still reach
		// populateConfigurationModel.
		form.setDisplayUserPhoto(cardboardSupport.isUserPhotoDisplayed(user, tracker.getId()));
		form.setDisplayStoryPoint(cardboardSupport.isStoryPointDisplayed(user, tracker.getId()));
		form.setDisplayPriority(cardboardSupport.isPriorityDisplayed(user, tracker.getId()));
		form.setDisplayUserStory(cardboardSupport.isUserStoryDisplayed(user, tracker.getId()));
		form.setDisplayReleases(cardboardSupport.isReleaseDisplayed(user, tracker.getId()));
		form.setDisplayAssignees(cardboardSupport.isAssigneeDisplayed(user, tracker.getId()));
		form.setDisplayCardNumber(cardboardSupport.getCardNumber(user, tracker.getId()));
		
		// A release item's board covers every tracker that references the release tracker, as
		// found by getTrackers. A tracker's board covers only itself.
		Set<TrackerDto> trackers = TrackerItemDto.class.isInstance(subject) ? getTrackers(user, tracker) : Collections.singleton(tracker);

		populateConfigurationModel(request, form, model, tracker, trackers);

		return JSP;
	}

	/**
	 * BindingResult must follow the validated form directly, so validation errors are collected
	 * instead of being thrown.
	 */
	@RequestMapping(value = "/cardboard/configureCardboard.spr", method = RequestMethod.POST, params = "tracker_id")
	public String updateTrackerConfig(HttpServletRequest request,
			@RequestParam("tracker_id") Integer subjectId,
			@ModelAttribute("command") @Valid CardboardConfigurationForm form,
			BindingResult result, Model model) throws IllegalArgumentException,
			ArtifactNameConflictException, AccessRightsException,
			ChangeVetoedException, ParseException, JsonGenerationException,
			JsonMappingException, IOException {

		return update(request, subjectId, form, result, model);
	}

	@RequestMapping(value = "/cardboard/configureCardboard.spr", method = RequestMethod.POST, params = "task_id")
	public String updateReleaseConfig(HttpServletRequest request,
			@RequestParam("task_id") Integer subjectId,
			@ModelAttribute("command") @Valid CardboardConfigurationForm form,
			BindingResult result, Model model) throws IllegalArgumentException,
			ArtifactNameConflictException, AccessRightsException,
			ChangeVetoedException, ParseException, JsonGenerationException,
			JsonMappingException, IOException {

		return update(request, subjectId, form, result, model);
	}

	/**
	 * Validation errors are handled before any rights check, because show does its own checks. On
	 * success it stores column config first, then the recursive flag (version-category trackers
	 * only), then each display flag. Without a subject nothing is stored, but it still redirects.
	 */
	public String update(HttpServletRequest request, Integer subjectId, CardboardConfigurationForm form, BindingResult result, Model model)
			throws IllegalArgumentException, ArtifactNameConflictException, AccessRightsException, ChangeVetoedException, ParseException, JsonGenerationException,
			JsonMappingException, IOException {

		UserDto user = ControllerUtils.getCurrentUser(request);

		if (result.hasErrors()) {
			return show(request, subjectId, form, model);
		}
		IdentifiableDto subject = cardboardSupport.findSubject(user, subjectId);
		AbstractCardboardModelPopulator populator = AbstractCardboardModelPopulator.getPopulator(subject, user, cardboardSupport, plannerSupport);
		if (populator == null) {
			throw new AccessRightsException();
		}
		if (!EntityCache.getInstance(user).isProjectAdmin(populator.getTracker().getProject().getId())) {
			throw new AccessRightsException();
		}

		if (subject != null) {			
			Integer trackerId = populator.getTracker().getId();
			// Turns the parallel form arrays into column configs. Unsaved columns get ids derived
			// from their names.
			List<CardboardColumnConfig> columnConfig = getConfigurationFromForm(form);

			cardboardSupport.updateColumnConfig(user, trackerId, columnConfig);
			if (populator.getTracker().isVersionCategory()) {
				cardboardSupport.setRecursive(user, trackerId, form.getRecursive());
			}
			cardboardSupport.setUserPhotoDisplayed(user, trackerId, form.getDisplayUserPhoto());
			cardboardSupport.setStoryPointDisplayed(user, trackerId, form.getDisplayStoryPoint());
			cardboardSupport.setPriorityDisplayed(user, trackerId, form.getDisplayPriority());
			cardboardSupport.setUserStoryDisplayed(user, trackerId, form.getDisplayUserStory());
			cardboardSupport.setReleaseDisplayed(user, trackerId, form.getDisplayReleases());
			cardboardSupport.setAssigneeDisplayed(user, trackerId, form.getDisplayAssignees());
			cardboardSupport.setCardNumber(user, trackerId, form.getDisplayCardNumber());
		}
		// Redirecting after the POST means a browser refresh does not submit the form again.
		return "redirect:" + populator.getBaseUrl();
	}

	/**
	 * The order of steps matters. The derived-to-parent map is needed to resolve explicit
	 * statuses, and those explicit statuses are then left out of the automatic grouping.
	 */
	private void populateConfigurationModel(HttpServletRequest request, CardboardConfigurationForm form, Model model, TrackerDto subjectTracker, Set<TrackerDto> trackers) {
		Map<ProjectDto, Collection<TrackerDto>> trackersGrouped = groupByProject(trackers);
		List<CardboardColumnConfig> columns = cardboardSupport.getColumns(request, subjectTracker);

		Map<Integer, Integer> trackerToParentTracker = getDerivedToParentTrackerIds(request, trackers);

		Map<CardboardColumnConfig, Map<ProjectDto, Map<TrackerDto, Collection<TrackerChoiceOptionDto>>>> explicitStatusesPerColumn = getExplicitStatusesPerColumn(request, columns, trackers, trackerToParentTracker);
		Map<Integer, Map<NamedDto, Collection<TrackerChoiceOptionDto>>> statusesPerColumns =  getStatusesPerColumns(request, subjectTracker, trackers, explicitStatusesPerColumn);

		Map<NamedDto, Integer> minValues = null;
		Map<NamedDto, Integer> maxValues =  null;
		Map<NamedDto, String> columnNames =  null;

		// Submitted minimums (present after a failed update) take priority, with stored values as
		// fallback per column. Maximums follow the same choice so the two stay consistent.
		if(form.getMinimum() != null) {
			minValues = getMinValuesFromForm(form, columns);
			maxValues = getMaxValuesFromForm(form, columns);
		} else {
			minValues = getMinValues(columns);
			maxValues = getMaxValues(columns);
		}

		if(form.getNames() != null){
			columnNames = getColumnNamesFromForm(form, columns);
		} else{
			columnNames = getColumnNames(columns);
		}





		model.addAttribute("columns", columns);
		model.addAttribute("trackersGrouped", trackersGrouped);
		model.addAttribute("statusesPerColumns", statusesPerColumns);
		model.addAttribute("explicitStatusesPerColumn", explicitStatusesPerColumn);

		// Added without a name, so Spring derives the attribute name from the class, giving
		// "issueStatusStyles".
		model.addAttribute(issueStatusStyles);

		model.addAttribute("minValues", minValues);
		model.addAttribute("maxValues", maxValues);
		model.addAttribute("columnNames", columnNames);

		model.addAttribute("command", form);
		model.addAttribute("maximumColumns", Config.getCardboardMaximumColumns());
	}

	/**
	 * Maps the tracker that owns a status option to the tracker that lists it, when they differ.
	 * Example: if tracker 10's status field offers an option owned by tracker 7, the map gets 7 →
	 * 10. If several trackers list options from the same owner, the last one iterated wins.
	 */
	private Map<Integer, Integer> getDerivedToParentTrackerIds(HttpServletRequest request, Set<TrackerDto> trackers) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		Map<Integer, Integer> trackerToParentTracker = new HashMap<Integer, Integer>();

		for (Map.Entry<Integer, Collection<TrackerChoiceOptionDto>> entry : getAllStatusOptions(user, trackers).entrySet()) {
			Integer id = entry.getKey();
			for (TrackerChoiceOptionDto option : entry.getValue()) {
				if (option.getTracker() != null && !option.getTracker().getId().equals(id)) {
					trackerToParentTracker.put(option.getTracker().getId(), id);
				}
			}
		}

		return trackerToParentTracker;
	}

	/**
	 * Status keys have the form "trackerId-optionId". For "12-3", tracker 12 is looked up among
	 * the board's trackers; if it is absent, its parent from the derived map is used. Option 3 is
	 * read from that tracker's status field and stored under column → project → tracker. Keys
	 * without a dash part, or whose option is not found, are skipped without a message. Columns
	 * with no resolved status get no entry.
	 */
	Map<CardboardColumnConfig, Map<ProjectDto, Map<TrackerDto, Collection<TrackerChoiceOptionDto>>>> getExplicitStatusesPerColumn(HttpServletRequest request, List<CardboardColumnConfig> columns, Set<TrackerDto> trackers, Map<Integer, Integer> trackerToParentTracker) {
		Map<CardboardColumnConfig, Map<ProjectDto, Map<TrackerDto, Collection<TrackerChoiceOptionDto>>>> result = new HashMap<CardboardColumnConfig, Map<ProjectDto,Map<TrackerDto,Collection<TrackerChoiceOptionDto>>>>();

		UserDto user = ControllerUtils.getCurrentUser(request);

		Map<Integer, TrackerDto> lookup = PersistenceUtils.createLookupMap(trackers);
		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);

		for (CardboardColumnConfig column : columns) {
			if (column.getStatuses() != null) {
				for (String statusKey : column.getStatuses()) {
					try {
						String[] parts = parseStatus(statusKey);

						Integer trackerId = Integer.valueOf(parts[0]);

						TrackerDto tracker = lookup.get(trackerId);
						if (tracker == null && trackerToParentTracker != null) {
							// might be a derived status
							tracker = lookup.get(trackerToParentTracker.get(trackerId));
						}

						if (tracker != null && parts.length == 2 && StringUtils.trimToNull(parts[1]) != null) {
							// For a derived tracker the option is looked up on the parent tracker,
							// which is the one that holds the status field.
							TrackerChoiceOptionDto option = fieldHandler.getFieldChoiceOption(tracker, TrackerItemFieldHandler.STATUS_LABEL_ID, Integer.valueOf(parts[1]));

							if (option != null) {
								Map<ProjectDto, Map<TrackerDto, Collection<TrackerChoiceOptionDto>>> projectsPerColumn = result.get(column);

								if (projectsPerColumn == null) {
									projectsPerColumn = new HashMap<ProjectDto, Map<TrackerDto,Collection<TrackerChoiceOptionDto>>>();
									result.put(column, projectsPerColumn);
								}

								Map<TrackerDto, Collection<TrackerChoiceOptionDto>> trackersPerProject = projectsPerColumn.get(tracker.getProject());

								if (trackersPerProject == null) {
									trackersPerProject = new HashMap<TrackerDto, Collection<TrackerChoiceOptionDto>>();
									projectsPerColumn.put(tracker.getProject(), trackersPerProject);
								}

								Collection<TrackerChoiceOptionDto> statusesPerColumn = trackersPerProject.get(tracker);

								if (statusesPerColumn == null) {
									statusesPerColumn = new ArrayList<TrackerChoiceOptionDto>();
									trackersPerProject.put(tracker, statusesPerColumn);
								}

								TrackerChoiceOptionDto clone = new TrackerChoiceOptionDto(option); // use a clone, so the cached status is not modified
								// The clone points back to the tracker named in the key, so a
								// derived status keeps its own tracker while it is grouped under
								// the parent.
								clone.setTracker(EntityCache.getInstance(user).getTracker(trackerId));

								statusesPerColumn.add(clone);
							}
						}
					} catch(IllegalArgumentException ex) {
						// Also reached for non-numeric parts, because NumberFormatException from
						// Integer.valueOf is a subclass of IllegalArgumentException.
						LOGGER.info("Invalid status " + statusKey + " found , excluding from results.");
					}
				}
			}
		}

		return result;
	}

	/**
	 * Splits only at the first dash. "12-3" gives ["12","3"], "12" gives ["12"], and "12-3-4"
	 * gives ["12","3-4"], whose second part then fails to parse in the caller. A blank key throws
	 * here, and the caller catches it.
	 */
	private String[] parseStatus(String status) {
		if(StringUtils.isNoneBlank(status)) {

			String parts[] = status.split("-", 2);

			if(parts.length == 0){
				throw new IllegalArgumentException("Invalid status: '" + status + "'");
			}

			return parts;
		} else {
		    throw new IllegalArgumentException("Blank status received.");
		}
	}


	/**
	 * Get all trackers referencing the given tracker through the field with id 31.
	 */

	private Set<TrackerDto> getTrackers(UserDto user, TrackerDto tracker) {

		// The predicate rejects every object that is not a layout label and accepts only labels
		// with that id. The result is keyed by label.
		Map<String, List<TrackerDto>> trackersByLabel = trackerManager.findReferencingTrackers(user, tracker.getId(), new Predicate() {
		    @Override
		    public boolean evaluate(Object object) {
		        if (!(object instanceof TrackerLayoutLabelDto)) {
		            return false;
		        }
		        TrackerLayoutLabelDto field = (TrackerLayoutLabelDto) object;

		        return field.getId().equals(31);
		    }
		});

		// Joins the per-label lists. The set drops a tracker that was found through more than one
		// label.
		Set<TrackerDto> allTrackersFound = new HashSet<TrackerDto>();
        for (List<TrackerDto> trackersPerLabel : trackersByLabel.values()) {
        	allTrackersFound.addAll(trackersPerLabel);
		}

		return allTrackersFound;
	}

	/**
	 * Pairs form values with columns by position. Example: for columns A, B, C and maximums [5,
	 * null], A gets 5, B falls back to its stored value because the entry is null, and C falls
	 * back because the array is too short. The ArrayIndexOutOfBoundsException raised in that case
	 * is a subclass of the caught exception.
	 */
	private Map<NamedDto, Integer> getMaxValuesFromForm(CardboardConfigurationForm form, List<CardboardColumnConfig> columns) {
		Map<NamedDto, Integer> result = new HashMap<NamedDto, Integer>();
		Integer[] valuesFromForm = form.getMaximum();

		int index = 0;
		for (CardboardColumnConfig column : columns) {
			Integer value = null;
			Integer valueFromConfig = column.getMaximum();

			try{
				if( valuesFromForm != null ){
					Integer valueFromForm = valuesFromForm[index];
					value = valueFromForm != null ? valueFromForm : valueFromConfig;
				}
				else {
					value = valueFromConfig;
				}
			} catch(IndexOutOfBoundsException e ) {
				value = valueFromConfig;
			}

			result.put(column,value);
			index++;
		}

		return result;
	}

	/**
	 * Same positional rule as getMaxValuesFromForm, applied to minimums.
	 */
	private Map<NamedDto, Integer> getMinValuesFromForm(CardboardConfigurationForm form, List<CardboardColumnConfig> columns) {
		Map<NamedDto, Integer> result = new HashMap<NamedDto, Integer>();
		Integer[] valuesFromForm = form.getMinimum();

		int index = 0;
		for (CardboardColumnConfig column : columns) {
			Integer value = null;
			Integer valueFromConfig = column.getMinimum();

			try{
				if( valuesFromForm != null ){
					Integer valueFromForm = valuesFromForm[index];
					value = valueFromForm != null ? valueFromForm : valueFromConfig;
				}
				else {
					value = valueFromConfig;
				}
			} catch(IndexOutOfBoundsException e ) {
				value = valueFromConfig;
			}

			result.put(column,value);
			index++;
		}

		return result;
	}

	private Map<NamedDto, String> getColumnNamesFromForm(CardboardConfigurationForm form, List<CardboardColumnConfig> columns){
		Map<NamedDto, String> result = new HashMap<NamedDto, String>();

		for (CardboardColumnConfig column : columns) {
			result.put(column,column.getName());
		}

		return result;
	}

	/**
	 * Ids, names and statuses are indexed together by i. So names and statuses must be at least as
	 * long as ids. A null or negative id is replaced by the name's hashCode, and ids that match a
	 * DefaultColumns entry are marked as default. Minimum and maximum use a separate counter that
	 * skips the Done column, because those arrays have no entry for it. Example: for ids [1, Done,
	 * 4], column 4 reads the minimum and maximum at index 1.
	 */
	private List<CardboardColumnConfig> getConfigurationFromForm(CardboardConfigurationForm form) {
		List<Integer> defaultIds = new ArrayList<Integer>();
		for (CardboardSupport.DefaultColumns c : CardboardSupport.DefaultColumns.values()) {
			defaultIds.add(c.getId());
		}

		List<CardboardColumnConfig> columnConfig = new ArrayList<CardboardColumnConfig>();
		int maxIndex = 0;
		for (int i = 0; i < form.getIds().length; i++) {
			Integer id = (form.getIds()[i] != null && form.getIds()[i] >= 0) ? form.getIds()[i] : form.getNames()[i].hashCode();
			CardboardColumnConfig column = new CardboardColumnConfig(id, form.getNames()[i]);

			if (defaultIds.contains(id)) {
				column.setDefaultColumn(true);
			}

			column.setStatuses(form.getStatuses()[i]);
			if (!id.equals(CardboardSupport.DefaultColumns.Done.getId())) {
				column.setMaximum(form.getMaximum()[maxIndex]);
				column.setMinimum(form.getMinimum()[maxIndex]);
				++maxIndex;
			}

			columnConfig.add(column);
		}
		return columnConfig;
	}

	/**
	 * Stored minimums. Used when the form carries no submitted values.
	 */
	private Map<NamedDto, Integer> getMinValues(List<CardboardColumnConfig> columns) {
		Map<NamedDto, Integer> result = new HashMap<NamedDto, Integer>();
		for (CardboardColumnConfig column : columns) {
			result.put(column, column.getMinimum());
		}

		return result;
	}

	/**
	 * Stored maximums. Used together with getMinValues on a fresh page.
	 */
	private Map<NamedDto, Integer> getMaxValues(List<CardboardColumnConfig> columns) {
		Map<NamedDto, Integer> result = new HashMap<NamedDto, Integer>();
		for (CardboardColumnConfig column : columns) {
			result.put(column, column.getMaximum());
		}

		return result;
	}

	/**
	 * Stored names. Used when the form has no submitted names.
	 */
	private Map<NamedDto, String> getColumnNames(List<CardboardColumnConfig> columns) {
		Map<NamedDto, String> result = new HashMap<NamedDto, String>();
		for (CardboardColumnConfig column : columns) {
			result.put(column, column.getName());
		}

		return result;
	}

	/**
	 * Returns the multimap's map view. Order is not kept, and a tracker appears only once per
	 * project.
	 */
	private Map<ProjectDto, Collection<TrackerDto>> groupByProject(Set<TrackerDto> trackers) {
		Multimap<ProjectDto, TrackerDto> multimap = HashMultimap.create();

		for (TrackerDto tracker : trackers) {
			multimap.put(tracker.getProject(), tracker);
		}

		return multimap.asMap();
	}

	/**
	 * Each explicitly placed status is collected into one set and passed to
	 * groupStatusesToColumns, so automatic grouping does not place it again. The result is keyed
	 * by tracker id and holds one column grouping per board tracker.
	 */
	private Map<Integer, Map<NamedDto, Collection<TrackerChoiceOptionDto>>> getStatusesPerColumns(
			HttpServletRequest request, TrackerDto subjectTracker, Set<TrackerDto> trackers, Map<CardboardColumnConfig, Map<ProjectDto, Map<TrackerDto, Collection<TrackerChoiceOptionDto>>>> explicitMappings) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// collect statuses which were already explicitly used in a column and exclude them from automatic column mapping
		Set<TrackerChoiceOptionDto> explicitlyMapped = new HashSet<TrackerChoiceOptionDto>();
		for (Map<ProjectDto, Map<TrackerDto, Collection<TrackerChoiceOptionDto>>> entry : explicitMappings.values()) {
			for (Map<TrackerDto, Collection<TrackerChoiceOptionDto>> choicesByTracker : entry.values()) {
				for (Collection<TrackerChoiceOptionDto> options : choicesByTracker.values()) {
					explicitlyMapped.addAll(options);
				}
			}
		}

		Map<Integer, Map<NamedDto, Collection<TrackerChoiceOptionDto>>> result = new HashMap<Integer, Map<NamedDto, Collection<TrackerChoiceOptionDto>>>();

		for (TrackerDto tracker : trackers) {
			Map<NamedDto, Collection<TrackerChoiceOptionDto>> groups = cardboardSupport.groupStatusesToColumns(request, subjectTracker, user, tracker, true, explicitlyMapped).asMap();
			result.put(tracker.getId(), groups);
		}

		return result;
	}

	/**
	 * The linked multimap keeps each tracker's options in the resolver's order and drops repeated
	 * options. The cast requires every status field option to be a TrackerChoiceOptionDto, or a
	 * ClassCastException is thrown.
	 */
	private Map<Integer, Collection<TrackerChoiceOptionDto>> getAllStatusOptions(UserDto user, Set<TrackerDto> trackers) {
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

		Multimap<Integer, TrackerChoiceOptionDto> result = LinkedHashMultimap.create();
		for (TrackerDto tracker : trackers) {
			List<NamedDto> options = new ArrayList<NamedDto>(resolver.getFieldChoiceOptions(tracker, TrackerItemFieldHandler.STATUS_LABEL_ID).values());
			for (NamedDto option : options) {
				result.put(tracker.getId(), (TrackerChoiceOptionDto)option);
			}
		}

		return result.asMap();
	}

}
