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
 * This class builds on top of the ActionMenuTag which is used by the taglibs,
 * and connects it to Wicket specific components.
 * It detects if a {@link AjaxActionItem} is used, and installs its {@link AbstractDefaultAjaxBehavior}
 * if there is a need, so action items can be added at runtime.
 */
public class ActionMenu extends Label {


	/**
	 * Label that renders the action menu HTML through ActionMenuTag and installs the Ajax
	 * behaviors of its items on itself.
	 */
	private static final Logger logger = Logger.getLogger(ActionMenu.class);

	@SpringBean(name="messageSource")
	private MessageSource messageSource;


	private Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();

	/** Tag-based ActionMenu html renderer for common ActionMenu functionality */
	private ActionMenuTag renderer = new ActionMenuTag();

    private String cssClass;
    private static final String CSS_CLASS = "wicketActionMenu";

    /**
     * Constructor
     * @param id
     */
    public ActionMenu(String id) {
        // Starts with an empty model; the HTML is produced in onBeforeRender.
        super(id, new Model(""));

        //this is to be able to render the HTML as it is
        this.setEscapeModelStrings(false);

        RequestResourceManagerAdapterForWicket resManagerAdapter = new RequestResourceManagerAdapterForWicket();

        // The adapter lets the tag renderer register scripts and styles through Wicket.
        add(new IBehavior[] {resManagerAdapter});
        renderer.setRequestResourceManager(resManagerAdapter.getRequestResourceManager());
    }

    /**
	 * Sets the actions to displayed. Since this will be used in an Ajax scenario, the {@link AjaxActionItem}
	 * should be used, those which will stop the event bubbling from being bubbled further,
	 * and can submit changes with AjaxRequestTarget.
	 * @param actions
	 */
	public void setActions(Map<String, ActionItem> actions) {
		// The given map is kept, not copied, so later changes to it show up at the next render.
		this.actions = actions;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onBeforeRender() {
		// Rebuilt on every render so actions set after construction are included.
		setDefaultModelObject(renderActions());
		super.onBeforeRender();
	}

	/**
	 * @return rendered HTML
	 */
	protected String renderActions() {
		for( ActionItem action : actions.values()) {
			if(action instanceof AjaxActionItem) {
				AjaxActionItem ajaxActionItem = (AjaxActionItem) action;

				AbstractDefaultAjaxBehavior beh = ajaxActionItem.getAjaxBehavior();
				//note: there is a possibilities, that this
				//behavior would be installed several times (e.g. when the same actionmenu is used twice on the screen)
				//as currently we don't change the behavior settings.
				//preferably should not be added several times
				if(!getBehaviors().contains(beh)) {
					// Each Ajax item's behavior must be attached to a rendered component,
					// otherwise its callback URL has no target; the contains check keeps it from
					// being added twice.
					add(new IBehavior[] {beh});
				} else {
					//without this if, several instances can be installed (in case the same ActionMenuItem is used.
					logger.info("Label already contains behavior");
				}
			}
		}

		if(logger.isDebugEnabled()) {
			logger.debug("Rendering markup for: " + actions.values());
		}

		renderer.setActions(actions);
		// With no custom class this yields " wicketActionMenu", keeping the fixed class always
		// present.
		renderer.setCssClass(StringUtils.trimToEmpty(cssClass) + " " + CSS_CLASS);

        // Needs an active request cycle because the request is taken from it.
        String html = renderer.render(CBWicketApplication.get().getHttpServletRequest(), messageSource);
		if(logger.isDebugEnabled()) {
			logger.debug("Rendered markup:" +html);
		}
		return html;
	}

    public void setBuilder(String builder) {
       this.renderer.setBuilder(builder);
    }

    public void setCssClass(String cssClass) {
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
    	return this.renderer.getMenuConfigArguments();
    }

    public void setMenuConfigArguments(Properties menuConfigArguments) {
    	this.renderer.setMenuConfigArguments(menuConfigArguments);
    }

}
