/*
 * Renders HTML anchor links to user accounts, either as a JSP tag or through static write helpers
 * called from Java code. The tag path takes ids from setUser_id, resolves them with UserManager
 * for the viewing user, sorts them case-insensitively and writes one link per user, separated by
 * commas. An empty result prints the name attribute or a placeholder instead. Every path ends in
 * the single-user doWrite, which builds the URL, a CSS class from activation and login state, and,
 * when presence display is on, a tooltip. The tag attributes are cleared after each use.
 */
package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.utils.CompareToIgnoreCase;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.springframework.context.MessageSource;
import org.springframework.web.servlet.tags.RequestContextAwareTag;

/**
 * Generates links to user accounts
 */
@SuppressWarnings("serial")
public class UserLink extends RequestContextAwareTag {

    public static final String NULL_VALUE = "--";
    private static final String ACCOUNT_SEPARATOR = ", ";

    private static final UserManager userManager = UserManager.getInstance();

    /**
     * Holds raw ids, id strings or UserDto objects exactly as given to setUser_id.
     * PersistenceUtils.grabIds turns them into ids at render time.
     */
    private Collection user_id = null;
    private String name = null;
    private String target = null;
    /**
     * Shared by all instances and filled lazily by the first call that has a request. It is only
     * read when a request is present.
     */
    private static MessageSource messageSource;

    @Override
    public int doStartTagInternal() {
        try {
            HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
            UserDto currentUser = ControllerUtils.getCurrentUser(request);
            Collection<UserDto> users = getAndSortUsers(currentUser, user_id);
            // A null or empty lookup result falls back to the escaped name attribute, or to
            // NULL_VALUE when no name is set.
            if (users == null || users.isEmpty()) {
                if (name != null) {
                    pageContext.getOut().write(StringEscapeUtils.escapeHtml(name));
                } else {
                    pageContext.getOut().write(NULL_VALUE);
                }
            } else {
                FastDateFormat dateFormat = currentUser != null ? currentUser.getDateTimeFormat() : null;
                doWrite(request, target, users, dateFormat, pageContext.getOut());
            }
        } catch (IOException e) {
        }

        // Clears user_id, name and target so that a reused tag instance does not carry them into
        // its next invocation.
        release();

        return SKIP_BODY;
    }

    private static Collection<UserDto> getAndSortUsers(UserDto currentUser, Collection<?> usr) {
        Collection<UserDto> users = userManager.findById(currentUser, PersistenceUtils.grabIds(usr));

        // A single result is returned as found. Larger results go into a TreeSet ordered by
        // CompareToIgnoreCase, which keeps only one of any users the comparator ranks equal.
        if (users.size() > 1) {
            Collection<UserDto> sortedUsers = new TreeSet<UserDto>(new CompareToIgnoreCase());
            sortedUsers.addAll(users);
            users = sortedUsers;
        }
        return users;
    }

    public static void write(HttpServletRequest request, String target, Collection<UserDto> users, Writer out) throws IOException {
        UserDto currentUser = ControllerUtils.getCurrentUser(request);
        Collection<UserDto> sortedUsers = getAndSortUsers(currentUser, users);

        FastDateFormat dateFormat = currentUser != null ? currentUser.getDateTimeFormat() : null;
        doWrite(request, target, sortedUsers, dateFormat, out);
    }

    protected static void doWrite(HttpServletRequest request, String target, Collection<UserDto> users, FastDateFormat dateFormat, Writer out) throws IOException {
        // Writes ACCOUNT_SEPARATOR before every entry except the first, so users A and B become
        // "A, B". A null or empty collection writes nothing.
        if (users != null && users.size() > 0) {
            boolean first = true;
            for (UserDto user : users) {
                if (first) {
                    first = false;
                } else {
                    out.write(ACCOUNT_SEPARATOR);
                }

                doWrite(request, target, user, dateFormat, null, out);
            }
        }
    }

