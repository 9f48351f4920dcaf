/*
 * Defines the read-only view of a product license: its type code, chosen options and seat counts
 * per user license type, plus keyed lookups for enabled flags, modes, numeric limits, strings and
 * dates. Each lookup family also has a map form that takes no arguments.
 */
package com.oblavel.codebeamer.license;

import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Super class for all different kind of product licenses.
 * 
 */
public interface ProductLicense {
	
	/**
	 * Product license type.
	 */
	static final String EVALUATION	= "EVAL";
	static final String ALM			= "ALM";
	static final String COLLAB		= "Collab";
	static final String RH			= "RH";
	static final String SD			= "SD";
		
	String	getType();
	List<String> getOptions();
	Set<UserLicenseType> getUserLicenseTypes();
	Collection<UserLicense> getUserLicenses();
	UserLicense getUserLicense(UserLicenseType userType);
	
	boolean isEnabled(String key);
	String	getMode(String key);
	Map<String, Boolean>	getEnabled();
	
	Number	getNumber(String key);
	Map<String, Number> getLimit();
	
	String	getString(String key);
	Map<String, String> getString();
	
	Date	getDate(String key, Date defaultDate);
}
