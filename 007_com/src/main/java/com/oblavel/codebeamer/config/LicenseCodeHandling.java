/*
 * Reads this host's license out of a configuration, installs it, and writes licenses back.
 * Licenses are stored as indexed "licenses.license(n)" entries, with an older single "license"
 * node as a fallback location. Both parsing overloads of readLicense hand off to the LicenseCode
 * variant, which checks the host id and CPU limit and installs the license into the held
 * licenseCode. Every failure is logged and yields an empty LicenseStorage. writeLicense picks a
 * slot in this order: this host's own entry, then an "EVAL" entry, then a new entry appended at
 * the next index; an old-style node for this host is cleared first.
 */
package com.oblavel.codebeamer.config;

import com.oblavel.codebeamer.config.utils.ConfigUtils;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseFormat;
import com.oblavel.codebeamer.license.LicenseSetter;
import com.oblavel.codebeamer.license.LicenseStorage;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.log4j.Logger;

/**
 * Reading and writing the License Code into the configuration.
 */
public class LicenseCodeHandling {

	private static final Logger log = Logger.getLogger(LicenseCodeHandling.class);
	
	/**
	 * The Element NAME of the single-license
	 */
	public static final String LICENSE_NODE_NAME = "license";
	
	/**
	 * The path expression to load licenses by index
	 */
	public static final String LICENSES_INDEXED_PATH = "licenses.license(%d)";

	/**
	 * Supplies the physical host id that licenses must match, and receives the accepted license
	 * through its LicenseSetter cast.
	 */
	private LicenseCode licenseCode;

	public LicenseCodeHandling(LicenseCode licenseCode) {
		super();
		this.licenseCode = licenseCode;
	}


	protected String getPhysicalHostId() {
		return licenseCode.getPhysicalHostId();
	}

	public LicenseStorage readLicense(ReleaseId release, Configuration config) {
		try {
			Configuration licenseConfig = null;
			// Throws when no entry belongs to this host; the catch below turns that into an empty
			// storage.
			licenseConfig = findLicenseForCurrentHost(config);
			LicenseCode license = new LicenseStorage().readLicenseAuto(release, licenseConfig);
			return readLicense(release, license);
		} catch (Throwable th) {
			if (log.isDebugEnabled()) {
				log.error("The configured License code is invalid -- !! Ignoring configured License !!", th);
			}
		}

		// on invalid licence license code we fallback to evaluation license
		return new LicenseStorage();
	}

	public LicenseStorage readLicense(ReleaseId release, String configAsString) {
		try {
			LicenseCode license = new LicenseStorage().readLicenseAuto(release, configAsString);
			return readLicense(release, license);
		} catch (Throwable th) {
			if (log.isDebugEnabled()) {
				log.error("The configured License code is invalid -- !! Ignoring configured License !!", th);
			}
		}
		// on invalid licence license code we fallback to evaluation license
		return new LicenseStorage();
	}

	public LicenseStorage readLicense(ReleaseId release, LicenseCode license) {
		LicenseStorage storage = new LicenseStorage();
		try {
			// A license is rejected unless it exists and is bound to exactly this machine's
			// physical host id.
			if (license == null || !license.getHostId().equals(getPhysicalHostId())) {
				throw new LicenseStorage.InvalidLicenseException();
			}			

			Number maxCPUs = license.getNumber("CPUs");
			// The limit applies only when CPUs is positive: for example CPUs=4 on a server
			// reporting 8 processors throws, while a missing value or 0 means no limit.
			if (maxCPUs != null && maxCPUs.intValue() > 0) {
				int currentCPUs = Runtime.getRuntime().availableProcessors();
				if (currentCPUs > maxCPUs.intValue()) {
					throw new LicenseStorage.InvalidLicenseException("This license only allows up to "
							+ maxCPUs + "processors/cores, but your server has " + currentCPUs);
				}
			}

			// Install failures are logged under their own message and do not prevent the storage
			// from being returned.
			try {
				((LicenseSetter) licenseCode).setLicenseCode(license);
			} catch (Throwable ex) {
				log.error("Installing the configured License failed", ex);

				// on invalid licence license code we fallback to evaluation license
			}

		} catch (Throwable th) {
			if (log.isDebugEnabled()) {
				log.error("The configured License code is invalid -- !! Ignoring configured License !!", th);
			}
		}

		// Every path returns this fresh storage; the accepted license takes effect only through
		// licenseCode.
		return storage;
	}

