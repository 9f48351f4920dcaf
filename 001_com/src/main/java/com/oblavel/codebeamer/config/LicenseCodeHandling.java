/*
 * Reads and writes the license held in a hierarchical Configuration. Licenses sit either in an
 * indexed list, licenses.license(0), licenses.license(1) and so on, or in a single license node.
 * readLicense finds the entry for the physical host id, checks its host id and CPU limit, and
 * installs it into the held LicenseCode; writeLicense chooses the path where that license is
 * stored. Host matching compares a hostid attribute first and falls back to decoding the stored
 * license. Every failure while reading is caught, so readLicense always returns the storage it
 * created.
 */
package com.oblavel.codebeamer.config;

import com.oblavel.codebeamer.config.utils.ConfigUtils;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseFormat;
import com.oblavel.codebeamer.license.LicenseSetter;
import com.oblavel.codebeamer.license.LicenseStorage;
import com.oblavel.codebeamer.license.LicenseStorage.InvalidLicenseException;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.log4j.Logger;

public class LicenseCodeHandling {
    private static final Logger log = Logger.getLogger(LicenseCodeHandling.class);
    
    public static final String LICENSE_NODE_NAME = "license";
    /**
     * With index 2 this format yields "licenses.license(2)".
     */
    public static final String LICENSES_INDEXED_PATH = LICENSE_NODE_NAME + "s." + LICENSE_NODE_NAME + "(%d)";
    
    /**
     * Supplies the physical host id and receives the activated license. Activation casts it to
     * LicenseSetter, and a failing cast is only logged.
     */
    private LicenseCode licenseCode;
    
    public LicenseCodeHandling(LicenseCode licenseCode) {
        this.licenseCode = licenseCode;
    }
    
    /**
     * Returns the physical host id reported by the license code.
     */
    protected String getPhysicalHostId() {
        return licenseCode.getPhysicalHostId();
    }
    
    public LicenseStorage readLicense(ReleaseId release, Configuration config) {
        LicenseStorage storage = new LicenseStorage();
        
        //
        // Load the active license from the generalXML
        //
        try {
            // Throws when no entry matches this host, so nothing is activated.
            Configuration licenseConfig = findLicenseForCurrentHost(config);
            LicenseCode license = storage.readLicenseAuto(release, licenseConfig);
            
            // A license whose decoded host id differs from the physical one is rejected, even if
            // the lookup matched it by its hostid attribute.
            if (license == null || !license.getHostId().equals(getPhysicalHostId())) {
                throw new InvalidLicenseException();
            }
            
            //
            // Detect licensing protection
            //
            Number maxCPUs = license.getNumber("CPUs");
            // With CPUs=4 on an 8-core server, 8 > 4 rejects the license; a missing or
            // non-positive value skips the check.
            if (maxCPUs != null && maxCPUs.intValue() > 0) { // 0 means unlimited
                int currentCPUs = Runtime.getRuntime().availableProcessors();
                if (currentCPUs > maxCPUs.intValue()) {
                    throw new InvalidLicenseException("This license only allows up to " + maxCPUs + " processors/cores, but your server has " + currentCPUs);
                }
            }
            
            //
            // Looks good, activate the license
            //
            try {
                ((LicenseSetter)licenseCode).setLicenseCode(license);
            } catch (Throwable ex) {
                log.error("Installing the configured License failed", ex);
            }
        } catch (Throwable th) {
            // Any failure leaves licenseCode unchanged and is logged only when debug is enabled,
            // so the returned storage does not show whether activation happened.
            if (log.isDebugEnabled()) {
                log.error("The configured License code is invalid -- !! Ignoring configured License !!", th);
            }
        }
        
        return storage;
    }

