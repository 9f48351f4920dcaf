/*
 * Renders a YUI popup menu of actions. The title comes from the title attribute, translated
 * through the message source, or, when no title is set, from the tag's buffered body.
 * doStartTagInternal only asks for the body to be buffered; all the work happens in doEndTag.
 * There it builds actions from the builder bean when no map was passed, looks up an optional
 * messageSource bean, renders, writes and clears most of the fields. render selects items by keys
 * and passes them to a YUIMenuRenderer subclass, which writes each item as a list element holding
 * a link followed by its fragments.
 */
package com.oblavel.codebeamer.taglib.actionmenu;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionMenuBuilder;
import com.oblavel.codebeamer.taglib.performance.IRequestResourceManager;
import com.oblavel.codebeamer.taglib.performance.RequestResourceManager;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.tags.RequestContextAwareTag;

public class ActionMenuTag extends RequestContextAwareTag implements BodyTag {

	/** Logger. */
	private static Logger logger = Logger.getLogger(ActionMenuTag.class);

	/**
	 * If this is never set, render uses RequestResourceManager.getInstance for the current
	 * request.
	 */
	private IRequestResourceManager requestResourceManager;
	private String title;

	private String builder;

	private Object subject;

	private Map<String, ActionItem> actions;

	/**
	 * Comma separated list of keys. if null all actions passed are rendered!
	 */
	private String keys;

	private String cssClass;
	private String cssStyle;

	/**
	 * When true, render forces the submenualignment menu argument to "['tr','br']".
	 */
	private boolean leftAligned = false;

	/**
	 * Optional args used when the YUI menu is generated.
	 */
	private Properties menuConfigArguments = new Properties();

	private boolean inline = false;

	private BodyContent bodyContent;

	public void setTitle(final String title) {
		this.title = title;
	}

	public void setBuilder(final String builder) {
		this.builder = builder;
	}

	public void setSubject(final Object subject) {
		this.subject = subject;
	}

	public void setActions(final Map<String, ActionItem> actions) {
		this.actions = actions;
	}

	public void setKeys(final String keys) {
		this.keys = keys;
	}

	public void setCssClass(final String cssClass) {
		this.cssClass = cssClass;
	}

	public void setCssStyle(final String cssStyle) {
		this.cssStyle = cssStyle;
	}

	public void setLeftAligned(final boolean leftAligned) {
		this.leftAligned = leftAligned;
	}

	public boolean isLeftAligned() {
		return this.leftAligned;
	}

	/** Gets the menuConfigArguments. */
	public Properties getMenuConfigArguments() {
		return this.menuConfigArguments;
	}

	/** Sets the menuConfigArguments. */
	public void setMenuConfigArguments(final Properties menuConfigArguments) {
		this.menuConfigArguments = menuConfigArguments;
	}

	public boolean isInline() {
		return inline;
	}

	public void setInline(final boolean inline) {
		this.inline = inline;
	}

	@Override
	protected int doStartTagInternal() throws Exception {
		// Buffering makes the container call setBodyContent, so the body's output is captured as a
		// possible menu title instead of being written to the page.
		return BodyTag.EVAL_BODY_BUFFERED;
	}

	@Override
	public void doInitBody() throws JspException {
	}

	@Override
	public void setBodyContent(final BodyContent bodyContent) {
		this.bodyContent = bodyContent;
	}

	@Override
	public int doAfterBody() throws JspException {
		// Ends body evaluation after one pass.
		return SKIP_BODY;
	}

	@Override
	public int doEndTag() throws JspException {
		try {
			final HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
			final UserDto user = (UserDto) request.getUserPrincipal();

			// Exactly one of actions or builder must be set, as in ActionLinkTag. Here the check
			// runs at the end tag, after the body has been buffered.
			if ((actions == null && StringUtils.isBlank(builder)) || (actions != null && !StringUtils.isBlank(builder))) {
				throw new IllegalArgumentException("Either 'actions' or 'builder' must be passed to ActionMenuTag");
			}
			final WebApplicationContext ctx = getRequestContext().getWebApplicationContext();
			if (actions == null) {
				final ActionMenuBuilder builderBean = (ActionMenuBuilder) ctx.getBean(builder);
				try {
					actions = builderBean.build(request, user, subject);
				} catch (final Exception ex) {
					throw new JspException("Failed to build actions", ex);
				}
			}

			MessageSource messageSource = null;
			// The message source is optional. Without it, titles are shown as given and no
			// translation is attempted.
			if(ctx.containsBean("messageSource")) {
				messageSource = (MessageSource) ctx.getBean("messageSource", MessageSource.class);
			}

			final String buffer = render(request, messageSource);

			final Writer writer = pageContext.getOut();
			writer.write(buffer.toString());
		} catch (final IOException ex) {
			throw new JspException(ex);
		}
		// clearAll is reached only when rendering succeeds. Any exception thrown above skips it.
		clearAll();
		return EVAL_PAGE;
	}

