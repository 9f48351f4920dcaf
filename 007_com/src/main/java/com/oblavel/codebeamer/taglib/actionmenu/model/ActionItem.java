/*
 * Models one entry of an action menu or toolbar: its label, URL, onclick script, tooltip, icon,
 * CSS classes and extra attributes, mostly set through setters that return this so calls can be
 * chained. renderAsHTMLLink turns the item into an HTML anchor. It looks up the tooltip and label
 * as message keys through the request's MessageSource and locale, builds the class list from the
 * item's flags, then writes properties, attributes, onclick and an optional icon image.
 * printHTMLFragments is a separate step that writes the resources registered through requires,
 * followed by a raw HTML fragment. A separator is a group title whose label is empty, and equality
 * and hashing use the label alone.
 */
package com.oblavel.codebeamer.taglib.actionmenu.model;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.security.SecurityRequestWrapper;
import com.oblavel.codebeamer.taglib.performance.IRequestResourceManager;
import com.oblavel.codebeamer.taglib.performance.RequestResourceManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.MessageSource;

public class ActionItem implements Cloneable, Serializable {
	
	/**
	 * Sets groupTitle and clears the label, so isSeparator returns true for every instance.
	 */
	public static final class Separator extends ActionItem {
		public Separator() {
			setSeparator(true);
		}
	}
	
	public static final String UNIVERSAL_SEPARATOR = "---*";
	public static final String DYNAMIC_SEPARATOR = "[---]";

	private String id;
	private String label;
	private boolean escapeLabel = true;
	/**
	 * Passed as message arguments when renderAsHTMLLink resolves the label as a message key;
	 * starts as an empty list that addLabelParam appends to.
	 */
	private List labelParams = new ArrayList(0);
	/**
	 * Null until setAttributes or addAttribute provides a map; printAttributes skips it while null
	 * or empty.
	 */
	private Map<String, String> attributes;
	private String url;
	private String onClick;
	private String toolTip;

	private boolean groupTitle = false;
	private String groupWrapperCssClass;

	private boolean selected = false;
	private boolean disabled = false;
	
	/** This should be set to true ONLY if the content of the action MUST be hidden (text) */ 
	private boolean hiddenFromSearchAgents = false;

	/**
	 * Only entries whose value is a String are written into the anchor by printProperties; values
	 * of other types are kept here but never rendered.
	 */
	private Map<String, Object> properties = new HashMap<String, Object>();
	/**
	 * Resource names collected by requires and handed to RequestResourceManager in
	 * printHTMLFragments; the set drops duplicates.
	 */
	private Set<String> requiredResources = new HashSet<String>();

	private String icon;
	private String toolbarIcon;
	private String iconBgColor;
	/**
	 * When true the icon is rendered even if the caller passes showIcon false, and the image is
	 * placed before the opening anchor tag instead of inside it.
	 */
	private boolean forceIcon = false;
	private String cssClass;

	/** HTML or JSP where the javascript/css/resource is not used but HTML content is needed at the insert point */
	private String htmlFragment;
	
	
	/**
	 * Null until setChildren is called; nested items are not used by the rendering methods shown
	 * here.
	 */
	private List<ActionItem> children=null;
	private ActionMenuBuilder childMenuBuilder=null;
	
	/**
	 * Whether the item is in icon mode or not.
	 */
	private boolean actionIconMode = false;
	
	/**
	 * Whether the item is in icon mode (with label) or not.
	 */
	private boolean actionIconModeWithLabel = false;
	
	//Image HTML rendered when no icon is shown
	private String imageHtmlFragment;
	

	public ActionItem() {
	}

	public ActionItem(String label, String url) {
		this(label, url, null, null);
	}
	
	public ActionItem(String label, String url, String onClick) {
		this(label, url, onClick, null);
	}
	
	public ActionItem(String label, String url, String onClick, String toolTip) {
		this.label = label;
		this.url = url;
		this.onClick = onClick;
		this.toolTip = toolTip;
	}

	public String getId() {
		return id;
	}
	
	public ActionItem setId(String id) {
		this.id = id;
		return this;
	}
	
	public String getLabel() {
		return this.label;
	}

	public ActionItem setLabel(String label) {
		this.label = label;
		return this;
	}
	
	public boolean isEscapeLabel() {
		return escapeLabel;
	}

	public void setEscapeLabel(boolean escapeLabel) {
		this.escapeLabel = escapeLabel;
	}

