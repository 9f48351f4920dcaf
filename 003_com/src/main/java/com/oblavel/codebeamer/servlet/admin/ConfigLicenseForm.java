/*
 * Struts form for entering a license. reset fills the option lists for host ids, product names,
 * per-product options and additional products, and on non-POST requests it prefills the fields
 * from the installed license. validate rebuilds a LicenseCodeImpl from the submitted expiry date,
 * host id and up to two product slots, then checks the hex checksum against it. On success it
 * installs the license in the LicenseCodeImpl singleton and saves the configuration. The field
 * names of each slot are the userLicenseFields values with 1 or 2 appended, and
 * checkLicenseWithHostIds relies on the availableHostIds that reset stores.
 */
package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.license.LicenseType;
import com.oblavel.codebeamer.license.LicenseUsers;
import com.oblavel.codebeamer.license.ProductLicense;
import com.oblavel.codebeamer.license.ProductLicenseImpl;
import com.oblavel.codebeamer.license.UserLicense;
import com.oblavel.codebeamer.persistence.dto.base.LicenseKind;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.struts.DynaTrimValidatorForm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class ConfigLicenseForm extends DynaTrimValidatorForm  {
	private static final Logger log = Logger.getLogger(ConfigLicenseForm.class);
	private static final String DATE_FORMAT = "MMM-dd-yyyy";

	/**
	 * Insertion order fixes the order in which the user-license fields are read in validate and
	 * filled in reset.
	 */
	private static final Map<UserLicenseType, String> userLicenseFields = new LinkedHashMap<UserLicenseType, String>(8);
	static {
		userLicenseFields.put(UserLicenseType.USER_WITH_FLOATING_LICENSE, "floatUser");
		userLicenseFields.put(UserLicenseType.USER_WITH_NAMED_LICENSE, 	  "namedUser");
		userLicenseFields.put(UserLicenseType.CUSTOMER_WITH_FLOATING_LICENSE, "floatCust");
		userLicenseFields.put(UserLicenseType.CUSTOMER_WITH_NAMED_LICENSE,    "namedCust");
	}

	public Date getDate() {
		// Spaces become dashes, so input like Jan 05 2030 parses as Jan-05-2030 under the
		// MMM-dd-yyyy pattern with English month names.
		String dt = getString("date").replace(' ', '-');
		Date dat = null;
		try {
			SimpleDateFormat dateParser = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
			dat = dateParser.parse(dt);
			log.debug("Date: " + dat);
		} catch (ParseException e) {
			log.warn("Couldn't parse <" + dt + ">; " + e.getMessage());
		}

		if (dat == null) {
			log.error("Invalid date: <" + dt + ">");
		}
		else if (dat.before(new Date())) {
			log.error("Invalid date: <" + dat + "> <" + dt + ">");
			dat = null;
		}
		return dat;
	}


	@Override
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest req) {

		// Declarative validation runs first, and only when it reports nothing are the
		// license-specific checks done.
		ActionErrors errors = super.validate(mapping, req);
		if(errors==null) errors = new ActionErrors();
		 if (!errors.isEmpty()) {
			return errors;
		}

		LicenseCode installed = LicenseCodeImpl.getInstance();
		// Without the customLicense feature an error is recorded, but the remaining checks still
		// run.
		if (!installed.isEnabled("customLicense")) {
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("errors.invalid.license.code"));
		}

		Date expiringDate = getDate();
		if (expiringDate == null) {
			errors.add("date", new ActionMessage("errors.invalid.date"));
	    	return errors;
		}

		String code = getString("code");
		long hexcode = -1;
	    try {
	    	// The code is read as hexadecimal, so 1A3F gives 6719; anything Long.parseLong rejects
	    	// ends validation with a code error.
	    	hexcode = Long.parseLong(code, 16);
	    } catch (Exception ex) {
			errors.add("code", new ActionMessage("errors.invalid.license.code"));
	    	return errors;
	    }

	    LicenseCodeImpl license = new LicenseCodeImpl();
	    license.setExpiringDate(expiringDate);
	    license.setHostId(getString("hostid"));
	    // Slot i reads productI, optionsI (comma separated) and one count field per user-license
	    // type, such as floatUser1; a blank product skips the slot.
	    for (int i = 1; i<=2; ++i) {
	    	String product = getString("product"+i);
		    if (StringUtils.isNotBlank(product)) {
		    	String[] options = StringUtils.split(getString("options"+i), ',');
		    	List<UserLicense> users = new ArrayList<UserLicense>(userLicenseFields.size());
				for (Map.Entry<UserLicenseType, String> field : userLicenseFields.entrySet()) {
					String numString = StringUtils.trimToNull(getString(field.getValue()+i));
					if (numString != null) {
						try {
							int licenses = Integer.parseInt(numString);
							// Zero or negative counts are left out, and a non-integer count
							// records an error on that field while the slot is still added.
							if (licenses > 0) {
								users.add(new UserLicense(field.getKey(), licenses));
							}
						} catch (NumberFormatException ex) {
							errors.add(field.getValue()+i, new ActionMessage("errors.integer", "Licenses"));
						}
					}
				}

		    	license.addProductLicense(new ProductLicenseImpl(product,
		    			(options != null ? Arrays.asList(options) : null),
		    			users.toArray(new UserLicense[users.size()])));
		    }
	    }

	    // The checksum is tried first with the typed host id, then with each offered host id in
	    // turn; the id that matched stays set on the license that gets installed.
	    boolean codeOk = license.isValid(hexcode);
	    if (!codeOk) {
	    	codeOk = checkLicenseWithHostIds(license, hexcode);
	    }

	    if (!codeOk) {
			errors.add("code", new ActionMessage("errors.invalid.license.code"));
	    } else {
	    	// Installs the new license in the shared instance before persisting; any exception is
	    	// logged and reported as a global I/O message.
	    	try {
	    		((LicenseCodeImpl)LicenseCodeImpl.getInstance()).setLicenseCode(license);
	    		Config.save();
			} catch (Exception e) {
	            log.error( "Exception", e);
				errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage("error.io", e.getMessage()));
			}
	    }

        return errors;
	}

	private boolean checkLicenseWithHostIds(LicenseCodeImpl license, long code) {
		String[] hosts = (String[])get("availableHostIds");
		for (int i=0; i<hosts.length; ++i) {
			license.setHostId(hosts[i]);
			if (license.isValid(code)) {
				return true;
			}
		}
		return false;
	}


	public String[] getProductOptions(String product) {
		String[] options = null;
		// Falls back to an empty array when reset has not stored the map or when the product has
		// no entry.
		Map<String, String[]> productOptions = (Map)get("productOptions");
		if (productOptions != null) {
			options = productOptions.get(product);
		}
		return (options != null ? options : new String[0] );
	}

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest req) {
	    super.reset(mapping, req);

		LicenseCode license = LicenseCodeImpl.getInstance();

		// options for Host-ids
		String physicalHostId = license.getPhysicalHostId();
		req.setAttribute("physicalHostId", physicalHostId);
		// The host-id choices are the machine's physical id and the literal EVAL, and
		// checkLicenseWithHostIds tries them in this order.
		String[] availableHostIds = { physicalHostId,  "EVAL"};
		set("availableHostIds", availableHostIds);

		// options for Product-names
		Map<String, LicenseType> licenseTypes = LicenseType.getDefinedTypes();
		Set<String> products = licenseTypes.keySet();
		set("products", products.toArray(new String[products.size()]));

		// options for Product-options
		Map<String, String[]> productOptions = new HashMap<String, String[]>(licenseTypes.size());
		for (Map.Entry<String, LicenseType> licenseType : licenseTypes.entrySet()) {
			Set<String> optNames = licenseType.getValue().getOptions().keySet();
			String[] options = optNames.toArray(new String[optNames.size()]);
			productOptions.put(licenseType.getKey(), options);
		}
		set("productOptions", productOptions);

		// options for additional products
		List<String> secondaryTypes = new ArrayList<String>(products);
		// A leading empty entry lets the additional-product choice be left blank.
		secondaryTypes.add(0, "");
		set("additional", secondaryTypes.toArray(new String[secondaryTypes.size()]));

		// Prefill happens only on non-POST requests, so a submitted form keeps the values the user
		// entered.
		if (!"POST".equalsIgnoreCase(req.getMethod())) {
	    	Date dt = license.getExpiringDate();
	    	if (dt != null) {
				FastDateFormat dateParser = FastDateFormat.getInstance(DATE_FORMAT);
	    		set("date", dateParser.format(dt));
	    		// The stored checksum is shown as upper-case hex, the base validate parses, so
	    		// 6719 becomes 1A3F; zero or less leaves the code field unset.
	    		long expcode = license.getCheckSum();
	    		if (expcode > 0) {
	    			set("code", Long.toHexString(expcode).toUpperCase());
	    		}
	    	}
	    	set("hostid", license.getHostId());

	    	int i = 1;
	    	Map<String, LicenseUsers> users = license.getLicensedUsers();
	    	Collection<ProductLicense> parts = license.getProductLicenses();
	    	// At most two product licenses are shown, and i ends one past the last filled slot so
	    	// the loop below blanks the rest.
	    	for (Iterator<ProductLicense> it = parts.iterator();
					i <= 2 && it.hasNext(); ++i) {
	    		ProductLicense part = it.next();
	    		LicenseUsers inUse = users.get(part.getType());

	    		set("product"+i, part.getType());
	    		set("options"+i, part.getString("options"));
				for (Map.Entry<UserLicenseType, String> field : userLicenseFields.entrySet()) {
					UserLicense user = part.getUserLicense(field.getKey());
					int used = inUse.getUsedLicenses(field.getKey());
					set(field.getValue()+i, Integer.toString(user != null ? user.getLicenses() : 0));
					// Named license types are labelled with the count in use and the others with
					// the pool figure, for example Used: 3 or Pool: 3.
					if (field.getKey().getLicense() == LicenseKind.NAMED) {
						req.setAttribute(field.getValue()+"_inuse"+i, "Used: "+used);
					} else {
						req.setAttribute(field.getValue()+"_inuse"+i, "Pool: "+used);
					}
				}
	    	}
	    	for (; i<=2; ++i) {
	    		set("product"+i, "");
	    		set("options"+i, "");
	    		for (String field : userLicenseFields.values()) {
		    		set(field+i, "");
		    		req.setAttribute(field+"_inuse"+i, "");
	    		}
	    	}
		}
	}

}
