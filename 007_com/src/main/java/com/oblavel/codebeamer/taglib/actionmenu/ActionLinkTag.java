/*
 * Renders action items as plain HTML links into the page. Actions come either from the actions
 * attribute or from a Spring bean, named by builder, that builds them from the request, the user
 * principal and the subject. Exactly one of the two must be given. Enabled actions chosen through
 * ActionSelector and keys are rendered by renderLink followed by their HTML fragments, and are
 * surrounded by the renderWrapperStart and renderWrapperEnd hooks that subclasses override.
 */
package com.oblavel.codebeamer.taglib.actionmenu;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionMenuBuilder;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.tags.RequestContextAwareTag;

/**
 * Renders action menu actions as plain HTML links.
 */
public class ActionLinkTag extends RequestContextAwareTag {

    /**
     * Bean name looked up in the web application context; the bean is cast to ActionMenuBuilder.
     */
    private String builder;

    private Object subject;

    private Map<String, ActionItem> actions;

    private boolean withIcon;

    private boolean hideLabel;

    private String keys;

    public final boolean isWithIcon() {
        return withIcon;
    }

    public final void setWithIcon(boolean withIcon) {
        this.withIcon = withIcon;
    }

    public boolean isHideLabel() {
        return hideLabel;
    }

    public void setHideLabel(boolean hideLabel) {
        this.hideLabel = hideLabel;
    }

    public void setBuilder(String builder) {
        this.builder = builder;
    }

    public void setSubject(Object subject) {
        this.subject = subject;
    }

    public void setActions(Map<String, ActionItem> actions) {
        this.actions = actions;
    }

    public void setKeys(String keys) {
        this.keys = keys;
    }

    @Override
    protected int doStartTagInternal() throws Exception {
        final HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        // The principal is cast to UserDto, so any other principal type raises a
        // ClassCastException; a null principal is passed on as null.
        final UserDto user = (UserDto) request.getUserPrincipal();

        // Throws when both sources are given or when neither is.
        if ((actions == null && StringUtils.isBlank(builder)) || (actions != null && !StringUtils.isBlank(builder))) {
            throw new IllegalArgumentException("Either 'actions' or 'builder' must be passed to ActionLinkTag");
        }

        if (actions == null) {
            final ActionMenuBuilder builderBean = (ActionMenuBuilder) getRequestContext().getWebApplicationContext().getBean(this.builder);
            // The built map is stored in the actions field, which doEndTag later clears.
            actions = builderBean.build(request, user, subject);
        }

        final String actionItemsRendered = renderActionItems(request);
        // When no link text was produced, the wrappers are dropped too and nothing is written.
        final String rendered = StringUtils.isNotBlank(actionItemsRendered) ?
                renderWrapperStart() + actionItemsRendered + renderWrapperEnd() : "";
        // Page-scope flag that lets the JSP test whether any links were output.
        pageContext.setAttribute("actionsRendered", StringUtils.isNotBlank(rendered) ? Boolean.TRUE : Boolean.FALSE);

        JspWriter writer = pageContext.getOut();
        try {
            writer.write(rendered);
        } catch (IOException ex) {
            throw new JspException(ex);
        }
        return SKIP_BODY;
    }

    @Override
    public int doEndTag() throws JspException {
        // Resetting is needed for reused tag instances: actions filled in from a builder would
        // otherwise stay non-null, and the next builder-based use would fail the check in
        // doStartTagInternal.
        builder = null;
        subject = null;
        actions = null;
        keys = null;
        return super.doEndTag();
    }

    private String renderActionItems(HttpServletRequest request) {
        final StringBuilder buffer = new StringBuilder();
        ActionSelector selector = new ActionSelector(actions, keys) {
            @Override
            public void onAction(String key, ActionItem action) {
                if (action != null && !action.isDisabled()) {
                    buffer.append(renderLink(request, action));
                    buffer.append(action.printHTMLFragments(request));
                }
            }
        };

        selector.process();
        return buffer.toString();
    }

    /**
     * Hook that emits nothing here; subclasses override it to open a container.
     */
    protected String renderWrapperStart() {
        return "";
    }

    protected String renderLink(HttpServletRequest request, ActionItem action) {
        // An address from the application's root (e.g. the language choice's /selectLanguage.spr) gets the context path, as
        // MenuRenderer gives it.
        if (StringUtils.startsWith(action.getUrl(), "/")) {
            action.setUrl(action.addContextPathIfNeeded(request.getContextPath(), action.getUrl()));
        }
        // The icon is shown per withIcon, the label is shown unless hideLabel is set, and
        // "actionLink" is passed as the CSS class.
        return action.renderAsHTMLLink(request, withIcon, !hideLabel, false, null, "actionLink");
    }

    /**
     * Closing counterpart of renderWrapperStart; it emits nothing here.
     */
    protected String renderWrapperEnd() {
        return "";
    }

}
