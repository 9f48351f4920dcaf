package com.oblavel.codebeamer.config;

import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.license.LicenseFormat;
import com.oblavel.codebeamer.license.LicenseStorage;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.log4j.Logger;

/**
 * Utility class to load/save license to configuration.
 */
public class LicenseCodeHandling {

	private static final Logger log = Logger.getLogger(LicenseCodeHandling.class);

	/**
	 * The XML node name of the license code, as found in the general.xml
	 */
	public static final String LICENSE_NODE_NAME = "license";

	/** The license code */
	private LicenseCode licenseCode;

	public LicenseCodeHandling(final LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

	/**
	 * Fails with InvalidLicenseException when no stored license matches the physical host id.
	 */
	private Configuration findLicenseForCurrentHost(final Configuration config) throws LicenseStorage.InvalidLicenseException {
		final String licensePath = findLicensePathForHost(config, getPhysicalHostId());
		if (licensePath == null)
			throw new LicenseStorage.InvalidLicenseException("License for hostId <" + getPhysicalHostId() + "> is not found.");

		final Configuration licenseConfig = config.subset(licensePath);
		return licenseConfig;
	}

	protected String getPhysicalHostId() {
		return licenseCode.getPhysicalHostId();
	}

	/**
	 * This method tries to load the license of the current host from the configuration.
	 *
	 * @param release Which release is currently used ?
	 * @return The {@link LicenseStorage} that result from the load operation.
	 */
	public LicenseStorage readLicense(final ReleaseId release, final Configuration config) {
		final LicenseStorage storage = new LicenseStorage();

		try {
			final Configuration licenseConfig = findLicenseForCurrentHost(config);
			LicenseCode license = storage.readLicenseAuto(release, licenseConfig);

			// check if the license is for the current host
			if ( !license.getHostId().equals(getPhysicalHostId()))
				throw new LicenseStorage.InvalidLicenseException();

			try {
				// here we set our license code, after it has been validated and loaded with readLicenseAuto method.
				((LicenseCodeImpl) this.licenseCode).setLicenseCode(license);
			}
			// we don't want to fail anything which is used in this method
			catch (Throwable ex) {
				log.error("Installing the configured License failed:" + ex.toString());
			}
		} catch (Throwable th) {
			if (log.isDebugEnabled()) {
				log.error("The configured License code is invalid -- !! Ignoring configured License !!", th);
			}
		}

		return storage;
	}

	/**
	 * Search the licenses of the given configuration for the physical hostid and update that if found, create a new
	 * path if not found.
	 *
	 * @param config The configuration to apply the license to.
	 * @param licenseStorage The LicenseStorage used to write the license.
	 * @throws ConfigurationException
	 */
	public void writeLicense(final Configuration config, final LicenseStorage licenseStorage) throws ConfigurationException {
		String licensePath = findLicensePathForHost(config, getPhysicalHostId());

		// remove the <license> and use new <license[n]>
		// because the old style <license> is an anomaly, the current license is moved from there to the new <licenses><license[n]> style path
		if (LICENSE_NODE_NAME.equals(licensePath)) {
			log.debug("remove the <" + LICENSE_NODE_NAME + "> section, because the current license was there");
			ConfigUtils.clearTree(config, LICENSE_NODE_NAME);
			licensePath = null;
		}

		// not found, so we reuse the first empty node
		if (licensePath == null) {
			// countLicenses gives the first empty index; with licenses(0) and licenses(1) present
			// the new path is "licenses.license(2)".
			int numLicenses = countLicenses(config);
			licensePath = String.format(LICENSES_INDEXED_PATH, numLicenses);
		}

		licenseStorage.writeLicense(licenseCode, config, licensePath, LicenseFormat.XML);
	}

	public static final String LICENSES_INDEXED_PATH = "licenses.license(%d)";

	/**
	 * Search in the new path <licenses><license[0], <license[1].., then in the old <license> path.
	 *
	 * @return The path of the license for the hostId, or null if not found.
	 */
	public static String findLicensePathForHost(final Configuration config, final String hostId) {
		final String path = searchLicensesForHost(config, hostId);
		// The old license node is checked only when no indexed entry matched.
		if (path == null) {
			log.debug("The <licenses> section does not contain a license for hostId=" + hostId + ", checking <" + LICENSE_NODE_NAME + "> section.");

			//also, search for the old <license> path
			final Boolean match = isLicenseForHost(config, hostId, LICENSE_NODE_NAME);
			if (Boolean.TRUE.equals(match))
				return LICENSE_NODE_NAME;
		}

		return path;
	}

	private static String searchLicensesForHost(final Configuration config, final String hostId) {
		final int numLicenses = countLicenses(config);

		for (int i = 0; i < numLicenses; i++) {
			final String path = String.format(LICENSES_INDEXED_PATH, i);
			final Boolean match = isLicenseForHost(config, hostId, path);
			// null means an empty slot, ending the search; entries after a gap are never examined.
			if (match == null)
				return null;

			if (Boolean.TRUE.equals(match))
				return path;
		}

		return null;
	}

	/**
	 * @return Number of licences in the configuration.
	 */
	private static int countLicenses(final Configuration config) {
		// Counts consecutive non-empty indexed entries from 0 and stops at the first empty one, so
		// a gap hides later licenses.
		int i = 0;
		do {
			final String path = String.format(LICENSES_INDEXED_PATH, i);
			final Configuration subset = config.subset(path);
			if (subset.isEmpty()) {
				return i;
			}
			i++;
		} while (true);
	}

	/**
	 * @return null when there is no more license
	 */
	private static Boolean isLicenseForHost(final Configuration config, final String hostId, final String path) {
		try {
			if (log.isDebugEnabled()) {
				log.debug("Loading license of path <" + path + "> from general.xml");
			}
			final Configuration subConfig = config.subset(path);
			if (subConfig.isEmpty())
				return null; //do not read more
			return isLicenseForHost(hostId, subConfig);
		}
		//continue crawling on, maybe there are errors in old settings
		catch (Throwable th) {
			log.trace("Can not load license of path <" + path + "> from configuration, skipping it", th);
			return Boolean.FALSE;
		}
	}

	/**
	 * A matching hostid attribute is enough; otherwise the license body is parsed and its host id
	 * compared.
	 */
	private static boolean isLicenseForHost(final String hostId, final Configuration subConfig) throws LicenseStorage.InvalidLicenseException, ConfigurationException {
		// check hostid attribute
		final String confHostId = subConfig.getString("[@hostid]");
		if (hostId.equals(confHostId))
			return true;

		final LicenseStorage storage = new LicenseStorage();
		final LicenseCode license = storage.readLicenseAuto(null, subConfig);
		if (license != null && hostId.equals(license.getHostId()))
			return true;

		return false;
	}
}
