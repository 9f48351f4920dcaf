/*
 * Shows a user's profile page as a Struts action. doExecute picks the target user id and builds a
 * model with buildModel. It copies every model entry into request attributes of the same name and
 * forwards to "success". buildModel loads the target user and adds the display values for the
 * page: wiki homepage, account roles, a sample date, license type, and time zone, country and
 * language names. The permission flags come from getPermissionModel, which works from the viewing
 * user's account group permissions. The license code, user manager and wiki page manager are set
 * through the setters at the end.
 */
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
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.context.MessageSource;

public class DisplayUserProfileAction extends AutowiringAction {

    private static final Logger logger = Logger.getLogger(DisplayUserProfileAction.class);

    private LicenseCode licenseCode;
    private UserManager userManager;

    private WikiPageManager wikiPageManager;

    @Override
    public ActionForward doExecute(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
            final HttpServletResponse response) {
        final UserDto user = ControllerUtils.getCurrentUser(request);
        
        // NumberUtils.toInt gives 0 for a missing or non-numeric user_id, so any value of 0 or
        // less falls back to the current user's id. With no current user, the value stays as
        // parsed, for example 0.
        final int userId = NumberUtils.toInt(StringUtils.trimToNull(request.getParameter("user_id")));
        // without a valid user_id parameter, show the current user's profile
        final Integer otherUserId = userId <= 0 && user != null ? user.getId() : Integer.valueOf(userId);

        logger.info("Displaying user profile of user (id: " + otherUserId + ")");
        
        final Map<String, Object> model = buildModel(user, request, otherUserId);
        // The view reads each model entry as a request attribute under the same key.
        for (final Map.Entry<String, Object> entry : model.entrySet()) {
            request.setAttribute(entry.getKey(), entry.getValue());
        }

        final ActionForward forward = mapping.findForward("success");
        return forward;
    }

    protected Map<String, Object> buildModel(final UserDto user, HttpServletRequest request, final Integer otherUserId) {
        final Map<String, Object> model = new HashMap<String, Object>();
        // The viewing user is passed along with the id. If no user comes back, the model holds
        // only the permission flags.
        final UserDto targetUser = userManager.findById(user, otherUserId);
        
        // Flags are computed for the viewer, not the target. They treat the page as the viewer's
        // own account only when the viewer is present and equals the loaded target.
        model.putAll(getPermissionModel(user, user != null && user.equals(targetUser)));
        if (targetUser != null) {
            model.put("targetUser", targetUser);
            
            model.put("wikiHomepage", wikiPageManager.findOrCreateUserHomePage(user, targetUser, request));
            model.put("accountRoles", Acl.getUserGroupRoles(targetUser, GroupDto.ACCOUNT_GROUP, false));
            
            // The request locale is kept only when the message source's "language" text for that
            // locale matches the locale's language code. For example, a "de" locale survives only
            // if "language" resolves to "de". Otherwise locale becomes null and the formatting
            // below uses Locale.US.
            Locale locale = request.getLocale();
            if (locale != null) {
            	MessageSource texts = ControllerUtils.getMessageSource(request);
            	if (texts == null || !StringUtils.equals(locale.getLanguage(), 
            			texts.getMessage("language", null, null, locale))) {
            		locale = null;
            	}
            }
            
            final String dateFormatPattern = targetUser == null ? "MMM dd yyyy" : targetUser.getDateFormatPattern();
            final FastDateFormat dateFormat = FastDateFormat.getInstance(dateFormatPattern, locale != null ? locale : Locale.US);
            // Calendar months start at 0, so month 11 is December and the sample is 31 December
            // 1999. The other fields keep the current time. It is formatted with the target user's
            // pattern to show how their dates look.
            final Calendar dateExample = Calendar.getInstance();
            dateExample.set(Calendar.YEAR, 1999);
            dateExample.set(Calendar.MONTH, 11);
            dateExample.set(Calendar.DAY_OF_MONTH, 31);
            model.put("dateExample", dateFormat.format(dateExample));
            
            final StringBuilder userLicenseType = new StringBuilder(40);
            // The product license type is prefixed only when more than one product is licensed.
            // Otherwise the text is just the user license type.
            if (licenseCode.getLicensedProducts().size() > 1) {
            	userLicenseType.append(licenseCode.getProductLicense(targetUser).getType()).append(" ");
            }
            userLicenseType.append(licenseCode.getUserLicense(targetUser).getType());
            model.put("userLicenseType", userLicenseType.toString());
            // The time zone, country and language names are rendered in the checked locale, or in
            // Locale.US when it was rejected.
            model.put("userTimezoneName", targetUser.getTimeZone().getDisplayName(locale != null ? locale : Locale.US));
            model.put("userCountryName", userManager.getCountryName(targetUser.getCountry(), locale != null ? locale : Locale.US));
            model.put("userLanguageName", userManager.getLanguageName(targetUser.getLanguage(), locale != null ? locale : Locale.US));
        }
        return model;
    }

    /**
     * Permission names are resolved by id through Acl.findPermission. canModifyAccount is true for
     * account_admin, or for account_admin_own on one's own account. Every view flag is true on
     * one's own account whatever permissions are held.
     */
    public static Map<String, Boolean> getPermissionModel(final UserDto user, final boolean isOwnAccount) {
    	final Set<String> permissions = new HashSet<String>();
    	
    	final Collection<GroupRolePermissionDto> accountPermissions = Acl.getUserGroupPermissions(user, GroupDto.ACCOUNT_GROUP);
    	for (final GroupRolePermissionDto permission : accountPermissions) {
    		final PermissionDto p = Acl.findPermission(permission.getPermission().getId());
    		permissions.add(p.getName());
    	}
    	
        Boolean isAnonymous = Acl.isAnonymousUser(user);
        final boolean canViewAddress = permissions.contains("account_address_view");
        final boolean canModifyOwn = permissions.contains("account_admin_own");
        final Boolean canModifyAny = permissions.contains("account_admin");
        
        final Map<String,Boolean> model = new HashMap<String,Boolean>();
        model.put("isAnonymous", isAnonymous);
        model.put("canModifyAny", canModifyAny);
        model.put("canModifyAccount", isOwnAccount && canModifyOwn || canModifyAny);
        model.put("canViewEmail", isOwnAccount || permissions.contains("account_email_view"));
        model.put("canViewPhone", isOwnAccount || permissions.contains("account_phone_view"));
        model.put("canViewCompany", isOwnAccount || permissions.contains("account_company_view"));
        model.put("canViewAddress", isOwnAccount || canViewAddress);
        model.put("canViewSkills", isOwnAccount || permissions.contains("account_skills_view"));
        model.put("canViewRole", isOwnAccount || permissions.contains("account_role_view"));
        return model;
    }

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
