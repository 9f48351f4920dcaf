/*
 * Renders a list of action items as HTML inside a label by handing the work to an ActionMenuTag,
 * and leaves model strings unescaped so that HTML reaches the page as markup. On every render,
 * onBeforeRender calls renderActions. That method first attaches each AjaxActionItem's callback
 * behavior to this label, then passes the actions and CSS classes to the tag and stores the
 * returned HTML as the model. Most setters forward straight to the tag. The CSS class is kept here
 * and joined with the fixed class at render time.
 */
package com.oblavel.codebeamer.wicket.components.actionmenu;

import com.oblavel.codebeamer.taglib.actionmenu.ActionMenuTag;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.wicket.CBWicketApplication;
import com.oblavel.codebeamer.wicket.components.jsp.RequestResourceManagerAdapterForWicket;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.wicket.ajax.AbstractDefaultAjaxBehavior;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.Model;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.springframework.context.MessageSource;

public class ActionMenu extends Label {

    private static final Logger logger = Logger.getLogger(ActionMenu.class);

    @SpringBean
    private MessageSource messageSource;

    /**
     * A LinkedHashMap keeps the actions in insertion order when they are walked in renderActions.
     */
    private Map<String, ActionItem> actions = new LinkedHashMap<>();

    private ActionMenuTag renderer = new ActionMenuTag();

    private String cssClass;

    private static final String CSS_CLASS = "wicketActionMenu";

    public ActionMenu(String id) {
        super(id, new Model(""));
        // The model holds generated HTML, and escaping it would show the tags as plain text.
        setEscapeModelStrings(false);

        // the renderer gets its resource manager through this adapter behavior
        RequestResourceManagerAdapterForWicket resManagerAdapter = new RequestResourceManagerAdapterForWicket();
        add(resManagerAdapter);
        // The adapter is attached to this label, and the tag gets its resource manager from it
        // before any render.
        renderer.setRequestResourceManager(resManagerAdapter.getRequestResourceManager());
    }

    public void setActions(Map<String, ActionItem> actions) {
        // The caller's map is stored as given, not copied, so later changes to it appear in the
        // next render; a null map fails in renderActions on actions.values().
        this.actions = actions;
    }

    @Override
    protected void onBeforeRender() {
        // The markup is rebuilt on every render, so actions or settings changed after construction
        // are picked up.
        setDefaultModelObject(renderActions());

        super.onBeforeRender();
    }

    /**
     * renders label and behaviors
     *
     * @return the rendered markup
     */
    protected String renderActions() {
        // add the behaviors needed from action items
        for (ActionItem action : actions.values()) {
            if (action instanceof AjaxActionItem) {
                AjaxActionItem ajaxActionItem = (AjaxActionItem) action;
                AbstractDefaultAjaxBehavior beh = ajaxActionItem.getAjaxBehavior();
                // Each item owns one behavior instance, so on later renders the behavior is
                // already attached; this check keeps it from being added twice.
                if (!getBehaviors().contains(beh)) {
                    add(beh);
                } else {
                    logger.info("Label already contains behavior");
                }
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Rendering markup for: " + actions.values());
        }
        renderer.setActions(actions);
        // For example, a null cssClass gives " wicketActionMenu", and "menu" gives "menu
        // wicketActionMenu".
        renderer.setCssClass(StringUtils.trimToEmpty(cssClass) + " " + CSS_CLASS);

        // Rendering uses the current servlet request from the application and the injected
        // MessageSource.
        String html = renderer.render(CBWicketApplication.get().getHttpServletRequest(), messageSource);

        if (logger.isDebugEnabled()) {
            logger.debug("Rendered markup:" + html);
        }

        return html;
    }

    // proxy methods to ActionMenuTag

    public void setBuilder(String builder) {
        this.renderer.setBuilder(builder);
    }

    public void setCssClass(String cssClass) {
        // This is stored here rather than forwarded, because renderActions appends CSS_CLASS
        // before passing it on.
        this.cssClass = cssClass;
    }

    public void setCssStyle(String cssStyle) {
        this.renderer.setCssStyle(cssStyle);
    }

    public void setKeys(String keys) {
        this.renderer.setKeys(keys);
    }

    public void setLeftAligned(boolean leftAligned) {
        this.renderer.setLeftAligned(leftAligned);
    }

    public void setSubject(Object subject) {
        this.renderer.setSubject(subject);
    }

    public void setTitle(String title) {
        this.renderer.setTitle(title);
    }

    public Properties getMenuConfigArguments() {
        return renderer.getMenuConfigArguments();
    }

    public void setMenuConfigArguments(Properties menuConfigArguments) {
        renderer.setMenuConfigArguments(menuConfigArguments);
    }
}
