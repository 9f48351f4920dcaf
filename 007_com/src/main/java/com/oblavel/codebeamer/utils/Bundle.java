package com.oblavel.codebeamer.utils;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.ISaveableToConfig;
import com.oblavel.codebeamer.license.LicenseAware;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.log4j.Logger;

/**
 * A Resource Bundle represents a set of interactive.xml elements among the root <interactive> element.<br>
 * If no license key is available then it behave as a plain properties file.<br>
 * If a license key is available then it uses the user exceptions or the license constraint or the default value.
 *
 */
public class Bundle extends ResourceBundle implements LicenseAware,ISaveableToConfig {

	/** The log4j logger */
	private final static Logger logger = Logger.getLogger(Bundle.class);

	/** Properties to override the default values */
	private static Properties properties = new Properties();

	/** Logo related properties */
	public static final String LOGO_URL = "logo.url";
	public static final String LOGO_HEIGHT = "logo.height";
	public static final String LOGO_WIDTH = "logo.width";
	public static final String LOGO_SELECTED = "logo.selected";
	public static final String CUSTOM_LOGO_URL = "custom.logo.url";
	public static final String CUSTOM_LOGO_AVAILABLE = "custom.logo.available";

	/** Login box text (with html support) */
	public static final String LOGIN_TEXT = "login.text";
	public static final String LOGIN_KEEP_STYLE = "login.keepStyle";
	public static final String LOGIN_FORMAT = "login.format";

	/** Welcome text */
	public static final String WELCOME_FORMAT = "welcome.format";
	public static final String WELCOME_TEXT = "welcome.text";

	/** The configuration tag name */
	private final static String CONFIG_TAG_NAME = "interactive";

	/** The URL to navigate to when the company logo is clicked. */
	public static final String LOGO_LINK_TARGET_URL_KEY = "logo.link.target.url";
	public static final String LOGO_LINK_TARGET_URL_PATH = "logo[@target-url]";

	/** The key mapping between keys to configuration keys */
	private static final String[][] keymapping = {
		{"registration.text", "registration-text", ""},
		{"registration.format", "registration-text[@format]", ""},
		{"slogan.text", "slogan-text", ""},
		{"slogan.format", "slogan-text[@format]", ""},
		{LOGO_LINK_TARGET_URL_KEY, LOGO_LINK_TARGET_URL_PATH, ""},
		{WELCOME_TEXT, "welcome-text", ""},
		{WELCOME_FORMAT, "welcome-text[@format]", ""},
		{LOGIN_TEXT, "login-text", ""},
		{LOGIN_FORMAT, "login-text[@format]", ""},
		{LOGIN_KEEP_STYLE, "login-text[@keep-style]", ""},
		{LOGO_WIDTH, "logo[@width]", "0"},
		{LOGO_HEIGHT, "logo[@height]", "0"},
		{CUSTOM_LOGO_AVAILABLE, "logo[@custom-logo-available]", "false"},
		{LOGO_SELECTED, "logo[@selected]", "default"},
		{LOGO_URL, "logo[@url]", "/images/newskin/header/cblogo-xl.png"},
		{CUSTOM_LOGO_URL, "logo[@custom-url]", ""},
		{"cookie.policy", "cookie-policy", ""},
		{"cookie.policy.enabled", "cookie-policy[@enabled]", "false"},
		{"cookie.policy.format", "cookie-policy[@format]", "W"},
	};

	/** Property escapes for keeping the format of a long messages */
	private final static Map<String, String> propertyFileEscapes =  new LinkedHashMap<>();
	static {
		propertyFileEscapes.put("\\r", "\r");
		propertyFileEscapes.put("\\n", "\n");
		propertyFileEscapes.put("\\:", ":");
		propertyFileEscapes.put("\\=", "=");
		propertyFileEscapes.put("\\", "\\\\");
	}

	/** The license */
	private LicenseCode license;

	/** Default constructor */
	public Bundle() {
		super();
		this.license = LicenseCodeImpl.getInstance();
	}
	
	public void load(Configuration config) {
		// properties is static, so loading replaces the values every Bundle instance reads, and
		// save and handleGetObject see the new set at once.
		properties = buildProperties(config);
	}
	
