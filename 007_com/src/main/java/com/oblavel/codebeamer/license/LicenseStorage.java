package com.oblavel.codebeamer.license;

import com.oblavel.codebeamer.BuildInformation;
import com.oblavel.codebeamer.config.utils.ConfigWriter;
import com.oblavel.codebeamer.config.utils.XmlConfigLoader;
import com.oblavel.codebeamer.persistence.dto.base.LicenseKind;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.dto.base.UserType;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;
import com.oblavel.codebeamer.security.EnDecrypt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Store and retrieve a codebeamer product licenses.
 */
@SuppressWarnings("deprecation")
public final class LicenseStorage {
	private static final Logger logger = Logger.getLogger(LicenseStorage.class);

	/**
	 * SimpleDateFormat is not thread safe, so this shared instance must not be used from several
	 * threads at once.
	 */
	static final SimpleDateFormat dateParser = new SimpleDateFormat("MMM-dd-yyyy", Locale.ENGLISH);

	/**
	 * Floating license will be logged out after this many minutes while no activity found.
	 */
	private final int DEFAULT_FLOATING_SESSION_TIMEOUT = 90;

	private final boolean DEFAULT_STORE_LAST_ACTIVITY_TIME = false;

	private int floatingSessionTimeout = DEFAULT_FLOATING_SESSION_TIMEOUT;

	private boolean storeLastActivityTime = DEFAULT_STORE_LAST_ACTIVITY_TIME;

	private LicenseFormat[] formats = {LicenseFormat.Binary, LicenseFormat.XML };

	/**
	 * Matches a line that starts and ends with one or two dashes, such as the markers
	 * added when the license is copied to the clipboard.
	 */
	private static Pattern wrapPattern = Pattern.compile("^\\s*[\\-—]?[\\-—].*[\\-—][\\-—]?\\s*$", Pattern.MULTILINE);

	/**
	 * We need to track the release ID's in order to be able to write different licenses depending on the version.
	 */
	private static final ReleaseId CB_50 = new ReleaseId("5.0");
	private static final ReleaseId CB_51 = new ReleaseId("5.1");
	private static final ReleaseId CB_53 = new ReleaseId("5.3");
	private static final ReleaseId CB_90 = new ReleaseId("9.0");

	/**
	 * Template how to wrap a license copied to the clipboard
	 */
	public static final String CLIPBOARD_COPY_WRAPPER = "--BEGIN CLIPBOARD COPY--\n%s\n--END CLIPBOARD COPY--";

	public static class InvalidLicenseException extends CodebeamerException {

		public InvalidLicenseException() {
			super();
		}

		public InvalidLicenseException(Throwable cause) {
			// The cause must not be null, as its message is read here.
			super(cause.getMessage(), cause);
		}

		public InvalidLicenseException(String message) {
			super(message);
		}
	}

	/**
	 * Read codeBeamer product license from the configuration
	 * @param licenseConfig license XML document
	 * @param format format to parse from
	 */
	public LicenseCode readLicense(ReleaseId release, Configuration licenseConfig, LicenseFormat format) throws InvalidLicenseException, ConfigurationException {
		// Timeout settings are read before parsing, so they are updated even when the license
		// itself then fails to parse.
		readAdditionalProperties(licenseConfig);

		LicenseCodeImpl license = format.readLicense(release, licenseConfig);

		if (license != null) {
			// a license without a product type is not valid for this release,
			// so an evaluation license is used instead.
			if (license.getType() == null) {
			 	// A typeless license is downgraded to evaluation instead of being rejected.
			 	license.setProductLicense(ProductLicenseImpl.EVALUATION);

			 	logger.warn("Your old CB-4.x license is not valid for " + BuildInformation.getReleaseId());
			}
		}

		return license;
	}

	/**
	 * Read codeBeamer product license from the configuration
	 * @param licenseConfig license XML document
	 */
	public LicenseCode readLicenseAuto(ReleaseId release, Configuration licenseConfig) throws InvalidLicenseException, ConfigurationException {
		// Formats are tried in order, binary first; any failure, including errors, is only logged
		// so the next format can be tried, and null is returned when none matches.
		for (LicenseFormat format : formats){
			LicenseCode license = null;
			try {
				license = readLicense(release, licenseConfig, format);
				if (license != null){
					logger.debug("License parsed for: "+license + ", hostid='"+license.getHostId()+", license-format:"+format);
					return license;
				}
			} catch (Throwable th) {
				logger.debug("Failed to parse as "+format+" license", th);
			}
		}
		return null;
	}

