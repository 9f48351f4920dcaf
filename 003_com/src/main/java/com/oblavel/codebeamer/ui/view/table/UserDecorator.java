package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.license.ProductLicense;
import com.oblavel.codebeamer.license.UserLicense;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.UserLink;

import java.io.IOException;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Decorator to display the users.
 */
public class UserDecorator extends FancyDateDecorator {

	/**
	 * Both singletons are fetched once per decorator instance.
	 */
	private LicenseCode licenseCode = LicenseCodeImpl.getInstance();
	private UserManager userManager = UserManager.getInstance();

	/**
	 * Create a UserDecorator without a HTTP request.
	 */
	public UserDecorator() {
	}
	
	/**
	 * Create a UserDecorator with a HTTP request.
	 * @param request the user's request that can be used for i18n.
	 */
	public UserDecorator(HttpServletRequest request) {
		super(request);
	}

	/**
	 * Get the actual User for which the decorator is being used.
	 *
	 * @return the actual user.
	 */
	public UserDto getUser() {
		// Every row of the table must be a UserDto, or this cast fails.
		return (UserDto) getCurrentRowObject();
	}

	/**
	 * Get the name of the user.
	 * 
	 * @return the name
	 */
	public String getName()
	{
		UserDto subject = getUser();
		// Only users with a positive id get a link or alias. Others show their plain name, or "--"
		// when it is blank. subject must not be null.
		if (subject.getId() != null && subject.getId().intValue() > 0) {
			// In export mode the alias name is returned instead of HTML link markup.
			if (export) {
				return userManager.getAliasName(subject);
			} else {
				StringWriter writer = new StringWriter();
		    	// An IOException is ignored, and whatever was written before it is returned,
		    	// possibly an empty string.
		    	try {
					UserLink.write((HttpServletRequest)getPageContext().getRequest(), null, subject, writer);
				} catch (IOException e) {
					// ignore
				}
		    	return writer.toString();
			}
		}

		return getString(subject.getName());
	}
	
	/**
	 * Format the empty string.
	 * @param s the text to check
	 * @return '--' for empty Strings
	 */
	protected String getString(String s) {
		// Null, empty and whitespace-only strings all become "--".
		return StringUtils.isBlank(s) ? "--" : s;
	}

	/**
	 * Get the title of the user.
	 * @return the title
	 */
	public String getTitle() {
		return getString(getUser().getTitle());
	}

	/**
	 * Get the first name of the user.
	 * @return the first name
	 */
	public String getFirstName() {
		return getString(getUser().getFirstName());
	}

	/**
	 * Get the last name of the user.
	 * @return the last name
	 */
	public String getLastName() {
		return getString(getUser().getLastName());
	}

	/**
	 * Get the real name of the user.
	 * @return the real name
	 */
	public String getRealName() {
		return getString(getUser().getRealName());
	}

	/** Get the address of the user.
	 * @return the address
	 */
	public String getAddress() {
		return getString(getUser().getAddress());
	}

	/**
	 * Get the user's ZIP.
	 * @return the ZIP
	 */
	public String getZip() {
		return getString(getUser().getZip());
	}

	/**
	 * Get the city of the user.
	 * @return the city
	 */
	public String getCity() {
		return getString(getUser().getCity());
	}

	/**
	 * Get the state of the user.
	 * @return the state
	 */
	public String getState() {
		return getString(getUser().getState());
	}

	/**
	 * Get the user's country.
	 * @return the country
	 */
	public String getCountry() {
		return getString(getUser().getCountry());
	}

	/**
	 * Get the user's company.
	 * @return the company
	 */
	public String getCompany() {
		return getString(getUser().getCompany());
	}

	/**
	 * Get the e-mail address of the user.
	 * @return the email address
	 */
	public String getEmail() {
		return getString(getUser().getEmail());
	}

	/**
	 * Get the user's phone.
	 * @return the phone
	 */
	public String getPhone() {
		return getString(getUser().getPhone());
	}

	/**
	 * Get the mobile of the user.
	 * @return the mobile
	 */
	public String getMobile() {
		return getString(getUser().getMobile());
	}

	/**
	 * Get the type of the user.
	 * @return the type
	 */
	public String getType() {
		ProductLicense license = licenseCode.getProductLicense(getUser());
		
		// "--" when the user has no product license, matching the placeholder from getString.
		return license == null ? "--" : license.getType();
	}

	/**
	 * Get the kind of the user.
	 * @return the kind
	 */
	public String getKind() {
		UserLicense license = licenseCode.getUserLicense(getUser());
		return license == null ? "--" : license.getType().toString(); 
	}

	/**
	 * Get the status of the user.
	 * @return the status
	 */
	public String getStatus() {
		return getString(getUser().getStatus());
	}

	/**
	 * Get when the user last login.
	 * @return the last login date
	 */
	public Object getLastLogin() {
		return formatDate(getUser().getLastLogin());
	}

	/**
	 * Get when the user registered at this site.
	 *  
	 * @return when the user registered
	 */
	public Object getRegistryDate() {
		return formatDate(getUser().getRegistryDate());
	}
}
