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
import org.apache.wicket.behavior.IBehavior;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.Model;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.springframework.context.MessageSource;

/**
 * Implementation of a Wicket component that creates markup for a YUI menu using
 * {@link com.oblavel.codebeamer.taglib.actionmenu.ActionMenuTag} class.
 * 
 */
public class ActionMenu extends Label {

    private static final Logger logger = Logger.getLogger(ActionMenu.class);

    @SpringBean
    private MessageSource messageSource;

    /**
     * Insertion order is kept, so menu items render in the order they were added.
     */
    private Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();

    private ActionMenuTag renderer = new ActionMenuTag();

    private String cssClass;

    private static final String CSS_CLASS = "wicketActionMenu";

    public ActionMenu(String id) {
        super(id, new Model(""));
        // The model holds rendered HTML from the tag renderer, so escaping it would print the
        // markup as text.
        this.setEscapeModelStrings(false);

        RequestResourceManagerAdapterForWicket resManagerAdapter = new RequestResourceManagerAdapterForWicket();
        // The adapter collects script dependencies registered during rendering and writes them
        // after this component's markup.
        add(new IBehavior[]{resManagerAdapter});
        // The renderer must share the adapter's resource manager, otherwise scripts it registers
        // would never be flushed by the behavior.
        renderer.setRequestResourceManager(resManagerAdapter.getRequestResourceManager());
    }

    /**
     * The given map replaces the default one and is used as is, so later changes to it reach the
     * next render.
     */
    public void setActions(Map<String, ActionItem> actions) {
        this.actions = actions;
    }

    @Override
    protected void onBeforeRender() {
        // The model is recomputed on every render, so changes to actions or settings made after
        // construction show up in the next render.
        setDefaultModelObject(renderActions());
        super.onBeforeRender();
    }

    protected String renderActions() {
        for (ActionItem action : this.actions.values()) {
            if (action instanceof AjaxActionItem) {
                AjaxActionItem ajaxActionItem = (AjaxActionItem) action;
                AbstractDefaultAjaxBehavior beh = ajaxActionItem.getAjaxBehavior();
                // Rendering runs on every request, so a behavior added on an earlier render is
                // skipped rather than added twice.
                if (!getBehaviors().contains(beh)) {
                    add(new IBehavior[]{beh});
                } else {
                    logger.info("Label already contains behavior");
                }
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Rendering markup for: " + this.actions.values());
        }

        renderer.setActions(this.actions);
        // The fixed class is always appended; with a null cssClass the result is "
        // wicketActionMenu", with a leading space.
        renderer.setCssClass(StringUtils.trimToEmpty(cssClass) + " " + CSS_CLASS);
        String html = renderer.render(CBWicketApplication.get().getHTTPServletRequest(), messageSource);

        if (logger.isDebugEnabled()) {
            logger.debug("Rendered markup:" + html);
        }
        return html;

    }

    /**
     * A builder which is used to create the action list.
     */
    public void setBuilder(String builder) {
        this.renderer.setBuilder(builder);
    }

    /**
     * The CSS class of the menu component
     */
    public void setCssClass(String cssClass) {
        this.cssClass = cssClass;
    }

    /**
     * The CSS style of the menu component
     */
    public void setCssStyle(String cssStyle) {
        this.renderer.setCssStyle(cssStyle);
    }

    /**
     * Comma separated list of additional keys (i.e. action ID) which designates the current action.
     */
    public void setKeys(String keys) {
        this.renderer.setKeys(keys);
    }

    /**
     * Whether to left align the menu or not.
     */
    public void setLeftAligned(boolean leftAligned) {
        this.renderer.setLeftAligned(leftAligned);
    }

    /**
     * The subject of the current context
     */
    public void setSubject(Object subject) {
        this.renderer.setSubject(subject);
    }

    /**
     * The title of the menu
     */
    public void setTitle(String title) {
        this.renderer.setTitle(title);
    }

    /**
     * Additional arguments put into the menu config
     */
    public Properties getMenuConfigArguments() {
        return this.renderer.getMenuConfigArguments();
    }

    /**
     * Additional arguments put into the menu config, e.g: "arg1=550px".
     */
    public void setMenuConfigArguments(Properties menuConfigArguments) {
        this.renderer.setMenuConfigArguments(menuConfigArguments);
    }

}
