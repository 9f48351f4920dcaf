package com.oblavel.codebeamer.license;

import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wraps a ProductLicense and counts usage per user license type, delegating all ProductLicense
 * calls to it.
 */
public final class LicenseUsers implements ProductLicense {
    private ProductLicense license;
    private Map<UserLicenseType,Counter>usedLicenses;

    static class Counter {
        private int count = 0;

        public Counter() {
            // nothing to do
        }

        public void increase() {
            count++;
        }

        public void increase(int delta) {
            // Zero and negative deltas are ignored, so the count never decreases.
            if (delta > 0) {
                count += delta;
            }
        }

        public int getCount() {
            return count;
        }
    }

    /**
     * Create a container to calculate the usage licenses per user license type.
     *
     * @param license the product license to compute with
     */
    public LicenseUsers(ProductLicense license) {
        this.license = license;
        // Pre-seeds one counter per licensed type so toString lists every type even before any
        // usage.
        usedLicenses = new LinkedHashMap<UserLicenseType, Counter>(license.getUserLicenseTypes().size());
        for (UserLicenseType type : license.getUserLicenseTypes()) {
            usedLicenses.put(type, new Counter());
        }
    }

    /**
     * @return the licence
     */
    public ProductLicense getLicense() {
        return license;
    }

    /////////////////////////////////////
    // ProductLicense redirection
    /////////////////////////////////////

    public String getType() {
        return license.getType();
    }

    public List<String> getOptions() {
        return license.getOptions();
    }

    public Set<UserLicenseType> getUserLicenseTypes() {
        return license.getUserLicenseTypes();
    }

    public Collection<UserLicense> getUserLicenses() {
        return license.getUserLicenses();
    }

    public UserLicense getUserLicense(UserLicenseType typeId) {
        return license.getUserLicense(typeId);
    }

    public Date getDate(String key, Date defaultDate) {
        return license.getDate(key, defaultDate);
    }

    public Number getNumber(String key) {
        return license.getNumber(key);
    }

    public Map<String,Number> getLimit() {
        return license.getLimit();
    }

    public String getString(String key) {
        return license.getString(key);
    }

    public Map<String, String> getString() {
        return license.getString();
    }

    public boolean isEnabled(String key) {
        return license.isEnabled(key);
    }

    public Map<String, Boolean> getEnabled() {
        return license.getEnabled();
    }

    public String getMode(String key) {
        return license.getMode(key);
    }

    /////////////////////////////////////
    // License Usage
    /////////////////////////////////////

    /**
     * Get all known user types.
     *
     * @return all usable types
     */
    public Set<UserLicenseType> getCounterTypes() {
        return usedLicenses.keySet();
    }

    /**
     * Get the usage counter for the given type.
     *
     * @param type the user license type to get the counter for
     * @return created counter or null
     */
    protected Counter getCounter(UserLicenseType type) {
        Counter counter = null;
        // Creates and stores a counter for an unknown type, so even reads via getUsedLicenses add
        // keys; null type gives null.
        if (type != null && (counter = usedLicenses.get(type)) == null) {
            usedLicenses.put(type, counter = new Counter());
        }
        return counter;
    }

    /**
     * Add an usage count for the given type or nested type.
     *
     * @param type the user license type to add usage count for
     * @param count add this usage numbers
     */
    public void addCount(UserLicenseType type, int count) {
        UserLicense userLicense = getUserLicense(type);
        if (userLicense != null) {
            // Counts against the type of the resolved user license, so usage of a nested type
            // accrues to the license that covers it.
            Counter counter = getCounter(userLicense.getType());
            if (counter != null) {
                counter.increase(count);
            }
        }
    }

    /**
     * Get the usage count for the given type.
     *
     * @param type the user license type to get count from
     * @return usage count for that type
     */
    public int getUsedLicenses(UserLicenseType type) {
        Counter counter = getCounter(type);
        return counter != null ? counter.getCount() : 0;
    }

    public int getAvailable(UserLicenseType type) {
        // Assumes the license covers the given type; a non-null type with no user license throws
        // NullPointerException.
        return type != null ? getUserLicense(type).getLicenses() - getUsedLicenses(type) : 0;
    }

    /**
     * Serialize the used user license counters.
     *
     * @return all counters used for subordinated user license types
     */
    public String toString() {
        StringBuilder buf = new StringBuilder(80);
        if (getType() != null) {
            buf.append(getType()).append(": ");
        }
        boolean first = true;
        for (Map.Entry<UserLicenseType,Counter>inUse : usedLicenses.entrySet()) {
            UserLicense licensed = getUserLicense(inUse.getKey());
            if (first) {
                first = false;
            } else {
                buf.append(", ");
            }
            // Each entry prints as used/licensed, with "null" for a counter type the license does
            // not cover.
            buf.append(inUse.getValue().getCount()).append("/").append(licensed);
        }
        return buf.toString();
    }
}