	public List<?> getLabelParams() {
		return labelParams;
	}
	
	public ActionItem setLabelParams(List<? extends Object> labelParams) {
		this.labelParams = labelParams; 
		return this;
	}
	
	public void addLabelParam(Object param) {
		this.labelParams.add(param);
	}
	
	
	public Map<String, String> getAttributes() {
		return attributes;
	}

	public ActionItem setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
		return this;
	}
	
	public ActionItem addAttribute(String name, String value) {
		if (this.attributes == null) {
			this.attributes = new HashMap<String, String>();
		}
		this.attributes.put(name, value);
		return this;
	}
	

	public String getUrl() {
		return this.url;
	}

	public ActionItem setUrl(String url) {
		this.url = url;
		return this;
	}

	public String getOnClick() {
		return this.onClick;
	}

	public ActionItem setOnClick(String onClick) {
		this.onClick = onClick;
		return this;
	}
	
	public String getToolTip() {
		return this.toolTip;
	}

	public ActionItem setToolTip(String toolTip) {
		this.toolTip = toolTip;
		return this;
	}

	public boolean isGroupTitle() {
		return groupTitle;
	}

	public ActionItem setGroupTitle(boolean groupTitle) {
		this.groupTitle = groupTitle;
		return this;
	}

	public boolean isSeparator() {
		// A group title with a null or empty label counts as a separator, so setGroupTitle(true)
		// on an unlabeled item has the same effect as setSeparator(true).
		return isGroupTitle() && StringUtils.isEmpty(this.label);
	}

	public ActionItem setSeparator(boolean separator) {
		// Passing false only clears the group-title flag; a label that was nulled earlier is not
		// restored.
		this.groupTitle = separator;
		if (separator) {
			this.label = null;
		}
		return this;
	}

	public String getGroupWrapperCssClass() {
		return this.groupWrapperCssClass;
	}

	public void setGroupWrapperCssClass(String groupWrapperCssClass) {
		this.groupWrapperCssClass = groupWrapperCssClass;
	}
	
	public boolean isSelected() {
		return selected;
	}

	public ActionItem setSelected(boolean selected) {
		this.selected = selected;
		return this;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public ActionItem setDisabled(boolean disabled) {
		this.disabled = disabled;
		return this;
	}

	public boolean isHiddenFromSearchAgents() {
		return this.hiddenFromSearchAgents;
	}

	public ActionItem setHiddenFromSearchAgents(boolean hiddenFromSearchAgents) {
		this.hiddenFromSearchAgents = hiddenFromSearchAgents;
		return this;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public ActionItem setProperties(Map<String, Object> properties) {
		this.properties = properties;
		return this;
	}
	
	public ActionItem setIcon(String icon) {
		this.icon = icon;
		return this;
	}
	
	public ActionItem setToolbarIcon(String icon) {
		this.toolbarIcon = icon;
		return this;
	}

	public ActionItem setIconBgColor(String iconBgColor) {
		this.iconBgColor = iconBgColor;
		return this;
	}

	public String getIcon() {
		return icon;
	}
	
	public String getToolbarIcon() {
		return toolbarIcon;
	}

	public String getIconBgColor() {
		return iconBgColor;
	}

	public boolean isForceIcon() {
		return forceIcon;
	}

	public void setForceIcon(boolean forceIcon) {
		this.forceIcon = forceIcon;
	}

	public ActionItem setCssClass(String cssClass) {
		this.cssClass = cssClass;
		return this;
	}

	public ActionItem appendCssClass(String cssClassToAppend) {
		// Trims both parts and joins them with one space. For example, a null cssClass plus
		// "active" gives "active", and "btn" plus "active" gives "btn active".
		this.cssClass = StringUtils.trimToEmpty(StringUtils.trimToEmpty(this.cssClass) + " " + cssClassToAppend);
		return this;
	}
	
	public String getCssClass() {
		return this.cssClass;
	}
	
	public boolean isActionIconMode() {
		return this.actionIconMode;
	}

	public void setActionIconMode(boolean actionIconMode) {
		this.actionIconMode = actionIconMode;
	}
	
	public boolean isActionIconModeWithLabel() {
		return this.actionIconModeWithLabel;
	}

	public void setActionIconModeWithLabel(boolean actionIconModeWithLabel) {
		// Turning on the labelled icon mode also turns on plain icon mode, and passing false turns
		// both off.
		this.actionIconMode = actionIconModeWithLabel;		//Also sets the actionIconMode
		this.actionIconModeWithLabel = actionIconModeWithLabel;
	}

	public String getImageHtmlFragment() {
		return imageHtmlFragment;
	}

	public void setImageHtmlFragment(String imageHtmlFragment) {
		this.imageHtmlFragment = imageHtmlFragment;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hash go by label only. A non-ActionItem argument is not equal, and null
		// labels are equal to each other.
		if (!(obj instanceof ActionItem)) {
			return false;
		}
		ActionItem other = (ActionItem) obj;
		return StringUtils.equals(this.getLabel(), other.getLabel());
	}

	@Override
	public int hashCode() {
		// Matches equals by hashing only the label, with 0 for a null label.
		return this.getLabel() == null ? 0 : this.getLabel().hashCode();
	}

	@Override
	public String toString() {
		// Properties are reported only by their count, not their contents.
		return "ActionItem[label='" + getLabel() + "', url='" + getUrl() + "', onclick='" + getOnClick() + "', toolTip='" + getToolTip() +
			"', groupTitle='" + isGroupTitle() + "', selected='" + isSelected() +"', properties=" + properties.keySet().size() + "]";
	}

	/**
	 * Registers a resource required by this item.
	 *
	 * @param resourceName name of the required resource
	 */
	public void requires(String resourceName) {
		requiredResources.add(resourceName);
	}

	public Set<String> getRequiredResources() {
		return requiredResources;
	}

	public String getHtmlFragment() {
		return htmlFragment;
	}
	
	public ActionItem setHtmlFragment(String htmlFragment) {
		this.htmlFragment = htmlFragment;
		return this;
	}

	public String renderAsHTMLLink(HttpServletRequest request, boolean showIcon, boolean showLabel) {
		return renderAsHTMLLink(request, showIcon, showLabel, false, null, null);
	}
	
	/**
	 * Render as HTML A tag with CSS.
	 * 
	 * @param request the {@link HttpServletRequest}
	 * @param showIcon whether the icon should be shown or not
	 * @param showLabel whether the label should be shown or not
	 * @param showTooltip whether the attribute "data-hover-tooltip" will be set
	 * @param additionalAttributes additional attribute string
	 * @param additionalCssClass additional CSS classes
	 * @return text representation as HTML link
	 */
	public String renderAsHTMLLink(HttpServletRequest request, boolean showIcon, boolean showLabel, boolean showTooltip, String additionalAttributes, String additionalCssClass) {
		// Used later to prefix icon paths that start with "/".
		String contextPath = request.getContextPath();

		// do not return any html content if this menu item is hidden from search agents and the current request is initiated by a robot
		if( isHiddenFromSearchAgents() && request instanceof SecurityRequestWrapper && ((SecurityRequestWrapper) request).isRobotRequest() ) {
			return "";
		}

		MessageSource messageSource = ControllerUtils.getMessageSource(request);
		Locale locale = getLocale(request);

		StringBuilder out = new StringBuilder(64);
		
		String actionURL = getUrl();
		
		// A disabled item or one without a URL still renders an anchor, but it points to "#", and
		// renderOnclickAttribute also drops its handler.
		if (isDisabled() || actionURL == null) {
			actionURL = "#";
		}

		String esc = StringEscapeUtils.escapeHtml(actionURL);
		out.append("<a href=\"" + esc + "\"");
		

		String _tooltip = getToolTip();
		if (StringUtils.isNotBlank(_tooltip)) {
			if (messageSource != null) {
				// The tooltip is treated as a message key and falls back to itself, so text that
				// is not a key is shown unchanged.
				_tooltip = messageSource.getMessage(_tooltip, null, _tooltip, locale);
			}
			if (StringUtils.isNotBlank(_tooltip)) {
				out.append(" title=\"" + StringEscapeUtils.escapeHtml(_tooltip) + "\"");
				
				// The data-tooltip duplicate is added only in icon mode.
				if(isActionIconMode()) {
					out.append(" data-tooltip=\"" + StringEscapeUtils.escapeHtml(_tooltip) + "\"");
				}
			}
		}

		// Builds the class list in a fixed order. For example, with no extra class, cssClass
		// "primary", a disabled item and a shown icon, the list grows to " primary disabled
		// withicon" and is trimmed to "primary disabled withicon".
		additionalCssClass = StringUtils.trimToEmpty(additionalCssClass) + " " + StringUtils.trimToEmpty(cssClass);
		if (isDisabled()) {
			additionalCssClass += " disabled";
		}
		
		boolean renderIcon = (showIcon || forceIcon) && getIcon() != null; 
		if (renderIcon) {
			additionalCssClass += " withicon";
		}
		
		//add CSS for action icon mode
		if(this.isActionIconMode()) {
			additionalCssClass += " actionBarIcon";
		}
		
		//add CSS for action icon mode with label
		if(this.isActionIconModeWithLabel()) {
			additionalCssClass += " actionBarIconWithLabel";
		}

		additionalCssClass = StringUtils.trimToEmpty(additionalCssClass);
		if (!StringUtils.isEmpty(additionalCssClass)) {
			// The class value is wrapped in single quotes and is not HTML-escaped.
			out.append(" class='" + additionalCssClass + "' ");
		}
		
		// Attributes follow in this order: properties, attributes, the raw additionalAttributes
		// string, the hover flag, and then onclick.
		printProperties(out);
		printAttributes(out);
		if (additionalAttributes != null) {
			out.append(" " +  additionalAttributes + " ");
		}

		if (showTooltip) {
			out.append(" data-hover-tooltip=\"true\" ");
		}
		
		// add onclick attribute
		out.append(renderOnclickAttribute());
		
		out.append(">");
		
		// Icon mode enters the image block even when showIcon is false and forceIcon is off.
		if(renderIcon || isActionIconMode()) {
			String style = "";
			if (StringUtils.trimToNull(iconBgColor) != null) {
				style = "background-color: " + iconBgColor + ";";
			}
			String iconUrl = getIcon();
			iconUrl = addContextPathIfNeeded(contextPath, iconUrl);
			// the tooltip also as the image's text, which shows where the image is missing, unless the label follows
			boolean labelShown = (showLabel && StringUtils.isNotBlank(getLabel()) && !isActionIconMode()) || isActionIconModeWithLabel();
			String iconHtml = "<img class=\"tableIcon\" src=\"" + iconUrl + "\" style=\"" + style + "\" alt=\"" + (labelShown ? "" : StringUtils.defaultString(StringEscapeUtils.escapeHtml(_tooltip))) + "\"" +
					(showTooltip ? " data-hover-tooltip-target data-hover-tooltip-local-img=\"true\" " : "" ) +
					"/>";
			if (forceIcon) {
				// Inserting at position 0 places the image before the "<a" tag, so a forced icon
				// sits outside the link.
				out.insert(0, iconHtml);
			} else {
				out.append(iconHtml);
			}
		} else if (StringUtils.isNotBlank(imageHtmlFragment)) {		//If icon mode is not used apply the image fragment
			// The fallback fragment is appended raw, inside the anchor, and only when no image was
			// rendered.
			out.append(imageHtmlFragment);
		}

		
		String _label = getLabel();
		
		if (isActionIconModeWithLabel()) {
            out.append("<span class=\"actionIconWithLabel\">");
        }
		
		// The label is written when showLabel is set, the label is not blank and icon mode is off.
		// In labelled icon mode it is written regardless of showLabel.
		if ((showLabel && StringUtils.isNotBlank(_label) && !isActionIconMode()) || isActionIconModeWithLabel()) {
			if (messageSource != null) {
				// The label is resolved as a message key with labelParams as arguments, falling
				// back to the label text itself.
				_label = messageSource.getMessage(_label, getLabelParams() == null ? null : getLabelParams().toArray(), _label, locale);
			}
			// With escapeLabel false, the resolved label is emitted as raw HTML.
			out.append(escapeLabel ? StringEscapeUtils.escapeHtml(_label) : _label);
		}
		
		if (isActionIconModeWithLabel()) {
            out.append("</span>");
        }
		
		out.append("</a>");

		return out.toString();
	}

	/**
	 * Only paths beginning with "/" are considered. For example, with contextPath "/cb",
	 * "/img/a.png" becomes "/cb/img/a.png", while "/cb/img/a.png" and "img/a.png" are returned
	 * unchanged. With an empty context path nothing is ever prefixed.
	 */
	public String addContextPathIfNeeded(String contextPath, String urlParam) {
		String url = urlParam;
		if (urlParam.startsWith("/")) {
			if(!urlParam.startsWith(contextPath)) {		//if the URL does not yet starts with the contextPath
				url = contextPath + url;
			}
		}
		return url;
	}
	
	/**
	 * Render the "onclick" attribute.
	 * 
	 * @return "onclick" attribute
	 */
	public String renderOnclickAttribute() {
		String result = "";
		// Yields an empty string when there is no handler or the item is disabled.
		if (this.getOnClick() != null && !isDisabled()) {
			// The handler is wrapped in double quotes below, so a double quote at either its start
			// or its end raises an exception naming this item.
			if (getOnClick().startsWith("\"") || getOnClick().endsWith("\"")) {
				throw new CodebeamerRuntimeException("The onclick handler must not start and end with quote! " + this);
			}
			String onclick = getOnClick();
			result = " onclick=\"" + onclick + "\"";
		}
		return result;
	}

	/**
	 * A leading space separates the first property from the preceding markup; each appended pair
	 * ends with its own trailing space.
	 */
	private void printProperties(StringBuilder out) {
		if (this.getProperties() != null && !this.getProperties().isEmpty()) {
			out.append(" ");
			for (Map.Entry<String, Object> entry : this.getProperties().entrySet()) {
				if (entry.getValue() instanceof String) {
					appendProperties(out, entry.getKey(), (String) entry.getValue());
				}
			}
		}
	}

	private void printAttributes(StringBuilder out) {
		if (getAttributes() != null && !getAttributes().isEmpty()) {
			out.append(" ");
			for (Map.Entry<String, String> entry : getAttributes().entrySet()) {
				appendProperties(out, entry.getKey(), entry.getValue());
			}
		}
	}

	private void appendProperties(StringBuilder out, String entryKey, String entryValue) {
		String v = StringUtils.trimToEmpty(entryValue);
		// The value is trimmed and kept as is when it is enclosed in matching double or single
		// quotes; otherwise it is wrapped in single quotes. For example, key "data-id" with " 42 "
		// gives data-id='42', and with "\"x\"" gives data-id="x". A null value gives ''.
		boolean quoted = (v.startsWith("\"") && v.endsWith("\"")) || (v.startsWith("'") && v.endsWith("'"));
		if (!quoted) {
			v = "'" + v + "'";
		}
		out.append(entryKey).append("=").append(v);
		out.append(" ");
	}

	public String printHTMLFragments(HttpServletRequest request) {
		IRequestResourceManager resManager = RequestResourceManager.getInstance(request);
		// The resource manager's output for this item's required resources is trimmed, and a null
		// result becomes an empty string, so the fragment can be appended safely.
		String html = StringUtils.trimToEmpty(RequestResourceManager.requiresResource(resManager, getRequiredResources()));

		String frag = getHtmlFragment();
		if (StringUtils.isNotEmpty(frag)) {
			html += frag;
		}

		return html;
	}

	@Override
	public ActionItem clone() {
		try {
			// Object.clone copies fields one by one, so the clone shares the labelParams,
			// attributes, properties, requiredResources and children collections with the
			// original; adding to them through either object affects both.
			return (ActionItem) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new CodebeamerRuntimeException(e);
		}
	}

	public List<ActionItem> getChildren() {
		return children;
	}

	public void setChildren(List<ActionItem> children) {
		this.children = children;
	}

	public ActionMenuBuilder getChildMenuBuilder() {
		return childMenuBuilder;
	}

	public void setChildMenuBuilder(ActionMenuBuilder childMenuBuilder) {
		this.childMenuBuilder = childMenuBuilder;
	}

	/**
	 * Protected so subclasses can choose a locale other than the request's own.
	 */
	protected Locale getLocale(HttpServletRequest request) {
		return request.getLocale();
	}
	

	public void convertToOverlay(String overlayOptions) {
		convertToOverlay(overlayOptions, false);
	}
	
	public void convertToOverlay(String overlayOptions, boolean prependExistingOnClick) {
		// The options are prefixed with a comma so they become extra arguments after the URL.
		if (StringUtils.isEmpty(overlayOptions)) {
			overlayOptions = "";
		} else {
			overlayOptions = "," + overlayOptions;
		}
		
		String lOnClick = "";
		if (prependExistingOnClick && this.onClick != null) {
			lOnClick += this.onClick;
		}
		// Example: URL "/x" with options "width:500" produces the onClick
		// "inlinePopup.show('/x',width:500); return false;". Any existing handler is prepended
		// directly, with no separator added.
		lOnClick += "inlinePopup.show('" + this.url + "'" + overlayOptions + "); return false;"; 
		this.onClick = lOnClick;  
		// The anchor's href becomes "#", and the original URL lives on only inside the onclick
		// script.
		this.url = "#";
	}
}
