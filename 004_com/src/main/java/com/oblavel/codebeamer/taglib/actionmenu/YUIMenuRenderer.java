/*
 * Builds YUI menu markup into a caller-supplied StringBuilder, either as a menu bar or as an
 * inline trigger, and queues a script that initialises the menu through the request resource
 * manager. renderYUIMenu tidies the item list, may add a disabled placeholder, writes the trigger
 * and then calls renderYUISubMenus. That method splits the items into h6 titles and ul lists and
 * calls renderAction for each item, which recurses through buildChildren for nested submenus. The
 * setters must be called before renderYUIMenu, which reads them. menuConfigArguments keeps its
 * entries across calls on the same renderer.
 */
package com.oblavel.codebeamer.taglib.actionmenu;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionMenuBuilder;
import com.oblavel.codebeamer.taglib.performance.IRequestResourceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;

/**
 * Renders {@link ActionItem}s as YUI menus (menu bars and inline menus).
 */
public class YUIMenuRenderer {

	private static final Logger logger = Logger.getLogger(YUIMenuRenderer.class);

	/**
	 * Both group titles and item labels are cut to this length by StringUtils.abbreviate, which
	 * ends cut text with "..." and stays within the limit.
	 */
	private static final int MAX_POPUPITEM_LENGTH = 32;

	private HttpServletRequest request;
	private MessageSource messageSource;
	private IRequestResourceManager requestResourceManager;

	public YUIMenuRenderer(HttpServletRequest request, MessageSource messageSource, IRequestResourceManager requestResourceManager) {
		this.request = request;
		this.messageSource = messageSource;
		this.requestResourceManager = requestResourceManager;
	}

	private String topItemCSSClass = "";
	private String cssClass;
	private String cssStyle;

	/**
	 * Written as a JavaScript object literal into the init script; inline rendering stores a
	 * "context" entry here.
	 */
	private Properties menuConfigArguments = new Properties();

	/**
	 * CSS class applied to the top menu item
	 */
	public String getTopItemCSSClass() {
		return topItemCSSClass;
	}

	public void setTopItemCSSClass(String topItemCSSClass) {
		this.topItemCSSClass = topItemCSSClass;
	}

	/**
	 * Applies a CSS class to the parent
	 * @param cssClass
	 */
	public void setCssClass(String cssClass) {
		this.cssClass = cssClass;
	}

	/**
	 * Applies an embedded css style
	 * @param cssStyle
	 */
	public void setCssStyle(String cssStyle) {
		// A blank style becomes null, so no empty style attribute is written.
		this.cssStyle = StringUtils.trimToNull(cssStyle);
	}

	public Properties getMenuConfigArguments() {
		return menuConfigArguments;
	}

	private boolean emptyMenusRendered = false;

	private String emptyMenuMessageCode = "menu.empty";

	/**
	 * If <code>true</code> then menus without action items get a disabled placeholder item
	 */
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

