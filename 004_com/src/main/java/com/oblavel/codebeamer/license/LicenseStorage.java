package com.oblavel.codebeamer.license;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.ConfigUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.LicenseKind;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.dto.base.UserType;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;
import com.oblavel.codebeamer.security.EnDecrypt;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.filters.StringInputStream;

/**
 * Codebeamer license related utils.
 */
public final class LicenseStorage {
	private static final Logger log = Logger.getLogger(LicenseStorage.class);
	
	/**
	 * Reading and writing share this pattern, e.g. "Dec-01-2013". The English locale keeps month
	 * names independent of the default locale.
	 */
	final static SimpleDateFormat dateParser = new SimpleDateFormat("MMM-dd-yyyy", Locale.ENGLISH);

	/**
	 * Timeout in minutes, used unless the license sets at least 60.
	 */
	private final int DEFAULT_FLOATING_SESSION_TIMEOUT = 90;
	private final boolean DEFAULT_STORE_LAST_ACTIVITY_TIME = false;


	private int floatingSessionTimeout = DEFAULT_FLOATING_SESSION_TIMEOUT;
	private boolean storeLastActivityTime = DEFAULT_STORE_LAST_ACTIVITY_TIME;

	/**
	 * Thrown when license data is present but cannot be accepted.
	 */
	public static class InvalidLicenseException extends CodebeamerException {
		public InvalidLicenseException() {
			// nothing to do
		}

		public InvalidLicenseException(final String message) {
			super(message);
		}

		public InvalidLicenseException(Throwable cause) {
			// The message is copied from the cause, so the cause must not be null.
			super(cause.getMessage(), cause);
		}
	}

	public int getFloatingSessionTimeout() {
		return floatingSessionTimeout;
	}

	public boolean isStoreLastActivityTime() {
		return storeLastActivityTime;
	}

	/**
	 * Parses the given configuration and return license data from it
	 *
	 * @param release the CB release to which this configuration belongs to
	 * @param licenseConfig the configuration
	 * @return the license from the configuration, or null if no license data found. If license data found but invalid, an exception is thrown
	 */
	public LicenseCode readLicense(final ReleaseId release, final Configuration licenseConfig, final LicenseFormat format) throws InvalidLicenseException, ConfigurationException {
		// Extra settings are read before format parsing, so they are taken over even when parsing
		// then fails.
		readAdditionalProperties(licenseConfig);
		LicenseCodeImpl license = format.readLicense(release, licenseConfig);
		// A missing product type is replaced rather than rejected.
		if (license != null && license.getType() == null) {
			// a license without product type falls back to the free edition
			license.setProductLicense(ProductLicenseImpl.FREE_EDITION);
			log.warn("Your old CB-4.x license is not valid for " + Config.getVersion(null));
		}
		return license;
	}

	// try parsers in the order
	private LicenseFormat[] formats = new LicenseFormat[] { LicenseFormat.Binary, LicenseFormat.XML };

	/**
	 * reads the license from the given configuration, trying each known format in turn,
	 * which is useful for automatic licence parsing
	 */
	public LicenseCode readLicenseAuto(final ReleaseId release, final Configuration licenseConfig) throws InvalidLicenseException, ConfigurationException
	{
		// Binary is tried before XML. Any failure is only logged at debug level and the next
		// format is tried. Null is returned when none succeeds.
		for (LicenseFormat format : formats) {
			LicenseCode license = null;
			try {
				license = readLicense(release, licenseConfig, format);
				if (license == null) {
					continue;
				}
				log.debug("License parsed for: " + license + ", hostid='" + license.getHostId() + ", license-format:" + format);
				return license;
			} catch (Throwable th) {
				log.debug("Failed to parse as " + format + " license", th);
			}
		}
		return null;
	}

