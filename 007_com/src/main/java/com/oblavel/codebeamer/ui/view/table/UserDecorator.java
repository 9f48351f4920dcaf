/*
 * Renders user table rows, returning each user property as display text that is HTML-escaped
 * except during export. License types and group memberships are loaded together for all users on
 * the current table page and cached in two maps. finish() clears those maps so the next table
 * starts empty. getLicenseType and getGroups format the cached entries as localized text. The row
 * object must be a UserDto, as every getter casts it.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.taglib.UserLink;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.displaytag.model.Row;
import org.springframework.web.util.HtmlUtils;

public class UserDecorator extends FancyDateDecorator {

	private LicenseCode licenseCode = LicenseCodeImpl.getInstance();
	private UserManager userManager = UserManager.getInstance();

	/**
	 * Per-page caches keyed by user id, filled lazily by getUserLicenses and getUserGroups.
	 */
	private Map<Integer, Map<String, UserLicenseType>> userLicenseTypes = null;
	private Map<Integer, List<UserGroup>> userGroups = null;
	
	public UserDecorator() {
		super();
	}

	public UserDecorator(HttpServletRequest request) {
		super(request);
	}

	@Override
	public void finish() {
		// Clearing here keeps cached data from one table rendering out of the next use of this
		// decorator.
		this.userLicenseTypes = null;
		this.userGroups = null;
		super.finish();
	}

	protected UserDto cast(Object object) {
		return (UserDto) object;
	}

	public UserDto getUser() {
		return cast(getCurrentRowObject());
	}

	public Map<String, UserLicenseType> getUserLicenses() {
		Map<String, UserLicenseType> result = null;

		UserDto subject = getUser();
		if (subject != null) {
			// Reducing the number of DB SELECTs!
			// When we got tableModel, it's possible to fetch the user list for the current
			// page, and cache the map.
			if (this.userLicenseTypes == null) {
				List<Row> rowsOnPage = null;

				// With a table model, one lookup covers every row on the current page, so later
				// rows are served from the map; without one, only the current user is fetched.
				if (this.tableModel != null && (rowsOnPage = this.tableModel.getRowListPage()) != null) {
					List<UserDto> usersOnPage = new ArrayList<UserDto>(rowsOnPage.size());

					for (final Row row: rowsOnPage) {
						usersOnPage.add(cast(row.getObject()));
					}

					this.userLicenseTypes = userManager.getUserLicenseTypes(usersOnPage);
				} else {
					// We got no table model: fetch only for the current user.
					this.userLicenseTypes = Collections.singletonMap(subject.getId(), userManager.getUserLicenseTypes(subject));
				}
			}
			// The map is not refilled until finish(); a user whose id is absent gets an empty map
			// rather than null.
			result = this.userLicenseTypes.get(subject.getId());
		}
		return result != null ? result : Collections.<String, UserLicenseType> emptyMap();
	}

	public List<UserGroup> getUserGroups() {
		List<UserGroup> result = null;

		UserDto subject = getUser();
		if (subject != null) {
			// Reducing the number of DB SELECTs!
			// When we got tableModel, it's possible to fetch the user list for the current
			// page, and cache the map.
			if (this.userGroups == null) {
				List<Row> rowsOnPage = null;

				// Same page-wide batching as getUserLicenses, with an empty list for users missing
				// from the cache.
				if (this.tableModel != null && (rowsOnPage = this.tableModel.getRowListPage()) != null) {
					List<UserDto> usersOnPage = new ArrayList<UserDto>(rowsOnPage.size());

					for (final Row row: rowsOnPage) {
						usersOnPage.add(cast(row.getObject()));
					}

					this.userGroups = userManager.getUsersGroups(usersOnPage);
				} else {
					// We got no table model: fetch only for the current user.
					this.userGroups = Collections.singletonMap(subject.getId(), userManager.getUserGroups(subject));
				}
			}
			result = this.userGroups.get(subject.getId());
		}
		return result != null ? result : Collections.<UserGroup> emptyList();
	}

	public String getName() {
		return getName(null);
	}

	protected String getName(String linkTarget) {
		final UserDto subject = getUser();

		// Users without a positive id are shown by plain name, with no link.
		if (subject.getId() == null || subject.getId() <= 0) {
			return getString(subject.getName());
		}

		// Exports use the alias name as plain text; otherwise an HTML user link is written, and an
		// IOException from it yields an empty string.
		if (export) {
			return userManager.getAliasName(subject);	
		}
		else {
			try {
				return UserLink.write((HttpServletRequest) getPageContext().getRequest(), linkTarget, subject);
			}
			catch (IOException e) {
				return "";
			}
		}
	}

	protected String getString(String value) {
		final boolean escape = !export;

		// Blank values become emptyString(); others are HTML-escaped unless exporting.
		return StringUtils.isBlank(value) ? emptyString() : (escape ? HtmlUtils.htmlEscape(value) : value);
	}

	public String getTitle() {
		return getString(getUser().getTitle());
	}

	public String getFirstName() {
		return getString(getUser().getFirstName());
	}

	public String getLastName() {
		return getString(getUser().getLastName());
	}

	public String getRealName() {
		return getString(getUser().getRealName());
	}

	public String getAddress() {
		return getString(getUser().getAddress());
	}

	public String getZip() {
		return getString(getUser().getZip());
	}

	public String getCity() {
		return getString(getUser().getCity());
	}

	public String getState() {
		return getString(getUser().getState());
	}

	public String getCountry() {
		return getString(userManager.getCountryName(getUser().getCountry(), getTextLocale()));
	}

	public String getLanguage() {
		return getString(userManager.getLanguageName(getUser().getLanguage(), getTextLocale()));
	}

	public String getCompany() {
		return getString(getUser().getCompany());
	}

	public String getEmail() {
		return getString(getUser().getEmail());
	}

	public String getPhone() {
		return getString(getUser().getPhone());
	}

	public String getMobile() {
		return getString(getUser().getMobile());
	}

	@Deprecated
	public String getType() {
		return getUser().getType();
	}

	@Deprecated
	public String getKind() {
		UserLicenseType kind = getUser().getKind();
		// The label is looked up as "user.licenseType.<id>", falling back to the type's toString.
		return kind != null ? getText("user.licenseType." + kind.getId(), kind.toString()) : emptyString();
	}

	public String getLicenseType() {
		Map<String, UserLicenseType> userLicenses = getUserLicenses();
		// Product names are prefixed only when more than one product is licensed; two licenses
		// then give "<product label> - <type label><br/><product label> - <type label>".
		final boolean showProductName = licenseCode.getLicensedProducts().size() > 1;

		StringBuilder buf = new StringBuilder(40);
		Iterator<Map.Entry<String, UserLicenseType>> it = userLicenses.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, UserLicenseType> userLicense = it.next();
			if (showProductName) {
				buf.append(getText("sysadmin.license.product." + userLicense.getKey(), userLicense.getKey())).append(" - ");
			}
			buf.append(
					getText("user.licenseType." + userLicense.getValue().getId(), userLicense.getValue().name())
			);
			if (it.hasNext()) {
				buf.append("<br/>");
			}
		}
		return buf.toString();
	}

	public String getGroups() {
		String result = emptyString();
		List<UserGroup> groups = getUserGroups();
		if (groups != null && groups.size() > 0) {
			// Several groups are localized via "group.<name>.label", sorted with the text locale's
			// collator and joined by ", "; a single group skips sorting.
			if (groups.size() > 1) {
				List<String> groupNames = new ArrayList<String>(groups.size());
				for (UserGroup group : groups) {
					groupNames.add(getText("group." + group.getName() + ".label", group.getName()));
				}
				Collections.sort(groupNames, Collator.getInstance(getTextLocale()));
				result = StringUtils.join(groupNames, ", ");
			} else {
				UserGroup group = groups.get(0);
				result = getText("group." + group.getName() + ".label", group.getName());
			}
		}
		return result;
	}

	public String getStatus() {
		String status = getUser().getStatus();
		// Status is localized via "user.<status>" before escaping; a null status gives
		// emptyString().
		return getString(status != null ? getText("user." + status, status) : null);
	}

	public Object getLastLogin() {
		return formatDate(getUser().getLastLogin());
	}

	public Object getRegistryDate() {
		return formatDate(getUser().getRegistryDate());
	}
	
	public Date getAccountExpiry() {
		Date d = UserSettingSupport.getExpiryDate(getUser(), null);
		return d;
	}
	public Object getAccountExpiryString() {
		Date d=getAccountExpiry();
		return formatDate(d);	
	}
}
