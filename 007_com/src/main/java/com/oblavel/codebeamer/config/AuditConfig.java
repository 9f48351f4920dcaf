package com.oblavel.codebeamer.config;

import static com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto.AuditTrailEventType.*;

import com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto.AuditTrailEventType;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration2.Configuration;

/**
 * Audit related configuration, typically just encapsulations of the boolean flags.
 *
 */
public class AuditConfig {

	/**
	 * Static, so the retention period is shared by every AuditConfig instance and the last parse
	 * call wins.
	 */
	private static int auditTrailRemoveInDaysDefault = 180;

	private static int auditTrailRemoveInDays = auditTrailRemoveInDaysDefault;

	/**
	 * Event types absent from this map count as disabled in isLogEnabledFor.
	 */
	private Map<AuditTrailEventType, Boolean> eventTypesConfig = new EnumMap<AuditTrailEventType, Boolean>(AuditTrailEventType.class);

	/**
	 * Get the configuration for a given {@link AuditTrailEventType} if the log is enabled or not.
	 *
	 * @param eventType
	 * @return
	 */
	public boolean isLogEnabledFor(AuditTrailEventType eventType) {
		// Null event types and types with no entry both report false.
		boolean result = false;
		if (eventType == null) {
			return result;
		}
		if (eventTypesConfig.containsKey(eventType) && eventTypesConfig.get(eventType) != null) {
			result = eventTypesConfig.get(eventType).booleanValue();
		}
		return result;
	}

	/**
	 * Enable / disable the configuration for given {@link AuditTrailEventType}
	 *
	 * @param eventType
	 * @param enabled
	 */
	public void setLogEnableFor(AuditTrailEventType eventType, boolean enabled) {
		if (eventType != null) {
			eventTypesConfig.put(eventType, enabled);
		}
	}

	/**
	 * Get all event types
	 *
	 * @return
	 */
	public Set<AuditTrailEventType> getEventTypes() {
		// Returns the live key view; it is replaced by a fresh map on each parse, so a caller
		// holding it sees the old types.
		return eventTypesConfig.keySet();
	}

	/**
	 * Load audit configuration from config.
	 *
	 * @param config
	 */
	public void parse(Configuration config) {
		// The retention days are clamped to 30..365; for example 10 becomes 30 and 400 becomes
		// 365, while a missing value gives 180.
		auditTrailRemoveInDays = config.getInt("audit.removerjob[@days]", auditTrailRemoveInDaysDefault);
		if (auditTrailRemoveInDays < 30) {
			// less than 30 days is not a good idea!
			auditTrailRemoveInDays = 30;
		}
		if (auditTrailRemoveInDays > 365) {
			// more then one year is meanless! But it is better if we know
			auditTrailRemoveInDays = 365;
		}

		// A new map is built rather than cleared, so entries set earlier through setLogEnableFor
		// are dropped on reparse.
		eventTypesConfig = new EnumMap<AuditTrailEventType, Boolean>(AuditTrailEventType.class);

		// set the configuration - login audit trail	
		String prefix = "audit.loginlog";
		// Every flag defaults to true, so an empty configuration enables all audit logging.
		eventTypesConfig.put(USER_LOGIN_LOG, config.getBoolean(prefix + "[@login]", Boolean.TRUE));
		eventTypesConfig.put(USER_LOGOUT_LOG, config.getBoolean(prefix + "[@logout]", config.getBoolean(prefix + "[@logout]", Boolean.TRUE)));
		// System logout falls back to the logout flag when its own attribute is absent, then to
		// true.
		eventTypesConfig.put(USER_SYSTEM_LOGOUT_LOG, config.getBoolean(prefix + "[@systemlogout]", config.getBoolean(prefix + "[@logout]", Boolean.TRUE)));

		// set the configuration - work item audit trail
		prefix = "audit.workitemlog";
		eventTypesConfig.put(TRACKER_ITEM_CREATE_LOG, config.getBoolean(prefix + "[@create]", Boolean.TRUE));
		eventTypesConfig.put(TRACKER_ITEM_UPDATE_LOG, config.getBoolean(prefix + "[@update]", Boolean.TRUE));
		eventTypesConfig.put(TRACKER_ITEM_REMOVE_LOG, config.getBoolean(prefix + "[@remove]", Boolean.TRUE));
		eventTypesConfig.put(TRACKER_ITEM_RESTORE_LOG, config.getBoolean(prefix + "[@restore]", Boolean.TRUE));
		eventTypesConfig.put(TRACKER_ITEM_TRASH_DELETE_LOG, config.getBoolean(prefix + "[@delete]", Boolean.TRUE));

		// set the configuration - artifact audit trail
		prefix = "audit.artifactlog";
		eventTypesConfig.put(ARTIFACT_CREATE_LOG, config.getBoolean(prefix + "[@create]", Boolean.TRUE));
		eventTypesConfig.put(ARTIFACT_UPDATE_LOG, config.getBoolean(prefix + "[@update]", Boolean.TRUE));
		eventTypesConfig.put(ARTIFACT_REMOVE_LOG, config.getBoolean(prefix + "[@remove]", Boolean.TRUE));
		eventTypesConfig.put(ARTIFACT_RESTORE_LOG, config.getBoolean(prefix + "[@restore]", Boolean.TRUE));
		eventTypesConfig.put(ARTIFACT_TRASH_DELETE_LOG, config.getBoolean(prefix + "[@delete]", Boolean.TRUE));

		// set the configuration - permission audit trail
		prefix = "audit.permissionlog";
		eventTypesConfig.put(ARTIFACT_PERMISSION_CREATE_LOG, config.getBoolean(prefix + "[@create]", Boolean.TRUE));
		eventTypesConfig.put(ARTIFACT_PERMISSION_DELETE_LOG, config.getBoolean(prefix + "[@delete]", Boolean.TRUE));
		eventTypesConfig.put(ARTIFACT_PERMISSION_UPDATE_LOG, config.getBoolean(prefix + "[@update]", Boolean.TRUE));
	}

