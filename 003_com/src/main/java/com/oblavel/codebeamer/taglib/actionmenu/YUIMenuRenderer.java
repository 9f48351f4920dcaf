/*
 * Builds YUI menubar HTML: one bar item labelled by menuElem, whose popup lists the given actions
 * grouped under h6 titles. The markup goes into the caller's StringBuilder. The script include and
 * the initPopupMenu call go through the request resource manager, with the call queued as a
 * delayed script. Setters must run before renderYUIMenuBarMarkup, which reads them. renderAction
 * is the hook subclasses override to change how a single item is drawn.
 */
package com.oblavel.codebeamer.taglib.actionmenu;

import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.taglib.performance.IRequestResourceManager;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;

/**
 * Renders YUI menu bar markup, used by ActionMenuTag.
 */
public class YUIMenuRenderer {
	/** menu item labels are limited to this many characters */
	private static final int MAX_POPUPITEM_LENGTH = 32;
	
	private static final Logger logger = Logger.getLogger(YUIMenuRenderer.class);
	
	private HttpServletRequest request;

	private MessageSource messageSource;
	
	/** helper object for resource management. will be shared between ActionMenuTag/YuiMenuRenderer instances */
	private IRequestResourceManager requestResourceManager; 

	private String menuBarItemCSSClass = "toolbarTopMenu";
	
	private String cssClass;

	private String cssStyle;

	/** these properties will be used when menu config options are generated into the javascript */
	private Properties menuConfigArguments = new Properties();
	
	/** whether or not empty menus are rendered (as containing a disabled item) (default to false) */
	private boolean emptyMenusRendered = false;
	
	private String emptyMenuMessageCode = "menu.empty";

	public YUIMenuRenderer(HttpServletRequest request, 	MessageSource messageSource, IRequestResourceManager requestResourceManager) {
		this.request = request;
		this.messageSource = messageSource;
		this.requestResourceManager = requestResourceManager;
	}

	public void setMenuBarItemCSSClass( String menuBarItemCSSClass ) {
		this.menuBarItemCSSClass = menuBarItemCSSClass;
	}
	
	public void setCssClass(String cssClass) {
		this.cssClass = StringUtils.trimToNull(cssClass);
	}
	