	/**
	 * Renders a top menu item with a submenu using YUI's menu component
	 * @param out the StringBuilder that will received the output
	 * @param menuElem the name of the top menu item
	 * @param menuElemUrl an url for the menu item or null
	 * @param menuId optional id of the parent menu div
	 * @param popupItems the submenu items
	 */
	public void renderYUIMenu(StringBuilder out, String menuElem, String menuElemUrl, String menuId, List<ActionItem> popupItems) {
		if (menuElemUrl == null) {
			menuElemUrl = "#";
		}

		// a basic clean-up
		if (popupItems != null && popupItems.size() > 0) {
			// Works on a copy so the caller's list is never changed.
			popupItems = new ArrayList<ActionItem>(popupItems);
			ActionItem item = null;
			// Drops null entries and group titles from both ends. For example, [title A, title B,
			// x, title C] becomes [x, title C] after this loop and [x] after the next.
			while (popupItems.size() > 0 && ((item = popupItems.get(0)) == null || item.isGroupTitle())) {
				popupItems.remove(0);
			}

			while (popupItems.size() > 0 && ((item = popupItems.get(popupItems.size() - 1)) == null || item.isGroupTitle())) {
				popupItems.remove(popupItems.size() - 1);
			}

			// Removes nulls and any group title that directly follows another title, keeping the
			// first of the pair: [x, T1, T2, y] becomes [x, T1, y]. Index 0 is already a non-null
			// item and nulls are removed as the loop reaches them, so get(i-1) is never null. i is
			// not advanced after a removal because the next element moves into slot i.
			int i = 1;
			while (i < popupItems.size()) {
				item = popupItems.get(i);
				if (item != null && (!item.isGroupTitle() || !popupItems.get(i-1).isGroupTitle())) {
					++i;
					continue;
				}

				popupItems.remove(i);
			}
		}

		if (popupItems == null) {
			popupItems = new ArrayList<ActionItem>();
		}

		// Without the flag or a message source, an empty menu gets no arrow, no submenu and no
		// script.
		if (popupItems.isEmpty() && emptyMenusRendered && messageSource != null) {
			ActionItem emptySubMenuIndicator = createEmptySubMenuIndicator(menuElem);
			popupItems.add(emptySubMenuIndicator);
		}

		String menuArrowDown = "";
		if (!popupItems.isEmpty() && !isHideArrow()) {
			menuArrowDown = "<img src='" + request.getContextPath() + "/" + "images/space.gif' class='menuArrowDown' />";
		}

		if (!isInline()) {
			out.append("<div id='").append(menuId).append("'");
			out.append(" class='yuimenubar ").append(cssClass != null ? cssClass : "").append("'");
			if (cssStyle != null) {
				out.append(" style='").append(cssStyle).append("'");
			}
			out.append(">");
			out.append("<div class='bd'>");
			out.append("<ul class='first-of-type'>");
			out.append("<li class='yuimenubaritem first-of-type'>");
			// The URL is HTML-escaped, but menuElem is appended as given, so it may carry markup.
			out.append("<span class='").append(topItemCSSClass).append(" yuimenubaritemlabel' href='").append(StringEscapeUtils.escapeHtml(menuElemUrl)).append("'>");
			out.append(menuElem);
			out.append(menuArrowDown);
			out.append("</span>");

			if (!popupItems.isEmpty()) {
				// The popup id is derived from the menu id, e.g. "m1" gives "m1popup"; with no
				// menu id the submenu gets no id attribute.
				String popupId = (menuId == null) ? null : menuId + "popup";
				renderYUISubMenus(out, popupId, popupItems);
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

			out.append("<a href='#'>").append(menuElem).append("</a>");
			out.append(menuArrowDown);
			out.append("</span>");

			// Anchors the popup to the trigger element with id menuId, using the corner pair
			// 'tl'/'bl' and the listed events. The entry stays in menuConfigArguments after this
			// call.
			menuConfigArguments.put("context", String.format("['%s', 'tl', 'bl', ['beforeShow', 'windowResize']]", menuId));

			// render the popupItems as an inline submenu
			if (!popupItems.isEmpty()) {
				String popupId = (menuId == null) ? null : menuId + "popup";
				renderYUISubMenus(out, popupId, "inlinemenu", popupItems);
			}
		}

		// A script is queued only when there is a popup to initialise.
		if (!popupItems.isEmpty()) {
			StringBuilder script = new StringBuilder(256);

			String scriptName = (isInline()) ? "initInlineMenu" : "initPopupMenu";

			script.append("<script type='text/javascript'>");
			script.append(scriptName).append("('").append(menuId).append("'");

			// An empty Properties still serialises to "{}", so ", {}" is appended in that case
			// too.
			String menuConfigArgumentsJSON = convertPropertiesToJSON(menuConfigArguments);
			if (!StringUtils.isEmpty(menuConfigArgumentsJSON)) {
				script.append(", ").append(menuConfigArgumentsJSON);
			}

			script.append(");");

			// With debug logging on, the item list is embedded as a JavaScript comment for
			// inspection in the page source.
			if (logger.isDebugEnabled()) {
				script.append("\n/*").append(popupItems.toString()).append("*/");
			}
			script.append("</script>");

			// The script is handed to the resource manager rather than written to out, so it is
			// emitted separately from the menu markup.
			requestResourceManager.addDelayedScript(script.toString());
		}
	}

	/**
	 * Creates a disabled placeholder item for empty submenus
	 * @param menuElem submenu element
	 * @return never null
	 */
	private ActionItem createEmptySubMenuIndicator(String menuElem) {
		// menuElem is passed as the message's first argument and is resolved in the request
		// locale.
		String emptyMenuText = messageSource.getMessage(emptyMenuMessageCode, new String[] { menuElem }, request.getLocale());
		ActionItem emptySubMenuIndicator = new ActionItem(emptyMenuText, "#");
		emptySubMenuIndicator.setDisabled(true);
		return emptySubMenuIndicator;
	}

	/**
	 * Keys and values are written without quoting, so each value must already be a JavaScript
	 * expression, e.g. {context:['m1', 'tl', ...]}. A length above 1 means an entry has already
	 * been written, so a separator is needed. Entry order follows the Properties iteration order,
	 * and a null argument yields null.
	 */
	public static String convertPropertiesToJSON(Properties props) {
		if (props == null) {
			return null;
		}

		StringBuilder buf = new StringBuilder(64);
		buf.append("{");

		for (Map.Entry propEntry : props.entrySet()) {
			String key = (String) propEntry.getKey();
			String value = (String) propEntry.getValue();

			if (buf.length() > 1) {
				buf.append(", ");
			}

			buf.append(key).append(":").append(value);
		}

		buf.append("}");
		return buf.toString();
	}

	public final void renderYUISubMenus(StringBuilder out, String id, List<ActionItem> popupItems) {
		renderYUISubMenus(out, id, null, popupItems);
	}

	/**
	 * A group title closes any open list and becomes an h6; consecutive plain items share one ul.
	 * Only the first h6 and the first ul get the first-of-type class, and null items are skipped.
	 */
	public void renderYUISubMenus(StringBuilder out, String id, String subMenuCSSClass, List<ActionItem> popupItems) {
		out.append("<div class='yuimenu ").append(StringUtils.trimToEmpty(subMenuCSSClass)).append("'");

		if (id != null) {
			out.append(" id='").append(id).append("'");
		}

		out.append("><div class='bd'>");

		boolean isListOpen = false;
		boolean first_h6 = true;
		boolean first_ul = true;

		for (ActionItem action : popupItems) {
			if (action == null) {
				continue;
			}

			String elemCssClass = "";
			if (action.isGroupTitle()) {
				if (isListOpen) {
					out.append("</ul>");
					isListOpen = false;
				}

				if (first_h6) {
					elemCssClass = "first-of-type";
					first_h6 = false;
				}

				String label = StringUtils.abbreviate(StringUtils.defaultString(action.getLabel()), MAX_POPUPITEM_LENGTH);
				out.append("<h6");
				if (!elemCssClass.equals("")) {
					out.append(" class='").append(elemCssClass).append("'");
				}
				out.append(">").append(StringEscapeUtils.escapeHtml(label)).append("</h6>");
			} else {
				if (first_ul) {
					elemCssClass = "first-of-type";
					first_ul = false;
				}

				if (!isListOpen) {
					out.append("<ul");

					if (!elemCssClass.equals("")) {
						out.append(" class='").append(elemCssClass).append("'");
					}

					out.append(">");
					isListOpen = true;
				}

				renderAction(out, action);
			}
		}

		if (isListOpen) {
			out.append("</ul>");
		}

		out.append("</div>").append("</div>");
	}

	/**
	 *
	 * @param action configured item
	 */
	protected void renderAction(StringBuilder out, ActionItem action) {
		if (action == null) {
			return;
		}

		String label = StringUtils.abbreviate(StringUtils.defaultString(action.getLabel()), MAX_POPUPITEM_LENGTH);
		String url = action.getUrl();
		// Only context-relative URLs get the context path prepended, e.g. "/proj/1" with context
		// "/cb" becomes "/cb/proj/1"; other URLs are left unchanged.
		if (null != url && url.startsWith("/")) {
			url = request.getContextPath() + url;
		}

		// A disabled item keeps its label but links to "#" and gets the "disabled" CSS class.
		if (action.isDisabled()) {
			url = "#";
		}

		out.append("<li class='yuimenuitem'>")
			.append("<a class='yuimenuitemlabel ").append(action.isDisabled() ? "disabled" : "").append("'")
			.append(" href='").append(StringEscapeUtils.escapeHtml(url)).append("'");

		// Whatever renderOnclickAttribute returns is placed inside the anchor tag without
		// escaping.
		out.append(action.renderOnclickAttribute());

		out.append(">");

		out.append(StringEscapeUtils.escapeHtml(label));
		out.append("</a>");

		// Children are rendered as a nested yuimenu inside this li, using the action's id as the
		// submenu id; this recursion repeats for each level of children.
		List<ActionItem> children = buildChildren(action);

		if (children != null && !children.isEmpty()) {
			String elemId = action.getId();
			renderYUISubMenus(out, elemId, children);
		}

		out.append("</li>");
	}

	/**
	 * Combines the static list of {@link ActionItem#getChildren()} and the dynamic list of
	 * {@link ActionItem#getChildMenuBuilder()} into a single list.
	 *
	 * @param action to be inspected
	 * @return never returns <code>null</code>
	 */
	protected List<ActionItem> buildChildren(ActionItem action) {
		// Static children come first, followed by dynamic ones in the order of the builder's map
		// values.
		ArrayList<ActionItem> children = new ArrayList<ActionItem>();
		if (action.getChildren() != null) {
			children.addAll(action.getChildren());
		}

		ActionMenuBuilder childMenuBuilder = action.getChildMenuBuilder();
		if (childMenuBuilder != null) {
			try {
				// The builder gets the parent action as its subject. If it throws, the failure is
				// logged and the static children are still returned.
				Map<String, ActionItem> dynamicChildren = childMenuBuilder.build(request, ControllerUtils.getCurrentUser(request), action);
				children.addAll(dynamicChildren.values());
			} catch (Exception ex) {
				logger.warn("Failed to render children menus for <" + action + "> using <" + childMenuBuilder + ">", ex);
			}
		}

		return children;
	}
	
	/**
	 * When true, renderYUIMenu omits the down-arrow image even if the menu has popup items.
	 */
	private boolean hideArrow;

	public void setHideArrow(boolean hideArrow) {
		this.hideArrow = hideArrow;
	}

	public boolean isHideArrow() {
		return hideArrow;
	}
}
