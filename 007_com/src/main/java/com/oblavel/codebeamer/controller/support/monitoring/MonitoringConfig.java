/*
 * Holds three monitoring settings, each with a default. They are filled from a Configuration by
 * passing this object and the "monitor" tag to PropertyInjectorConfig, and saveConfig writes them
 * back. Getters return the default whenever a field is null.
 */
package com.oblavel.codebeamer.controller.support.monitoring;

import com.google.common.base.MoreObjects;
import com.oblavel.codebeamer.config.PropertyInjectorConfig;

import org.apache.commons.configuration2.Configuration;

public class MonitoringConfig {
    private static final String TAG_NAME = "monitor";

    /**
     * Upper bound for timeToLive, applied by both the setter and the getter; for example, 45 is
     * stored and returned as 30.
     */
    private static final int MAX_TIME_TO_LIVE = 30;

    private static final Boolean mbeanEnabledDefault = Boolean.FALSE;
    private Boolean mbeanEnabled = mbeanEnabledDefault;

    private static final Integer gatherIntervalDefault = new Integer(60);
    private Integer gatherInterval = gatherIntervalDefault;

    private static final Integer timeToLiveDefault = new Integer(3);
    private Integer timeToLive = timeToLiveDefault;

    public MonitoringConfig() {

    }

    public MonitoringConfig(Configuration config) {
	try {
	    new PropertyInjectorConfig(config, TAG_NAME, this);
	} catch(Exception e) {
	    // Injection failures are rethrown unchecked, so a bad configuration makes the constructor
	    // fail.
	    throw new RuntimeException(e);
	}
    }

    public Boolean getMbeanEnabled() {
	return MoreObjects.firstNonNull(mbeanEnabled, mbeanEnabledDefault);
    }

    public void setMbeanEnabled(Boolean mbeanEnabled) {
	this.mbeanEnabled = mbeanEnabled;
    }

    public Integer getGatherInterval() {
	return MoreObjects.firstNonNull(gatherInterval, gatherIntervalDefault);
    }

    public void setGatherInterval(Integer gatherInterval) {
	this.gatherInterval = gatherInterval;
    }

    public Integer getTimeToLive() {
	Integer timeToLiveValue = MoreObjects.firstNonNull(timeToLive, timeToLiveDefault);
	return Math.min(timeToLiveValue, MAX_TIME_TO_LIVE);
    }

    public void setTimeToLive(Integer timeToLive) {
	// A null argument stores the default 3, and any value is capped at 30 before it is stored.
	Integer timeToLiveValue = MoreObjects.firstNonNull(timeToLive, timeToLiveDefault);
	this.timeToLive = Math.min(timeToLiveValue, MAX_TIME_TO_LIVE);
    }

    public void saveConfig(Configuration config) {
	// All three keys are cleared first. Only values that differ from their defaults are then
	// written, so a default value is not saved; a null field counts as different and its default
	// is written.
	config.clearProperty(TAG_NAME + "[@mbeanEnabled]");
	config.clearProperty(TAG_NAME + "[@gatherInterval]");
	config.clearProperty(TAG_NAME + "[@timeToLive]");

	if(!mbeanEnabledDefault.equals(mbeanEnabled)) {
	    config.setProperty(TAG_NAME + "[@mbeanEnabled]", getMbeanEnabled());
	}

	if(!gatherIntervalDefault.equals(gatherInterval)) {
	    config.setProperty(TAG_NAME + "[@gatherInterval]", getGatherInterval());
	}

	if(!timeToLiveDefault.equals(timeToLive)) {
	    config.setProperty(TAG_NAME + "[@timeToLive]", getTimeToLive());
	}
    }

}