	public void setCssStyle(String cssStyle) {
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
	
	public void renderYUIMenuBarMarkup(final StringBuilder out, String menuElem, String menuElemUrl, String menuId, List<ActionItem> popupItems) {
		// The manager's result for the menu script is appended ahead of the menu markup.
		out.append(requestResourceManager.requiresResource("/js/toolbarTag.js"));

		//	Yahoo menubar needs id
		out.append("<div id='").append(menuId).append("' class='yuimenubar ").append(cssClass!=null ? cssClass : "").append("'");
		if (cssStyle != null) {
			out.append(" style='").append(cssStyle).append("'");
		}
		out.append(">");
		
		out.append("<div class='bd'>");
		
		//	Yahoo menubar items container
		out.append("<ul class='first-of-type'>");
		out.append("<li class='yuimenubaritem first-of-type'>");
		// A null URL is written as "#".
		if(menuElemUrl==null) {
			menuElemUrl = "#";
		}
		out.append("<span class='").append(menuBarItemCSSClass).append(" yuimenubaritemlabel' href='").append(menuElemUrl).append("'>");
		out.append(menuElem);

		// The indicator is added only when the list is empty, the flag is on and a message source
		// exists. It is added into the caller's list, so that list must be modifiable.
		if (popupItems.isEmpty() && emptyMenusRendered && messageSource != null) {
			ActionItem emptySubMenuIndicator = createEmptySubMenuIndicator(menuElem);
			popupItems.add(emptySubMenuIndicator);
		}
		
		// Checked after the indicator may have been added. A list that is still empty gets no
		// arrow, no popup and no init script.
		if ( !popupItems.isEmpty() ) {
			out.append("<img src='").append(request.getContextPath()).append("/images/space.gif' class='menuArrowDown' />");
		}
		out.append("</span>");
		
		if ( !popupItems.isEmpty() ) {
			// E.g. menu "actionMenu42" gets popup "actionMenu42popup".
			final String popupId = menuId==null ? null : menuId + "popup";
			renderYUISubMenus(out, popupId, popupItems);
		}
		
		out.append("</li>");
		out.append("</ul>");
		
		out.append("</div>");
		out.append("</div>");

		if (!popupItems.isEmpty()) {
			StringBuilder script = new StringBuilder(256);
			script.append("<script type='text/javascript'>initPopupMenu('").append(menuId).append("'");
			// An empty Properties still gives "{}", so ", {}" is appended; the emptiness check
			// only skips a null result. With submenualignment=['tr','br'] the call becomes
			// initPopupMenu('actionMenu42', {submenualignment:['tr','br']});.
			final String menuConfigArgumentsJSON = convertPropertiesToJSON(menuConfigArguments);
			if (!StringUtils.isEmpty(menuConfigArgumentsJSON)) {
				script.append(", ").append(menuConfigArgumentsJSON);
			}
			script.append(");");
			
			// Only when debug logging is on, the item list is appended as a script comment.
			if (logger.isDebugEnabled()) {
				// only in debug mode: appending popupItems.toString() to the script as a comment
				script.append("\n/*").append(popupItems.toString()).append("*/");
			}
			
			script.append("</script>");
			requestResourceManager.addDelayedScript(script.toString());
		}
	}

	private ActionItem createEmptySubMenuIndicator(String menuElem) {
		// The bar label is passed as the message's first argument, in the request locale.
		String emptyMenuText = messageSource.getMessage(emptyMenuMessageCode, new String[]{menuElem}, request.getLocale());
		ActionItem emptySubMenuIndicator = new ActionItem(emptyMenuText, "#");
		emptySubMenuIndicator.setDisabled(true);
		return emptySubMenuIndicator;
	}
	
	/** transforms the given properties to a JSON-like string, values are written as they are */
	public static String convertPropertiesToJSON(Properties props) {
		// Keys and values are written raw, so values must already be valid script expressions,
		// with strings carrying their own quotes. Entry order follows the Properties table, not
		// insertion order.
		if (props == null) {
			return null;
		}
		
		StringBuilder buf = new StringBuilder(64);
		buf.append("{");
		for (Object propEntry : props.entrySet()) {
			String key = (String) ((Map.Entry) propEntry).getKey();
			String value = (String) ((Map.Entry) propEntry).getValue();

			// A length above 1 means an entry already follows "{", so a separator is needed.
			if (buf.length() > 1) {
				buf.append(", ");
			}
			
			buf.append(key).append(":").append(value);
		}
		buf.append("}");

		return buf.toString();
	}
	
	public void renderYUISubMenus(final StringBuilder out, String id, List<ActionItem> popupItems) {
		out.append("<div class='yuimenu'");
		if ( id!=null) {
			out.append(" id='").append(id).append("'");
		}
		out.append("><div class='bd'>");
		
		// An open ul stays open across consecutive actions and is closed by a group title or by
		// the end of the list. The first h6 and the first ul each get class first-of-type. E.g.
		// [A, title G, B, C] gives ul.first-of-type(A), h6.first-of-type(G), then ul(B, C).
		boolean isListOpen = false;
		boolean firstH6 = true;
		boolean firstUL = true;
		
		for (ActionItem action : popupItems) {
			if( action==null ) {
				continue; // allow null actions
			}

			String elemCssClass = "";
			
			if (action.isGroupTitle()) {
				//output group title as <h6>
				
				if (isListOpen) {
					out.append("</ul>");
					isListOpen = false;
				}
				if (firstH6) {
					elemCssClass = "first-of-type";
					firstH6 = false;
				}
				
				// Labels are cut to 32 characters, ellipsis included, and null becomes "".
				final String label = StringUtils.abbreviate(StringUtils.defaultString(action.getLabel()), MAX_POPUPITEM_LENGTH);
				out.append("<h6");
				if (!elemCssClass.equals("")) {
					out.append(" class='").append(elemCssClass).append("'");
				}
				out.append(">").append(label).append("</h6>");
				
			} else {
				// output action item
				if (firstUL) {
					elemCssClass = "first-of-type";
					firstUL = false;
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
		}// foreach
		
		if (isListOpen) {
			out.append("</ul>");
		}

		out.append("</div>").append("</div>");
		
	}

	protected void renderAction(final StringBuilder out, ActionItem action) {

		if( action!=null ) {
			// The label is abbreviated before HTML escaping, so the 32-character limit counts raw
			// characters.
			final String label = StringUtils.abbreviate(StringUtils.defaultString(action.getLabel()), MAX_POPUPITEM_LENGTH);
			// The context path is prefixed to the action URL. A disabled item instead links to "#"
			// and gets the "disabled" class.
			String url = request.getContextPath() + action.getUrl();
			if (action.isDisabled()) {
				url = "#";
			}
			out.append("<li class='yuimenuitem'><a class='yuimenuitemlabel ").append(action.isDisabled() ? "disabled" : "").append("'")
				.append(" href='").append(url).append("'>");
			// escape the label as HTML
			out.append(StringEscapeUtils.escapeHtml(label));
			out.append("</a></li>");
		}
	}

}