    public void writeLicense(Configuration config, LicenseStorage licenseStorage) throws ConfigurationException {
        // The order of preference is: this host's entry in the list, then the single license node,
        // then an EVAL entry, then a new entry appended to the list. A license found in the single
        // node is cleared there and written to a list entry instead.
        String licensePath = findLicensePathForHost(config, getPhysicalHostId());
        
        // Remove the <license> node only if it holds the current license
        if (LICENSE_NODE_NAME.equals(licensePath)) {
            log.debug("remove the <" + LICENSE_NODE_NAME + "> section, because the current license was there");
            ConfigUtils.clearTree(config, LICENSE_NODE_NAME);
            licensePath = null;
        }
        
        // Write to EVAL license
        if (licensePath == null) {
            licensePath = findLicensePathForHost(config, "EVAL");
        }
        
        // Appended a new license entry
        if (licensePath == null) {
            // countLicenses gives the first unused index, so with entries 0 to 2 the new license
            // goes to licenses.license(3).
            int numLicenses = countLicenses(config);
            licensePath = String.format(LICENSES_INDEXED_PATH, numLicenses);
        }

        licenseStorage.writeLicense(licenseCode, config, licensePath, LicenseFormat.XML);
    }
    
    protected String findLicensePathForHost(Configuration config, String hostId) {
        //
        // Lookup the license for the given HostId:
        //   1st in the list of <licenses>
        //   2nd try the <license> node
        //
        String path = searchLicensesForHost(config, hostId);
        
        if (path == null) {
            //
            // No matching entry in <licenses>
            //   check in <license> node
            //
            log.debug("The <" + LICENSE_NODE_NAME + "s> section does not contain a license for hostId=" + hostId + ", checking <" + LICENSE_NODE_NAME + "> section.");
            // The node's lookup returns null when it is absent, and Boolean.TRUE.equals treats
            // that the same as a non-match.
            if (Boolean.TRUE.equals(isLicenseForHost(config, hostId, LICENSE_NODE_NAME))) {
                return LICENSE_NODE_NAME;
            }
        }
        return path;
    }

    private Configuration findLicenseForCurrentHost(Configuration config) throws InvalidLicenseException {
        String licensePath = findLicensePathForHost(config, getPhysicalHostId());
        if (licensePath == null) {
            throw new InvalidLicenseException("License for hostId <" + getPhysicalHostId() + "> is not found.");
        }
        // subset re-roots the keys under the found path, so the license is read from that entry's
        // settings alone.
        return config.subset(licensePath);
    }

    private static String searchLicensesForHost(Configuration config, String hostId) {
        // The count is taken once, and the loop also stops at the first index whose settings are
        // missing.
        for (int numLicenses = countLicenses(config), i = 0; i < numLicenses; ++i) {
            String path = String.format(LICENSES_INDEXED_PATH, i);
            
            Boolean match = isLicenseForHost(config, hostId, path);
            if (match == null) {
                break;    // does not exist
            }
            if (Boolean.TRUE.equals(match)) {
                return path;
            }
        }
        return null;
    }
    
    private static int countLicenses(Configuration config) {
        // Indices are probed from 0 until one is missing, so a gap in the numbering hides every
        // entry after it.
        if (config.isEmpty()) {
            return 0;
        }
        int i;
        for (i = 0; ConfigUtils.isExistingSubset(config, String.format(LICENSES_INDEXED_PATH, i)); ++i) {
            // nop
        }
        return i;
    }
    
    private static Boolean isLicenseForHost(Configuration config, String hostId, String path) {
        try {
            if (log.isDebugEnabled()) {
                log.debug("Loading license of path <" + path + "> from general.xml");
            }
            Configuration subConfig = config.subset(path);
            
            // Subset do not exist
            if (subConfig.isEmpty()) {
                // Null marks an absent path, distinct from FALSE for an entry that exists but
                // belongs to another host or cannot be read.
                return null;
            }
            
            return isLicenseForHost(hostId, subConfig);
        } catch (Throwable th) {
            log.trace("Can not load license of path <" + path + "> from configuration, skipping it", th);
            // Unreadable entries count as non-matching, so the search moves on to the next index.
            return Boolean.FALSE;
        }
    }

    private static boolean isLicenseForHost(String hostId, Configuration subConfig) throws InvalidLicenseException, ConfigurationException {
        // Check the configured hostId
        String confHostId = subConfig.getString("[@hostid]");
        // The cheap attribute check comes first; a missing attribute gives null, which never
        // equals hostId.
        if (hostId.equals(confHostId)) {
            return true;
        }

        // Otherwise read the license itself and compare its hostId
        LicenseStorage storage = new LicenseStorage();
        // The release is passed as null here, and only the decoded host id is compared.
        LicenseCode license = storage.readLicenseAuto(null, subConfig);
        if (license != null && hostId.equals(license.getHostId())) {
            return true;
        }

        return false;
    }
}
