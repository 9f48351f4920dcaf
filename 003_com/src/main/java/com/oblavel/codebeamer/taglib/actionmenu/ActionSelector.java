package com.oblavel.codebeamer.taglib.actionmenu;

import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * this class is capable to walk through a passed list of [key, action] pairs according to
 * filters allowed_keys or denied_keys.
 */
public abstract class ActionSelector {
	private static final Logger logger = Logger.getLogger(ActionSelector.class);

	protected Map<String /* key */, ActionItem> actions;
	
	/** a list of allowed actions separated by ',' where each action means by a key or a group title. If null, all the provided actions are processed */
	private String keys;
	
	public ActionSelector(Map<String /* key */, ActionItem> actions, String keys) {
		this.actions = actions;
		this.keys = keys;
	}
	
	/**
	 * the selector will walk through the internal list of actions and will call onAction(key, action) on each satisfied action
	 */
	public void process() {
		// Nothing is reported for a null or empty map, even when a key list is given.
		if (this.actions == null || this.actions.isEmpty()) {
			return;
		}

		if (keys != null) {
			// Collect actions using the given menu item key list

			final String[] keyArray = StringUtils.split(keys, ",");
			// StringUtils.split drops empty tokens, so ",,," counts as an empty list and is
			// rejected.
			if (keyArray.length == 0) {
				throw new IllegalArgumentException("Empty key list");
			}

			for (String key : keyArray) {
				key = StringUtils.trimToEmpty(key);
				// Separator keys such as "---" need no entry in the map; each one produces a new
				// untitled group-title item.
				final boolean isGroupKey = isGroupKey(key);

				final ActionItem action = isGroupKey ? new ActionItem("", true) : actions.get(key);

				// Unknown keys are skipped with a debug message, so a key list may name actions
				// that are not always present.
				if (action == null) {
					logger.debug("Action <" + key + "> was not found in the action map passed");
				} else {
					onAction(key, action);
				}
			}
		} else {
			// Collect all of the items in the map

			for (Map.Entry<String, ActionItem> entry : actions.entrySet()) {
				// Null values are skipped here, while a null looked up through the key list is
				// skipped above.
				if (entry.getValue() != null /* allow empty groups */ ) {
					onAction(entry.getKey(), entry.getValue());
				}
			}

		}
	}

	/** a group key consists of at least three '-' characters only */
	private boolean isGroupKey(String key) {
		// An empty key passes the loop and fails only on the length check, so "" and "--" are
		// never group keys.
		for( int i=0; i<key.length(); i++ ) {
			final char c = key.charAt(i);
			if( c!='-' ) {
				return false;
			}
		}
		
		return key.length()>=3;
	}

	/**
	 * if this method is invoked then the given action must be handled by the method subclass
	 * 
	 * @param key the key of the given action
	 * @param action the action which needs to be handled
	 */
	public abstract void onAction(String key, ActionItem action);

	
	/** allow to select only the given keys. (in the 'keys' parameter separated by ',') */
	public static Map<String /* key */, ActionItem> filterAllowedKeys(Map<String /* key */, ActionItem> actions, String allowedKeys) {
		
		allowedKeys = StringUtils.trimToNull(allowedKeys);
		// Returns the same map instance when there is nothing to filter; a separator key repeated
		// in the list keeps only one entry, because the key is reused.
		if (allowedKeys == null || actions == null || actions.isEmpty()) { // allow all the keys
			return actions;
		}
		
		final Map<String /* key */, ActionItem> allowedActions = new LinkedHashMap<String /* key */, ActionItem>();
		
		ActionSelector filterAllowed = new ActionSelector(actions, allowedKeys) {
			
			@Override
			public void onAction(String key, ActionItem action) {
				if( key==null || action==null ) {
					// should not happen
					logger.warn("Invalid action key <" + key + "> action <" + action + ">");
				} else {
					allowedActions.put(key, action);
				}
			}
		};
		
		filterAllowed.process(); // filter into the destination map
		return allowedActions;
	}
	
	
	/** allow to select only the given keys. (in the 'keys' parameter separated by ',') but, in this variant we return a list */
	public static List<ActionItem> filterAllowedKeysToList(Map<String /* key */, ActionItem> actions, String allowedKeys) {
		List<ActionItem> actionsList = new ArrayList<ActionItem>(filterAllowedKeys(actions, allowedKeys).values());
		return actionsList;
	}
	
	
	/** remove the given keys from the actions. (in the 'keys' parameter separated by ',') */
	public static Map<String /* key */, ActionItem> filterDeniedKeys(final Map<String /* key */, ActionItem> actions, String deniedKeys) {
		deniedKeys = StringUtils.trimToNull(deniedKeys);
		if (deniedKeys == null || actions == null || actions.isEmpty()) { // nothing to remove
			return actions;
		}
		
		// Works on a copy so the caller's map is never changed; with no denied keys the original
		// instance is returned instead.
		final Map<String /* key */, ActionItem> actionsMapCopy = new LinkedHashMap<String /* key */, ActionItem>(actions);
		
		ActionSelector filterDenied = new ActionSelector(actions, deniedKeys) {
			
			@Override
			public void onAction(String key, ActionItem action) {
				actionsMapCopy.remove(key); // remove from the destination map
			}
		};
		
		filterDenied.process(); // run the filtering
		return actionsMapCopy;
	}

}