	/** reads the license from the given text, first as binary then as XML license,
	 * which is useful for automatic licence parsing
	 * @throws InvalidLicenseException if the text is neither a valid binary nor XML license */
	public LicenseCode readLicenseAuto(final ReleaseId release, final String licenseText) throws InvalidLicenseException
	{
		LicenseCode newlicense = null;
		try {
			// A binary failure falls through to an XML attempt. If that also fails, the binary
			// failure is the reported cause.
			newlicense = parseBinaryLicenseCode(release, licenseText);
		} catch (Throwable th) {
			log.debug("Failed to parse as Binary license", th);
			
			// maybe XML?
			try {
				newlicense = readLicense(release, licenseText, LicenseFormat.XML);
			} catch (Throwable th2) {
				log.debug("Failed to parse as XML license", th2);
				throw new InvalidLicenseException(th);
			}
		}
		return newlicense;
	}
	
	/**
	 * Multiline pattern for whole lines that start and end with "--", such as the markers in
	 * CLIPBOARD_COPY_WRAPPER.
	 */
	private static Pattern wrapPattern = Pattern.compile("(?m)^\\s*\\-\\-.*\\-\\-\\s*$");
	
	/** if the license text was copied to clipboard, it could have @wrapPattern */
	public static final String CLIPBOARD_COPY_WRAPPER = 
		"--BEGIN CLIPBOARD COPY--\n%s\n--END CLIPBOARD COPY--";

	/**
	 * wrap the input binary license in text which suggests that this text was created by copying the license text
	 * from a web page to clipboard
	 */
	public static String wrapBinaryLicenseInCopyMarkers(String binaryLicense) {
		return String.format(CLIPBOARD_COPY_WRAPPER, binaryLicense);
	}

	public static LicenseCodeImpl parseBinaryLicenseCode(final ReleaseId release, final String binaryLicenseSource) throws InvalidLicenseException, ConfigurationException {
		// Null is rejected up front, before decoding begins.
		if (binaryLicenseSource == null) {
			throw new InvalidLicenseException();
		}
		String xml = decodeLicense(binaryLicenseSource);
		return LicenseFormat.XML.readLicense(release, parseXML(xml));
	}
	
	static String decodeLicense(String binary)
	{
		Matcher matcher = wrapPattern.matcher(binary);
		// Marker lines are removed before whitespace is stripped, so they cannot run into the
		// encoded data.
		binary = matcher.replaceAll("");
		
		// clean up possible the binary license if pasted from a website
		// white space, ' ', '_' and '-' replacement
		binary = binary.replaceAll("\\s", "");
		// Undoes the substitutions in encodeLicense: '_' back to '+' and '-' back to '/'.
		binary = binary.replace("_", "+");
		binary = binary.replace("-", "/");

		String ret = EnDecrypt.decrypt(binary);
		return ret;
	}
	
	static String encodeLicense(String text)
	{
		// '+' and '/' are swapped for '_' and '-' so the text survives pasting; decodeLicense
		// reverses this.
		String ret = EnDecrypt.encrypt(text);

		// replace '+' and '/' by '_' and '-' respectively
		ret = ret.replace("+", "_");
		ret = ret.replace("/", "-"); 
		
		return ret;
	}

	private void readAdditionalProperties(Configuration licenseConfig) {
		// Values below 60, including the default 0 for an absent attribute, keep the current
		// timeout.
		int timeOut = licenseConfig.getInt("[@timeout]", 0);
		if (timeOut >= 60) {
			this.floatingSessionTimeout = timeOut;
			log.info("Session timeout " + floatingSessionTimeout + " minutes.");
		}
		
		// An absent attribute keeps the current value.
		this.storeLastActivityTime = licenseConfig.getBoolean("[@store_last_activity_time]", this.storeLastActivityTime);
	}

