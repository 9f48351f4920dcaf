/*
 * Describes one entity for traceability display: id, name, icon and its background color, flags
 * for tracker type, visibility, relation and branch, a tracker type id and a branch level. No
 * setters exist, so every value is fixed once constructed.
 */
package com.oblavel.codebeamer.controller.support.traceability;

public class TraceabilityEntity {
    private final Integer id;
    private final String name;
    private final String iconUrl;
    private final String iconBgColor;
    private final boolean trackerType;
    private final boolean visible;
    private final Integer trackerTypeId;
    private final boolean relation;
    private final boolean isBranch;
    /**
     * Stays 0 when the nine-argument constructor is used.
     */
    private int branchLevel = 0;

    public TraceabilityEntity(Integer id, String name, String iconUrl, String iconBgColor, boolean trackerType, boolean visible, Integer trackerTypeId, boolean relation, boolean isBranch, int branchLevel) {
        // Delegates to the nine-argument constructor and then sets branchLevel, so a branch at
        // level 2 reports 2 instead of 0.
        this(id, name, iconUrl, iconBgColor, trackerType, visible, trackerTypeId, relation, isBranch);
        this.branchLevel = branchLevel;
    }

    public TraceabilityEntity(Integer id, String name, String iconUrl, String iconBgColor, boolean trackerType, boolean visible, Integer trackerTypeId, boolean relation, boolean isBranch) {
        this.id = id;
        this.name = name;
        this.iconUrl = iconUrl;
        this.iconBgColor = iconBgColor;
        this.trackerType = trackerType;
        this.visible = visible;
        this.trackerTypeId = trackerTypeId;
        this.relation = relation;
        this.isBranch = isBranch;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getIconBgColor() {
        return iconBgColor;
    }

    /**
     * Returns the boolean trackerType flag, not trackerTypeId.
     */
    public boolean getTrackerType() {
        return trackerType;
    }

    public boolean isVisible() {
        return visible;
    }

    public Integer getTrackerTypeId() {
        return trackerTypeId;
    }

    public boolean isRelation() {
        return relation;
    }

	public boolean isBranch() {
		return isBranch;
	}

	public int getBranchLevel() {
		return branchLevel;
	}
}