	/**
	 * Read codeBeamer product license from text, trying the binary then the XML format
	 * @param licenseText text of a valid licence
	 */
	public LicenseCode readLicenseAuto(ReleaseId release, String licenseText) throws InvalidLicenseException {
		LicenseCode newlicense = null;

		try {
			// A binary parse that yields null is returned as is; the XML fallback runs only when
			// binary parsing throws.
			newlicense = parseBinaryLicenseCode(release, licenseText);
		} catch (Exception ex) {
			logger.debug("Failed to parse as Binary license", ex);
			try {
				newlicense = readLicense(release, licenseText, LicenseFormat.XML);
			} catch (Exception ex1) {
				logger.debug("Failed to parse as XML license", ex1);
				// Only the XML failure is passed on; the binary failure is kept in the debug log
				// alone.
				throw new InvalidLicenseException(ex1);
			}
		}

		return newlicense;
	}


	/**
	 * Wraps a binary license in clipboard copy markers.
	 *
	 * @param binaryLicense the encoded license
	 * @return the license wrapped in the "--BEGIN(end) CLIPBOARD COPY--"
	 */
	public static String wrapBinaryLicenseInCopyMarkers(String binaryLicense) {
		return String.format(CLIPBOARD_COPY_WRAPPER, binaryLicense);
	}

	/**
	 * Parses binary license code.
	 *
	 * @throws InvalidLicenseException if the license code is null
	 */
	public static LicenseCodeImpl parseBinaryLicenseCode(ReleaseId release, String binaryLicenseCode) throws InvalidLicenseException, ConfigurationException {

		if (binaryLicenseCode == null) {
			throw new InvalidLicenseException();
		}

		String xml = decodeLicense(binaryLicenseCode);

		return LicenseFormat.XML.readLicense(release, parseXML(xml));
	}

	/**
	 * Decrypt an encoded binary license. The '+' and '/' characters, encoded as
	 * '_' and '-', are restored.
	 *
	 * @param binary The binary license to be decrypted
	 * @return the decrypted string.
	 */
	static String decodeLicense(String binary) {
		//strip off ---BEGIN/END COPY CLIPBOARD-- if pasted as such
		Matcher matcher = wrapPattern.matcher(binary);
		binary = matcher.replaceAll("");

		//strip all whitespaces
		binary = binary.replaceAll("\\s", "");

		// Reverses encodeLicense: '_' and '-' stand for '+' and '/' in the stored text, so both
		// replacements must stay paired with the ones there.
		binary = binary.replace("_", "+");
		binary = binary.replace("-", "/");

		String ret = EnDecrypt.decrypt(binary);
		return ret;
	}

	public static String encodeLicense(String text) {
		String ret = EnDecrypt.encrypt(text);
		// Replaces '+' and '/' in the encrypted text with '_' and '-'; decodeLicense restores
		// them, so changing one side without the other breaks round trips.
		ret = ret.replace("+", "_");
		ret = ret.replace("/", "-");

		return ret;
	}

	/**
	 * Read additional properties of the license file.
	 */
	private void readAdditionalProperties(Configuration licenseConfig) {
		int timeOut = licenseConfig.getInt("[@timeout]", 0);
		int minFloatingSessionTimeout = licenseConfig.getInt("[@min_timeout]", 60);

		// A timeout below the minimum (60 unless min_timeout is given), or a missing one (read as
		// 0), leaves the current value, which starts at 90 minutes.
		if (timeOut >= minFloatingSessionTimeout) {
			this.floatingSessionTimeout = timeOut;

			logger.info("Session timeout " + floatingSessionTimeout + " minutes.");
		}

		// A missing attribute keeps the value already held rather than resetting it to the
		// default.
		this.storeLastActivityTime = licenseConfig.getBoolean("[@store_last_activity_time]", this.storeLastActivityTime);
	}

	/**
	 * Parses the given string as an XML configuration
	 */
	private static Configuration parseXML(String xml) throws ConfigurationException {
		try {
            // Blank text yields null instead of an exception, so callers receive a null
            // configuration.
            if (StringUtils.isBlank(xml)) {
                return null;
            }

			return XmlConfigLoader.loadXMLConfiguration(xml, false);
		} catch (Exception e) {
			// Every parse failure is rethrown as a ConfigurationException carrying the original
			// cause.
			throw new ConfigurationException(e.getMessage(), e);
		}
	}

	/**
	 * Read license from String XML.
	 */
	public LicenseCode readLicense(ReleaseId release, String xml, LicenseFormat format) throws InvalidLicenseException, ConfigurationException {
		return readLicense(release, parseXML(xml), format);
	}