	/**
	 * parses the given xml and returns an XMLConfiguration for it
	 */
	private static XMLConfiguration parseXML(String xml) throws ConfigurationException {
		XMLConfiguration config = new XMLConfiguration();
		// reject DOCTYPE declarations, so no external entities are resolved
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			config.setDocumentBuilder(factory.newDocumentBuilder());
		} catch (ParserConfigurationException ex) {
			throw new ConfigurationException(ex);
		}
		config.load(new StringInputStream(xml));
		return config;
	}
	
	public LicenseCode readLicense(final ReleaseId release, final String xml, final LicenseFormat format)
			throws InvalidLicenseException, ConfigurationException
	{
		XMLConfiguration config = parseXML(xml);
		return readLicense(release, config, format);
	}
	
	/**
	 * format this license such that someone can access its content 
	 */
	public void writeLicense(LicenseCode licenseCode, Configuration config, String path, LicenseFormat format) throws ConfigurationException
	{
		// A null path is treated as the configuration root.
		if (path==null) {
			path="";
		}

		// clear previous license
		if (!ConfigUtils.clearTree(config, path)) {
			log.warn("Could not clear license configuration for path '" + path + "', this license may become invalid");
		}

		// The extra properties go in before the format-specific data.
		writeAdditionalProperties(config, path);
		format.writeLicense(licenseCode, config, path);
	}
	
	static String getExpiringDate(LicenseCode licenseCode) {
		return dateParser.format(licenseCode.getExpiringDate());
	}
	
	static String getLicenseChecksum(LicenseCode licenseCode)
	{
		// Upper-case hex, e.g. 255 becomes "FF". This matches the base-16 parse in
		// LicenseFormat.XML.
		return Long.toHexString(licenseCode.getCheckSum()).toUpperCase();
	}

	private void writeAdditionalProperties(Configuration licenseConfig, String path) {
		// Only non-default settings are written, so the default needs no attribute.
		if (floatingSessionTimeout != DEFAULT_FLOATING_SESSION_TIMEOUT) {
			licenseConfig.setProperty(path + "[@timeout]", floatingSessionTimeout);
		}

		if (storeLastActivityTime) {
			licenseConfig.setProperty(path+"[@store_last_activity_time]", storeLastActivityTime);
		}
	}

	/**
	 * returns a binary license code for the given license
	 * @param licenseCode the license, must not be null
	 * @return the license code
	 * @throws ConfigurationException
	 */
	public static String getBinaryLicenseCode(LicenseCode licenseCode) throws ConfigurationException
	{
		// the binary license is the encoded XML license
		String xmlLicense = toXML(licenseCode, null);
		// The binary form is the current-format XML passed through encodeLicense.
		String binary = encodeLicense(xmlLicense);
		return binary;
	}
	
	private static final ReleaseId CB_50 = new ReleaseId("5.0");
	private static final ReleaseId CB_51 = new ReleaseId("5.1");
	private static final ReleaseId CB_53 = new ReleaseId("5.3");

	public String writeLicense(LicenseCode licenseCode, LicenseFormat format, ReleaseId release) throws ConfigurationException {
		// A null release means the current format. Releases before 5.0 and before 5.3 get the
		// older single-tag layouts.
		if (release != null) {
			if (release.compareTo(CB_50) < 0) {
				return writeLicense_pre50(licenseCode);
			} else if (release.compareTo(CB_53) < 0) {
				return writeLicense_pre53(licenseCode, release);
			}
		}
		// The XML declaration is omitted so the output is just the license element.
		XMLConfiguration xmlconfig = new XMLConfiguration() {
			@Override
			protected Transformer createTransformer() throws TransformerException {
				TransformerFactory tf = TransformerFactory.newInstance();

				Transformer transformer = tf.newTransformer();

				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

				ConfigUtils.setupXMLIndenting(transformer);
				
				if (getEncoding() != null) {
					transformer.setOutputProperty(OutputKeys.ENCODING, getEncoding());
				}

				return transformer;
			}
		};
		xmlconfig.setRootElementName("license");
		
		// The empty path makes the root element "license" the target of all attributes.
		writeLicense(licenseCode, xmlconfig, "", format);

		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		xmlconfig.save(buf);
		return buf.toString();
	}

	/**
	 * Returns a tag like this:
	 * 
	 * <pre>
	 * <license expire="Dec-01-2013" code="..."
	 *          hostid="..."
	 *          type="100 FREE" max="1" customers="0" floating="true" />
	 * </pre>
	 */
	private String writeLicense_pre53(LicenseCode licenseCode, ReleaseId release) {
		Collection<ProductLicense> products = licenseCode.getProductLicenses();
		List<String> types = new ArrayList<String>(products.size());
		List<Integer> licenses = new ArrayList<Integer>(products.size());
		List<Integer> customers = new ArrayList<Integer>(products.size());
		List<Boolean> floating = new ArrayList<Boolean>(products.size());

		for (ProductLicense product : products) {
			List<String> options = product.getOptions();
			if (options != null && options.size() > 0) {
				StringBuilder buf = new StringBuilder(40);
				buf.append(product.getType());
				for (String option : options) {
					buf.append(" +").append(option);
				}
				types.add(buf.toString());
			} else {
				types.add(product.getType());
			}

			// Within a product, the last user and the last customer license each win. Any floating
			// license marks the whole product floating.
			int _licenses = 0;
			int _customers = 0;
			boolean _floating = false;
			for (UserLicense userLicense : product.getUserLicenses()) {
				if (userLicense.kindOf(UserType.USER)) {
					_licenses = userLicense.getLicenses();
				} else {
					_customers = userLicense.getLicenses();
				}
				if (userLicense.kindOf(LicenseKind.FLOATING)) {
					_floating = true;
				}
			}
			licenses.add(_licenses);
			customers.add(_customers);
			floating.add(_floating);
		}

		String licenseXML = String.format("<license expire=\"%s\" code=\"%s\" hostid=\"%s\" type=\"%s\" max=\"%s\" customers=\"%s\" floating=\"%s\" />",
                                           getExpiringDate(licenseCode),
                                           getLicenseChecksum(licenseCode),
                                           licenseCode.getHostId(),
                                           StringUtils.join(types, ';'),
                                           StringUtils.join(licenses, ';'),
                                           StringUtils.join(customers, ';'),
                                           release.compareTo(CB_51) < 0 ? floating.get(0).toString() : StringUtils.join(floating, ';'));
		return licenseXML;
	}
	
	/**
	 * Returns a tag like this:
	 * 
	 * <pre>
	 * <license expire="Dec-01-2013" code="..." hostid="..." max="1" floating="true" />
	 * </pre>
	 */
	private String writeLicense_pre50(LicenseCode licenseCode) {
	    // Only the single license returned for a null user is written.
	    UserLicense userLicense = licenseCode.getProductLicense((UserDto)null).getUserLicense((UserDto)null);
		String licenseXML = String.format("<license expire=\"%s\" code=\"%s\" hostid=\"%s\" max=\"%d\" floating=\"%s\" />",
		                                   getExpiringDate(licenseCode),
		                                   getLicenseChecksum(licenseCode), 
		                                   licenseCode.getHostId(), 
		                                   userLicense.getLicenses(), 
		                                   Boolean.toString(userLicense.kindOf(LicenseKind.FLOATING)));
		return licenseXML;
	}
		
	/**
	 * Returns the xml for the given license code + some info on the products and users in XML format. 
	 * This xml is used to parse informaton on this license.
	 * You should call this method only if you are sure that the format to use is XML, otherwise use @see {@link #writeLicense(LicenseCode, Configuration, String, LicenseFormat)}  
	 * @param license the license code to return the information for
	 * @param release the release whose license format to produce, or null for the current format
	 **/
	public static String toXML(LicenseCode license, ReleaseId release) throws ConfigurationException {
		String licenseXML = null;
		// A license without a product type yields null instead of XML.
		if (license.getType() != null) {
		    LicenseStorage licenseStorage = new LicenseStorage();
			licenseXML = licenseStorage.writeLicense(license, LicenseFormat.XML, release); // pre-50 or post-50 format
		}
		return licenseXML;
	}

}
