/*
 * Holds the parameter storage choices for one tracker item in a form command, plus which storage
 * is selected. Subclasses supply the request and the item. On first access the available storages
 * are asked for their configurations, which are cached by storage class name. A default selection
 * is also picked at that point. save then writes the selected configuration back through the
 * matching storage, which is found again by that same name.
 */
package com.oblavel.codebeamer.controller.testmanagement.parameters;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.testmanagement.parameters.TestParametersManager;
import com.oblavel.codebeamer.manager.testmanagement.parameters.storage.IParameterStorage;
import com.oblavel.codebeamer.manager.testmanagement.parameters.storage.IParameterStorageConfigurationBean;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class ParameterStorageConfigurationCommand {
	private static final Logger logger = Logger.getLogger(ParameterStorageConfigurationCommand.class);

	@Autowired
	private transient TestParametersManager testParametersManager;

	/**
	 * Filled lazily, at most once, by the synchronized getter. Because later calls reuse the
	 * cached map, an empty map returned for a null request stays cached.
	 */
	private Map<String, IParameterStorageConfigurationBean> configurations = null;

	public synchronized Map<String, IParameterStorageConfigurationBean> getConfigurations() {
		if (configurations == null) {
			configurations = initParameterStorageBeans();
		}
		return configurations;
	}

	/**
	 * Returns true without loading configurations when nothing is selected. Otherwise a selected
	 * key with no entry, a null configuration, or an empty configuration all count as empty.
	 */
	public boolean isEmpty() {
		if (this.selectedParameterStorageKey == null) {
			return true;
		}
		final IParameterStorageConfigurationBean cfg = getConfigurations().get(selectedParameterStorageKey);

		final boolean empty = cfg == null || cfg.isEmpty();

		return empty;
	}

	/**
	 * Can be set by the caller before configurations load. A key already set here is kept, and the
	 * defaulting during loading is skipped.
	 */
	private String selectedParameterStorageKey = null;

	public String getSelectedParameterStorageKey() {
		return this.selectedParameterStorageKey;
	}

	public void setSelectedParameterStorageKey(final String selectedParameterStorageKey) {
		this.selectedParameterStorageKey = selectedParameterStorageKey;
	}

	protected abstract HttpServletRequest getRequest();

	protected abstract TrackerItemDto getTrackerItem();

	/**
	 * The map keeps the order in which the storages are returned. The first storage with a
	 * non-null, non-empty configuration becomes the selection. Failing that, the first key that
	 * was stored is chosen. Example: if storages A, B and C return an empty, a non-empty and a
	 * non-empty configuration, B is selected; if all three are empty, A is selected.
	 */
	final protected Map<String, IParameterStorageConfigurationBean> initParameterStorageBeans() {
		final HttpServletRequest request = getRequest();
		final TrackerItemDto issue = getTrackerItem();
		logger.info("Initializing Parameter storages for " + issue + " in request " + request);

		final Map<String, IParameterStorageConfigurationBean> configurations = new LinkedHashMap<String, IParameterStorageConfigurationBean>();

		if (request == null) {
			return configurations;
		}

		final UserDto user = ControllerUtils.getCurrentUser(request);

		// Injection is requested here, before testParametersManager is first used in this method.
		ControllerUtils.autoWire(this, request);

		final List<IParameterStorage> parameterStorages = testParametersManager.getAvailableParameterStorages(request, user, issue);
		for (final IParameterStorage paramStorage : parameterStorages) {
			IParameterStorageConfigurationBean config = null;
			try {

				// If getConfiguration throws, the storage is logged and left out of the map. A
				// null result is still stored under its key.
				config = paramStorage.getConfiguration(request, user, issue);
				final String key = getStorageKey(paramStorage);
				configurations.put(key, config);

				if (config != null && selectedParameterStorageKey == null && !config.isEmpty()) {
					this.selectedParameterStorageKey = key;
				}
			} catch (Throwable th) {
				logger.info("Could not read parameter configuration from <" + issue + "> using " + paramStorage, th);
			}
		}

		if (selectedParameterStorageKey == null && !configurations.isEmpty()) {
			this.selectedParameterStorageKey = configurations.keySet().iterator().next();
		}

		return configurations;
	}

	private String getStorageKey(final IParameterStorage paramStorage) {
		// The simple class name is the key, so two storages of the same class share one key, and
		// the later one overwrites the earlier.
		return paramStorage.getClass().getSimpleName();
	}

	/**
	 * The available storages are queried again, and the first one whose key matches the selection
	 * is paired with its cached configuration. Returns null when nothing is selected or no storage
	 * matches.
	 */
	public Pair<IParameterStorage, IParameterStorageConfigurationBean> getSelectedParameterStorageWithConfig(final HttpServletRequest request, final TrackerItemDto issue) {
		if (this.selectedParameterStorageKey == null) {
			return null;
		}

		final UserDto user = ControllerUtils.getCurrentUser(request);

		final List<IParameterStorage> parameterStorages = testParametersManager.getAvailableParameterStorages(request, user, issue);

		for (final IParameterStorage paramStorage : parameterStorages) {
			final String key = getStorageKey(paramStorage);
			if (this.selectedParameterStorageKey.equals(key)) {
				final IParameterStorageConfigurationBean config = getConfigurations().get(key);
				return Pair.of(paramStorage, config);
			}
		}
		return null;
	}

	/**
	 * Nothing is written unless both the storage and its configuration are found. A failure while
	 * writing is logged as a warning and not rethrown, so callers get no signal that the save
	 * failed.
	 */
	public void save(final HttpServletRequest request, final TrackerItemDto trackerItem) {
		final Pair<IParameterStorage, IParameterStorageConfigurationBean> selected = getSelectedParameterStorageWithConfig(request, trackerItem);
		if (selected != null) {
			final IParameterStorage storage = selected.getLeft();
			final IParameterStorageConfigurationBean config = selected.getRight();
			if (storage != null && config != null) {
				final UserDto user = ControllerUtils.getCurrentUser(request);
				logger.info("Saving configuration to storage <" + storage + "> on issue:<" + trackerItem + ">, configuration:<" + config + ">");
				try {
					storage.setConfiguration(request, user, trackerItem, config);
				} catch (Throwable th) {
					logger.warn("Failed to save configuration <" + config + "> to <" + trackerItem + ">", th);
				}
			}
		}
	}
}
