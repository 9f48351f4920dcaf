/*
 * Models one node of the tracker homepage jsTree together with its list of children. Besides
 * setting the plain fields, most setters copy their value into li_attr under a data- prefixed key,
 * so the rendered element carries the same data as the Java object. Null values become an empty
 * string or "0" for some keys and pass through as they are for others. Only setFolder removes its
 * key when the flag turns false. Getters return the fields, not the map, so direct edits to
 * li_attr are not seen by them.
 */
package com.oblavel.codebeamer.ajax.tree;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * jsTree TreeNode for the tracker homepage tree
 *
 */
public class TrackerHomePageTreeNode {

    /** node id */
    private String id;

    /** node text */
    private String text;

    /** whether the node is a folder */
    private boolean isFolder = false;

    /** icon */
    private String icon;


    ///// attributes

    /** tracker id */
    private Integer trackerId;

    /** tracker key */
    private String trackerKey;

    /** tracker url */
    private String url;

    /** number of open items */
    private Integer openItems;

    /** number of all items */
    private Integer allItems;

    /** tracker modified at */
    private String modifiedAt;

    /** true if the tracker cannot be viewed  */
    private boolean noPermission = false;

    /** true if the user cannot reorder the tree  */
    private boolean disableOrder = false;

    /** this can be used to add e.g. class="branchTracker" */
    protected Map<String, String> li_attr = new HashMap<String, String>();

    /** child nodes */
    private List<TrackerHomePageTreeNode> children = new LinkedList<TrackerHomePageTreeNode>();

    /** whether this node is a branch tracker */
    private boolean branch;

    private Integer parentBranchId;

    private String groupId;

    public TrackerHomePageTreeNode(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public TrackerHomePageTreeNode(String id, String text, String icon) {
        this.id = id;
        this.text = text;
        this.icon = icon;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isFolder() {
        return isFolder;
    }

    public void setFolder(boolean folder) {
        isFolder = folder;
        // Writes "true" for folders and removes the attribute otherwise.
        if (folder) {
            li_attr.put("data-isFolder", "true");
        } else {
            li_attr.remove("data-isFolder");
        }
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Integer getTrackerId() {
        return trackerId;
    }

    public void setTrackerId(Integer trackerId) {
        this.trackerId = trackerId;
        // trackerId must not be null, because toString is called on it.
        li_attr.put("data-trackerId", trackerId.toString());
    }

    public String getTrackerKey() {
        return trackerKey;
    }

    public void setTrackerKey(String trackerKey) {
        this.trackerKey = trackerKey;
        // The attribute holds the HTML-escaped key while the field keeps the raw value, and null
        // becomes an empty string.
        li_attr.put("data-trackerKey", trackerKey == null ? "" : StringEscapeUtils.escapeHtml(trackerKey));
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
        // The url is stored unchanged, null included.
        li_attr.put("data-trackerUrl", url);
    }

    public Integer getOpenItems() {
        return openItems;
    }

    public void setOpenItems(Integer openItems) {
        this.openItems = openItems;
        // A null count is written as "0", so the attribute does not tell null apart from zero.
        li_attr.put("data-openItems", openItems == null ? "0" : openItems.toString());
    }

    public Integer getAllItems() {
        return allItems;
    }

    public void setAllItems(Integer allItems) {
        this.allItems = allItems;
        // A null total is also written as "0".
        li_attr.put("data-allItems", allItems == null ? "0" : allItems.toString());
    }

    public String getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(String modifiedAt) {
        this.modifiedAt = modifiedAt;
        li_attr.put("data-modifiedAt", modifiedAt == null ? "" : modifiedAt);
    }

    public boolean isNoPermission() {
        return noPermission;
    }

    public void setNoPermission(boolean noPermission) {
        this.noPermission = noPermission;
        // String.valueOf gives "true" or "false", so after this call the attribute is always
        // present.
        li_attr.put("data-noPermission", String.valueOf(noPermission));
    }

    public boolean isDisableOrder() {
        return disableOrder;
    }

    public void setDisableOrder(boolean disableOrder) {
        this.disableOrder = disableOrder;
        li_attr.put("data-disableOrder", String.valueOf(disableOrder));
    }

    public List<TrackerHomePageTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TrackerHomePageTreeNode> children) {
        // Replaces the list, so the initial empty LinkedList is used only until this is called.
        this.children = children;
    }

    public Map<String, String> getLi_attr() {
        return li_attr;
    }

    public void setLi_attr(Map<String, String> li_attr) {
        // Replacing the map drops the attributes written by earlier setters.
        this.li_attr = li_attr;
    }

    public boolean isBranch() {
        return branch;
    }

    public void setBranch(boolean branch) {
        this.branch = branch;
        // Only true writes anything. It sets class to branchTracker, overwriting any earlier
        // class, and adds data-isBranch. False leaves earlier values in place.
        if (branch == true) {
            li_attr.put("class", "branchTracker");
            li_attr.put("data-isBranch", String.valueOf(branch));
        }
    }

    public Integer getParentBranchId() {
        return parentBranchId;
    }

    public void setParentBranchId(Integer parentBranchId) {
        this.parentBranchId = parentBranchId;
        // A null id becomes the string "null" here, unlike the item counts, which use "0".
        li_attr.put("data-parentBranchId", String.valueOf(parentBranchId));
    }

    public void setIconBgColor(String iconBgColor) {
        li_attr.put("iconBgColor", iconBgColor);
    }

    /**
     * @return the groupId
     */
    public String getGroupId() {
        return groupId;
    }

    /**
     * @param groupId the groupId to set
     */
    public void setGroupId(String groupId) {
        this.groupId = groupId;
        // groupId is stored without escaping, null included.
        li_attr.put("data-groupId", groupId);
    }

}
