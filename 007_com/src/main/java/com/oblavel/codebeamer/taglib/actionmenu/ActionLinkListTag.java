/*
 * Wraps the links produced by ActionLinkTag in a div, with an optional CSS class, around an
 * ordered list, with one list item per action.
 */
package com.oblavel.codebeamer.taglib.actionmenu;

import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders action menu as a list of links.
 */
public class ActionLinkListTag extends ActionLinkTag {

    protected String cssClass;

    @Override
    protected String renderWrapperStart() {
        StringBuilder builder = new StringBuilder();
        builder.append("<div");
        // The class attribute is omitted entirely when cssClass is blank.
        if (StringUtils.isNotBlank(cssClass)) {
            builder.append(" class=\"").append(cssClass).append("\"");
        }
        builder.append("><ol>");
        return builder.toString();
    }

    @Override
    protected String renderLink(HttpServletRequest request, ActionItem action) {
        String actionCssClass = action.getCssClass();

        StringBuilder builder = new StringBuilder();
        builder.append("<li");
        if (StringUtils.isNotBlank(actionCssClass)) {
            // The item class is derived from the action's class, e.g. "edit" becomes "editLink".
            String itemCssClass = actionCssClass + "Link";
            builder.append(" class=\"").append(itemCssClass).append("\"");
        }
        // Unlike the parent's renderLink, this neither prefixes root-relative URLs with the
        // context path nor reads the withIcon or hideLabel settings.
        builder.append(">").append(action.renderAsHTMLLink(request, false, false, false, "", "")).append("</li>");
        return builder.toString();
    }

    @Override
    protected String renderWrapperEnd() {
        return "</ol></div>";
    }

    public void setCssClass(String cssClass) {
        this.cssClass = cssClass;
    }

}
