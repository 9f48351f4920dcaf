/*
 * Renders the top menu as HTML links joined by vertical bars, one for each configured action item
 * the current user may see. Each item is cloned, its URL gets an optional login target and the
 * context path, popup items get an onclick handler, and the clone then renders itself with the
 * renderer's style class.
 */
package com.oblavel.codebeamer.ui.view;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.SecurityFilterConfig;
import com.oblavel.codebeamer.security.SecurityRequestWrapper;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class TopMenuRenderer extends AbstractMenuRenderer {

    @Autowired
    private SecurityFilterConfig securityFilterConfig;

    @Override
    public String render(final HttpServletRequest request, final String pStyleClass) {
        // A non-blank style argument is stored on the renderer, so it also applies to later calls
        // that pass none.
        final String styleClassOverride = StringUtils.trimToNull(pStyleClass);
        if (styleClassOverride != null) {
            setStyleClass(styleClassOverride);
        }

        final UserDto user = ControllerUtils.getCurrentUser(request);
        final String contextPath = request.getContextPath();
        final StringBuilder buffer = new StringBuilder(500);

        for (final ActionItem actionItemTemplate : actionItems) {
            final String permissions = StringUtils.trimToNull((String) actionItemTemplate.getProperties().get("permissions"));
            // Items with no permissions property are shown to every user.
            if (permissions == null || SecurityRequestWrapper.isUserInRole(user, request, permissions)) {
                // The separator goes only between rendered items, never before the first.
                if (buffer.length() != 0) {
                    buffer.append(" | ");
                }

                // URL and onclick changes are made on the clone rather than on the template in
                // actionItems.
                final TopMenuActionItem actionItem = (TopMenuActionItem) actionItemTemplate.clone();

                //The current page is passed on as the target of the login
                if (actionItem.isUseRequestUriAsLoginTarget()) {
                    final String currentURL = ControllerUtils.getOriginatingRequestUri(request, false, true);
                    // The permission-denied page is not passed on as the login target. For
                    // example, URL /login on page /proj/5 becomes /login?targetURL=/proj/5 before
                    // the context path is added.
                    if (!currentURL.startsWith(securityFilterConfig.getPermissionDeniedUrl())) {
                        actionItem.setUrl(actionItem.getUrl() + "?" + "targetURL" + '=' + currentURL);
                    }
                }

                actionItem.setUrl(actionItem.addContextPathIfNeeded(contextPath, actionItem.getUrl()));

                if (actionItem.isOpenInPopup()) {
                    // The URL goes inside a single-quoted JavaScript string in an HTML attribute,
                    // so it is escaped for JavaScript and then for HTML.
                    final String js = "inlinePopup.show('" + StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript(actionItem.getUrl())) + "'); return false;";
                    actionItem.setOnClick(js);
                }

                final String rendered = actionItem.renderAsHTMLLink(request, true, true, false, null, styleClass);
                buffer.append(rendered);
            }
        }

        return buffer.toString();
    }
}