	public void writeLicense(Configuration config, LicenseStorage licenseStorage)
			throws ConfigurationException {
		String licensePath = findLicensePathForHost(config, getPhysicalHostId());

		// Preprocess old style:
		if (LICENSE_NODE_NAME.equals(licensePath)) {
			log.debug("remove the <license> section, because the current license was there");
			// Removing the old single node sends this host's license to the indexed list on the
			// write below.
			ConfigUtils.clearTree(config, LICENSE_NODE_NAME);

			// re-evaluate the license path
			licensePath = null;
		}

		if (licensePath == null) {
			// Before appending, an existing entry whose host id is "EVAL" is reused and
			// overwritten.
			licensePath = findLicensePathForHost(config, "EVAL");
		}

		if (licensePath == null) {
			int numLicenses = countLicenses(config);
			// Appends after the last entry: with license(0) and license(1) present the count is 2,
			// giving "licenses.license(2)".
			licensePath = String.format(LicenseCodeHandling.LICENSES_INDEXED_PATH, numLicenses);
		}

		licenseStorage.writeLicense(licenseCode, config, licensePath, LicenseFormat.XML);
	}

	protected String findLicensePathForHost(Configuration config, String hostId) {
		// The indexed list is searched first; the old single node is checked only when that search
		// finds nothing.
		String path = searchLicensesForHost(config, hostId);
		if (path == null) {
			// fallback to old method:
			log.debug("The <licenses> section does not contain a license for hostId=" + hostId
					+ ", checking <license> section.");
			if (Boolean.TRUE.equals(isLicenseForHost(config, hostId, LICENSE_NODE_NAME))) {
				return LICENSE_NODE_NAME;
			}
		}
		return path;
	}

	private Configuration findLicenseForCurrentHost(Configuration config)
			throws LicenseStorage.InvalidLicenseException {
		String licensePath = findLicensePathForHost(config, getPhysicalHostId());
		if (licensePath == null) {
			throw new LicenseStorage.InvalidLicenseException(
					String.format("License for hostId <%s> is not found.", getPhysicalHostId()));
		}
		// The subset is rooted at the license entry, so its attributes are read relative to that
		// node.
		return config.subset(licensePath);
	}

	private static String searchLicensesForHost(Configuration config, String hostId) {
		int numLicenses = countLicenses(config);
		// A FALSE result moves on to the next index, a TRUE returns the path, and a null (empty
		// entry) ends the search.
		for (int i = 0; i < numLicenses; i++) {
			String path = String.format(LicenseCodeHandling.LICENSES_INDEXED_PATH, i);
			Boolean match = isLicenseForHost(config, hostId, path);
			if (match == null) {
				return null;
			} else if (Boolean.TRUE.equals(match)) {
				return path;
			}
		}
		return null;
	}

	private static int countLicenses(Configuration config) {
		if (config.isEmpty()) {
			return 0;
		}

		int i = 0;
		// Counts consecutive indexes from 0 and stops at the first missing one, so entries after a
		// gap are not counted.
		while (true) {
			if (!ConfigUtils.isExistingSubset(config,
					String.format(LicenseCodeHandling.LICENSES_INDEXED_PATH, i))) {
				break;
			}
			i++;
		}
		return i;
	}

	/**
	 * Returns three states: null for an empty entry, TRUE or FALSE otherwise; any load error gives
	 * FALSE, so an unreadable entry is skipped rather than ending the search.
	 */
	private static Boolean isLicenseForHost(Configuration config, String hostId, String path) {
		try {
			if (log.isDebugEnabled()) {
				log.debug("Loading license of path <" + path + "> from general.xml");
			}
			Configuration subConfig = config.subset(path);
			if (subConfig.isEmpty()) {
				return null;
			}
			return isLicenseForHost(hostId, subConfig);
		} catch (Throwable th) {
			log.trace("Can not load license of path <" + path + "> from configuration, skipping it",
					th);
		}

		return Boolean.FALSE;
	}

	private static boolean isLicenseForHost(String hostId, Configuration subConfig)
			throws LicenseStorage.InvalidLicenseException, ConfigurationException {
		// Checks the hostid attribute before falling back to a full parse with no release.
		String confHostId = subConfig.getString("[@hostid]");
		if (hostId.equals(confHostId)) {
			return true;
		}
		LicenseStorage storage = new LicenseStorage();
		LicenseCode license = storage.readLicenseAuto(null, subConfig);
		if (license != null && hostId.equals(license.getHostId())) {
			return true;
		}
		return false;
	}
}
