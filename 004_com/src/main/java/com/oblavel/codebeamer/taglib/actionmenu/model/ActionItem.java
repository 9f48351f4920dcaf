/*
 * Models one action menu entry and renders it as an HTML anchor for a servlet request. Fluent
 * setters fill in the label and its message parameters, the URL, click handler, tooltip, icon, CSS
 * class and extra attributes. renderAsHTMLLink then resolves the label and tooltip through the
 * request's MessageSource and locale, picks the href, builds the class list and appends the
 * properties and the onclick attribute. printHTMLFragments separately emits the resources the item
 * registered through requires, followed by its raw HTML fragment. A submenu can hang off the item
 * as a child list or as a child ActionMenuBuilder.
 */
package com.oblavel.codebeamer.taglib.actionmenu.model;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.security.SecurityRequestWrapper;
import com.oblavel.codebeamer.taglib.performance.IRequestResourceManager;
import com.oblavel.codebeamer.taglib.performance.RequestResourceManager;

import java.io.Serializable;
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
	private String id;
	private String label;
	private List<Object> labelParams;
	private String url;
	private String onClick;
	private String toolTip;
	private boolean groupTitle = false;
	private boolean selected = false;
	private boolean disabled = false;
	private boolean hiddenFromSearchAgents = false;
	/**
	 * Extra anchor attributes written by printProperties; only entries with String values are
	 * printed, and the others are skipped.
	 */
	private Map<String, Object> properties = new HashMap<String, Object>();
	/**
	 * Resource names handed to RequestResourceManager by printHTMLFragments; being a set, the same
	 * name registered twice is kept once.
	 */
	private Set<String> requiredResources = new HashSet<String>();
	private String icon;
	private boolean forceIcon = false;
	private String cssClass;
	private String htmlFragment;
	/**
	 * Both submenu fields start null and are only stored and returned here; no method in this
	 * class reads them.
	 */
	private List<ActionItem> children = null;
	private ActionMenuBuilder childMenuBuilder = null;

	public ActionItem() {
	}

	public ActionItem(String label, String url) {
		this(label, null, url, null /* onclick */, null /* tooltip */, false /* groupTitle */, false /* selected */, false, false);
	}

	public ActionItem(String label, List<Object> labelParams, String url) {
		this(label, labelParams, url, null /* onclick */, null /* tooltip */, false /* groupTitle */, false /* selected */, false, false);
	}

	public ActionItem(String label, String url, boolean disabled){
		this(label, null, url, null /* onclick */, null /* tooltip */, false /* groupTitle */, false /* selected */, disabled, false);
	}

	public ActionItem(String label, String url, String onClick) {
		this(label, null, url, onClick, null /* tooltip */, false /* groupTitle */, false /* selected */, false, false);
	}

	public ActionItem(String label, String url, String onClick, boolean disabled) {
		this(label, null, url, onClick, null /* tooltip */, false /* groupTitle */, false /* selected */, disabled, false);
	}

	public ActionItem(String label, boolean groupTitle) {
		this(label, null, null, null, null, groupTitle, false, false, false);
	}

	/**
	 * Every shorter constructor delegates here, passing null or false for what it omits; id,
	 * properties, icon, forceIcon, cssClass and htmlFragment keep their field defaults.
	 */
	public ActionItem(String label, List<Object> labelParams, String url, String onClick, String toolTip, boolean groupTitle, boolean selected, boolean disabled, boolean hiddenFromSearchAgents) {
		this.label = label;
		this.labelParams = labelParams;
		this.url = url;
		this.onClick = onClick;
		this.toolTip = toolTip;
		this.groupTitle = groupTitle;
		this.selected = selected;
		this.disabled = disabled;
		this.hiddenFromSearchAgents = hiddenFromSearchAgents;
	}

	public String getId() {
		return id;
	}

	public ActionItem setId(String id) {
		this.id = id;
		return this;
	}

	public String getLabel() {
		return label;
	}

	public ActionItem setLabel(String label) {
		this.label = label;
		return this;
	}

	public List<Object> getLabelParams() {
		return labelParams;
	}

	public ActionItem setLabelParams(List<Object> labelParams) {
		this.labelParams = labelParams;
		return this;
	}

	/**
	 * Appends to the current list, so labelParams must already be non-null, for example set
	 * through setLabelParams; the constructors that take no list leave it null.
	 */
	public void addLabelParam(Object param) {
		this.labelParams.add(param);
	}

	public String getUrl() {
		return url;
	}

	public ActionItem setUrl(String url) {
		this.url = url;
		return this;
	}

	public String getOnClick() {
		return onClick;
	}

	public ActionItem setOnClick(String onClick) {
		this.onClick = onClick;
		return this;
	}

	public String getToolTip() {
		return toolTip;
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
		return hiddenFromSearchAgents;
	}

	public void setHiddenFromSearchAgents(boolean hiddenFromSearchAgents) {
		this.hiddenFromSearchAgents = hiddenFromSearchAgents;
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

	public String getIcon() {
		return icon;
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

	public String getCssClass() {
		return cssClass;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hashCode use only the label, so two items with the same label but different
		// URLs count as equal, and one replaces the other in a HashSet; the label must be
		// non-null.
		ActionItem other = (ActionItem)obj;
		return this.getLabel().equals(other.getLabel());
	}

	@Override
	public int hashCode() {
		return this.getLabel().hashCode();
	}

	@Override
	public String toString() {
		// Reports only how many property keys exist, not their values.
		return "ActionItem[label='" + this.getLabel() + "', url='" + this.getUrl() + "', onclick='" + this.getOnClick() + "', toolTip='" + this.getToolTip() + "', groupTitle='" + isGroupTitle() + "', selected='" + isSelected() + "', properties=" + properties.keySet().size() + "]";
	}

	public void requires(String resourceName) {
		this.requiredResources.add(resourceName);
	}

	public Set<String> getRequiredResources() {
		return this.requiredResources;
	}

	public String getHtmlFragment() {
		return htmlFragment;
	}

	public ActionItem setHtmlFragment(String htmlFragment) {
		this.htmlFragment = htmlFragment;
		return this;
	}

	public String renderAsHTMLLink(HttpServletRequest request, boolean showIcon, boolean showLabel) {
		return renderAsHTMLLink(request, showIcon, showLabel, null, null);
	}

	public String renderAsHTMLLink(HttpServletRequest request, boolean showIcon, boolean showLabel, String additionalAttributes, String additionalCssClass) {
		String contextPath = request.getContextPath();

		// Output is suppressed only when the flag is set and the request is a
		// SecurityRequestWrapper reporting a robot; the method then returns an empty string and
		// nothing else is built.
		boolean hidden = isHiddenFromSearchAgents() && (request instanceof SecurityRequestWrapper) && ((SecurityRequestWrapper)request).isRobotRequest();
		if (hidden) {
			return "";
		}

		// The MessageSource may be null; label and tooltip are then printed exactly as stored.
		MessageSource messageSource = ControllerUtils.getMessageSource(request);
		Locale locale = getLocale(request);

		final StringBuilder out = new StringBuilder(64);
		String actionURL = getUrl();
		// A disabled item, or one without a URL, gets href "#", so its real URL never reaches the
		// markup.
		if (isDisabled() || (actionURL == null)) {
			actionURL = "#";
		}

		out.append("<a href=\"" + actionURL + "\"");

		String tooltip = getToolTip();
		if (StringUtils.isNotBlank(tooltip)) {
			if (messageSource != null) {
				// The key doubles as the default message, so an unknown key is shown verbatim; a
				// blank translation drops the title attribute.
				tooltip = messageSource.getMessage(tooltip, null, tooltip, locale);
			}

			if (StringUtils.isNotBlank(tooltip)) {
				out.append(" title=\"" + StringEscapeUtils.escapeHtml(tooltip) + "\"");
			}
		}

		// Example: additionalCssClass " big " with cssClass null gives "big ", disabled appends "
		// disabled", and the final trim yields "big  disabled"; with nothing set, the lone space
		// trims to empty and no class attribute is written.
		additionalCssClass = StringUtils.trimToEmpty(additionalCssClass) + " " + StringUtils.trimToEmpty(cssClass);
		if (this.isDisabled()) {
			additionalCssClass += " disabled";
		}
		// The icon is drawn when the caller asks for it or forceIcon is set, and in both cases
		// only if an icon path exists.
		boolean renderIcon = (showIcon || isForceIcon()) && (getIcon() != null);
		if (renderIcon) {
			additionalCssClass += " withicon";
		}
		additionalCssClass = StringUtils.trimToEmpty(additionalCssClass);

		if (!StringUtils.isEmpty(additionalCssClass)) {
			out.append(" class='" + additionalCssClass + "' ");
		}

		printProperties(out);

		if (additionalAttributes != null) {
			out.append(" " + additionalAttributes + " ");
		}		

		// The onclick attribute comes after properties and additionalAttributes, just before the
		// closing bracket of the tag.
		out.append(renderOnclickAttribute());
		
		out.append(">");

		if (renderIcon) {
			String urlParam = getIcon();
			urlParam = addContextPathIfNeeded(contextPath, urlParam);
			String iconHtml = "<img class=\"tableIcon\" src=\"" + urlParam + "\" />";
			// forceIcon inserts the image at position 0, before the opening a tag, so the icon
			// sits outside the link; otherwise it goes inside the link, ahead of the label.
			if (isForceIcon()) {
				out.insert(0, iconHtml);
			} else {
				out.append(iconHtml);
			}
		}

		String _label = getLabel();
		if (showLabel && StringUtils.isNotBlank(_label)) {
			List<Object> _labelParams = getLabelParams();

			if (messageSource != null) {
				// Label parameters become message arguments only when the list is non-null; the
				// label is escaped after translation.
				if (getLabelParams() != null) {
					_label = messageSource.getMessage(_label, _labelParams.toArray(), _label, locale);
				} else {
					_label = messageSource.getMessage(_label, null, _label, locale);
				}
			}
			out.append(StringEscapeUtils.escapeHtml(_label));
		}

		out.append("</a>");

		return out.toString();
	}

	public String addContextPathIfNeeded(String contextPath, String str) {
		String result = str;
		// Example with contextPath "/cb": "/images/x.png" becomes "/cb/images/x.png", while
		// "/cb/images/x.png" and the relative "images/x.png" stay unchanged; str must be non-null.
		if (str.startsWith("/") && (!str.startsWith(contextPath))) {
			result = contextPath + str;
		}
		return result;
	}

	public String renderOnclickAttribute() {
		String result = "";
		// Disabled items get no handler, which matches their "#" href.
		if (getOnClick() != null && !isDisabled()) {
			// The handler is wrapped in double quotes below, so a value beginning or ending with
			// one is rejected, and the exception message includes toString.
			if (getOnClick().startsWith("\"") || getOnClick().endsWith("\"")) {
				throw new CodebeamerRuntimeException("The onclick handler must not start and end with quote! " + this);
			}

			final String onclick = getOnClick();
			result = " onclick=\"" + onclick + "\"";
		}
		return result;
	}

	/**
	 * Prints additional attributes of an action item.
	 */
	private void printProperties(final StringBuilder out) {
		// Each String value is trimmed and wrapped in single quotes unless it is already quoted,
		// so foo becomes 'foo', "bar" stays as it is, and an empty value becomes ''.
		if (getProperties() != null && !getProperties().isEmpty()) {
			out.append(" ");

			for (Map.Entry<String, Object> entry : getProperties().entrySet()) {
				if (entry.getValue() instanceof String) {
					String value = StringUtils.trimToEmpty((String)entry.getValue());
					boolean quoted = (value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("'") && value.endsWith("'"));
					if (!quoted) {
						value = "'" + value + "'";
					}
					out.append(entry.getKey()).append("=").append(value);
					out.append(" ");
				}
			}
		}
	}

	public String printHTMLFragments(HttpServletRequest request) {
		IRequestResourceManager resManager = RequestResourceManager.getInstance(request);

		// The markup for required resources comes first, trimmed, and the item's own fragment is
		// appended after it when non-empty.
		String html = StringUtils.trimToEmpty(RequestResourceManager.requiresResource(resManager, getRequiredResources()));
		final String frag = getHtmlFragment();
		if (StringUtils.isNotEmpty(frag)) {
			html += frag;
		}

		return html;
	}

	@Override
	public ActionItem clone() {
		try {
			// Object.clone copies field references, so the clone shares labelParams, properties,
			// requiredResources and children with the original, and changes to those collections
			// show in both.
			return (ActionItem)super.clone();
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
	 * Protected so that subclasses can render with a locale other than the one the request
	 * reports.
	 */
	protected Locale getLocale(HttpServletRequest request) {
		return request.getLocale();
	}
}
