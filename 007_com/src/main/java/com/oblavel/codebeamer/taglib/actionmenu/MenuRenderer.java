/*
 * Builds HTML markup for dropdown action menus into a caller-supplied StringBuilder, using
 * yuimenubar, yuimenu and yuimenuitem class names. renderMenu writes the trigger, either as a
 * menubar block or as an inline span, then hands the items to renderSubMenus. renderSubMenus
 * groups items under h6 titles and ul lists and calls renderAction for each item. renderAction
 * recurses into renderSubMenus for the static and builder-produced children collected by
 * buildChildren. Display options live in instance fields that must be set before renderMenu is
 * called. menuConfigArguments keeps its entries across calls and is serialized into the init
 * script that is passed to the request resource manager.
 */
package com.oblavel.codebeamer.taglib.actionmenu;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionMenuBuilder;
import com.oblavel.codebeamer.taglib.performance.IRequestResourceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;
import org.springframework.web.util.HtmlUtils;

public class MenuRenderer {
	private final static Logger logger = Logger.getLogger(MenuRenderer.class);
	
	private static final int MAX_POPUPITEM_LENGTH = 64;
	private static final int MAX_SUBMENU_POPUPITEM_LENGTH = 40;

	/**
	 * Applies only to group-title labels; plain items are always cut to MAX_POPUPITEM_LENGTH
	 * instead. A value of zero or below turns title abbreviation off.
	 */
	private int abbreviateLength = MAX_SUBMENU_POPUPITEM_LENGTH;

	private HttpServletRequest request;
	private MessageSource messageSource;
	
	private IRequestResourceManager requestResourceManager;

	private String topItemCSSClass = "";
	private String cssClass;
	private String cssStyle;
	/**
	 * Each key and value is written unquoted into the init script's config object, so values must
	 * already be JavaScript literals.
	 */
	private Properties menuConfigArguments = new Properties();

