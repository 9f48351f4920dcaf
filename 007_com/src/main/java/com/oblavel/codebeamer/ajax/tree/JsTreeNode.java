/*
 * Holds the data for one jsTree node and exposes it in the shape the widget reads. getData gives
 * the title and icon, getAttr gives the li_attr map of element attributes, and state is left out
 * of JSON when null. Most setters write into li_attr and return this, so calls can be chained. CSS
 * markers such as suspected, uncovered or test case are appended to one space-separated class
 * value, and the is* checks search that string. setAjaxLoaded marks children as loaded later by
 * using a shared placeholder list.
 */
package com.oblavel.codebeamer.ajax.tree;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.oblavel.codebeamer.controller.testmanagement.coverage.CoverageTreeNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * A JsTree renderable TreeNode.
 *
 */
public class JsTreeNode extends TreeNode implements CoverageTreeNode {

    /**
     * A shared one-element list holding null. TreeNodeChildrenJsonSerializer compares against this
     * exact instance and writes true in place of the children.
     */
    public static final List<TreeNode> AJAX_LOADED_CHILDREN_PLACEHOLDER = Collections.singletonList((TreeNode) null);

    private static final String TEST_CASE = "testCase";
    private static final String SUSPECTED_NODE = "suspected-node";
    private static final String UNRESOLVED_DEPENDENCIES_NODE = "unresolved-dependencies-node";
    private static final String UNCOVERED = "uncovered";
    private static final String HIGHLIGHT_AS_MODIFIED = "modified";
    private static final String TITLE_ATTR_NAME = "title";

    private String icon;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private NodeState state;

    /**
     * Extra attributes for the rendered list element. getAttr adds id and title to this map on
     * every call, changing it in place.
     */
    protected Map<String, String> li_attr = new HashMap<String, String>();

    private boolean groupingNode;

    private String parentId;

    private int level;

    /** title of tree node */
    private String title;

    public JsTreeNode(String id, String label) {
    	this(id, label, label);
    }

    public JsTreeNode(String id, String label, String title) {
    	super(id, label);
        this.title = title;
    }

    /**
     * Builds a new map on every call, with the title key always present (even when null) and the
     * icon key only when an icon is set.
     */
    public Map<String, String> getData() {
    	Map<String, String> data = new HashMap<String, String>(2);
    	data.put(TITLE_ATTR_NAME, title);

    	if (icon != null) {
    		data.put("icon", icon);
    	}

    	return data;
    }

	public JsTreeNode setIcon(String icon) {
		this.icon = icon;
		return this;
	}

	public JsTreeNode setIconBgColor(String iconBgColor) {
		this.li_attr.put("iconBgColor", iconBgColor);
		return this;
	}

    /**
     * Replaces the whole map and drops anything earlier setters put in, so call it before chained
     * setters, not after.
     */
    public void setAttr(Map<String, String> attr) {
        this.li_attr = attr;
    }

    public Map<String, String> getAttr() {
        li_attr.put("id", getId());
        li_attr.put(TITLE_ATTR_NAME, title );
        return li_attr;
    }

    public JsTreeNode setTypeName(String type) {
        li_attr.put("type", type);
        return this;
    }

    /**
     * trackerId must not be null, because toString is called on it.
     */
    public JsTreeNode setTrackerId(Integer trackerId) {
        li_attr.put("trackerId", trackerId.toString());
        return this;
    }

    public void setHref(String href) {
        li_attr.put("href", href);
    }

    public JsTreeNode setPrefix(String prefix) {
    	this.li_attr.put("prefix", prefix);
        return this;
    }

    public JsTreeNode setPostfix(String postfix) {
    	this.li_attr.put("postfix", postfix);
        return this;
    }

    /**
     * typeId must not be null, because toString is called on it.
     */
    public JsTreeNode setEntityTypeId(Integer typeId) {
        this.li_attr.put("typeId", typeId.toString());
        return this;
    }

    public JsTreeNode setSuspected(boolean hasSuspectedLinks) {
        if (hasSuspectedLinks) {
            return addClass(SUSPECTED_NODE);
        } else {
            return this;
        }
    }

    /**
     * Sets unresolved dependencies status of the node
     * @param hasUnresolvedDependencies `true` sets dependencies status to `unresolved`.
     * @return this node.
     */
    public JsTreeNode setUnresolvedDependencies(boolean hasUnresolvedDependencies) {
        if (hasUnresolvedDependencies) {
            return addClass(UNRESOLVED_DEPENDENCIES_NODE);
        } else {
            return this;
        }
    }

    public JsTreeNode setUncovered() {
        return addClass(UNCOVERED);
    }

    public JsTreeNode setHighlighted() {
        return addClass(HIGHLIGHT_AS_MODIFIED);
    }

    public JsTreeNode addCssClass(String cssClass) {
        return addClass(cssClass);
    }

    public boolean isUncovered() {
        // Substring match on the class string, so any class name that contains "uncovered" also
        // counts.
        if(li_attr.containsKey("class") && li_attr.get("class").contains(UNCOVERED)) {
            return true;
        } else {
            return false;
        }
    }

    public JsTreeNode setAsTestCase() {
        return addClass(TEST_CASE);
    }

    public boolean isTestCase() {
        // Substring match, so any class name containing "testCase" also counts.
        if(li_attr.containsKey("class") && li_attr.get("class").contains(TEST_CASE)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Appends to an existing class value with a space: adding a and then b gives "a b". Adding the
     * same name twice makes it appear twice.
     */
    public JsTreeNode addClass(String className) {
        if (li_attr.containsKey("class")) {
            className = li_attr.get("class") + " " + className;
        }
        li_attr.put("class", className);
        return this;
    }

    public void setState(NodeState state) {
        this.state = state;
    }

    public NodeState getState() {
        return state;
    }

    /**
     * Marks a closed node whose children are not yet known: it sets hasChildren, applies the
     * closed state and uses the placeholder list that serializes as true.
     */
    public JsTreeNode setAjaxLoaded() {
        setHasChildren(true);
        setState(NodeState.closedState);
        setChildren(AJAX_LOADED_CHILDREN_PLACEHOLDER);
        return this;
    }

    @Override
    public Integer getNodeId() {
        // Ids that NumberUtils.isCreatable rejects give null instead of a number.
        if (NumberUtils.isCreatable(getId())) {
            return Integer.valueOf(getId());
        }
        return null;
    }

    @Override
    public boolean isGroupingNode() {
        return groupingNode;
    }

    public void setGroupingNode(boolean groupingNode) {
        this.groupingNode = groupingNode;
        // Mirrors the flag into li_attr as the string "true" or "false".
        this.li_attr.put("grouping", "" + groupingNode);
    }

    /**
     * @return the li_attr
     */
    public Map<String, String> getLi_attr() {
        return li_attr;
    }

    /**
     * @param li_attr the li_attr to set
     */
    public void setLi_attr(Map<String, String> li_attr) {
        this.li_attr = li_attr;
    }

    /**
     * @return the icon
     */
    public String getIcon() {
        return icon;
    }

    /**
     * Sets the children of the given node, not of this one. The raw cast lets a JsTreeNode list
     * pass as a TreeNode list.
     */
    public void setChildren(JsTreeNode node, List<JsTreeNode> children) {
        node.setChildren((List)children);
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Append text to node title
     * @param stringToAppend
     */
    public void appendToTitle(String stringToAppend) {
        // separate strings by '; '
        this.title = title + "; " + stringToAppend;
        // Keeps the li_attr title in step with the field. A title of "A" with "B" appended becomes
        // "A; B".
        this.li_attr.put(TITLE_ATTR_NAME, title);
    }
}
