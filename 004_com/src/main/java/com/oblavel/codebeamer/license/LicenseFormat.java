/*
 * Reads license data out of an Apache Commons Configuration tree and writes it back, with one enum
 * constant per storage format. The XML constant reads the expire, code and hostid attributes, then
 * product licenses from nested product/user elements or from older semicolon-separated attributes,
 * and accepts the result only if it passes the checksum. The Binary constant reads one encoded
 * string and hands it to LicenseStorage, which decodes it to XML and runs the XML reader on it.
 * The write methods produce the nested form that the XML reader parses.
 */
package com.oblavel.codebeamer.license;

import com.oblavel.codebeamer.persistence.dto.base.LicenseKind;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.dto.base.UserType;

import java.text.ParseException;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public enum LicenseFormat {

    /**
	 * Plain XML format of the license data
	 */
	XML {
		// Without an expire attribute no license object is built, so the method ends by throwing
		// InvalidLicenseException.
		@Override
		LicenseCodeImpl readLicense(ReleaseId release, Configuration licenseConfig) throws LicenseStorage.InvalidLicenseException, ConfigurationException {
			LicenseCodeImpl license = null;
			final String value = StringUtils.trimToNull(licenseConfig.getString("[@expire]"));
			long code = 0;
			if (value != null) {
				license = new LicenseCodeImpl();
				String codeString = StringUtils.trimToNull(licenseConfig.getString("[@code]"));
				// 'O' and 'L' in the checksum are read as '0' (zero) and '1'
				codeString = codeString.toUpperCase();
				codeString = codeString.replace('O', '0');
				codeString = codeString.replace('L', '1');
				// The cleaned checksum is read as hexadecimal, for example "1A" gives 26; text
				// that is not hex throws NumberFormatException out of this method.
				code = Long.parseLong(codeString, 16);
				try {
					// The date pattern is "MMM-dd-yyyy" in English, for example "Dec-01-2013"; a
					// parse failure is only logged, and reading goes on with no expiry date set.
					license.setExpiringDate(LicenseStorage.dateParser.parse(value));
				} catch (ParseException ex) {
				    log.warn("Couldn't parse <" + value + "> as date; " + ex.getMessage());
				}

				String hostId = StringUtils.trim(licenseConfig.getString("[@hostid]"));
				license.setHostId(hostId);

				List<String> licensedProducts = licenseConfig.getList("product[@type]");
				if (licensedProducts != null && !licensedProducts.isEmpty()) {
					for (ListIterator<String> pit = licensedProducts.listIterator(); pit.hasNext();) {
						String productType = pit.next();
						UserLicense[] userLicenses = null;
						// Calling previousIndex right after next() gives the current element's
						// index, so the first product yields "product(0).user".
						String userLicensesKey = "product(" + pit.previousIndex() + ").user";
						List<String> userTypes = licenseConfig.getList(userLicensesKey + "[@type]");
						if (userTypes != null && !userTypes.isEmpty()) {
							userLicenses = new UserLicense[userTypes.size()];
							for (ListIterator<String> uit = userTypes.listIterator(); uit.hasNext();) {
								String userTypeName = uit.next();
								String userLicenseKey = userLicensesKey + "(" + uit.previousIndex() + ")";
								// The name is upper-cased to match the enum constant; an unknown
								// name makes valueOf throw IllegalArgumentException.
								final UserType userType = UserType.valueOf(userTypeName.toUpperCase());
								final com.oblavel.codebeamer.persistence.dto.base.LicenseKind licenseKind = LicenseKind.valueOf(licenseConfig.getString(userLicenseKey + "[@kind]").toUpperCase());
								// NumberUtils.toInt gives 0 when the attribute is missing or not a
								// number.
								final int licenses = NumberUtils.toInt(licenseConfig.getString(userLicenseKey + "[@licenses]"));
								userLicenses[uit.previousIndex()] = new UserLicense(userType, licenseKind, licenses);
							}
						}

						// userLicenses stays null for a product that has no user elements.
						license.addProductLicense(new ProductLicenseImpl(release, productType, userLicenses));
					}
				} else {
					// Flat form: the attributes are parallel lists split on ';'. For type="A;B"
					// max="10;5" customers="2" floating="true", A gets 10 users and 2 customers
					// and B gets 5 users, both floating.
					String[] products = StringUtils.split(licenseConfig.getString("[@type]"), ';');
					String[] users = StringUtils.split(licenseConfig.getString("[@max]"), ';');
					String[] customers = StringUtils.split(licenseConfig.getString("[@customers]"), ';');
					String[] floating = StringUtils.split(licenseConfig.getString("[@floating]"), ';');

					if (products != null && products.length > 0) {
						for (int i = 0; i < products.length; i++) {
							String type = StringUtils.trimToNull(products[i]);
							String maxu = users != null && users.length > i ? StringUtils.trimToNull(users[i]) : null;
							String maxc = customers != null && customers.length > i ? StringUtils.trimToNull(customers[i]) : null;
							// A product beyond the end of the floating list reuses the last
							// floating value; a missing value reads as false.
							boolean fltg = (floating != null && floating.length > 0 ? Boolean.valueOf(StringUtils.trimToNull(floating[Math.min(i, floating.length - 1)])) : false);
							UserLicense[] userLicenses = null;
							if (maxu != null) {
								if (maxc != null) {
									// The USER entry always sits at index 0 and any CUSTOMER entry
									// follows it.
									userLicenses = new UserLicense[2];
									userLicenses[1] = new UserLicense(UserType.CUSTOMER, fltg ? LicenseKind.FLOATING : LicenseKind.NAMED, NumberUtils.toInt(maxc));
								} else {
									userLicenses = new UserLicense[1];
								}
								userLicenses[0] = new UserLicense(UserType.USER, fltg ? LicenseKind.FLOATING : LicenseKind.NAMED, NumberUtils.toInt(maxu));
							} else if (maxc != null) {
								userLicenses = new UserLicense[1];
								userLicenses[0] = new UserLicense(UserType.CUSTOMER, fltg ? LicenseKind.FLOATING : LicenseKind.NAMED, NumberUtils.toInt(maxc));
							}
							license.addProductLicense(new ProductLicenseImpl(release, type, userLicenses));
						}
					} else {
						// With no type attribute, a single max value gives one product with a null
						// type; LicenseStorage.readLicense then swaps in the free edition when
						// getType() is null.
						if (users != null && users.length == 1) {
							String maxu = StringUtils.trimToNull(users[0]);
							boolean fltg = (floating != null && floating.length > 0 ? Boolean.valueOf(StringUtils.trimToNull(floating[0])) : false);
							license.setProductLicense(new ProductLicenseImpl(null, null, new UserLicense(UserType.USER, fltg ? LicenseKind.FLOATING : LicenseKind.NAMED, NumberUtils.toInt(maxu))));
						}
					}
				}
			}
			// isValid checks the parsed license against the checksum read from the code attribute.
			if (license != null && license.isValid(code)) {
				return license;
			}
			throw new LicenseStorage.InvalidLicenseException();
		}
		
		@Override
		void writeLicense(LicenseCode licenseCode, Configuration config, String path) throws ConfigurationException {
			// The license's own attributes are written directly at path, while products go under
			// path.product(i), with a dot only when path is not empty.
			String expDate = LicenseStorage.getExpiringDate(licenseCode);
			config.setProperty(path+"[@hostid]", licenseCode.getHostId());
			config.setProperty(path+"[@expire]", expDate);
			config.setProperty(path+"[@code]", LicenseStorage.getLicenseChecksum(licenseCode));
			
			int productIdx = 0;
			for (ProductLicense product : licenseCode.getProductLicenses()) {
				String productKey = "product(" + productIdx + ")";
				if (!StringUtils.isEmpty(path)) {
					productKey = path + "." + productKey;
				}
				StringBuilder buf = new StringBuilder(100);
				buf.append(product.getType());
				for (String option : product.getOptions()) {
					// Each option is appended to the product type, so type "100 FREE" with option
					// X is stored as "100 FREE +X".
					buf.append(" +").append(option);
				}
				config.setProperty(productKey + "[@type]", buf.toString());

				int userIdx = 0;
				for (UserLicense user : product.getUserLicenses()) {
					String userLicenseKey = productKey + ".user(" + userIdx + ")";
					// The type and kind names are lower-cased here, and the reader upper-cases
					// them again before calling valueOf.
					config.setProperty(userLicenseKey + "[@type]", user.getType().getUser().name().toLowerCase());
					config.setProperty(userLicenseKey + "[@kind]", user.getType().getLicense().name().toLowerCase());
					config.setProperty(userLicenseKey + "[@licenses]", String.valueOf(user.getLicenses()));
					++userIdx;
				}
				++productIdx;
			}
		}
	},
	
	/**
	 * Binary format: the XML license data encoded as a single text value <br>
	 * stored in the root element of the configuration.
	 */
	Binary {
		// Shared key, so the read method looks up exactly the value that the write method stores.
		static final String BINARY_LICENSE_ATTRIBUTE = "";

		@Override
		LicenseCodeImpl readLicense(ReleaseId release, Configuration licenseConfig) throws LicenseStorage.InvalidLicenseException, ConfigurationException {
			String licenseCode = licenseConfig.getString(BINARY_LICENSE_ATTRIBUTE);
			// The decoded text goes through the XML reader, so the same checksum check applies.
			return LicenseStorage.parseBinaryLicenseCode(release, licenseCode);
		}

		@Override
		void writeLicense(LicenseCode licenseCode, Configuration config, String path) throws  ConfigurationException {
			String binary = LicenseStorage.getBinaryLicenseCode(licenseCode);
			// The path argument is not used here; the encoded current-format XML replaces the
			// value at the fixed key.
			config.setProperty(BINARY_LICENSE_ATTRIBUTE, binary);
		}		
	};

	/**
	 * Used by the XML reader to report dates it cannot parse.
	 */
	private static final Logger log = Logger.getLogger(LicenseFormat.class);
	
  /**
   * read license using the given {@link Configuration} which contains this license data
   */
	abstract LicenseCodeImpl readLicense(ReleaseId cbRelease, Configuration config) throws LicenseStorage.InvalidLicenseException, ConfigurationException;

	/**
	 * formats a license for this format
	 */
	abstract void writeLicense(LicenseCode license, Configuration config, String path) throws ConfigurationException;
}