	/**
	 * When true and a MessageSource is present, an empty menu gets a disabled placeholder item
	 * instead of an empty popup.
	 */
	private boolean emptyMenusRendered = false;
	/**
	 * For these menu ids, an empty item list means no arrow icon, no popup block and no init
	 * script are emitted.
	 */
	private Set<String> MENU_ITEMS_WITHOUT_POPUPS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
		"labels_ToolBarItem",
		"members_ToolBarItem",
		"service_desk_ToolBarItem",
		"sysadmin_ToolBarItem",
		"trash_ToolBarItem")));
	private String emptyMenuMessageCode = "menu.empty";

	private boolean hideArrow = false;

	private boolean alwaysDisplayContextMenuIcons = false;
	
	public MenuRenderer(HttpServletRequest request, MessageSource messageSource, IRequestResourceManager requestResourceManager) {
		this.request = request;
		this.messageSource = messageSource;
		this.requestResourceManager = requestResourceManager;
	}

	public String getTopItemCSSClass() {
		return topItemCSSClass;
	}

	public void setTopItemCSSClass(String topItemCSSClass) {
		this.topItemCSSClass = topItemCSSClass;
	}
	
	public void setCssClass(String cssClass) {
		this.cssClass = cssClass;
	}

	public void setCssStyle(String cssStyle) {
		// Trimming to null means a blank style string leaves out the style attribute entirely.
		this.cssStyle = StringUtils.trimToNull(cssStyle);
	}

	public Properties getMenuConfigArguments() {
		return menuConfigArguments;
	}
	
	public boolean isEmptyMenusRendered() {
		return emptyMenusRendered;
	}

	public void setEmptyMenusRendered(boolean emptyMenusRendered) {
		this.emptyMenusRendered = emptyMenusRendered;
	}

	public void setEmptyMenuMessageCode(String emptyMenuMessageCode) {
		this.emptyMenuMessageCode = emptyMenuMessageCode;
	}

	public String getEmptyMenuMessageCode() {
		return emptyMenuMessageCode;
	}

	
	private boolean inline = false;
	public boolean isInline() {
		return inline;
	}
	public void setInline(boolean inline) {
		this.inline = inline;
	}

	private boolean toolbarMenu = false;
	public boolean isToolbarMenu() {
		return toolbarMenu;
	}
	public void setToolbarMenu(boolean toolbarMenu) {
		this.toolbarMenu = toolbarMenu;
	}

	/**
	 * Render a dropdown action list from a list of popup items into the supplied StringBuilder.
	 */
	public void renderMenu(
			StringBuilder out,
			String displayTitle,
			String menuElem,
			String menuElemUrl,
			String menuId,
			boolean lazyInit,
			List<ActionItem> popupItems) {
		// Example: menuId "trash_ToolBarItem" with no items renders only the trigger label, while
		// any other id still gets an arrow, an empty popup and the init script.
		boolean isTopToolbarItemWithoutPopup = MENU_ITEMS_WITHOUT_POPUPS.contains(menuId);

		if (menuElemUrl == null) {
			menuElemUrl = "#";
		}

		// The cleaned list replaces the argument, so the placeholder added below goes into the
		// returned list.
		popupItems = ActionSelector.removeUnnecessaryMenuSeparators(popupItems);

		if (popupItems.isEmpty() && emptyMenusRendered && messageSource != null) {
			ActionItem emptySubMenuIndicator = createEmptySubMenuIndicator(menuElem);
			popupItems.add(emptySubMenuIndicator);
		}

		String menuArrowDown = "";
		// Toolbar menus get no tooltip; otherwise the display title is used, falling back to the
		// localized "menu.more.title" text.
		String tooltip = isToolbarMenu() ?
				""
				:
				displayTitle != null && !displayTitle.isEmpty() ?
					displayTitle
					:
					messageSource.getMessage("menu.more.title", null, request.getLocale())
				;
				
		// hideArrow suppresses the arrow icon even when items exist.
		if ((!popupItems.isEmpty() || !isTopToolbarItemWithoutPopup) && !isHideArrow()) {
			String additionalCssClass = alwaysDisplayContextMenuIcons ? " always-display-context-menu" : "";
			menuArrowDown = "<img data-tooltip=\"" + HtmlUtils.htmlEscape(tooltip) + "\" src='" + request.getContextPath() + "/images/space.gif' class='menuArrowDown actionBarIcon" + additionalCssClass + "' />";
		}

		if (!isInline()) {
			out.append("<div id='").append(menuId).append("'");
			out.append(" class='yuimenubar ").append((cssClass != null ? cssClass : "")).append("'");
			if (cssStyle != null) {
				out.append(" style='").append(cssStyle).append("'");
			}
			out.append(">");
			
			out.append("<div class='bd'>");
			out.append("<ul class='first-of-type'>");
			out.append("<li class='yuimenubaritem first-of-type'>");
	
			// The label span carries the URL as an href attribute, and the arrow image follows the
			// label inside the same span.
			out.append("<span class='").append(topItemCSSClass).append(" yuimenubaritemlabel' href='").append(menuElemUrl).append("'>");
			out.append(menuElem);
			out.append(menuArrowDown);
			out.append("</span>");
	
			if (!popupItems.isEmpty()) {
				// Example: menuId "actions" yields popup id "actionspopup"; a null menuId gives
				// the popup no id attribute.
				String popupId = (menuId == null ? null : (menuId + "popup"));
				renderSubMenus(out, popupId, popupItems);
			}

			out.append("</li>");
			out.append("</ul>");
			out.append("</div>");
			out.append("</div>");
		} else {
			out.append("<span id='").append(menuId).append("'");
			out.append(" class='inlinemenuTrigger ").append(StringUtils.trimToEmpty(cssClass)).append("' ");
			if (cssStyle != null) {
				out.append(" style='").append(cssStyle).append("'");
			}
			out.append(">");
	
			if (isToolbarMenu()) {
				out.append("<span class='topIndicator'></span>");
			}
			// A trigger that is already an anchor is written as given; any other markup is wrapped
			// in a placeholder anchor.
			if (menuElem.startsWith("<a")) {
				out.append(menuElem);
			} else {
				out.append("<a href='#'>").append(menuElem).append("</a>");
			}
			if (isToolbarMenu() && !popupItems.isEmpty() && !isHideArrow()) {
				out.append("<span class='arrowSeparator'></span>");
			}
			out.append(menuArrowDown);
			out.append("</span>");

			// The default context is stored in the shared properties, so it stays for later calls
			// on this renderer and is only written when no context is set yet.
			if(menuConfigArguments.get("context") == null) {
				menuConfigArguments.put("context",String.format("['%s', 'tl', 'bl', ['beforeShow', 'windowResize']]", menuId));
			}
	
			if (!popupItems.isEmpty() || !isTopToolbarItemWithoutPopup) {
				String popupId = (menuId == null ? null : (menuId + "popup"));
				renderSubMenus(out, popupId, "inlinemenu", popupItems);
			}
		}

		// With lazyInit the caller is responsible for initializing the menu; otherwise a call such
		// as initInlineMenu('m', {context:['m', 'tl', 'bl', ['beforeShow', 'windowResize']]}) is
		// emitted.
		if (!lazyInit && (!popupItems.isEmpty() || !isTopToolbarItemWithoutPopup)) {
			StringBuilder script = new StringBuilder(256);			
			String initFunctionName = getInitFunctionName();
			script.append("<script type='text/javascript'>");
			
			script.append(initFunctionName).append("('").append(menuId).append("'");

			String menuConfigArgumentsJSON = convertPropertiesToJSON(menuConfigArguments);
			// An empty property set still converts to "{}", so the config argument is passed in
			// that case too.
			if (!StringUtils.isEmpty(menuConfigArgumentsJSON)) {
				script.append(", ").append(menuConfigArgumentsJSON);
			}

			script.append(");");
			if (logger.isDebugEnabled()) {
				// At debug level the item list is dumped inside a script comment for inspection in
				// the page source.
				script.append("\n/*").append(popupItems.toString()).append("*/");
			}
			script.append("</script>");
			out.append(requestResourceManager.addDelayedScript(script.toString()));
		}

	}
	
	/**
	 * Get the name of JS functions that initializes the menus.
	 */
	protected String getInitFunctionName() {
		// The chosen function is called with the menu id and, optionally, the JSON config built in
		// renderMenu.
		return isInline() ? 
			"initInlineMenu" 
			:
			"initPopupMenu";

	}

	/**
	 * The trigger markup is passed as the message argument, and the item is disabled so that
	 * renderAction points its link at "#".
	 */
	private ActionItem createEmptySubMenuIndicator(String menuElem) {
		String emptyMenuText = messageSource.getMessage(emptyMenuMessageCode, new String[] {menuElem}, request.getLocale());

		ActionItem emptySubMenuIndicator = new ActionItem(emptyMenuText, "#");
		emptySubMenuIndicator.setDisabled(true);
		return emptySubMenuIndicator;
	}

	/**
	 * Convert a Properties object to a JSON string.
	 */
	public static String convertPropertiesToJSON(Properties props) {
		// Keys and values are cast to String, so a non-String entry throws ClassCastException.
		if (props == null) {
			return null;
		}

		StringBuilder buf = new StringBuilder(64);
		buf.append("{");
		
		// Entries follow the Properties iteration order; a length above one means something
		// already follows the opening brace. Example: {context:['m', 'tl', 'bl']}.
		for (Map.Entry propEntry : props.entrySet()) {
			final String key = (String)propEntry.getKey();
			final String value = (String)propEntry.getValue();
			
			if (buf.length() > 1) {
				buf.append(", ");
			}
			buf.append(key).append(":").append(value);
		}
		buf.append("}");
		return buf.toString();
	}

	/**
	 * Generates html markup for nested menus.
	 */
	public final void renderSubMenus(StringBuilder out, String id, List<ActionItem> popupItems) {
		renderSubMenus(out, id, null, popupItems);
	}

	/**
	 * Generates html markup for nested menus.
	 */
	public void renderSubMenus(StringBuilder out, String id, String subMenuCSSClass, List<ActionItem> popupItems) {
		// A null or blank CSS class leaves just "yuimenu " in the class attribute.
		out.append("<div class='yuimenu ").append(StringUtils.trimToEmpty(subMenuCSSClass)).append("'");
		if (id != null) {
			out.append(" id='").append(id).append("'");
		}
		out.append("><div class='bd'>");

		// Item lists are opened lazily and closed whenever a group title starts, so titles and
		// lists alternate without nesting.
		boolean isListOpen = false;
		boolean firstH6 = true;
		boolean firstUL = true;
		boolean firstGroupWrapper = true;
		boolean groupWrapperOpen = false;
		for (int i=0; i<popupItems.size(); ++i) {
			ActionItem action = popupItems.get(i);

			if (action != null) {
				String elemCssClass = "";
				// Null entries are skipped but still count for the index, so if the first entry is
				// null, no element gets first-menu-item.
				if (i==0) {
					elemCssClass = "first-menu-item ";
				}

				if (action.isGroupTitle()) {
					// Check if this group item has group wrapper
					firstGroupWrapper = firstGroupWrapper && StringUtils.isNotBlank(action.getGroupWrapperCssClass());

					if (firstGroupWrapper) {
						elemCssClass += "first-menu-item ";
					}
					if (isListOpen) {
						out.append("</ul>");
						isListOpen = false;
					}
					// Example: [title A with wrapper w, item, title B without wrapper, item] puts
					// first-of-type on A's h6 and the first ul, closes w's div before B, and emits
					// B and the second ul without a class.
					if (firstH6 || firstGroupWrapper) {
						elemCssClass += "first-of-type";
						firstH6 = false;
					}

					String label = StringUtils.defaultString(action.getLabel());
					// abbreviate rejects widths 1 to 3 for longer labels; at 40, a 50-character
					// title becomes 37 characters plus "...".
					if (abbreviateLength > 0) {
						label = StringUtils.abbreviate(label, abbreviateLength);
					}
					if (action.isEscapeLabel()) {
						label = StringEscapeUtils.escapeHtml(label);
					}

					boolean needsWrapper = StringUtils.isNotBlank(action.getGroupWrapperCssClass());
					// A previous group's wrapper div is closed before the next title, whether or
					// not that title opens its own wrapper.
					if (groupWrapperOpen) {
						out.append("</div>");
						groupWrapperOpen = false;
					}
					if (needsWrapper) {
						out.append("<div class='menuitem-group ").append(action.getGroupWrapperCssClass()).append("'>");
						groupWrapperOpen = true;
					}					
					
					out.append("<h6");
					if (StringUtils.isNotBlank(elemCssClass) || StringUtils.isNotBlank(action.getCssClass())) {
						out.append(" class='").append(elemCssClass);
						if (StringUtils.isNotBlank(action.getCssClass())) {
							out.append(" ").append(action.getCssClass());
						}
						out.append("'");
					}
					appendTooltip(out, action);
					out.append(">").append(label).append("</h6>");
				} else {
					if (firstUL) {
						elemCssClass += "first-of-type";
						firstUL = false;
					}
					if (!isListOpen) {
						out.append("<ul");
						if (StringUtils.isNotBlank(elemCssClass)) {
							out.append(" class='").append(elemCssClass).append("'");
						}
						out.append(">");
						isListOpen = true;
					}
					// Items after the first list only open a bare ul, because elemCssClass stays
					// empty for them.
					renderAction(out, action);
				}
			}
		}
		
		if (isListOpen) {
			out.append("</ul>");
		}

		if (groupWrapperOpen) {
			out.append("</div>");
		}

		out.append("</div>").append("</div>");
	}
	
	/**
	 * Appends the escaped tooltip of the action as a title attribute, if it has one.
	 */
	private void appendTooltip(StringBuilder out, ActionItem action) {
		if (action == null || StringUtils.isBlank(action.getToolTip())) {
			return ;
		}
		out.append(" title='" + HtmlUtils.htmlEscape(action.getToolTip()) + "' ");
	}

	protected void renderAction(StringBuilder out, ActionItem action) {
		if (action != null) {
			String icon = StringUtils.trimToNull(action.getIcon());
			String iconBgColor = StringUtils.trimToNull(action.getIconBgColor());
			String label = StringUtils.abbreviate(StringUtils.defaultString(action.getLabel()), MAX_POPUPITEM_LENGTH);
			String url = action.getUrl();
			// Example: url "/proj/1" under context path "/cb" becomes "/cb/proj/1"; absolute or
			// relative URLs are left as given.
			if (url != null && url.startsWith("/")) {
				url = request.getContextPath() + url;
			}
			// Disabled items keep their label but link to "#", and "disabled" is added to the
			// anchor classes.
			if(action.isDisabled()) {
				url = "#";
			}
			out.append("<li class='yuimenuitem'>");
				String labelCss = (action.getCssClass()!=null ? action.getCssClass()+" " : "") + (action.isDisabled()?"disabled":"") ;
				if (icon != null) {
					labelCss += " yuimenuitemlabel-with-icon";
				}
				out.append("<a class='yuimenuitemlabel " + labelCss + "' href='" + url + "'");
				out.append(action.renderOnclickAttribute());
				appendTooltip(out, action);
				out.append(">");
				if (icon != null) {
					out.append("<img class=\"tableIcon\"");
					if (iconBgColor != null) {
						out.append(" style=\"background-color:").append(iconBgColor).append("\"");
					}
					// The icon is always prefixed with the context path, so icon paths are
					// expected to start with "/".
					out.append(" src=\"").append(request.getContextPath()).append(icon).append("\" />");
				}
				String securedLabel = action.isEscapeLabel() ? StringEscapeUtils.escapeHtml(label) : label;
				out.append("<span class='item-label'>").append(securedLabel).append("</span>");
				out.append("</a>");
				// Nested children are rendered inside the same li, using the action id as the
				// popup id.
				List<ActionItem> children = buildChildren(action);
				if (children != null && !children.isEmpty()) {
					renderSubMenus(out, action.getId(), children);  
				}
				if (StringUtils.isNotBlank(action.getHtmlFragment())) {
					out.append(action.getHtmlFragment());
				}
			out.append("</li>");
		}
	}

	/**
	 * Builds and sums up static and dynamic children of this action.
	 */
	protected List<ActionItem> buildChildren(ActionItem action) {
		// Static children come first, followed by the values of the builder's map in that map's
		// iteration order.
		ArrayList<ActionItem> children = new ArrayList<ActionItem>();

		if (action.getChildren() != null) {
			children.addAll(action.getChildren());
		}

		final ActionMenuBuilder childMenuBuilder = action.getChildMenuBuilder();
		if (childMenuBuilder != null) {
			try {
				Map<String, ActionItem> dynamicChildren = childMenuBuilder.build(
						request,
						ControllerUtils.getCurrentUser(request),
						action);
				children.addAll(dynamicChildren.values());
			} catch (Exception ex) {
				// A failing builder is logged and the static children are still returned, so the
				// menu renders without the dynamic part.
				logger.warn("Failed to render children menus for <" + action + "> using <" + childMenuBuilder + ">", ex);
			}
		}

		return children;
	}

	public void setHideArrow(boolean hideArrow) {
		this.hideArrow = hideArrow;
	}

	public boolean isHideArrow() {
		return hideArrow;
	}

	public int getAbbreviateLength() {
		return abbreviateLength;
	}

	public void setAbbreviateLength(int abbreviateLength) {
		this.abbreviateLength = abbreviateLength;
	}

	public void setAlwaysDisplayContextMenuIcons(boolean alwaysDisplayContextMenuIcons) {
		this.alwaysDisplayContextMenuIcons = alwaysDisplayContextMenuIcons;
	}

	public boolean isAlwaysDisplayContextMenuIcons() {
		return alwaysDisplayContextMenuIcons;
	}
	
}