    public static String write(HttpServletRequest request, String target, UserDto user) throws IOException {
        StringWriter out = new StringWriter();
        if (user != null) {
            UserDto currentUser = ControllerUtils.getCurrentUser(request);
            // The given user is reloaded by id for the viewer. If the reload yields null, the
            // method returns an empty string.
            UserDto processUser = userManager.findById(currentUser, user.getId());

            FastDateFormat dateFormat = currentUser != null ? currentUser.getDateTimeFormat() : null;
            if (processUser != null) {
                doWrite(request, target, processUser, dateFormat, null, out);
            }
        }
        return out.toString();
    }
    
    /**
     * Renders a user link without a request, using the given context path.
     */
    public static String writeSimple(String contextPath, UserDto user) throws IOException {
        StringWriter out = new StringWriter();
        if (user != null) {
            doWrite(null, null, user, null, contextPath, out);
        }
        return out.toString();
    }

    protected static void doWrite(final HttpServletRequest request, final String target, final UserDto user, final FastDateFormat dateFormat, String contextPath, Writer out)   throws IOException {

        // Login state is only checked when presence display is enabled. Otherwise every user is
        // styled as logged off.
        boolean isLoggedIn = false;
        if(Config.isUserPresenceVisible())
            isLoggedIn = userManager.getLoggedInUserIds().contains(user.getId());

        if(request != null && messageSource == null) {
            messageSource = (MessageSource) ControllerUtils.getSpringBean(request, "messageSource");
        }

        String tooltip = user.getLastName() + ", " + user.getFirstName();
        if(request != null) {
            String msgkey = isLoggedIn ? "account.logged_in" : "account.logged_off";
            String lastLogStr = NULL_VALUE;
            if (user.getLastLogin() != null && dateFormat != null && Config.isDisplayLastAccountActivityDate()) {
                lastLogStr = dateFormat.format(user.getLastLogin());
            }
            // The message is always resolved in Locale.US with one argument: the formatted last
            // login, or NULL_VALUE when the login is missing, no date format is known or activity
            // display is off. The tooltip then reads, for example, "Doe, Jane; <message>".
            String title = messageSource.getMessage(msgkey, new String[] {lastLogStr},Locale.US);
            tooltip += "; " + title;
        }

        String style = null;
        // Deactivation takes precedence, so an inactive user gets disableduser even while logged
        // in.
        if (!user.isActivated()) {
            style = "disableduser";
        } else if (isLoggedIn) {
            style = "loggedinuser";
        } else {
            style = "loggedoffuser";
        }

        // link markup
        out.write("<a href=\"");
        out.write(request != null ? request.getContextPath() : contextPath);
        out.write(user.getUrlLink());
        out.write("\" ");

        out.write("target=\"");
        // A blank target falls back to the viewer's new-window setting from UserSettingSupport.
        out.write(StringUtils.isNotBlank(target) ? target : UserSettingSupport.getNewBrowserWindowTarget(ControllerUtils.getCurrentUser(request)));
        out.write("\" ");

        out.write("class=\"");
        out.write(style);
        out.write("\" ");

        // the tooltip is shown only when user presence is visible
        if(Config.isUserPresenceVisible()) {
            out.write("title=\"");
            out.write(StringEscapeUtils.escapeHtml(tooltip));
            out.write("\">");
        } else {
            out.write(">");
        }

        // link text
        out.write(StringEscapeUtils.escapeHtml(userManager.getAliasName(user)));

        out.write("</a>");
    }

    @Override
    public void release() {
        super.release();
        this.user_id = null;
        this.target = null;
        this.name = null;
    }

    public void setUser_id(Object user) {
        if (user == null) {
            user_id = null;
        } else {
            if (user instanceof Collection) {
                user_id = (Collection)user;
            } else if (user instanceof UserDto){
                user_id = new ArrayList();
                user_id.add(user);
            } else {
                // Commas and semicolons both separate ids. For example, "3,7;9" becomes "3;7;9"
                // and splits into "3", "7" and "9". StringUtils.split produces no empty tokens for
                // doubled separators.
                String userIds = user.toString().replace(',', ';');
                user_id = Arrays.asList(StringUtils.split(userIds, ';'));
            }
        }
    }

    public void setName(String exp) {
        this.name = exp;
    }

    public void setTarget(String t) {
        // A null or blank value is ignored and any earlier target is kept. Otherwise the trimmed
        // value is stored.
        if (t == null || t.trim().length() == 0) {
            return;
        }

        target = t.trim();
    }

}
