package com.oblavel.codebeamer.controller;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.saas.SaasCommand;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.event.impl.DefaultUserListener;
import com.oblavel.codebeamer.ldap.LdapManager;
import com.oblavel.codebeamer.license.LicenseUsers;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.NavigationHistoryDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.LicenseKind;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.utils.LazyList;
import com.oblavel.codebeamer.utils.URLCoder;

import info.bliki.commons.validator.routines.EmailValidator;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import org.apache.commons.collections.FactoryUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ProjectController extends AbstractJsonController {

    public static final Logger logger = Logger.getLogger(ProjectController.class);

    @Autowired
    private ProjectManager projectManager;

    @Autowired
    private UserManager userManager;

    @Autowired
    private UserDao userDao;

    @Autowired
    protected LdapManager ldapManager;


    /**
     * The invite list starts with 7 blank rows so the form can show that many inputs, and the lazy
     * list creates more rows when a higher index is bound.
     */
    public static class AddMembersCommand {
        private List<SaasCommand> inviteUsers = new LazyList(new ArrayList<SaasCommand>(7), FactoryUtils.instantiateFactory(SaasCommand.class));
        private String comment = "";

        public AddMembersCommand() {
            int size = 7;
            while(inviteUsers.size() < size) {
                inviteUsers.add(new SaasCommand());
            }
        }

        public List<SaasCommand> getInviteUsers() {
            return inviteUsers;
        }

        public void setInviteUsers(List<SaasCommand> inviteUsers) {
            this.inviteUsers = inviteUsers;
        }

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        @Override
        public String toString() {
            return new ReflectionToStringBuilder(this).toString();
        }
    }

    @RequestMapping(value = "/ajax/proj/ldapMembers.spr", method = RequestMethod.POST)
    public String findLdapUsers(HttpServletRequest request, Model model, Locale locale, @RequestParam(value="filterParam", required=true) String filterParam) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        model.addAttribute("user", user);
        model.addAttribute("locale", locale);

        model.addAttribute("ldapUsers", ldapManager.findUsers(filterParam));
        pupulateLdapProperties(model, request);

        return "/admin/project/ldapMembers.jsp";
    }

    @RequestMapping(value = "/proj/addLdapMembers.spr", method = RequestMethod.POST)
    public String addLdapMembers(HttpServletRequest request, Model model, @ModelAttribute("selectedLdapUsersModel") AddLdapMembersCommand ldapUserSelection, Locale locale) throws AccessRightsException {
        model.addAttribute("selectedTabId", "inviteLdapMembers");

        model.addAttribute("notificationComment", ldapUserSelection.getNotificationComment());
        model.addAttribute("notificationEnabled", ldapUserSelection.getNotificationEnabled());
        UserDto user = ControllerUtils.getCurrentUser(request);
        EntityCache cache = EntityCache.getInstance(user);
        ProjectDto project = cache.getProject(ldapUserSelection.getProjectId());
        // A missing, disabled, closed or deleted project is rejected before any account is created
        // or any license is counted.
        if (project == null || Boolean.TRUE.equals(project.isDisabled()) || project.isClosed() || project.isDeleted()) {
            model.addAttribute("ldapErrorMessage", projectManager.getText(request, "error.project.closed", null));
            return showNewMembers(request, ldapUserSelection.getProjectId(), null, null, ldapUserSelection.getReferer(), null, new AddMembersCommand(), model);
        }
        if (ldapUserSelection.getRoleId() == null || ldapUserSelection.getRoleId().isEmpty()) {
            model.addAttribute("ldapErrorMessage", projectManager.getText(request, "proj.member.roles.required", "You must at least select one role!"));
            return showNewMembers(request, ldapUserSelection.getProjectId(), null, null, ldapUserSelection.getReferer(), null, new AddMembersCommand(), model);
        }
        populateSelectedRoles(ldapUserSelection.getRoleId(), model);

        if (ldapUserSelection.getUserSelected() == null || ldapUserSelection.getUserSelected().isEmpty()) {
            model.addAttribute("ldapErrorMessage", projectManager.getText(request, "project.members.required", "There must be at least one project member selected"));
            return showNewMembers(request, ldapUserSelection.getProjectId(), null, null, ldapUserSelection.getReferer(), null, new AddMembersCommand(), model);
        }

        //check for insufficient licenses
        int newUserCount = 0;
        // Only names with no existing account count against the licenses, because users that
        // already exist do not take up a new named license.
        for (String username : ldapUserSelection.getUserSelected()) {
            UserDto existing = userDao.findByName(username);
            if (existing == null) {
                newUserCount++;
            }
        }
        int availableNamedLicenseNumber = getAvailableNamedLicenseNumber(request);
        // A non-positive result means no limit is enforced here: -1 comes back when any license is
        // floating, and 0 also skips the check. Example: 3 new names with 2 named licenses left
        // rejects the whole batch before any account is created.
        if (availableNamedLicenseNumber > 0 && newUserCount > availableNamedLicenseNumber) {
            model.addAttribute("ldapErrorMessage", projectManager.getText(request, "project.newMember.invite.licaense.error", null, newUserCount, availableNamedLicenseNumber));
            return showNewMembers(request, ldapUserSelection.getProjectId(), null, null, ldapUserSelection.getReferer(), null, new AddMembersCommand(), model);
        }

        // The same role list is given to every user created here, and the roles are set in one
        // call for all of them.
        List<UserDto> users = ldapManager.createUsers(request, ldapUserSelection.getProjectId(), ldapUserSelection.getUserSelected());
        boolean sendNotification = ldapUserSelection.getNotificationEnabled() == null ? false : ldapUserSelection.getNotificationEnabled();
        Map<Principal, List<Integer>> membersAndRoles = new HashMap<Principal, List<Integer>>(20);
        for (UserDto userDto : users) {
            membersAndRoles.put(userDto, ldapUserSelection.getRoleId());
        }
        try {
            projectManager.setProjectMemberRoles(user, project, membersAndRoles, new ActionData(null, null, request));
            if(sendNotification) {
                for (UserDto userDto : users) {
                    sendNotificationEmail(request, null, userDto, project, user, ldapUserSelection.getNotificationComment());
                }
            }
        } catch(Exception ex) {
            // Some exceptions carry no message, so the exception's own text is shown instead of an
            // empty error.
            model.addAttribute("ldapErrorMessage", StringUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage());
            return showNewMembers(request, ldapUserSelection.getProjectId(), null, null, ldapUserSelection.getReferer(), null, new AddMembersCommand(), model);
        }

        // The referer is URL-encoded because it is appended as a query parameter value, and a
        // blank referer yields an empty target.
        return "/menu/closeInlinePopup.jsp?targetURL=" + (StringUtils.isNotBlank(ldapUserSelection.getReferer()) ? URLCoder.encode(ldapUserSelection.getReferer()) : "");
    }

    /**
     * Nothing is added to the model when there are no roles, so the view must allow
     * "selectedRoles" to be missing.
     */
    private void populateSelectedRoles(Collection<Integer> roleIds, Model model) {
        if(roleIds != null && roleIds.size() > 0) {
            Map<Integer, Boolean> selectedRoles = new HashMap<Integer, Boolean>(roleIds.size());
            for (Integer role : roleIds) {
                selectedRoles.put(role, Boolean.TRUE);
            }
            model.addAttribute("selectedRoles", selectedRoles);
        }
    }

    @RequestMapping(value = "/proj/inviteViaEmail.spr", method = RequestMethod.POST)
    public String inviteViaEmail(HttpServletRequest request, Model model, @ModelAttribute("selectedEmailUsers") InviteViaEmailCommand inviteViaEmailCommand, Locale locale) throws AccessRightsException {
        model.addAttribute("selectedTabId", "inviteEmailMembers");
        model.addAttribute("emailComment", inviteViaEmailCommand.getEmailComment());
        UserDto user = ControllerUtils.getCurrentUser(request);
        ProjectDto project = projectManager.findById(user, inviteViaEmailCommand.getProjectId());

        if (project == null || Boolean.TRUE.equals(project.isDisabled()) || project.isClosed() || project.isDeleted()) {
            model.addAttribute("emailErrorMessage", projectManager.getText(request, "error.project.closed", null));
            return showNewMembers(request, inviteViaEmailCommand.getProjectId(), null, null, inviteViaEmailCommand.getReferer(), null, new AddMembersCommand(), model);
        }

        if (inviteViaEmailCommand.getRoleId() == null || inviteViaEmailCommand.getRoleId().isEmpty()) {
            model.addAttribute("emailErrorMessage", projectManager.getText(request, "proj.member.roles.required", "You must at least select one role!"));
            return showNewMembers(request, inviteViaEmailCommand.getProjectId(), null, null, inviteViaEmailCommand.getReferer(), null, new AddMembersCommand(), model);
        }
        populateSelectedRoles(inviteViaEmailCommand.getRoleId(), model);

        Map<String, String> emailErrors = new HashMap<String, String>();
        model.addAttribute("emailErrors", emailErrors);
        String[] userEmails = StringUtils.split(inviteViaEmailCommand.getAddedEmails() == null ? "" : inviteViaEmailCommand.getAddedEmails(), ",");

        List<String> validEmails = new ArrayList<String>(Arrays.asList(userEmails));

        Iterator<String> iterator = validEmails.iterator();
        boolean allEmailsAreValid = true;
        while (iterator.hasNext()) {
            String email = iterator.next();
            // Blank entries such as a lone space between commas are dropped silently rather than
            // reported as invalid.
            if (StringUtils.isBlank(email)) {
                iterator.remove();
            } else if (!EmailValidator.getInstance().isValid(email)) {
                emailErrors.put(email, projectManager.getText(request, "project.newMember.invite.email.error", null));
                allEmailsAreValid = false;
            }
        }
        model.addAttribute("userEmails", validEmails);

        // The empty check comes before the validity check, so a request with only blank entries
        // reports "no address" rather than "invalid address".
        if(validEmails.size() == 0) {
            model.addAttribute("emailErrorMessage", projectManager.getText(request, "project.newMember.invite.email.empty", "There must be at least one email address added!"));
            return showNewMembers(request, inviteViaEmailCommand.getProjectId(), null, null, inviteViaEmailCommand.getReferer(), null, new AddMembersCommand(), model);
        } else if(!allEmailsAreValid) {
            model.addAttribute("emailErrorMessage", projectManager.getText(request, "project.newMember.invite.emails.error", null));
            return showNewMembers(request, inviteViaEmailCommand.getProjectId(), null, null, inviteViaEmailCommand.getReferer(), null, new AddMembersCommand(), model);
        } else {
            logger.info("inviting users via email: " + inviteViaEmailCommand.getAddedEmails());
        }

        List<UserDto> users = new ArrayList<UserDto>();

        ActionData actionData = new ActionData<>(null);
        // These options let the inviting user create accounts without user-admin permission and
        // keep the account creation from sending its own mail, since the invitation mail is sent
        // separately below.
        actionData.setData(EnumSet.of(UserManager.Option.DontCheckUserAdminPermission, UserManager.Option.DontSendEmails));

        //check if user or users with provided emails already exist
        Iterator<String> emailIterator = validEmails.iterator();
        while(emailIterator.hasNext()) {
            String email = emailIterator.next();
            List<UserDto> activeUsersByEmail = userManager.findActiveUsersByEmail(email);
            // When several active accounts share an address, only the first one found is added to
            // the project.
            if(activeUsersByEmail.size() > 0) {
                users.add(activeUsersByEmail.get(0));
                // Addresses that matched an existing account are removed here so the loop below
                // creates accounts only for the rest.
                emailIterator.remove();
            }
        }

        //check for insufficient licenses, and create users if all fit in the little space left
        int availableNamedLicenseNumber = getAvailableNamedLicenseNumber(request);
        // This runs after users with an active account have been removed from the list, so only
        // addresses that will get a new account count against the remaining licenses.
        if (availableNamedLicenseNumber > 0 && validEmails.size() > availableNamedLicenseNumber) {
            model.addAttribute("emailErrorMessage", projectManager.getText(request, "project.newMember.invite.licaense.error", null, validEmails.size(), availableNamedLicenseNumber));
            return showNewMembers(request, inviteViaEmailCommand.getProjectId(), null, null, inviteViaEmailCommand.getReferer(), null, new AddMembersCommand(), model);
        }

        // A failure for one address is logged and skipped, so the other addresses still get
        // accounts and the project membership step still runs for whoever was created.
        for (String userEmail : validEmails) {
            try {
                UserDto emailUser = new UserDto();
                emailUser.setName(userEmail);
                emailUser.setEmail(userEmail);
                // New accounts start in the "inactivation" status and only get an invitation with
                // an activation link.
                emailUser.setStatus("inactivation");
                userManager.create(user, emailUser, null, null, actionData);
                users.add(emailUser);
                sendInvitationEmail(request, emailUser, project, user, inviteViaEmailCommand.getEmailComment());
                logger.info("Account <" + emailUser + "> created!");

            } catch(Exception ex) {
                logger.warn("Account cannot be created for email: <" + userEmail + ">!", ex);
            }
        }

        Map<UserDto, List<Integer>> membersAndRoles = new HashMap<UserDto, List<Integer>>(20);
        for (UserDto userDto : users) {
            membersAndRoles.put(userDto, inviteViaEmailCommand.getRoleId());
        }
        try {
            projectManager.setProjectMemberRoles(user, project, membersAndRoles, new ActionData(null, null, request));
        } catch(Exception ex) {
            model.addAttribute("emailErrorMessage", StringUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage());
            return showNewMembers(request, inviteViaEmailCommand.getProjectId(), null, null, inviteViaEmailCommand.getReferer(), null, new AddMembersCommand(), model);
        }

        return "/menu/closeInlinePopup.jsp?targetURL=" + (StringUtils.isNotBlank(inviteViaEmailCommand.getReferer()) ? URLCoder.encode(inviteViaEmailCommand.getReferer()) : "");
    }

    public void sendInvitationEmail(HttpServletRequest request, UserDto user, ProjectDto project, UserDto invitingUser, String inviteMessage) {
        Map<String, Object> data = new HashMap<String, Object>();

        // activation code, generated with a cryptographically strong generator
        String randomAscii = RandomStringUtils.random(15, 0, 0, true, true, null, new SecureRandom());
        Calendar expireDate = Calendar.getInstance();
        expireDate.setTime(new Date());
        // The expiry is counted in whole calendar days from now using the configured timeout, e.g.
        // a timeout of 14 days sets the expiry two weeks after the moment the invitation is sent.
        expireDate.add(Calendar.DATE, Config.getInviteByEmailTimeoutInDays());
        String formattedExpireDate = ActivateUserController.EXPIRE_DATE_FORMAT.format(expireDate.getTime());

        // The stored preferences are copied into a new map so only the activation entry changes,
        // and every other preference the user already has is written back unchanged.
        Map<Integer, String> preferences = new HashMap<Integer, String>(userDao.getUserPreferences(user.getId(), null));
        // The activation value is stored as "code;expiry", so the code and the formatted date are
        // joined by a single semicolon and the date follows in EXPIRE_DATE_FORMAT of
        // ActivateUserController.
        preferences.put(UserSetting.ACTIVATION_PARAMS.getId(), randomAscii + ";" + formattedExpireDate);
        userDao.setUserPreferences(user.getId(), preferences);

        // The link carries the same code that was just stored in the user's preferences, so the
        // preference must be written before the mail goes out or the link would match nothing.
        data.put("activationLink", Config.getCodeBeamerBaseUrl(true) + "/activateUser.spr?code=" + randomAscii + "&email=" + user.getEmail());
        sendNotificationEmail(request, data, user, project, invitingUser, inviteMessage);
    }

    public void sendNotificationEmail(HttpServletRequest request, Map<String, Object> emailModel, UserDto user, ProjectDto project, UserDto invitingUser, String inviteMessage) {
        // A copy is marked activated for the mail template only, so the passed user object itself
        // is left unchanged.
        UserDto toUser = new UserDto(user);
        toUser.setActivated(true);
        if(emailModel == null) {
            emailModel = new HashMap<String, Object>();
        }
        emailModel.put("user", toUser);
        emailModel.put("project", project);
        emailModel.put("invitingUser", invitingUser);
        // A blank or whitespace-only message becomes null, so the template can tell "no message"
        // apart from an empty one.
        emailModel.put("inviteMessage", StringUtils.trimToNull(inviteMessage));
        Set to = new HashSet<UserDto>(Arrays.asList(user));
        UserDto originator = new UserDto();

        originator.setEmail(Config.getRegistrationNotificationSender());
        DefaultUserListener.sendNotificationEmail(originator, to, "user_invite_notification_script.groovy","user_invite_notification_email_subject.vm", "user_invite_notification_email_body.vm",
                user, request.getRemoteAddr(), true, emailModel);
    }

    /**
     * Counts the named licenses still available among the current user's and the default user licenses
     * @param request
     * @return number of available named licenses, or -1 if any of these licenses is floating
     */
    protected int getAvailableNamedLicenseNumber(HttpServletRequest request) {
        int availableLicenseCount = 0;

        Map<String, UserLicenseType> userLicenses = new HashMap<String, UserLicenseType>();
        userLicenses.putAll(ControllerUtils.getCurrentUserLicenses(request));
        userLicenses.putAll(userManager.getDefaultUserLicense(true));
        if( userLicenses != null && userLicenses.size() > 0) {
            Map<String, UserLicenseType> licenseToCheck = new HashMap<String, UserLicenseType>(userLicenses.size());
            for (Map.Entry<String, UserLicenseType> userLicense : userLicenses.entrySet()) {
                if ((userLicense.getKey() != null) && (userLicense.getValue() != null)) {
                    // A single floating license makes the whole count unlimited, and the method
                    // returns -1 at once without looking at named licenses.
                    if (userLicense.getValue().kindOf(LicenseKind.FLOATING)) {
                        availableLicenseCount = -1;
                        return availableLicenseCount;
                    }

                    if (userLicense.getValue().kindOf(LicenseKind.NAMED)) {
                        licenseToCheck.put(userLicense.getKey(), userLicense.getValue());
                    }
                }
            }

            if (licenseToCheck.size() > 0) {
                Map<String, LicenseUsers> licenseUsers = userManager.getUsersPerProductLicense(null);
                for (Map.Entry<String, UserLicenseType> userLicense : licenseToCheck.entrySet()) {
                    UserLicenseType type = userLicense.getValue();
                    LicenseUsers users = licenseUsers.get(userLicense.getKey());
                    // A named license with no entry in the per-product usage map adds nothing to
                    // the total.
                    if (users != null) {
                        availableLicenseCount += users.getAvailable(type);
                    }
                }
            }
        }

        return availableLicenseCount;
    }

    private void pupulateLdapProperties(Model model, HttpServletRequest request) {
        model.addAttribute("ldapEnabled", ldapManager.isLdapAuthenticationEnabled());
        model.addAttribute("usernameMapped", ldapManager.isNameMapped());
        model.addAttribute("emailMapped", ldapManager.isEmailAddressMapped());
        model.addAttribute("firstNameMapped", ldapManager.isFirstNameMapped());
        model.addAttribute("lastNameMapped", ldapManager.isLastNameMapped());
        model.addAttribute("ldapServerUrl", ldapManager.getLdapUrl());
        model.addAttribute("ldapUserBase", ldapManager.getLdapUserBase());

        model.addAttribute("availableLicense", getAvailableNamedLicenseNumber(request));
    }

    public static class InviteViaEmailCommand {
        private String addedEmails;
        private Integer projectId;
        private String emailComment;
        private String referer;
        private List<Integer> roleId;

        public Integer getProjectId() {
            return projectId;
        }

        public void setProjectId(Integer projectId) {
            this.projectId = projectId;
        }

        public String getReferer() {
            return referer;
        }

        public void setReferer(String referer) {
            this.referer = referer;
        }

        public List<Integer> getRoleId() {
            return roleId;
        }

        public void setRoleId(List<Integer> roleId) {
            this.roleId = roleId;
        }

        public String getAddedEmails() {
            return addedEmails;
        }

        public void setAddedEmails(String addedEmails) {
            this.addedEmails = addedEmails;
        }

        public String getEmailComment() {
            return emailComment;
        }

        public void setEmailComment(String emailComment) {
            this.emailComment = emailComment;
        }
    }

    public static class AddLdapMembersCommand {
        private List<String> userSelected;
        private List<Integer> roleId;
        private Integer projectId;
        private String referer;
        private String notificationComment;
        private Boolean notificationEnabled;

        public List<Integer> getRoleId() {
            return roleId;
        }

        public void setRoleId(List<Integer> roleId) {
            this.roleId = roleId;
        }

        public List<String> getUserSelected() {
            return userSelected;
        }

        public void setUserSelected(List<String> userSelected) {
            this.userSelected = userSelected;
        }

        public Integer getProjectId() {
            return projectId;
        }

        public void setProjectId(Integer projectId) {
            this.projectId = projectId;
        }

        public String getReferer() {
            return referer;
        }

        public void setReferer(String referer) {
            this.referer = referer;
        }

        public String getNotificationComment() {
            return notificationComment;
        }

        public void setNotificationComment(String notificationComment) {
            this.notificationComment = notificationComment;
        }

        public Boolean getNotificationEnabled() {
            return notificationEnabled;
        }

        public void setNotificationEnabled(Boolean notificationEnabled) {
            this.notificationEnabled = notificationEnabled;
        }
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.controller.AbstractJsonController#getLogger()
     */
    @Override
    protected Logger getLogger() {
        return logger;
    }

    @RequestMapping(value="/ajax/history.spr", method=RequestMethod.GET)
    @ResponseView("NavigationHistoryDto")
    public List<NavigationHistoryDto> getUserHistory(HttpServletRequest request, @RequestParam("size") Integer size) {
        UserDto user = ControllerUtils.getCurrentUser(request);

        // The size parameter is used as an exclusive end index, so it must be between 0 and the
        // length of the history list, and a larger value throws instead of being cut down to fit.
        return History.list(request, user).subList(0, size);
    }
}