	/**
	 * Builds a fresh Properties from the interactive element without touching the current ones, so
	 * callers can inspect the result before loading it.
	 */
	public Properties buildProperties(Configuration config) {
		Properties newProperties = new Properties();
		
		Configuration subconfig = config.subset(CONFIG_TAG_NAME);
		// Each keymapping row holds the bundle key, the path under the interactive element and the
		// default used when that path is absent; for example, a missing logo[@width] yields "0".
		for (int i=0; i<keymapping.length; i++) {
			String property = keymapping[i][0];
			String configKey = keymapping[i][1];
			String defaultValue = keymapping[i][2];

			String value = subconfig.getString(configKey, defaultValue);
			if (value!=null) {
				// propertyFileEscapes is a LinkedHashMap, so replacements run in insertion order;
				// the lone backslash entry runs last, after the two-character escapes have become
				// their plain characters.
				for (Map.Entry<String, String> escape : propertyFileEscapes.entrySet()) {
					value = StringUtils.replace(value, escape.getKey(), escape.getValue());
				}
				newProperties.put(property, value); 					
			}
		}
		return newProperties;
	}
	
	public void store(UserDto user) throws ConfigurationException {
		com.oblavel.codebeamer.Config.save(new ISaveableToConfig[] {this}, user);
	}
	
	@Override
	public void save(Configuration config) {
		// The subset is a view on config, so the setProperty calls below write under the
		// interactive element of config itself.
		Configuration subconfig = config.subset(CONFIG_TAG_NAME);
		config.clearProperty(CONFIG_TAG_NAME);
		
		for (int i=0; i<keymapping.length; i++) {
			String property = keymapping[i][0];
			String configKey = keymapping[i][1];

			// Writes back the static properties for every mapped key, including values set through
			// setString since the last load.
			String value = properties.getProperty(property);
			subconfig.setProperty(configKey, value); 					
		}
	}

	/** @return the current license object */
	@Override
	public LicenseCode getLicenseCode() {
		return license;
	}

	/**
	 * Set up the license object then all bundles become license aware.
	 *
	 * @see com.oblavel.codebeamer.license.LicenseAware#setLicenseCode(com.oblavel.codebeamer.license.LicenseCode)
	 */
	@Override
	public void setLicenseCode(LicenseCode license) {
		this.license = license;
	}

	/**
	 * Return the value of the property name<br>
	 *
	 * If user changed it then user's value<br>
	 * If user didn't change it then license's value<br>
	 * If license doesn't support it use the default value
	 *
	 * @see java.util.ResourceBundle#handleGetObject(java.lang.String)
	 */
	@Override
	public Object handleGetObject(String key) {
		// ResourceBundle requires a NullPointerException for a null key.
		if (key == null) {
            throw new NullPointerException();
		}

		// isLocked is always false in this class; where it returns true, the license value wins
		// and properties are used only when that value is empty.
		if (isLocked(key)) {
			return StringUtils.defaultIfEmpty(license.getString(key), properties.getProperty(key));
		}

		// A customer value is used only when isOverridden holds; otherwise the license value is
		// taken and properties act as the default when the license has none.
		String value = properties.getProperty(key);
		if(!isOverridden(key)){
			value = license.getString(key);
			if (value == null) {
				value = properties.getProperty(key);
				logger.info(key + " key is missing from license, falling back to default value.");
			}
		}

		return value;
	}

	/**
	 * Is the actual value overriden by customer or not?
	 *
	 * @param key the name of the property.
	 * @return true when the changed value stored in properties file otherwise false
	 */
	public boolean isOverridden(String key) {
		String value = properties.getProperty(key);

		// Under an evaluation license nothing counts as overridden, so the license value always
		// takes precedence there.
		return !license.isEval() && StringUtils.isNotEmpty(value);
	}

	/**
	 * Is this property can be locked or not?
	 *
	 * @param key the name of the property.
	 * @return true when user cannot change the default value otherwise false
	 */
	public boolean isLocked(String key) {
		return false;
	}

	/**
	 * Set a property
	 *
	 * @param key key name of the property
	 * @param str value of the property
	 */
	public void setString(String key, String str) {
		properties.setProperty(key, str);
	}

	/**
	 * Not implemented, always returns null.
	 *
	 * @see java.util.ResourceBundle#getKeys()
	 */
	@SuppressWarnings({ "cast", "rawtypes" })
	@Override
	public Enumeration getKeys() {
		return null;
	}

	/**
	 * Returns the value true if all of the following are true:<br>
	 * - Non-evaluation license<br>
	 * - Customer has not yet defined any style<br>
	 *
	 * @return either TRUE or False
	 */
	public boolean isDefaultStyleEnabled() {
		// With a customised login text, a non-blank keep-style value decides (for example "yes"
		// gives true); without one, a customised text disables the default style.
		boolean overridden = isOverridden(LOGIN_TEXT);

		if (overridden) {
			String value = properties.getProperty(LOGIN_KEEP_STYLE);
			if (!StringUtils.isBlank(value)) {
				return BooleanUtils.toBoolean(value);
			}
		}

		return !overridden;
	}
}
