package com.oblavel.codebeamer.wiki.plugins.base;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractTrackerKeyWikiPluginCommand;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for plugins whose command names a tracker either by numeric id or by key name.
 */
public abstract class AbstractTrackerKeyCommandWikiPlugin<Command> extends AbstractCommandWikiPlugin<Command> {

	@Autowired
	protected TrackerManager trackerManager;

	/**
	 * @param command the command of the wiki plugin
	 * @return the tracker based on the given the command
	 * @throws Exception
	 */
	protected TrackerDto getTracker(AbstractTrackerKeyWikiPluginCommand command) throws Exception {
		// Reads the "trackerId" and "trackerKey" properties of the command.
		return getTracker(command, "tracker");
	}

	/**
	 * @param command the command of the wiki plugin
	 * @param propretyName the property's name that contain the id of the wanted tracker
	 * @return a tracker from the given property of a command
	 * @throws Exception
	 */
	protected TrackerDto getTracker(AbstractTrackerKeyWikiPluginCommand command, String propretyName) throws Exception {
		UserDto user = this.getUser();
		try {
			// The id property takes precedence; the key property is read only when the id is null.
			// Any reflection failure, or an id that is not an Integer, becomes the generic "Could
			// not find provided property name!" error.
			Integer trackerId = (Integer)PropertyUtils.getProperty(command, propretyName + "Id");
			if (trackerId != null) {
				return this.trackerManager.findById(user, trackerId);
			}
		} catch (Exception e) {
			throw new PluginException("Could not find provided property name!");
		}
		try {
			String trackerKey = (String)PropertyUtils.getProperty(command, propretyName + "Key");
			if (StringUtils.isNotBlank(trackerKey)) {
				Map<String, TrackerDto> trackersByKey = this.getProjectTrackersByKey();
				if (trackersByKey.containsKey(trackerKey)) {
					return trackersByKey.get(trackerKey);
				}
				throw new PluginException("Could not find tracker by trackerKey '" + trackerKey + "'!");
			}
		} catch (Exception e) {
			throw new PluginException("Invalid tracker key!");
		}
		// Returns null when the id is null and the key is blank, so callers must handle the case
		// where no tracker is given.
		return null;
	}

	/**
	 * @param trackerIdOrKey the id or the keyName of a Tracker
	 * @param trackersByKey the map of key to tracker of the current project (see {@link #getProjectTrackersByKey()}).
	 * @return the tracker's if if the given parameter represent a valid tracker
	 * @throws PluginException if both the parameter and the matching tracker with the key are invalid
	 */
	protected Integer getTrackerIdByIdOrKey(String trackerIdOrKey, Map<String, TrackerDto> trackersByKey) throws PluginException {
		try {
			// A numeric string is returned as an id without checking that such a tracker exists;
			// only non-numeric input is looked up by key.
			return Integer.valueOf(trackerIdOrKey);
		} catch (NumberFormatException ex) {
			if (trackersByKey.containsKey(trackerIdOrKey)) {
				TrackerDto tracker = trackersByKey.get(trackerIdOrKey);
				return tracker.getId();
			}
		}
		throw new PluginException("Could not find tracker by trackerKey '" + trackerIdOrKey + "'!");
	}

	/**
	 *
	 * @return a mapping between the tracker key's name to a tracker all the trackers of the current project.
	 */
	protected Map<String, TrackerDto> getProjectTrackersByKey() {
		// Only trackers of the current project are included; those without a key name are skipped,
		// and if two trackers share a key the later one in the list wins.
		List<TrackerDto> trackers = trackerManager.findByProject(getUser(), getProject());

		Map<String, TrackerDto> trackersByKey = new HashMap<>();
		for (TrackerDto tracker : trackers) {
			String key = tracker.getKeyName();
			if (key != null) {
				trackersByKey.put(key, tracker);
			}
		}
		return trackersByKey;
	}
}
