package com.oblavel.codebeamer.config;

import com.oblavel.codebeamer.license.LicenseCodeImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

/**
 * Holds configuration attributes relating the service desk mode.
 */
public class ServiceDeskConfig {

	private static final Logger logger = Logger.getLogger(ServiceDeskConfig.class);

	private static final String ENABLED = "enabled";

	private static final String DEFAULT_DESCRIPTION = "sysadmin.serviceDesk.description.default";

	private static final String DEFAULT_TITLE = "sysadmin.serviceDesk.title.default";

	private static final String SERVICE_DESK_DESCRIPTION = "serviceDesk.description";

	private static final String SERVICE_DESK_TITLE = "serviceDesk.title";
	
	private static final String TRACKER_ORDER_LEGACY = "trackerOrder";
	
	private static final String TRACKER_ORDER= "serviceDesk[@trackerOrder]";
	
	private static final String CONFIG_OPTION_FORMAT = "serviceDesk[@%s]";

	private boolean enabled = true;

	private String title = DEFAULT_TITLE;

	private String description = DEFAULT_DESCRIPTION;

	private List<Integer> trackerOrder = new ArrayList<>();

	public ServiceDeskConfig(Configuration config) {
		enabled  = config.getBoolean(String.format(CONFIG_OPTION_FORMAT,ENABLED), enabled);
		title = config.getString(SERVICE_DESK_TITLE, title);
		description = config.getString(SERVICE_DESK_DESCRIPTION, description);
		// read tracker order attribute, if doesn't exist we check the legacy trackerOrder element
		String attr = config.getString(TRACKER_ORDER);
		if(!StringUtils.isBlank(attr)) {
			// Adjacent commas produce no empty tokens. "3, 5,,7" yields "3", " 5", "7", which are
			// trimmed to 3, 5 and 7.
			addTrackerOrders(Arrays.asList(StringUtils.split(attr,",")));
		} else {
			List<Object> trackerOrderAttr = config.getList(TRACKER_ORDER);
			if (!CollectionUtils.isEmpty(trackerOrderAttr)) {
				addTrackerOrders(trackerOrderAttr);
			} else {
				List stringIds = config.getList(TRACKER_ORDER_LEGACY);
				addTrackerOrders(stringIds);
			}
		}
	}

	/**
	 * Adds valid tracker identifiers to the {@link #trackerOrder collection}
	 * @param stringIds
	 */
	private void addTrackerOrders(List stringIds) {
		// The list is replaced, not appended to, so only the source chosen in the constructor
		// survives.
		trackerOrder = new ArrayList<>();
		if (CollectionUtils.isEmpty(stringIds)) {
			return;
		}
		logger.info("Adding tracker-order attribute:" + stringIds);
		for (Object id : stringIds) {
			try {
				if(id == null) {
					continue;
				}
				String idStr = StringUtils.trimToNull(String.valueOf(id));
				if (idStr != null) {
					trackerOrder.add(Integer.valueOf(idStr));
				}
			} catch (Throwable th) {
				logger.warn("Ignoring invalid TrackerOrder attribute/flag in serviceDesk part:"+id,th);
			}
		}
	}

	/**
	 *  Saves this configuration to the given configuration object.
	 */
	public void saveConfig(Configuration configuration) {
		configuration.setProperty(SERVICE_DESK_TITLE, getTitle());
		configuration.setProperty(SERVICE_DESK_DESCRIPTION, getDescription());
		configuration.setProperty(String.format(CONFIG_OPTION_FORMAT,ENABLED), isEnabled());
		// fill trackerOrder if exist
		String trackerOrderAttr = "";
		// An empty or null order is saved as an empty string, which the constructor treats as
		// absent.
		if (!CollectionUtils.isEmpty(getTrackerOrder())) {
			trackerOrderAttr = StringUtils.join(getTrackerOrder(), ",");
		}
		configuration.setProperty(TRACKER_ORDER, trackerOrderAttr);
		// we don't save legacy trackerOrder
		configuration.setProperty(TRACKER_ORDER_LEGACY, null);
	}

	/**
	 * Returns whether an administrator has enabled service desk mode.
	 */
	public final boolean isEnabled() {
		return enabled;
	}

	/**
	 * Returns whether the service desk feature is enabled in the active license.
	 */
	public boolean isLicenseEnabled() {
		return LicenseCodeImpl.getInstance().isEnabled("serviceDesk");
	}

	/**
	 * Enables or disables service desk mode.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * The title of the service desk UI.
	 */
	public final String getTitle() {
		// A blank or null title falls back to DEFAULT_TITLE. The raw field may still hold the
		// blank value.
		return (StringUtils.trimToNull(title) != null ? title : DEFAULT_TITLE);
	}

	/**
	 * The description of the service desk UI.
	 */
	public final String getDescription() {
		// A blank or null description falls back to DEFAULT_DESCRIPTION in the same way.
		return (StringUtils.trimToNull(description) != null ? description : DEFAULT_DESCRIPTION);
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public List<Integer> getTrackerOrder() {
		return trackerOrder;
	}

	/**
	 * The given list is stored as is, so later changes by the caller show through.
	 */
	public void setTrackerOrder(List<Integer> trackerOrder) {
		this.trackerOrder = trackerOrder;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