	private void clearAll() {
		title = null;
		builder = null;
		subject = null;
		actions = null;
		keys = null;
		cssClass = null;
		cssStyle = null;
		bodyContent = null;
	}

	private String getDisplayTitle(final HttpServletRequest request, MessageSource messageSource) {
		// The body is used only when title is empty, and it is returned as it is, without
		// translation. For example, a null title with the body "More" gives "More".
		if (StringUtils.isEmpty(title) && bodyContent != null) {
			return bodyContent.getString();
		}

		String displayTitle = title;
		if (messageSource != null && StringUtils.isNotBlank(title)) {
			// The message key is built from the title. For example, title "edit" looks up
			// "menu.edit.title" and falls back to "edit" itself.
			displayTitle = messageSource.getMessage("menu." + title + ".title", null, title, request.getLocale());
		}

		// This covers an empty title with no body content, which returns "" instead of null.
		if (StringUtils.isEmpty(displayTitle)) {
			displayTitle = "";
		}

		return displayTitle;
	}

	public String render(final HttpServletRequest request, MessageSource messageSource) {
		final String displayTitle = getDisplayTitle(request, messageSource);

		// A random number is appended so that this menu's element id differs from those of other
		// menus rendered on the page.
		final String actionMenuId = "actionMenu" + RandomUtils.nextInt();

		IRequestResourceManager resManager = requestResourceManager;
		if (resManager == null) {
			resManager = RequestResourceManager.getInstance(request);
		}

		final YUIMenuRenderer yuiMenuRenderer = new YUIMenuRenderer(request, messageSource, resManager) {

			@Override
			protected void renderAction(final StringBuilder out, final ActionItem action) {
				out.append(getMenuItemHtml(request, action));
				out.append(action.printHTMLFragments(request));
			}
		};

		// The menu markup is produced even when no items are selected.
		yuiMenuRenderer.setEmptyMenusRendered(true);

		// Caller-supplied arguments are applied first, so the leftAligned setting below overrides
		// any submenualignment passed in.
		if (menuConfigArguments != null) {
			yuiMenuRenderer.getMenuConfigArguments().putAll(menuConfigArguments);
		}

		if (isLeftAligned()) {
			yuiMenuRenderer.getMenuConfigArguments().setProperty("submenualignment", "['tr','br']");
		}

		yuiMenuRenderer.setCssClass(this.cssClass);
		yuiMenuRenderer.setCssStyle(this.cssStyle);
		yuiMenuRenderer.setInline(isInline());

		// With null keys, every action in the map is kept in map order. Otherwise the items follow
		// the key order, and "---" keys insert group separator items.
		final List<ActionItem> popupItems = ActionSelector.filterAllowedKeysToList(actions, keys);

		final StringBuilder buffer = new StringBuilder(256);

		String displayTitleWrap = displayTitle;
		// When the menu is not inline, the title is wrapped in an anchor element with the class
		// displayTitleWrapper.
		if (!isInline()) {
			displayTitleWrap = "<a href='#' class='displayTitleWrapper' >" + displayTitle + "</a>";
		}

		yuiMenuRenderer.renderYUIMenu(buffer, displayTitleWrap, null, actionMenuId, popupItems);

		return buffer.toString();
	}

	/**
	 * A null action is logged as an error and rendered as an empty list item, so the menu
	 * structure stays intact.
	 */
	protected static String getMenuItemHtml(final HttpServletRequest request, final ActionItem action) {
		String html = "";
		if (action == null) {
			logger.error("Action is null");
		} else {
			html = action.renderAsHTMLLink(request, true, true);
		}
		return "<li class=\"yuimenuitem\" style=\"margin: 0; padding: 0;\">" + html + "</li>";
	}

	/**
	 * Lets a caller supply the resource manager instead of the one resolved for the request.
	 */
	public void setRequestResourceManager(final IRequestResourceManager requestResourceManager) {
		this.requestResourceManager = requestResourceManager;
	}

}