	/**
	 * Returns with the floating session timeout in minutes.
	 */
	public int getFloatingSessionTimeout() {
		return floatingSessionTimeout;
	}


	public boolean isStoreLastActivityTime() {
		return storeLastActivityTime;
	}

	/**
     * Writes product license into configuration
     * @param licenseCode product license
     * @param config license XML
     * @param path path to write in
     * @param format format to write in
     */
	public void writeLicense(LicenseCode licenseCode, Configuration config, String path, LicenseFormat format) throws ConfigurationException {
    	if (path == null){
    		path = "";
    	}
		// Existing entries under the path are cleared first so that properties of a previously
		// written license do not remain mixed with the new one.
		if (!config.subset(path).isEmpty()){
			config.subset(path).clear();
		}

		writeAdditionalProperties(config, path);

		format.writeLicense(licenseCode, config, path);
	}

	static String getExpiringDate(LicenseCode licenseCode) {
		return dateParser.format(licenseCode.getExpiringDate());
	}

	static String getLicenseChecksum(LicenseCode licenseCode) {
		return Long.toHexString(licenseCode.getCheckSum()).toUpperCase();
	}

	private void writeAdditionalProperties(Configuration licenseConfig, String path) {
		// Only values differing from the defaults are written, so a license written with default
		// settings carries no timeout or store_last_activity_time attributes.
		if (floatingSessionTimeout != DEFAULT_FLOATING_SESSION_TIMEOUT) {
			licenseConfig.setProperty(path+"[@timeout]", floatingSessionTimeout);
			// The minimum is read from the root of the configuration, not from the given path, and
			// is written back under the path only when it is positive.
			int minFloatingSessionTimeout = licenseConfig.getInt("[@min_timeout]", 0);
			if (minFloatingSessionTimeout > 0) {
				licenseConfig.setProperty(path+"[@min_timeout]", minFloatingSessionTimeout);
			}
		}
		if (storeLastActivityTime != DEFAULT_STORE_LAST_ACTIVITY_TIME) {
			licenseConfig.setProperty(path+"[@store_last_activity_time]", storeLastActivityTime);
		}
	}

	/**
	 * Converts the license to the binary form used by cb.license.
	 *
	 * @param licenseCode The license
	 * @return the binary representation of the license.
	 */
	public static String getBinaryLicenseCode(LicenseCode licenseCode) throws ConfigurationException {
		// A null release makes writeLicense produce the current format rather than a legacy one.
		String xmlLicense = LicenseStorage.toXML(licenseCode, null);
		return LicenseStorage.encodeLicense(xmlLicense);
	}

	/**
	 * Write codeBeamer product license as XML depending on the CB release.
	 *
	 * @param licenseCode the license object
	 * @param format format to write in
	 * @param release the release id
	 *
     * @return license as XML string
     */
	public String writeLicense(LicenseCode licenseCode, LicenseFormat format, ReleaseId release) throws ConfigurationException {
		// A null release skips the legacy branches and writes the current format.
		if (release != null) {
			//check if license is from CB-5.x or earlier
			if  (release.compareTo(CB_50) < 0) {
			    //before CB-5.x the products element did not exist
				return writeLicense_pre50(licenseCode);

			} else if (release.compareTo(CB_53) < 0) {
				return writeLicense_pre53(licenseCode, release);
			}
		}

		try {
			XMLConfiguration xmlconfig = new XMLConfiguration();
			xmlconfig.setRootElementName("license");
	    	writeLicense(licenseCode, xmlconfig, "", format);
			return ConfigWriter.writeConfiguration(xmlconfig);
		} catch (Exception e) {
			throw new ConfigurationException(e);
		}
    }

