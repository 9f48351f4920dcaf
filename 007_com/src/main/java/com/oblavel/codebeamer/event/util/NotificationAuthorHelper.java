/*
 * Builds an HTML fragment that describes a user for notification templates: a link showing the
 * alias or name (or a placeholder), the last and first name in bold, then optional labelled
 * company and group blocks. renderUserInfo is the only public entry point; it builds the name,
 * company and groups blocks separately and getFinalMetaInfo joins them, adding translated captions
 * only for non-empty blocks. Every lookup (alias, group membership, group label text, message
 * source) goes through the one UserManager held by the instance; the no-argument constructor takes
 * the shared instance from UserManager.getInstance().
 */
package com.oblavel.codebeamer.event.util;

import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.util.HtmlUtils;

public class NotificationAuthorHelper {

    /**
     * Shown instead of a link when the chosen alias or name has no visible text.
     */
    public static final String EMPTY_USER_PLACEHOLDER = "--";

    private static final String USER_FIRST_AND_LAST_NAME_SEPARATOR = ", ";
    private static final String USER_COMPANY_SEPARATOR = " ";
    private static final String COMPANY_GROUP_LIST_SEPARATOR = " ";
    private static final String GROUP_LIST_ITEM_SEPARATOR = ", ";
    private static final String CAPTION_OPEN_TAG = "<span style=\"margin-left: 3em\">";
    private static final String CAPTION_CLOSE_TAG = "</span>";
    private static final String CONTENT_OPEN_TAG = "<b>";
    private static final String CONTENT_CLOSE_TAG = "</b>";

    private UserManager userManager;

    public NotificationAuthorHelper() {
        userManager = UserManager.getInstance();
    }

    /**
     * Lets callers supply their own UserManager instead of the shared instance.
     */
    public NotificationAuthorHelper(UserManager userManager) {
        this.userManager = userManager;
    }

    /**
     * Renders a user with alias, name HTML link, user company and groups.
     *
     * @param contextPath The context path prepended to the user's link.
     * @param user The user to render.
     * @param locale The locale for translate meta information.
     * @param renderGroupsToo Whether the user's groups are rendered as well.
     * @return The rendered HTML, or an empty string if the user is null.
     */
    public String renderUserInfo(String contextPath, UserDto user, Locale locale, boolean renderGroupsToo) {
        // A null user short-circuits before any UserManager call.
        if (user == null) {
            return "";
        }

        String nameBlock = getUserNameAndLink(contextPath, user);
        String companyBlock = getCompany(user);
        // The group lookup through UserManager runs only when groups are requested.
        String groupsBlock = renderGroupsToo ? getGroupsAsCommaSeparatedList(user, locale) : "";

        return getFinalMetaInfo(locale, nameBlock, companyBlock, groupsBlock);
    }

    private String getUserNameAndLink(String contextPath, UserDto user) {
        StringBuilder nameBlock = new StringBuilder();
        String aliasName = userManager.getAliasName(user);

        // Any non-empty alias wins, even whitespace-only, and the name is then not consulted:
        // alias "  " with name "jdoe" is blank below and yields "--".
        String name = StringUtils.isNotEmpty(aliasName) ? aliasName : user.getName();
        if (StringUtils.isBlank(name)) {
            nameBlock.append(EMPTY_USER_PLACEHOLDER);
        } else {
            // Only the displayed name is escaped; the link is the context path followed by the
            // user's URL link.
            nameBlock.append("<a href=\"").append(contextPath).append(user.getUrlLink()).append("\">").append(HtmlUtils.htmlEscape(name)).append("</a>");
        }

        // Both parts must be non-blank; first "Ann" and last "Lee" append " <b>(Lee, Ann)</b>",
        // while a missing either part appends nothing.
        if (StringUtils.isNotBlank(user.getFirstName()) && StringUtils.isNotBlank(user.getLastName())) {
            nameBlock
                .append(" ")
                .append(CONTENT_OPEN_TAG)
                .append("(")
                .append(HtmlUtils.htmlEscape(user.getLastName()))
                .append(USER_FIRST_AND_LAST_NAME_SEPARATOR)
                .append(HtmlUtils.htmlEscape(user.getFirstName()))
                .append(")")
                .append(CONTENT_CLOSE_TAG);
        }
        return nameBlock.toString();
    }

    private String getCompany(UserDto user) {
        // Null or blank company becomes "", so getFinalMetaInfo leaves out the company block.
        return StringUtils.defaultIfBlank(user.getCompany(), "");
    }

    private String getGroupsAsCommaSeparatedList(UserDto user, Locale locale) {
        // The lookup takes a one-user set and the result is picked out by that user's id.
        Map<Integer, List<UserGroup>> allUsersGroups = userManager.getUsersGroups(Collections.singleton(user));
        List<UserGroup> userGroups = allUsersGroups.get(user.getId());

        StringBuilder groupsBlock = new StringBuilder();
        for (UserGroup group : userGroups) {
            // The separator goes only before the second and later labels, so groups A and B give
            // "A, B".
            if (groupsBlock.length() > 0) {
                groupsBlock.append(GROUP_LIST_ITEM_SEPARATOR);
            }

            String groupLabel = getGroupLabel(group, locale);
            // Each label is escaped on its own so the separators stay literal, which is why the
            // joined block is passed on without escaping again.
            groupsBlock.append(HtmlUtils.htmlEscape(groupLabel));
        }
        return groupsBlock.toString();
    }

    private String getFinalMetaInfo(Locale locale, String nameBlock, String companyBlock, String groupsBlock) {
        StringBuilder sb = new StringBuilder();
        sb.append(nameBlock);
        if (StringUtils.isNotEmpty(companyBlock)) {
            // The company text is raw from getCompany, so it is escaped here, unlike the groups
            // block.
            appendMetaInfoBlock(sb, USER_COMPANY_SEPARATOR, "user.company.label", HtmlUtils.htmlEscape(companyBlock), locale);
        }

        if (StringUtils.isNotEmpty(groupsBlock)) {
            appendMetaInfoBlock(sb, COMPANY_GROUP_LIST_SEPARATOR, "user.groups.label", groupsBlock, locale);
        }
        return sb.toString();
    }

    /**
     * Appends separator, a caption span holding the translated label and a colon, a space, then
     * the content in bold; the content must already be escaped.
     */
    private void appendMetaInfoBlock(StringBuilder sb, String separator, String labelKey, String escapedContent, Locale locale) {
        sb
            .append(separator)
            .append(CAPTION_OPEN_TAG)
            .append(translate(labelKey, locale))
            .append(":")
            .append(CAPTION_CLOSE_TAG)
            .append(" ")
            .append(CONTENT_OPEN_TAG)
            .append(escapedContent)
            .append(CONTENT_CLOSE_TAG);
    }

    private String getGroupLabel(UserGroup group, Locale locale) {
        // The message key is "group.<name>.label", with the group name also passed as the third
        // argument.
        return userManager.getText(locale, "group." + group.getName() + ".label", group.getName());
    }

    private String translate(String messageKey, Locale locale) {
        // An empty argument array is passed, so the message is looked up without any parameters.
        return userManager.getMessageSource().getMessage(messageKey, new Object[0], locale);
    }
}
