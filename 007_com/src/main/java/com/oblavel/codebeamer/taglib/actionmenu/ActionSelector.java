package com.oblavel.codebeamer.taglib.actionmenu;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The action selector class to select actions from the actions map by key.
 * It works using action keys.
 */
abstract public class ActionSelector {
	private static final Logger logger = Logger.getLogger(ActionSelector.class);

	/**
	 * Available actions (used with the allowedKeys)
	 */
	private final Map<String, ActionItem> actions;

	/**
	 * List of keys separated by comma. It supports prefix keys, e.g. <tt>tracker.*</tt>,
	 * and plain keys, e.g. <tt>button.files.delete</tt>.
	 */
	private final String keys;

	public ActionSelector(Map<String, ActionItem> actions, String keys) {
		this.actions = actions;
		this.keys = keys;
	}

	/**
	 * Process keys
	 */
	public void process() {
		if (actions == null || actions.isEmpty()) {
			return;
		}

		if (keys != null) {
			final String[] keyArray = StringUtils.split(keys, ",");
			Set<String> usedSeparators = new HashSet<>();

			// StringUtils.split drops empty tokens, so a value like ",," or "" ends up here and is
			// rejected rather than silently selecting nothing.
			if (keyArray.length == 0) {
				throw new IllegalArgumentException("Empty key list");
			}

			int dynamicSeparatorCount = 0;

			/* Process the key array */
			for (String key : keyArray) {
				// Keys are trimmed, so "a, b" matches "b"; a whitespace-only token becomes "" and
				// is looked up as an empty key.
				key = StringUtils.trimToEmpty(key);

				final boolean isPrefixKey = isPrefixKey(key);
				final boolean isGroupKey = isGroupKey(key);

				/* A universal separator takes the first matching separator not used yet */
				if(isUniversalSeparator(key)) {
					final String prefixKey = StringUtils.removeEnd(key, "*");
					for(String keyAvailable : actions.keySet()) {
						// A universal separator also falls through to the prefix branch below, so
						// with "---*" every key starting with "---" is emitted there as well.
						if(keyAvailable.startsWith(prefixKey) && !usedSeparators.contains(keyAvailable)) {
							usedSeparators.add(keyAvailable);
							onAction(keyAvailable, actions.get(keyAvailable));
							break;
						}
					}
				}

				if (isDynamicSeparator(key)) {
					// Each "[---]" gets its own numbered key (dynamicSeparator_0,
					// dynamicSeparator_1, ...) so repeated separators do not overwrite one another
					// in a keyed result map.
					key = "dynamicSeparator_" + Integer.valueOf(dynamicSeparatorCount ++).toString();
					onAction(key, new ActionItem.Separator());
				} else if (!isPrefixKey) {
					// Group keys such as "---" never look up the map; they always yield a fresh
					// separator, whether or not such a key exists.
					final ActionItem action = isGroupKey ? new ActionItem.Separator() : actions.get(key);
					if (action == null) {
						logger.debug("Action <" + key + "> was not found in the action map passed");
					} else {
						onAction(key, action);
					}
				} else {
					final String prefixKey = StringUtils.removeEnd(key, "*");
					for(String keyAvailable : actions.keySet()) {
						if(keyAvailable.startsWith(prefixKey)) {
							onAction(keyAvailable, actions.get(keyAvailable));
						}
					}
				}
			}
		} else {
			// With no key list, every non-null action is passed on in the map's own iteration
			// order.
			for (Map.Entry<String, ActionItem> entry : actions.entrySet()) {
				if (entry.getValue() != null) {
					onAction(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/**
	 * Is prefix key?
	 *
	 * @param key Key
	 *
	 * @return {@code true} if a prefix key (i.e. <em>key.*</em>)
	 */
	private boolean isPrefixKey(String key) {
		return key.endsWith("*");
	}

	/**
	 * Is group key?
	 *
	 * @param key Key
	 *
	 * @return {@code true} if a group key (e.g. <em>--------------</em>)
	 */
	private boolean isGroupKey(String key) {
		for (int i = 0; i < key.length(); i ++) {
			final char c = key.charAt(i);
			if (c != '-') {
				return false;
			}
		}

		// Only runs of three or more dashes count, so "-" or "--" is looked up as an ordinary
		// action key; an empty key is never a group key.
		return key.length() >= 3;
	}

	/**
	 * Is universal separator?
	 *
	 * @param key Key
	 *
	 * @return {@code true} if universal separator with form ---*
	 */
	private boolean isUniversalSeparator(String key) {
		return key.equals("---*");
	}

	/**
	 * Is dynamic separator?
	 *
	 * @param key Key
	 *
	 * @return {@code true} if a dynamic separator (e.g. <em>[---]</em>)
	 */
	private boolean isDynamicSeparator(String key) {
		return key.equals("[---]");
	}


	/**
	 * On execute stage, notify a child class about taken action
	 *
	 * @param key Action key
	 * @param action Action item
	 */
	public abstract void onAction(String key, ActionItem action);

	/**
	 * Filter actions by the allowed keys.
	 * 
	 * @param actions Actions
	 * @param allowedKeys Allowed keys, a list of keys
	 * 
	 * @return Filtered actions
	 */
	public static Map<String, ActionItem> filterAllowedKeys(final Map<String, ActionItem> actions, String allowedKeys) {
		allowedKeys = StringUtils.trimToNull(allowedKeys);
		if (allowedKeys == null || actions == null || actions.isEmpty()) {
			return actions;
		}
		
		final Map<String, ActionItem> allowedActions = new LinkedHashMap<String, ActionItem>();
		final ActionSelector filterAllowed = new ActionSelector(actions, allowedKeys) {
			@Override
			public void onAction(String key, ActionItem action) {
				// Null values in the source map can reach here through prefix matches, which do
				// not check for null; they are logged and skipped.
				if (key == null || action == null) {
					logger.warn("Invalid action key <" + key + "> action <" + action + ">");
				} else {
					allowedActions.put(key, action);
				}
			}
		};
		filterAllowed.process();
		
		return allowedActions;
	}
	
	
	/**
	 * Filter actions by the allowed keys. Return List of ActionItems
	 * 
	 * @param actions Actions
	 * @param allowedKeys Allowed keys, a list of keys
	 * 
	 * @return Filtered actions
	 */
	public static List<ActionItem> filterAllowedKeysToList(final Map<String, ActionItem> actions, String allowedKeys) {
		return new ArrayList<ActionItem>(filterAllowedKeys(actions, allowedKeys).values());
	}

	/**
	 * Remove denied key from the result map.
	 *
	 * @param actions Actions
	 * @param deniedKeys Denied keys
	 *
	 * @return Filtered actions
	 */
	public static Map<String, ActionItem> filterDeniedKeys(final Map<String, ActionItem> actions, String deniedKeys) {
		deniedKeys = StringUtils.trimToNull(deniedKeys);
		if (deniedKeys == null || actions == null || actions.isEmpty()) {
			return actions;
		}

		// Removal works on a copy that keeps the input order, so the caller's map is left
		// unchanged.
		final Map<String, ActionItem> actionsMapCopy = new LinkedHashMap<String, ActionItem>(actions);

		final ActionSelector filterDenied = new ActionSelector(actions, deniedKeys) {
			@Override
			public void onAction(String key, ActionItem action) {
				actionsMapCopy.remove(key);
			}
		};
		filterDenied.process();

		return actionsMapCopy;
	}

	/**
	 * Remove leading, tailing and double separators.
	 *
	 * @param menuItems Menu items
	 * @return Optimized result
	 */
	public static List<ActionItem> removeUnnecessaryMenuSeparators(List<ActionItem> menuItems) {
		if (menuItems == null) {
			menuItems = Collections.emptyList();
		}

		// Nulls are dropped first, and the copy makes the list mutable even when the caller passes
		// an immutable or empty list.
		menuItems = Lists.newArrayList(Iterators.filter(menuItems.iterator(), Predicates.notNull()));

		/* Remove separators at the beginning and end */
		while (menuItems.size() > 0 && isSeparator(menuItems.get(0))) {
			// Leading and trailing separators are stripped before collapsing runs, so the loop
			// below only has to compare neighbours.
			menuItems.remove(0);
		}
		while (menuItems.size() > 0 && isSeparator(menuItems.get(menuItems.size() - 1))) {
			menuItems.remove(menuItems.size() - 1);
		}

		/* Remove double separators */
		for (int i = 1; i < menuItems.size(); ) {
			final ActionItem item = menuItems.get(i);
			if (isSeparator(item) && isSeparator(menuItems.get(i - 1))) {
				menuItems.remove(i);
			} else {
				i ++;
			}
		}

		return menuItems;
	}

	/**
	 * Is ActionItem separator?
	 *
	 * @param item Action item
	 * @return Check result
	 */
	private static boolean isSeparator(ActionItem item) {
		return item.isSeparator();
	}

}