	private String writeLicense_pre53(LicenseCode licenseCode, ReleaseId release) {
		Collection<ProductLicense> products = licenseCode.getProductLicenses();

		//type is a string
		List<String> types = new ArrayList<String>(products.size());

		//all others are ints
		List<Integer> licenses = new ArrayList<Integer>(products.size());
		List<Integer> customers = new ArrayList<Integer>(products.size());

		//floating is a boolean
		List<Boolean> floating = new ArrayList<Boolean>(products.size());

		for(ProductLicense product : products) {
			//type data
			List<String> options = product.getOptions();

			if (options != null && options.size() > 0) {
				StringBuilder buf = new StringBuilder(40);
				buf.append(product.getType());

				for(String option : options) {
					// Options follow the type as " +option", e.g. type "cb_enterprise" with
					// options ft and qm gives "cb_enterprise +ft +qm".
					buf.append(" +").append(option);
				}

				types.add(buf.toString());
			} else {
				types.add(product.getType());
			}

			//number of user and stakeholder licenses
			int _licenses = 0;
			int _customers = 0;

			//floating property
			boolean _floating = false;

			// When several user licenses share a type, the last one seen wins; any floating user
			// license marks the whole product as floating.
			for(UserLicense userLicense : product.getUserLicenses()) {
				if (userLicense.kindOf(UserType.USER)) {
					_licenses = userLicense.getLicenses();

				} else {
					_customers = userLicense.getLicenses();
				}

				if (userLicense.kindOf(LicenseKind.FLOATING)) {
					_floating = true;
				}
			}

			//save license data
			licenses.add(_licenses);
			customers.add(_customers);
			floating.add(_floating);
		}

		String licenseXML;

		// Before 5.1 only the floating flag of the first product is written, so products must not
		// be empty here or get(0) throws.
		if (release.compareTo(CB_51) < 0) {
			// before CB-5.1, only the floating flag of the first product is written
			licenseXML = String.format("<license expire=\"%s\" code=\"%s\" hostid=\"%s\" type=\"%s\" max=\"%s\" customers=\"%s\" floating=\"%s\" />",
					getExpiringDate(licenseCode), getLicenseChecksum(licenseCode), licenseCode.getHostId(),
					StringUtils.join(types, ';'), StringUtils.join(licenses, ';'), StringUtils.join(customers, ';'),
					floating.get(0).toString());

		} else {
			//semicolon separated lists, e.g.:
			//	<license type="cb_enterprise +ft +qm;svn" max="10;0" floating="false;false" customers="0;1" />
			licenseXML = String.format("<license expire=\"%s\" code=\"%s\" hostid=\"%s\" type=\"%s\" max=\"%s\" customers=\"%s\" floating=\"%s\" />",
				getExpiringDate(licenseCode), getLicenseChecksum(licenseCode), licenseCode.getHostId(),
				StringUtils.join(types, ';'), StringUtils.join(licenses, ';'), StringUtils.join(customers, ';'),
				StringUtils.join((Collection<Boolean>)floating, ';'));
		}

		return licenseXML;
	}

	private String writeLicense_pre50(LicenseCode licenseCode) {
		// Pre-5.0 licenses hold a single product with a single user license count, fetched here
		// with a null user type.
		UserLicense userLicense = licenseCode.getProductLicense().getUserLicense(null);

		String licenseXML = String.format("<license expire=\"%s\" code=\"%s\" hostid=\"%s\" max=\"%d\" floating=\"%s\" />",
				getExpiringDate(licenseCode), getLicenseChecksum(licenseCode), licenseCode.getHostId(),
		        userLicense.getLicenses(), Boolean.toString(userLicense.kindOf(LicenseKind.FLOATING)));
		return licenseXML;
	}

	/**
	 * Converts license to the comprehensive XML representation for a given release version.
	 */
	public static String toXML(LicenseCode license, ReleaseId release) throws ConfigurationException {
		String licenseXML = null;

		// A license without a type gives null instead of XML, and getBinaryLicenseCode then passes
		// that null on to encodeLicense.
		if (license != null && license.getType() != null) {
			LicenseStorage licenseStorage = new LicenseStorage();
			licenseXML = licenseStorage.writeLicense(license, LicenseFormat.XML, release);
		}

		return licenseXML;
	}

	/**
	 * Converts license to the comprehensive XML representation for the current release.
	 */
	public static String toXML(LicenseCode license) throws ConfigurationException {
		return toXML(license, BuildInformation.getReleaseId());
	}

	/**
	 * validate whether companyName is included in license or not
	 * @param version codeBeamer version, e.g. "9.7-HF2"
	 * @return true if companyName is required, otherwise false
	 */
	public static boolean isCompanyNameRequired(String version) {
		// A blank version, or one that cannot be parsed, is treated as 9.0, so a company name is
		// then required.
		ReleaseId release = CB_90;

		if (StringUtils.isNotBlank(version)) {
			try {
				// Only the part before the first '-' is compared, e.g. "9.7-HF2" is read as 9.7,
				// which is at least 9.0 and gives true.
				String[] versionParts = version.split("-");
				release = new ReleaseId(versionParts[0].trim());
			} catch (Exception e) {
				logger.warn(e.getMessage(), e);
				release = CB_90;
			}
		}
		return (release.compareTo(CB_90) >= 0);
	}
}
