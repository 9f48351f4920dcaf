/*
 * Stores and reads per-tracker service desk settings and visibility, and builds the ordered list
 * of trackers the service desk shows. Settings travel as JSON in a tracker attribute:
 * saveTrackerSettings writes them through TrackerManager.update, and loadSettings reads them back,
 * falling back to defaults. A tracker counts as a service desk tracker only when its type is not
 * in the disabled list and its showOnServiceDesk attribute is true. collectTrackersOrdered filters
 * by that test and sorts by the tracker order from ServiceDeskConfig, while
 * getTrackerLabelAndDescription merges localized messages with the saved title and description.
 */
package com.oblavel.codebeamer.controller.servicedesk;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.ServiceDeskConfig;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ServiceDeskSupport {
	
	private static final String SHOW_ON_SERVICE_DESK = "showOnServiceDesk";
	private static final Logger logger = Logger.getLogger(ServiceDeskSupport.class);
	private static final String SERVICE_DESK_SETTINGS = "serviceDeskSettings";
	
	/**
	 * Tracker types that never appear on the service desk; isServiceDeskEnabledForTracker rejects
	 * any tracker of these types.
	 */
	private static final List<TrackerTypeDto> TRACKERS_DISABLED_ON_SERVICE_DESK = Arrays.asList(TrackerTypeDto.TESTRUN);
		
	@Autowired
	private TrackerManager trackerManager;
	@Autowired
	private TrackerDao trackerDao;
	@Autowired
	private ProjectDao projectDao;

	/**
	 * Serializes the whole settings object to JSON into the serviceDeskSettings attribute,
	 * replacing any earlier value, then persists the tracker as the given user, so access and veto
	 * exceptions from the update propagate to the caller.
	 */
	public void saveTrackerSettings(UserDto user, TrackerDto tracker, TrackerServiceDeskSettings settings) throws IOException, JsonGenerationException, JsonMappingException, IllegalArgumentException, ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
		ObjectMapper mapper = new ObjectMapper();
		String newValue = mapper.writeValueAsString(settings);
		
		tracker.setAttribute(SERVICE_DESK_SETTINGS, newValue);
		tracker.setComment(null);
		trackerManager.update(user, tracker, null);
	}

	/**
	 * Returns a new default settings object when the attribute is absent or its JSON cannot be
	 * parsed; a parse failure is only logged.
	 */
	public TrackerServiceDeskSettings loadSettings(UserDto user, TrackerDto tracker) throws NumberFormatException, ParseException {
		TrackerServiceDeskSettings settings = new TrackerServiceDeskSettings();
		String settingValue = (String) tracker.getAttributeAs(SERVICE_DESK_SETTINGS, 0);
		
		if (settingValue != null) {
			ObjectMapper mapper = new ObjectMapper();
			TypeReference<TrackerServiceDeskSettings> valueType = new TypeReference<TrackerServiceDeskSettings>() {};
			try {
				settings = mapper.readValue(settingValue, valueType);
			} catch (Exception e) {
				logger.warn("Couldn't parse service desk settings", e);
			}
		}

		return settings;
	}

	/**
	 * True only for an allowed tracker type whose showOnServiceDesk reads as true; a missing
	 * attribute or one that cannot be read as a Boolean gives false rather than an exception.
	 */
	public boolean isServiceDeskTracker(TrackerDto tracker) {
		if (!isServiceDeskEnabledForTracker(tracker)) {
			return false;
		}
		Boolean showOnServiceDesk = null;
		try {
			showOnServiceDesk = (Boolean) tracker.getAttributeAs(SHOW_ON_SERVICE_DESK, 4);
		} catch (Exception e) {
			return false;
		}
		if (showOnServiceDesk == null) {
			return false;
		}
		return showOnServiceDesk.booleanValue();
	}

	public void enableServiceDesk(UserDto user, TrackerDto tracker, boolean enabled) throws IllegalArgumentException, ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
		// Writes the flag that isServiceDeskTracker reads, then persists the tracker as the given
		// user.
		tracker.setAttribute(SHOW_ON_SERVICE_DESK, enabled);
		tracker.setComment(null);
		trackerManager.update(user, tracker, null);
	}

	public boolean isServiceDeskEnabled(TrackerDto tracker) {
		// Needs both an allowed tracker type and the global service desk switch; the
		// showOnServiceDesk attribute is not consulted here.
		return isServiceDeskEnabledForTracker(tracker) && Config.getServiceDeskConfig().isEnabled();
	}

	public boolean isServiceDeskEnabledForTracker(TrackerDto tracker) {
		return !tracker.isA(TRACKERS_DISABLED_ON_SERVICE_DESK);
	}

	private List<TrackerDto> getServiceDeskTrackers(List<TrackerDto> allTrackers) {
		
		List<TrackerDto> serviceDeskTrackers = new ArrayList<TrackerDto>();

		for (TrackerDto tracker : allTrackers) {
			if (isServiceDeskTracker(tracker)) {
				serviceDeskTrackers.add(tracker);
			}
		}

		return serviceDeskTrackers;
	}

	public List<TrackerDto> collectTrackersOrdered(UserDto user) {
		// Starts from trackers found for the user by the showOnServiceDesk attribute, then applies
		// the same filtering and ordering as the all-projects variant.
		List<TrackerDto> allTrackers = trackerManager.findByAttribute(user, "showOnServiceDesk", "true");
		return collectTrackersOrdered(allTrackers);
	}
	
	public List<TrackerDto> collectTrackersOrdered() {
		// Takes trackers of every project with no user context, then filters and orders them.
		List<ProjectDto> projects = projectDao.findAll();
		List<TrackerDto> allTrackers = trackerDao.findByProjectIds(projects);
		return collectTrackersOrdered(allTrackers);
	}

	/**
	 * Configured ids come first in configured order, and the remaining service desk trackers
	 * follow in their original order. Example: order [7, 3] and trackers with ids 3, 5, 7 give 7,
	 * 3, 5; a configured id with no matching tracker is skipped.
	 */
	private List<TrackerDto> collectTrackersOrdered(List<TrackerDto> allTrackers) {
		ServiceDeskConfig config = Config.getServiceDeskConfig();
		List<TrackerDto> trackers = getServiceDeskTrackers(allTrackers);
		List<Integer> trackerOrder = config.getTrackerOrder();
		Map<Integer, TrackerDto> lookup = PersistenceUtils.createLookupMap(trackers);
		List<TrackerDto> trackersOrdered = new ArrayList<TrackerDto>();
		for (Integer trackerId : trackerOrder) {
			if (lookup.containsKey(trackerId)) {
				trackersOrdered.add(lookup.get(trackerId));
				// Removing it from the remaining list keeps it from being appended again by addAll
				// below.
				trackers.remove(lookup.get(trackerId));
			}
		}
		trackersOrdered.addAll(trackers);
		return trackersOrdered;
	}

	/**
	 * Left is the title and right the description; each starts as a message keyed by the tracker
	 * type name, defaulting to the tracker name or its trimmed description, and is replaced by a
	 * non-empty title or description from the saved settings.
	 */
	public Pair<String, String> getTrackerLabelAndDescription(HttpServletRequest request, TrackerDto tracker, UserDto user) {
		SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
		
		String trackerTitle = resolver.getMessage(String.format("tracker.serviceDesk.%s.title", tracker.getType().getName()), new Object[] {}, tracker.getName());
		String trackerDescription = resolver.getMessage(String.format("tracker.serviceDesk.%s.description", tracker.getType().getName()), new Object[] {}, StringUtils.trimToEmpty(tracker.getDescription()));
		
		try {
			TrackerServiceDeskSettings settings = loadSettings(user, tracker);
			if (settings != null) {
				trackerTitle = StringUtils.isEmpty(settings.getTitle()) ? trackerTitle : settings.getTitle();
				trackerDescription = StringUtils.isEmpty(settings.getDescription()) ? trackerDescription : settings.getDescription();
			}
		} catch (Exception e) {
			logger.warn("couldn't load tracker service desk settings", e);
		}
		
		return Pair.of(trackerTitle, trackerDescription);
	}

}
