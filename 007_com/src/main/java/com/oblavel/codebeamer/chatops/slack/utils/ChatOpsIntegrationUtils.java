package com.oblavel.codebeamer.chatops.slack.utils;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.chatops.slack.config.SlackWorkspaceConfig;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;

public class ChatOpsIntegrationUtils {

    /**
     * Shared logger for the static helpers; only the missing workspace configuration case logs
     * here.
     */
    private static final Logger logger = Logger.getLogger(ChatOpsIntegrationUtils.class);

    
    /***
     * Creates the Slack URL that helps login into a given Slack workspace and
     * asks for additional permissions for the Slack application.
     * 
     * @param permissions
     *            The permissions that the Slack user will have to authorize.
     * @return the URL to authorize Slack requested permissions, or null if the
     *         Slack workspace configuration is missing.
     */
    public static String createMissinSlackgPermissionAuthorizationUrl(List<String> permissions) {

        // The workspace config is read on every call, so configuration changes take effect without
        // restart; a null config yields null, not an exception.
        SlackWorkspaceConfig workspaceConfig = Config.getSlackConfig().getWorkspaceConfig();
        if (workspaceConfig != null) {
            StringBuilder urlBuilder = new StringBuilder("https://slack.com/oauth/authorize?scope=");
            // Scopes are comma-joined without URL encoding; a null or empty list gives an empty
            // scope value.
            urlBuilder.append(StringUtils.join(permissions, ","));
            urlBuilder.append("&client_id=").append(workspaceConfig.getClientId());
            return urlBuilder.toString();
        } else {
            logger.warn("Slack workspace configuration is missing!");
            return null;
        }
    }


    /**
     * Create a Slack formatted link to a CodeBeamer artifact.
     * 
     * @param type
     *            type/path of the artifact, for example tracker, issue
     * @param itemId
     *            the ID of the artifact.
     * @param title
     *            the displayed name of the link.
     * @return the formatted CodeBeamer link in Slack markup.
     */
    public static String createCodeBeamerLink(String type, Integer itemId, String title) {
        // The base URL is fetched per call; a trailing slash in it would produce a double slash
        // before the type.
        String codeBeamerBaseUrl = Config.getCodeBeamerBaseUrl(true);
        // Slack link markup is <url|label>; only the label is escaped, so type must not contain
        // "|" or ">".
        StringBuilder sb = new StringBuilder("<").append(codeBeamerBaseUrl).append("/").append(type).append("/")
            .append(itemId).append("|")
            .append(escapeStringForSlack(title)).append(">");
        return sb.toString();
    }


    /**
     * Checks if the given user has permissions to access the given tracker items
     * field.
     * 
     * @param user
     *            the user to check.
     * @param item
     *            the tracker item whose field wants to be accessed.
     * @param fieldId
     *            the field to check.
     * @param accessPermission
     *            the permission the calling code hopes the user has for the
     *            target field.
     * @return true if the user has the given permission for the field, false
     *         otherwise.
     */
    public static boolean hasUserPermissionForTrackerItemField(UserDto user, TrackerItemDto item, int fieldId, int accessPermission) {
        // Field access is resolved through a cache bound to this user, so the result reflects that
        // user's roles.
        final EntityCache cache = EntityCache.getInstance(user);
        final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(cache);
        final ReadOnlyLayoutDto layout = resolver.getItemLayout(item);
        // A missing layout means no access; the field is looked up by ID in the layout and passed
        // on even if absent.
        boolean readable = (layout != null) && resolver.hasAccess(item, layout, layout.getField(fieldId), accessPermission);
        return readable;
    }

    /**
     * A work items summary field can be marked as not readable for specific
     * permissions, so we have to check it before returning it or else a user
     * could see it in plain text with the ChatOps API. This method does the work
     * items summary permission check and returns a user-readable description if
     * he doesn't have enough permissions, or the summary if he does.
     * @param user The user requesting the summary. We will check if he has enough permissions.
     * @param workItem The work item whose summary we have to retrieve.
     * @param messageSource The source of the message that will be returned if the user doesn't have enough permissions for reading 
     * the work items summary.
     * @return The summary if the user has enough permissions, or a user-readable message if he doesn't.
     */
	public static String getSummaryPermissionsChecked(UserDto user, TrackerItemDto workItem,
			MessageSource messageSource) {
		// A null work item yields null rather than a placeholder message.
		if (workItem == null) {
			return null;
		}
		
		String workItemName = workItem.getName();
		// field 3 is the summary, permission 1 is read access
		if (!hasUserPermissionForTrackerItemField(user, workItem, 3, 1)) {
          
          // The replacement text uses the user's locale, falling back to the JVM default when no
          // user is given.
          workItemName = messageSource.getMessage("tracker.view.layout.document.summary.not.readable", null,
              user == null ? Locale.getDefault() : user.getLocale());
        }
		
		return workItemName;
	}

	
	/**
     * Creates Slack-compatible date format + fallback. Slack natively supports formatting dates in messages, but timestamps need to be
     * provided in format of UNIX epoch time. Also, a "fallback" string needs to be added that will be displayed on clients that don't support
     * the formatting.
     * @param date The date that will be used.
     * @param dateFallback The fallback text format.
     * @return a String representing the date formatted for Slack as &lt;!date^epoch^{date} {time}|fallback&gt;, or null if the date
     * is null or the fallback is blank.
     */
    public static String convertDateToSlackConsumableUnixEpochTime(Date date, String dateFallback) {
        if (date != null && !StringUtils.isBlank(dateFallback)) {
            StringBuilder dateBuilder = new StringBuilder();
            
            // Milliseconds since epoch, e.g. 1500000000123 ms becomes 1500000000 seconds below.
            Long dateTime = new Long(date.getTime());
            // Division truncates toward zero to whole seconds; the int cast caps values at
            // Integer.MAX_VALUE.
            int truncatedTime = new Double(dateTime.doubleValue() / 1000).intValue(); 
            // toPlainString keeps the seconds as plain digits with no exponent.
            dateBuilder.append("<").append("!date").append("^").append(new BigDecimal(truncatedTime).toPlainString());
            // Only the fallback text is escaped; the epoch and the "{date} {time}" tokens must
            // stay raw for Slack to render them.
            dateBuilder.append("^{date} {time}").append("|").append(escapeStringForSlack(dateFallback)).append(">");
            return dateBuilder.toString();        
        } else {
            return null;
        }
    }
    
    
    /**
     * Escapes a string that will be sent to Slack. In Slack, "<", ">" and
     * "&amp;" are reserved characters, and need to be written in an escaped format
     * in order to be correctly displayed. Escaped characters are &amp;lt; for "<",
     * &amp;gt; for ">" and &amp;amp; for "&amp;".
     * 
     * @param stringToEscape
     *            The String to escape.
     * @return the String without the "<", ">" and "&amp;" characters that would
     *         otherwise break a Slack message.
     */
    public static String escapeStringForSlack(String stringToEscape) {
        // "&" must be replaced first, otherwise the "&" in "&lt;" and "&gt;" would be escaped
        // again. A null input throws NullPointerException.
        return (stringToEscape.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
    }
}
