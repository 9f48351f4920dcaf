/*
 * Writes a popup action menu into a JSP page. The actions come either straight from the 'actions'
 * attribute or from the Spring bean named by 'builder', and exactly one of the two must be given.
 * doStartTagInternal resolves the actions and the optional message source. render then narrows
 * them by 'keys' through ActionSelector and passes them to an anonymous YUIMenuRenderer that draws
 * each item as the action's own HTML link. doEndTag clears the per-use attributes, because the
 * container may reuse a tag instance.
 */
package com.oblavel.codebeamer.taglib.actionmenu;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionMenuBuilder;
import com.oblavel.codebeamer.taglib.performance.IRequestResourceManager;
import com.oblavel.codebeamer.taglib.performance.RequestResourceManager;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.tags.RequestContextAwareTag;

public class ActionMenuTag extends RequestContextAwareTag {

	private static Logger logger = Logger.getLogger(ActionMenuTag.class);

	/** chache this object/reference shared between ActionMenuTag instances, if it was set by the setRequestResourceManager method */
	private IRequestResourceManager requestResourceManager;

	/** use this title when the menu is rendered instead of the default one */
	private String title;

	
	/** if specified, 'actions' parameter must be null; otherwise the 'actions' parameter must be specified */
	private String builder;
	
	private Object subject;
	private Map<String, ActionItem> actions;
	
	/** a list of actions to render, separated vy a ',' character. If null, all the provided actions are rendered. */
	private String keys;
	

	private String cssClass;
	private String cssStyle;
	
	private boolean leftAligned = false;

	/** these properties will be used when menu config options are generated into the javascript */
	private Properties menuConfigArguments = new Properties();

	
	public void setTitle(String title) {
		this.title = title;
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

	public void setCssClass(String cssClass) {
		this.cssClass = cssClass;
	}

	public void setCssStyle(String cssStyle) {
		this.cssStyle = cssStyle;
	}
	
	public void setLeftAligned(boolean leftAligned) {
		this.leftAligned = leftAligned;
	}
	
	public boolean isLeftAligned() {
		return leftAligned;
	}
	
	public Properties getMenuConfigArguments() {
		return menuConfigArguments;
	}

	public void setMenuConfigArguments(Properties menuConfigArguments) {
		this.menuConfigArguments = menuConfigArguments;
	}

	@Override
	protected int doStartTagInternal() throws Exception {
		HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
		UserDto user = (UserDto)request.getUserPrincipal();
		
		// Fails when both sources are missing or both are present. A blank builder such as "  "
		// counts as absent, so actions plus a blank builder passes.
		if ( (actions == null && StringUtils.isBlank(builder)) || (actions != null && !StringUtils.isBlank(builder))) {
			throw new IllegalArgumentException("Either 'actions' or 'builder' must be passed to ActionMenuTag");
		}
			
		WebApplicationContext ctx = this.getRequestContext().getWebApplicationContext();
		
		// The builder is only consulted when no map was passed; its result then fills 'actions'
		// for this use of the tag.
		if (actions == null) {
			final ActionMenuBuilder builderBean = (ActionMenuBuilder)ctx.getBean(builder);
			actions = builderBean.build(request, user, subject);
		}
		
		MessageSource messageSource = null;
		// Without a message source the renderer adds no "empty menu" item, so an empty menu
		// renders with no popup at all.
		if (ctx.containsBean("messageSource")) {
			messageSource = (MessageSource)ctx.getBean("messageSource"); // might be absent (ex: during tests)
		}
					
		String buffer = render(request, messageSource);
		final JspWriter writer = pageContext.getOut();
		try {
			writer.write(buffer.toString());
			return SKIP_BODY;
		} catch (IOException ex) {
			throw new JspException(ex);
		}
	}

	public String render(HttpServletRequest request, MessageSource messageSource) {
		// The id links the markup div to the delayed initPopupMenu script. The random suffix keeps
		// several menus on one page apart, e.g. "actionMenu42".
		final String actionMenuId = "actionMenu" + RandomUtils.nextInt();

		String displayTitle = title;
		if( displayTitle==null || StringUtils.isEmpty( displayTitle) ) {
			displayTitle = "";			
		}

		// An injected manager takes precedence; otherwise the one bound to the current request is
		// used.
		IRequestResourceManager resManager = this.requestResourceManager;
		if( resManager==null ) {
			resManager = RequestResourceManager.getInstance(request);
		}

		// Overrides the default label/url rendering so each item uses ActionItem's own link
		// markup, followed by whatever resources that action requires.
		YUIMenuRenderer yuiMenuRenderer = new YUIMenuRenderer(request, messageSource, resManager) {
			@Override
			protected void renderAction(StringBuilder out, ActionItem action) {
				out.append(getMenuItemHtml(request, action));
				out.append(action.printRequires(request));
			}
		};

		yuiMenuRenderer.setEmptyMenusRendered(true);
		// Caller arguments are copied first, so the alignment set below overrides any
		// submenualignment passed in.
		if (menuConfigArguments != null) {
			yuiMenuRenderer.getMenuConfigArguments().putAll(menuConfigArguments);
		}
		if (StringUtils.isNotBlank(displayTitle) || isLeftAligned()) {
			yuiMenuRenderer.getMenuConfigArguments().setProperty("submenualignment", "['tr','br']");
		}

		yuiMenuRenderer.setMenuBarItemCSSClass("");
		yuiMenuRenderer.setCssClass(this.cssClass);
		yuiMenuRenderer.setCssStyle(this.cssStyle);
		
		// Group separator keys such as "---" become group-title items. The result is a new
		// ArrayList, so the renderer can add its empty-menu indicator to it.
		final List<ActionItem> popupItems = ActionSelector.filterAllowedKeysToList(this.actions, this.keys);

		final StringBuilder buffer = new StringBuilder(256);

		// Wrapped even when empty, so the bar item always has an anchor to click.
		displayTitle = "<a href='#' class='displayTitleWrapper' >" + displayTitle + "</a>";
		yuiMenuRenderer.renderYUIMenuBarMarkup(buffer, displayTitle, null, actionMenuId, popupItems);
		return buffer.toString();
	}
	
	@Override
	public int doEndTag() throws JspException {
		// Clearing 'actions' matters. A reused instance configured with 'builder' would otherwise
		// still hold the previous map and fail the either/or check. The CSS settings, alignment
		// and config arguments are not cleared.
		this.title = null;
		this.builder = null;
		this.subject = null;
		this.actions = null;
		this.keys = null;
		return super.doEndTag();
	}

	/**
	 * this method renders actions as menu item html.
	 * the class and tag structure of the markup is dependant on the elements
	 * in the markup of YUIMenuRenderer
	 */
	protected static String getMenuItemHtml(HttpServletRequest request, ActionItem action) {
		// A null action is logged and still yields an empty list item.
		String html = "";
		if (action == null) {
			logger.error("Action is null");
		} else {
			html = action.renderAsHTMLLink(request, true, true);
		}
		return "<li class=\"yuimenuitem\" style=\"margin: 0; padding: 0;\">" + html + "</li>";
	}
	
	/**
	 * When set, render uses this manager instead of looking one up per request.
	 */
	public void setRequestResourceManager( IRequestResourceManager requestResourceManager ) {
		this.requestResourceManager = requestResourceManager;
	}
}
