package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.struts.AutowiringAction;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * A class which renders and displays the user profile data.
 */
public class DisplayUserProfileAction extends AutowiringAction {
	private static final Logger logger = Logger.getLogger(DisplayUserProfileAction.class);

	private LicenseCode licenseCode;
	private UserManager userManager;
	private WikiPageManager wikiPageManager;

	/**
	 * Default constructor.
	 */
	public DisplayUserProfileAction() {
		super();
	}

	/**
	 * Renders and displays the user profile and determines the user vs admin view.
	 * 
	 * Binds several variables to the request:
	 * <ul>
	 * <li>targetUser The {@link UserDto} entity of the user whose profile is to display</li>
	 * <li>wikiHomepage The wiki home page of the displayed user</li>
	 * <li>accountRoles The roles assigned to the user in the account group</li>
	 * <li>dateExample A fixed date formatted with the displayed user's date format</li>
	 * <li>userLicenseType The license type of the displayed user</li>
	 * <li>isAnonymous True when the user is anonymous</li>
	 * <li>canModifyAccount True when the user can administer the displayed account</li>
	 * <li>canModifyAny True when the user can administer any user's account</li>
	 * <li>canViewEmail True when the user can view the user's email address</li>
	 * <li>canViewPhone True when the user can view the user's phone number</li>
	 * <li>canViewCompany True when the user can view the user's company name</li>
	 * <li>canViewAddress True when the user can view the user's postal address</li>
	 * <li>canViewSkills True when the user can view the user's skills</li>
	 * <li>canViewRole True when the user can view the user's role</li>
	 * </ul>
	 */
	@Override
	public ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		UserDto user = ControllerUtils.getCurrentUser(request);

		int userId = NumberUtils.toInt(StringUtils.trimToNull(request.getParameter("user_id")));
		// A missing or non-positive user_id shows the caller's own profile; with no current user
		// the id stays 0.
		Integer otherUserId = (userId > 0 || user == null ? Integer.valueOf(userId) : user.getId());

		logger.info("Displaying user profile of user (id: " + otherUserId + ")");

		Map<String, Object> model = buildModel(user, request, otherUserId);
		for(Map.Entry<String, Object> entry : model.entrySet()) {
			request.setAttribute(entry.getKey(), entry.getValue());
		}

		return mapping.findForward("success");
	}

	protected Map<String, Object> buildModel(UserDto user, HttpServletRequest request,
			Integer otherUserId) {
		Map<String, Object> model = new HashMap<String, Object>();

		UserDto targetUser = userManager.findById(user, otherUserId);

		// Ownership is set only when a current user exists and equals the target; an unknown
		// target is never counted as one's own.
		model.putAll(getPermissionModel(user, user != null && user.equals(targetUser)));

		// With no target user, only the permission flags go into the model.
		if (targetUser != null) {
			model.put("targetUser", targetUser);

			model.put("wikiHomepage",
				wikiPageManager.findOrCreateUserHomePage(user, targetUser, request));

			// Contains the roles marked for the user in the Account group
			model.put("accountRoles", Acl.getUserGroupRoles(targetUser, GroupDto.ACCOUNT_GROUP, false));

			// date displayed as an example of how valid date strings look
			Calendar dateExample = Calendar.getInstance();
			// Only the date fields are set, so the time of day stays the current one; only the
			// date shows in the example.
			dateExample.set (Calendar.YEAR, 1999);
			dateExample.set (Calendar.MONTH, Calendar.DECEMBER);
			dateExample.set (Calendar.DAY_OF_MONTH, 31);

			// The targetUser == null branch cannot occur inside this block, so the user's own
			// pattern is always used here.
			String dateFormatPattern = targetUser==null ? "MMM dd yyyy" : targetUser.getDateFormatPattern();
			SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatPattern, Locale.US);
			model.put("dateExample", dateFormat.format(dateExample.getTime()));

			StringBuilder userLicenseType = new StringBuilder(40);
			// The product type is shown in front of the user license type only when more than one
			// product is licensed.
			if (licenseCode.getLicensedProducts().size() > 1) {
				userLicenseType.append(licenseCode.getProductLicense(targetUser).getType()).append(" ");
			}
			userLicenseType.append(licenseCode.getUserLicense(targetUser).getType());
			model.put("userLicenseType", userLicenseType.toString());

		}

		return model;
	}

	public static Map<String, Boolean> getPermissionModel(UserDto user, boolean isOwnAccount) {
		Set<String> permissions = new HashSet<String>();
		// Collects the names of the caller's Account group permissions, e.g. "account_email_view".
		Collection<GroupRolePermissionDto> rolePermissions = Acl.getUserGroupPermissions(user, GroupDto.ACCOUNT_GROUP);
		for(GroupRolePermissionDto permission : rolePermissions) {
			PermissionDto p = Acl.findPermission(permission.getPermission().getId());
			permissions.add(p.getName());
		}

		Boolean isAnonymous = Acl.isAnonymousUser(user);
		boolean canViewAddress = permissions.contains("account_address_view");
		boolean canModifyOwn = permissions.contains("account_admin_own");
		Boolean canModifyAny = permissions.contains( "account_admin" );

		Map<String, Boolean> model = new HashMap<String, Boolean>();
		model.put("isAnonymous", isAnonymous);
		model.put("canModifyAny", canModifyAny);
		// Changing one's own account needs account_admin_own; account_admin allows changing any
		// account.
		model.put("canModifyAccount", (isOwnAccount && canModifyOwn) || canModifyAny);
		// The owner always sees their own contact details, whatever the permissions.
		model.put("canViewEmail", isOwnAccount || permissions.contains("account_email_view"));
		model.put("canViewPhone", isOwnAccount || permissions.contains("account_phone_view"));
		model.put("canViewCompany", isOwnAccount || permissions.contains("account_company_view"));
		model.put("canViewAddress", (isOwnAccount || canViewAddress));
		model.put("canViewSkills", isOwnAccount || permissions.contains("account_skills_view"));
		model.put("canViewRole", isOwnAccount || permissions.contains("account_role_view"));

		return model;
	}

	// ***************** Framework injections ***************** //
	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public void setWikiPageManager(WikiPageManager wikiPageManager) {
		this.wikiPageManager = wikiPageManager;
	}
}
