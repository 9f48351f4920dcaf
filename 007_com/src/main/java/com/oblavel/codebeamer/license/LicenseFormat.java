/*
 * Reads and writes one license entry of a Commons Configuration tree in two encodings. In XML each
 * field is its own attribute or child element. readLicense builds a LicenseCodeImpl from them and
 * falls back to semicolon-separated legacy attributes when no product elements exist. It then
 * rejects the license unless isValid accepts the hex code attribute. writeLicense emits the same
 * layout. Binary keeps the whole license as one string and leaves encoding and decoding to
 * LicenseStorage.
 */
package com.oblavel.codebeamer.license;

import com.oblavel.codebeamer.config.utils.ConfigUtils;
import com.oblavel.codebeamer.persistence.dto.base.LicenseKind;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.dto.base.UserType;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public enum LicenseFormat {
	XML {
		
		LicenseCodeImpl readLicense(ReleaseId release, Configuration licenseConfig) 
				throws LicenseStorage.InvalidLicenseException, ConfigurationException {
			LicenseCodeImpl license = null;

			// The expire attribute gates everything: without it license stays null and the method
			// ends by throwing "No license is available".
			String value = StringUtils.trimToNull(licenseConfig.getString("[@expire]"));
			long code = 0;
			
			if (value != null) {
				String codeString = StringUtils.trimToNull(licenseConfig.getString("[@code]"));
				// Normalises the code before hex parsing by reading the letters O and L as 0 and
				// 1, so "1fo" becomes "1F0", which is 496; any other non-hex character makes
				// parseLong throw NumberFormatException, which is not caught here.
				codeString = codeString.toUpperCase();
				codeString = codeString.replace('O', '0');
				codeString = codeString.replace('L', '1');					
				code = Long.parseLong(codeString, 16);
				
				// ### Create LicenseCode object
				license = new LicenseCodeImpl();

				// An unparsable expiry date is only logged; the license is still built and
				// validated, just without an expiring date set here.
				try {
					license.setExpiringDate(LicenseStorage.dateParser.parse(value));
				} catch (ParseException ex) {
					log.warn("Couldn't parse <" + value + "> as date; " + ex.getMessage());
				}
                // hostid and companyName are trimmed but keep "", whereas the release and
                // generator fields below use trimToNull and become null when blank.
                String hostId = StringUtils.trim(licenseConfig.getString("[@hostid]"));
                license.setHostId(hostId);
               
                String companyName = StringUtils.trim(licenseConfig.getString("[@companyName]"));
                license.setCompanyName(companyName);
                
                String generatedForRelease = StringUtils.trimToNull(licenseConfig.getString("[@generatedForRelease]"));
                license.setGeneratedForRelease(generatedForRelease);

                String generatorRelease = StringUtils.trimToNull(licenseConfig.getString("[@generatorRelease]"));
                license.setGeneratorRelease(generatorRelease);

                String generationTime = StringUtils.trimToNull(licenseConfig.getString("[@generationTime]"));
                license.setGenerationTime(generationTime);

                String generatorUser = StringUtils.trimToNull(licenseConfig.getString("[@generatorUser]"));
                license.setGeneratorUser(generatorUser);
                
                List<String> selectedFeatures = ConfigUtils.getList(licenseConfig, "feature[@name]");
                if (selectedFeatures != null && selectedFeatures.size() > 0) {
                	List<String> featureValues = ConfigUtils.getList(licenseConfig, "feature[@value]");
                	Map<String,Boolean> features = new HashMap<String,Boolean>(selectedFeatures.size());
                	// Names and values are paired by position. A name with no value at its index
                	// counts as enabled, and any value other than "true" (ignoring case) is false.
                	// E.g. names [a, b] with values [false] give a=false, b=true.
                	for (int i = 0; i < selectedFeatures.size(); ++i) {
                		features.put(selectedFeatures.get(i), featureValues.size() > i ? Boolean.valueOf(featureValues.get(i)) : Boolean.TRUE);
                	}
                	license.setFeatures(features);
                }
                
                List<String> selectedLimits = ConfigUtils.getList(licenseConfig, "constraint[@name]");
                if (selectedLimits != null && selectedLimits.size() > 0) {
                	List<String> limitValues = ConfigUtils.getList(licenseConfig, "constraint[@value]");
                	Map<String,Number> limits = new HashMap<String,Number>(selectedLimits.size());
                	// Limits are paired by position too, but a limit with no value at its index,
                	// or one that createInteger rejects, is dropped because the exception is
                	// swallowed.
                	for (int i = 0; i < selectedLimits.size(); ++i) {
                		try {
                			limits.put(selectedLimits.get(i), NumberUtils.createInteger(limitValues.get(i)));
                		} catch (Throwable t) {
                			// Ignore limits without value
                		}
                	}
                	license.setLimits(limits);
                }
                
                List<String> licensedProducts = ConfigUtils.getList(licenseConfig, "product[@type]");
                if (licensedProducts != null && !licensedProducts.isEmpty()) {
                	// Create Product licenses
	                for (ListIterator<String> pit = licensedProducts.listIterator(); pit.hasNext();) {
	    				String productType = pit.next(); 				
	    				
	    				// Create user licenses
	    				UserLicense[] userLicenses = null;
	    				String userLicensesKey = "product(" + pit.previousIndex() + ").user";
                        List<String> userTypes = ConfigUtils.getList(licenseConfig, userLicensesKey + "[@type]");
	
                        // A product with no user children keeps userLicenses null and is added
                        // with it as is.
                        if (userTypes != null && !userTypes.isEmpty()) {
    	                	userLicenses = new UserLicense[userTypes.size()];
	
    	                	for (ListIterator <String>uit = userTypes.listIterator(); uit.hasNext();) {
    	        				String userTypeName = uit.next();    	        				
    	        				
    	        				String userLicenseKey = userLicensesKey + "(" + uit.previousIndex() + ")";
    	        				// Type and kind names are uppercased to match the enum constants,
    	        				// and an unknown name makes valueOf throw IllegalArgumentException
    	        				// out of readLicense; the licence count falls back to 0 when
    	        				// missing or not a number.
    	        				UserType userType= UserType.valueOf(userTypeName.toUpperCase());
    	        				LicenseKind licenseKind = LicenseKind.valueOf(licenseConfig.getString(userLicenseKey + "[@kind]").toUpperCase());
    	        		        int licenses = NumberUtils.toInt(licenseConfig.getString(userLicenseKey + "[@licenses]"));
    	        		        
    	        		        userLicenses[uit.previousIndex()] = new UserLicense(userType, licenseKind, licenses);
    	        			}
                        }
                        
                        // add product license
                        license.addProductLicense(new ProductLicenseImpl(release, productType, userLicenses));
	                }
                } else {
                	// Compatibility code
					String[] products = StringUtils.split(licenseConfig.getString("[@type]"), ';');
					
					// Legacy layout: parallel ';'-separated lists where entry i of max, customers
					// and floating belongs to product i.
					String[] users = StringUtils.split(licenseConfig.getString("[@max]"), ';');
					String[] customers = StringUtils.split(licenseConfig.getString("[@customers]"), ';');
					String[] floating = StringUtils.split(licenseConfig.getString("[@floating]"), ';');
					
					if (products != null && products.length > 0) {
						for (int i=0; i<products.length; i++) {
							String type = StringUtils.trimToNull(products[i]);
							String maxu = (users != null && users.length > i) ? StringUtils.trimToNull(users[i]) : null;
							String maxc = (customers != null && customers.length > i) ? StringUtils.trimToNull(customers[i]) : null;
							// floating reuses its last entry for products beyond its length, so
							// type "RM;Agile" with floating "true" makes both floating; with no
							// floating attribute the licenses are named.
							boolean fltg = ((floating != null) && (floating.length > 0)) ? Boolean.valueOf(StringUtils.trimToNull(floating[Math.min(i, floating.length - 1)]) ) : false;

							UserLicense[] userLicenses = null;
							// With both counts, index 0 holds the USER license and index 1 the
							// CUSTOMER license; with one count the array has one entry; with
							// neither it stays null.
							if (maxu != null) {
								if (maxc != null) {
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
								
							// add product license
							license.addProductLicense(new ProductLicenseImpl(release, type, userLicenses));
						}

					} else if (users != null && users.length == 1) {
						// With no product types but exactly one max value, a single product
						// license with null release and type carries that user count and is set as
						// the legacy product license.
						String maxu = StringUtils.trimToNull(users[0]);
						boolean fltg = ((floating != null) && (floating.length > 0)) ? Boolean.valueOf(StringUtils.trimToNull(floating[0])) : false;
	
						license.setProductLicense(new ProductLicenseImpl(null, null, new UserLicense(UserType.USER, fltg ? LicenseKind.FLOATING : LicenseKind.NAMED, NumberUtils.toInt(maxu))));
					}
				}
			}
            
            if (license != null) {
                // The parsed code is checked by the license itself; a failed check rejects the
                // whole entry even though every field was read.
                if (!license.isValid(code)) {
                    throw new LicenseStorage.InvalidLicenseException("Invalid code");
                }
            } else {
            	throw new LicenseStorage.InvalidLicenseException("No license is available");
            }
            
            return license;
		}
			
		// Top-level attributes are appended to path directly (path + "[@hostid]"), while child
		// elements get path + "." unless path is empty, which gives keys like "feature(0)" at the
		// root.
		void writeLicense(LicenseCode license, Configuration config, String path) throws ConfigurationException {
			String expDate = LicenseStorage.getExpiringDate(license);
			
			config.setProperty(path + "[@hostid]", license.getHostId());
			config.setProperty(path + "[@companyName]", license.getCompanyName());
			config.setProperty(path + "[@expire]", expDate);
			
			config.setProperty(path + "[@generatedForRelease]", license.getGeneratedForRelease());
			config.setProperty(path + "[@generatorRelease]", license.getGeneratorRelease());
			config.setProperty(path + "[@generationTime]", license.getGenerationTime());
			config.setProperty(path + "[@generatorUser]", license.getGeneratorUser());
			
			// readLicense later parses this attribute as the hex code and passes it to isValid.
			config.setProperty(path + "[@code]", LicenseStorage.getLicenseChecksum(license));
			
			Map<String,Boolean> features = license.getFeatures();
			if (features != null && features.size() > 0) {
				int featureIdx = 0;
				// Indices follow the map's iteration order, so that order fixes the element order
				// in the output.
				for (Map.Entry<String,Boolean> feature : features.entrySet()) {
					String featureKey = "feature(" + featureIdx + ")";
					if (!StringUtils.isEmpty(path)) {
						featureKey = path + "." + featureKey;
					}
					config.setProperty(featureKey + "[@name]", feature.getKey());
					config.setProperty(featureKey + "[@value]", feature.getValue());
					++featureIdx;
				}
			}
			
			Map<String,Number> limits = license.getLimits();
			if (limits != null && limits.size() > 0) {
				int limitIdx = 0;
				for (Map.Entry<String,Number> limit : limits.entrySet()) {
					String limitKey = "constraint(" + limitIdx + ")";
					if (!StringUtils.isEmpty(path)) {
						limitKey = path + "." + limitKey;
					}
					config.setProperty(limitKey + "[@name]", limit.getKey());
					config.setProperty(limitKey + "[@value]", limit.getValue());
					++limitIdx;
				}
			}
			
			int productIdx = 0;
			for (ProductLicense product : license.getProductLicenses()) {
				String productKey = "product(" + productIdx + ")";
				if (!StringUtils.isEmpty(path)) {
					productKey = path + "." + productKey;
				}
				
				// Write type with options
				StringBuilder buf = new StringBuilder(100);
				// Each option is appended as " +option", e.g. type RM with options a and b is
				// written as "RM +a +b".
				buf.append(product.getType());
				for (String option : product.getOptions()) {
					buf.append(" +").append(option);
				}
				config.setProperty(productKey + "[@type]", buf.toString());
				// Write User license
				int userIdx = 0;
				for (UserLicense user : product.getUserLicenses()) {
					String userLicenseKey = productKey + ".user(" + userIdx + ")";
					// Enum names are written in lower case; readLicense uppercases them before
					// valueOf, so they read back as the same constants.
					config.setProperty(userLicenseKey + "[@type]", user.getType().getUser().name().toLowerCase());
					config.setProperty(userLicenseKey + "[@kind]", user.getType().getLicense().name().toLowerCase());
					config.setProperty(userLicenseKey + "[@licenses]", String.valueOf(user.getLicenses()));
					++userIdx;
				}
				++productIdx;
			}
		}
	},
	
	Binary {
        // The only key both methods use for the binary form, so Binary's writeLicense ignores the
        // path argument.
        static final String BINARY_LICENSE_ATTRIBUTE = "";
		
		LicenseCodeImpl readLicense(ReleaseId release, Configuration licenseConfig)
				throws LicenseStorage.InvalidLicenseException, ConfigurationException {
			String licenseCode = licenseConfig.getString(BINARY_LICENSE_ATTRIBUTE);
			return LicenseStorage.parseBinaryLicenseCode(release, licenseCode);
		}
			
		void writeLicense(LicenseCode license, Configuration config, String path) throws ConfigurationException {
			String binary = LicenseStorage.getBinaryLicenseCode(license);
			config.setProperty(BINARY_LICENSE_ATTRIBUTE, binary);
 		}
	};
	
	/**
	 * Logger shared by the constants; XML uses it to report unparsable expiry dates.
	 */
	private static final Logger log = Logger.getLogger(LicenseFormat.class);
	
	/**
	 * Read the LicenseCode from a config.
	 * 
	 * @param release the release
	 * @param licenseConfig the configuration with the field of a license
	 * @return the parsed license
	 */
	abstract LicenseCodeImpl readLicense(ReleaseId release, Configuration licenseConfig) 
			throws LicenseStorage.InvalidLicenseException, ConfigurationException;
	
	/**
	 * Store the given LicenseCode with the correct fields describing the values of the license.
	 * 
	 * @param license the LicenseCode object to store
	 * @param config the configuration to write to
	 * @param path the key prefix of the license in the configuration
	 */
	abstract void writeLicense(LicenseCode license, Configuration config, String path) 
			throws ConfigurationException;
}