	/**
	 * Save audit trail configuration to a config file.
	 *
	 * @param config
	 */
	public void save(Configuration config) {
		// store login audit log configuration
		String prefix = "audit.loginlog";
		// Keys written here must match those read in parse, or saved settings would not load back.
		setProperty(config, prefix, "[@login]", USER_LOGIN_LOG);
		setProperty(config, prefix, "[@logout]", USER_LOGOUT_LOG);
		setProperty(config, prefix, "[@systemlogout]", USER_SYSTEM_LOGOUT_LOG);

		// store work item audit log configuration
		prefix = "audit.workitemlog";
		setProperty(config, prefix, "[@create]", TRACKER_ITEM_CREATE_LOG);
		setProperty(config, prefix, "[@update]", TRACKER_ITEM_UPDATE_LOG);
		setProperty(config, prefix, "[@remove]", TRACKER_ITEM_REMOVE_LOG);
		setProperty(config, prefix, "[@restore]", TRACKER_ITEM_RESTORE_LOG);
		setProperty(config, prefix, "[@delete]", TRACKER_ITEM_TRASH_DELETE_LOG);

		// store artifact audit log configuration
		prefix = "audit.artifactlog";
		setProperty(config, prefix, "[@create]", ARTIFACT_CREATE_LOG);
		setProperty(config, prefix, "[@update]", ARTIFACT_UPDATE_LOG);
		setProperty(config, prefix, "[@remove]", ARTIFACT_REMOVE_LOG);
		setProperty(config, prefix, "[@restore]", ARTIFACT_RESTORE_LOG);
		setProperty(config, prefix, "[@delete]", ARTIFACT_TRASH_DELETE_LOG);

		// store permission audit log configuration
		prefix = "audit.permissionlog";
		setProperty(config, prefix, "[@create]", ARTIFACT_PERMISSION_CREATE_LOG);
		setProperty(config, prefix, "[@delete]", ARTIFACT_PERMISSION_DELETE_LOG);
		setProperty(config, prefix, "[@update]", ARTIFACT_PERMISSION_UPDATE_LOG);
	}

	private void setProperty(Configuration config, String prefix, String key, AuditTrailEventType eventType) {
		config.setProperty(prefix + key, Boolean.valueOf(isLogEnabledFor(eventType)));
	}

	private boolean isAuditConfigEnabled(List<AuditTrailEventType> types) {
		// True as soon as one listed type is enabled; an empty list gives false.
		return types.stream().filter(this::isLogEnabledFor).findFirst().isPresent();
	}

	/**
	 * Returns true is any of the {@link AuditTrailEventType} related to the login events
	 * are set
	 *
	 * @return
	 */
	public boolean isAuditLogEnabledForLogins() {
		// returns true if any of the enties are available
		return isAuditConfigEnabled(Arrays.asList(USER_LOGIN_LOG, USER_LOGOUT_LOG, USER_SYSTEM_LOGOUT_LOG));
	}

	/**
	 * Returns true is any of the {@link AuditTrailEventType} related to the action events
	 * are set
	 *
	 * @return
	 */
	public boolean isAuditLogEnabledForActions() {
		// returns true if any of the enties are available
		return isAuditConfigEnabled(Arrays.asList(ARTIFACT_CREATE_LOG, ARTIFACT_UPDATE_LOG, ARTIFACT_REMOVE_LOG, ARTIFACT_RESTORE_LOG,
				ARTIFACT_TRASH_DELETE_LOG, TRACKER_ITEM_CREATE_LOG, TRACKER_ITEM_UPDATE_LOG, TRACKER_ITEM_REMOVE_LOG,
				TRACKER_ITEM_RESTORE_LOG, TRACKER_ITEM_TRASH_DELETE_LOG));
	}

	/**
	 * Returns true is any of the {@link AuditTrailEventType} related to the permission events
	 * are set
	 *
	 * @return
	 */
	public boolean isAuditLogEnabledForPermissions() {
		return isAuditConfigEnabled(Arrays.asList(ARTIFACT_PERMISSION_CREATE_LOG, ARTIFACT_PERMISSION_UPDATE_LOG, ARTIFACT_PERMISSION_DELETE_LOG));
	}

	/**
	 * Number of days from the today's date, to remove old audit trail entries.
	 *
	 * @return
	 */
	public static int getAuditTrailRemoveInDays() {
		return auditTrailRemoveInDays;
	}
}
