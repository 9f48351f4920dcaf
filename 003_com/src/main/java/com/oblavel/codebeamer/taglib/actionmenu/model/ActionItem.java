/*
 * Holds one menu or link action and renders it as a single HTML anchor: its label, target URL,
 * click handler, tooltip, icon, state flags, extra attributes and the names of resources it needs.
 * renderAsHTMLLink builds the tag in a fixed order: href, title, class, the String properties via
 * printProperties, caller-supplied attributes and onclick, then the icon and label inside the tag.
 * Values taken from the item go through HTML escaping, and attribute values go through
 * escapeAttribute. printRequires is separate from rendering and passes the collected resource
 * names to the request's resource manager.
 */
package com.oblavel.codebeamer.taglib.actionmenu.model;

import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.security.SecurityRequestWrapper;
import com.oblavel.codebeamer.taglib.performance.IRequestResourceManager;
import com.oblavel.codebeamer.taglib.performance.RequestResourceManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class ActionItem implements Cloneable, Serializable {

	private String id; //id of the action, if set

	private String label;

	private String url;

	private String onClick;

	private String toolTip;

	private boolean groupTitle = false;

	private boolean selected = false;
	
	private boolean disabled = false;
	
	private boolean hiddenFromSearchAgents = false;

	/**
	 * Extra anchor attributes keyed by attribute name. Only String values are rendered, and
	 * getProperties hands out this same map, so callers add entries to it directly.
	 */
	private Map<String, Object> properties = new HashMap<>();
	
	/**
	 * Resource names added through requires. Because this is a set, adding a name twice keeps one
	 * entry, and iteration does not follow insertion order.
	 */
	private Set<String> requiredResources = new HashSet<>();

	private String icon;

	public ActionItem() {
	}

	/**
	 * The shorter constructors all delegate to the full one. They leave the tooltip null and every
	 * flag false except the one they take: disabled or groupTitle.
	 */
	public ActionItem(String label, String url) {
		this(label, url, null, null, false, false, false, false);
	}

	public ActionItem(String label, String url, boolean disabled) {
		this(label, url, null, null, false, false, disabled, false);
	}

	public ActionItem(String label, String url, String onClick) {
		this(label, url, onClick, null, false, false, false, false);
	}

	public ActionItem(String label, String url, String onClick, boolean disabled) {
		this(label, url, onClick, null, false, false, disabled, false);
	}

	public ActionItem(String label, boolean groupTitle) {
		this(label, null, null, null, groupTitle, false, false, false);
	}

	public ActionItem(String label, String url, String onClick,
			String toolTip,
			boolean groupTitle,
			boolean selected,
			boolean disabled,
			boolean hiddenFromSearchAgents) {
		this.label = label;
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

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getOnClick() {
		return onClick;
	}

	public void setOnClick(String onClick) {
		this.onClick = onClick;
	}

	public String getToolTip() {
		return toolTip;
	}

	public void setToolTip(String toolTip) {
		this.toolTip = toolTip;
	}

	public boolean isGroupTitle() {
		return groupTitle;
	}

	public void setGroupTitle(boolean groupTitle) {
		this.groupTitle = groupTitle;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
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

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
	
	public String getIcon() {
		return icon;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		// Equality and hashCode both use only the label. Two items with the same label and
		// different URLs count as equal and collapse into one entry in a hash set.
		ActionItem other = (ActionItem)obj;
		return getLabel().equals(other.getLabel());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		return getLabel().hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "ActionItem[label='" + getLabel()
				+ "', url='" + getUrl()
				+ "', onclick='" + getOnClick()
				+ "', toolTip='" + getToolTip()
				+ "', groupTitle='" + isGroupTitle()
				+ "', selected='" + isSelected()
				+ "', properties=" +  properties.keySet().size()
				+ "]";
	}

	/**
	 * Records a resource name for printRequires to emit later.
	 */
	public void requires(String resourceName) {
		requiredResources.add(resourceName);
	}

	public Set<String> getRequiredResources() {
		return requiredResources;
	}
	
	public String renderAsHTMLLink(HttpServletRequest request, boolean showIcon, boolean showLabel) {
		return renderAsHTMLLink(request, showIcon, showLabel, null, null);
	}
	
	/**
	 * Generates an html link tag for the given ActionItem, with no other extras
	 * (margins etc.) around it beyond the a tag itself.
	 * Returns an empty string if the item is hidden from search agents and the
	 * request comes from a robot.
	 */
	public String renderAsHTMLLink(HttpServletRequest request, boolean showIcon, boolean showLabel, String additionalAttributes, String cssClass) {
		// Only a SecurityRequestWrapper can report a robot. With any other request type the link
		// is rendered even when hiddenFromSearchAgents is set.
		boolean hidden = isHiddenFromSearchAgents() && request instanceof SecurityRequestWrapper
				&& ((SecurityRequestWrapper)request).isRobotRequest();
		if (hidden) {
			return "";
		}

		final StringBuilder out = new StringBuilder(64);
		String actionURL = getUrl();
		// A disabled item, or one without a URL, still renders an anchor but points it at '#', so
		// the real URL is dropped.
		if(isDisabled() || actionURL == null){
			actionURL = "#";
		}
		out.append("<a href=\"" + escapeAttribute(actionURL) + "\"");
		if (getToolTip() != null) {
			out.append(" title=\"" + StringEscapeUtils.escapeHtml(getToolTip()) + "\"");
		}

		// cssClass is built by appending, so it may start with a space. With a null cssClass, a
		// disabled item and a shown icon it becomes ' disabled withicon' and is emitted as class='
		// disabled withicon' followed by a space.
		cssClass = StringUtils.trimToEmpty(cssClass);
		if (isDisabled()) {
			cssClass += " disabled";
		}
		if (showIcon && getIcon() != null) {
			cssClass += " withicon";
		}
		// An empty result means no class attribute at all, as for a plain enabled item without an
		// icon.
		if (!StringUtils.isEmpty(cssClass)) {
		    out.append(" class='" + escapeAttribute(cssClass) + "' ");
		}

		printProperties(out);

		// Appended verbatim with no escaping, so the caller is responsible for its markup and
		// quoting.
		if (additionalAttributes != null) {
			out.append(" " + additionalAttributes + " ");
		}

		// A disabled item gets no onclick even when one is set, and the quote check is skipped as
		// well. The handler sits inside double quotes, so a value that starts or ends with a
		// double quote throws instead of rendering.
		if (getOnClick() != null && !isDisabled()) {
			if(getOnClick().startsWith("\"") || getOnClick().endsWith("\"")) {
				throw new CodebeamerRuntimeException("The onclick handler must not start and end with quote! " + this);
			}
			out.append(" onclick=\"" + escapeAttribute(getOnClick()) + "\"");
		}
		out.append(">");

		// The icon shows only when showIcon is true and an icon is set, the same condition that
		// added the withicon class above.
		if (showIcon && getIcon() != null) {
			out.append("<img class=\"tableIcon\" src=\"" + escapeAttribute(getIcon()) + "\" />");
		}
		if (showLabel && getLabel() != null) {
			out.append(StringEscapeUtils.escapeHtml(getLabel()));
		}
		out.append("</a>");

		return out.toString();
	}

	/**
	 * Writes each String-valued property as name=value followed by a space. Other value types add
	 * nothing, and so does a null or empty map. Keys are written as they are, unescaped.
	 */
	private void printProperties(final StringBuilder out) {
		if (getProperties() != null && !getProperties().isEmpty()) {
			out.append(" ");
			for (Map.Entry<String, Object> entry : getProperties().entrySet()) {
				if (entry.getValue() instanceof String) {
					String value = StringUtils.trimToEmpty((String)entry.getValue());
					// A trimmed value already wrapped in matching double or single quotes keeps
					// those quotes, and only its inside is escaped: "3" becomes beta="3". Anything
					// else is escaped and wrapped in single quotes, so 445 becomes alpha='445'.
					// This includes a lone quote character, whose length of 1 fails the check.
					boolean quoted = value.length() >= 2 && (value.startsWith("\"") && value.endsWith("\"") ||
							value.startsWith("'") && value.endsWith("'"));
					if (quoted) {
						String quote = value.substring(0, 1);
						value = quote + escapeAttribute(value.substring(1, value.length() - 1)) + quote;
					} else {
						value = "'" + escapeAttribute(value) + "'";
					}
					out.append(entry.getKey()).append("=").append(value);
					out.append(" ");
				}
			}
		}
	}
	private static String escapeAttribute(String value) {
		// commons-lang escapeHtml leaves apostrophes alone, so they are replaced with &#39; here.
		// Class and property values sit in single quotes and would otherwise be cut short.
		return StringUtils.replace(StringEscapeUtils.escapeHtml(value), "'", "&#39;");
	}

	/**
	 * Print the required resources of this ActionItem
	 * @return the markup requiring the resources, if any
	 */
	public String printRequires(HttpServletRequest request) {
		// Looks up the resource manager for this request and returns whatever markup
		// RequestResourceManager.requiresResource produces for this item's resource names.
		final IRequestResourceManager resManager = RequestResourceManager.getInstance(request);
		return RequestResourceManager.requiresResource(resManager, getRequiredResources());
	}

	@Override
	public Object clone(){
		try {
			// Object.clone makes a shallow copy, so the clone shares the properties map and
			// requiredResources set with the original, and adding to one shows in the other. The
			// class implements Cloneable, so the checked exception cannot occur; it is caught only
			// to fit the signature.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new CodebeamerRuntimeException(e);
		}
	}
}
