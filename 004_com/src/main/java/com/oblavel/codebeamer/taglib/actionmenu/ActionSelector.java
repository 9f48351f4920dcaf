package com.oblavel.codebeamer.taglib.actionmenu;

import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Base class for selecting registered actions based on a list of keys.
 * If keys are not given (keys param null) then complete set of actions passed in will be processed
 * When keys are given the selection of actions will be made based on the action keys listed.
 * Groups and prefixes are supported.
 *
 * A. GROUPS:  if a key consists of 3 or more '-' chars only, an empty action will be inserted into the action list.
 * All actions appearing after this item, up to the end of the list or up to the next separator will be grouped together.
 * The user of the ActionSelector will have to differentiate between empty and non-empty actions.
 *
 * Example of a grouped action list:
 * <pre>
 * new ActionSelector(actions, "A*,B,C1,---,C2") will produce the following list
 * A1
 * A2
 * B
 * C1
 * EMPTY ITEM
 * C2
 * </pre>
 *
 * B. PREFIXES:
 * a key ending with '*' will match all actions starting with the 'prefix' string, which is the key
 * with one trailing '*' character removed (e.g. 'x*' will match all keys starting with 'x').
 */
public abstract class ActionSelector {
	private static final Logger logger = Logger.getLogger(ActionSelector.class);

	protected Map<String, ActionItem> actions;

	private String keys;

	public ActionSelector(final Map<String, ActionItem> actions, final String keys) {
		this.actions = actions;
		this.keys = keys;
	}

	/**
	 * Iterate over the keys, and call onAction each time an action is found.
	 */
	public void process() {
		// A null or empty map produces no callbacks, whatever the keys are.
		if ((actions == null) || (actions.isEmpty())) {
			return;
		}

		if (keys != null) {
			// process the 'keys' (optional) parameter
			final String[] keyArray = StringUtils.split(keys, ",");
			// Also triggered when keys contains only commas, e.g. ",,": split drops the empty
			// tokens.
			if (keyArray.length == 0) {
				throw new IllegalArgumentException("Empty key list");
			}

			for (String key : keyArray) {
				key = StringUtils.trimToEmpty(key);
				final boolean isPrefixKey = isPrefixKey(key);
				final boolean isGroupKey = isGroupKey(key);
				if (!isPrefixKey) {
					// Separators become a new empty, disabled ActionItem; they are never looked up
					// in the map.
					final ActionItem action = isGroupKey ? new ActionItem("", true) : actions.get(key);
					if (action == null) {
						logger.debug("Action <" + key + "> was not found in the action map passed");
					} else {
						onAction(key, action);
					}
				} else {
					// Only one trailing '*' is removed; "*" alone gives an empty prefix, which
					// matches every key.
					final String prefixKey = StringUtils.removeEnd(key, "*");

					// iterate over the complete list of keys, and insert the ones that match the prefix
					for (final String keyAvailable : actions.keySet()) {
						if (keyAvailable.startsWith(prefixKey)) {
							// The value may be null; onAction implementations have to handle that.
							onAction(keyAvailable, actions.get(keyAvailable));
						}
					}
				}
			}
		} else {
			// process all actions if NO keys passed!
			for (final Map.Entry<String, ActionItem> entry : actions.entrySet()) {
				if (entry.getValue() != null) {
					onAction(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	private boolean isPrefixKey(final String key) {
		return key.endsWith("*");
	}

	private boolean isGroupKey(final String key) {
		for (int i = 0; i < key.length(); i++) {
			final char c = key.charAt(i);
			if (c != '-') {
				return false;
			}
		}
		// Loops over an all-'-' key, so only the length decides; "--" and "" are not group keys.
		return key.length() >= 3;
	}

	public abstract void onAction(final String key, final ActionItem action);

	public static Map<String, ActionItem> filterAllowedKeys(final Map<String, ActionItem> actions, final String allowedKeys) {
		final String allowedKeys2 = StringUtils.trimToNull(allowedKeys);

		// A blank key list returns the same map instance without copying; other inputs return a
		// new LinkedHashMap in selection order.
		if ((allowedKeys2 == null) || (actions == null) || actions.isEmpty()) {
			return actions;
		}

		final Map<String, ActionItem> allowedActions = new LinkedHashMap<String, ActionItem>();
		final ActionSelector filterAllowed = new ActionSelector(actions, allowedKeys2) {

			@Override
			public void onAction(final String key, final ActionItem action) {
				if (key == null || action == null) {
					logger.warn("Invalid action key <" + key + "> action <" + action + ">");
				} else {
					// A repeated key overwrites its earlier entry but keeps its first position.
					// Separator items all share the same key, so only one is kept.
					allowedActions.put(key, action);
				}
			}
		};
		filterAllowed.process();
		return allowedActions;
	}

	public static List<ActionItem> filterAllowedKeysToList(final Map<String, ActionItem> actions, final String allowedKeys) {
		final List<ActionItem> actionsList = new ArrayList<ActionItem>(filterAllowedKeys(actions, allowedKeys).values());
		return actionsList;
	}

	public static Map<String, ActionItem> filterDeniedKeys(final Map<String, ActionItem> actions, final String deniedKeys) {
		final String deniedKeys2 = StringUtils.trimToNull(deniedKeys);
		if ((deniedKeys2 == null) || (actions == null) || actions.isEmpty()) {
			return actions;
		}

		// Removals happen on the copy; the original map is left unchanged, and keys that are not
		// present are ignored.
		final Map<String, ActionItem> actionsMapCopy = new LinkedHashMap<String, ActionItem>(actions);

		final ActionSelector filterDenied = new ActionSelector(actions, deniedKeys2) {

			@Override
			public void onAction(final String key, final ActionItem action) {
				actionsMapCopy.remove(key);
			}
		};
		filterDenied.process();
		return actionsMapCopy;
	}
}
