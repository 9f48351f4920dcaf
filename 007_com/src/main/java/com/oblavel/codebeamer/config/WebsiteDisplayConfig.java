/*
 * Holds the host-name include and exclude lists and the enabled flag of the websiteDisplayFilter
 * configuration section. The constructor injects that section through PropertyInjectorConfig. The
 * list setters take semicolon-separated strings, the getters join the sets back with semicolons,
 * and lookups test exact set membership.
 */
package com.oblavel.codebeamer.config;

import com.google.common.base.Joiner;
import com.oblavel.codebeamer.utils.Common;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class WebsiteDisplayConfig {
    private static final Logger logger = Logger.getLogger(WebsiteDisplayConfig.class);

    private static final String CONFIG_SECTION = "websiteDisplayFilter";

    /**
     * Off unless the configuration turns it on.
     */
    private boolean enabled = false;
    /** Website URL without the "http://" and "https://" prefixes. */
    protected Set<String> includedHostNames = new HashSet<>();
    /** Website URL without the "http://" and "https://" prefixes. */
    protected Set<String> excludedHostNames = new HashSet<>();

    public WebsiteDisplayConfig(Configuration config) {
        readFromConfiguration(config);
    }

    private void readFromConfiguration(Configuration config) {
        logger.debug("Reading configuration from general.xml if possible:" + this);
        try {
            new PropertyInjectorConfig(config, CONFIG_SECTION, this);
        } catch (Throwable th) {
            logger.info("Can not read configuration from general.xml", th);
        }
    }

    //property access

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getIncludedHostNames() {
        return Joiner.on(";").join(includedHostNames);
    }

    public String getExcludedHostNames() {
        return Joiner.on(";").join(excludedHostNames);
    }

    public void setIncludedHostNames(String includedHostNames) {
        // Replaces the whole set, so earlier entries are dropped.
        this.includedHostNames = new HashSet<>(parseHostNames(includedHostNames));
    }

    public void setExcludedHostNames(String excludedHostNames) {
        this.excludedHostNames.clear();

        this.excludedHostNames.addAll(Arrays.asList("localhost", "127.0.0.1", Common.getLocalHostName()));
        this.excludedHostNames.addAll(parseHostNames(excludedHostNames));
    }

    /**
     * Alias that feeds the excluded list, just as setSpecialHostNames feeds the included one.
     */
    public void setNonSpecialHostNames(String nonSpecialHostNames) {
        setExcludedHostNames(nonSpecialHostNames);
    }

    public void setSpecialHostNames(String specialHostNames) {
        setIncludedHostNames(specialHostNames);
    }

    //internal logic

    public boolean isExcludedHostName(String serverName) {
        // Case-sensitive exact match; no scheme or port is stripped here.
        return excludedHostNames.contains(serverName);
    }

    public boolean isIncludedHostName(String serverName) {
        return includedHostNames.contains(serverName);
    }

    /**
     * Example: " a.com; ;b.com" gives [a.com, b.com], since blank parts trim to null and are
     * filtered out.
     */
    private List<String> parseHostNames(String value) {
        return Arrays.stream(value.split(";"))
                .map(StringUtils::trimToNull)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }
}
