/*
 * Holds mutable counters of issues and story points, split into open versus resolved-or-closed.
 * Totals are built up with add and taken back out with subtract. The fields are public and also
 * exposed through getters, and toString prints every field by reflection.
 */
package com.oblavel.codebeamer.controller.support.planner.stats;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Requirement/Defect stats
 */
public class OpenClosedStats {
    /**
     * open, not resolved and not closed
     */
    public int open = 0;
    /**
     * Resolved or closed
     */
    public int resolvedOrClosed = 0;
    /**
     * estimated story points
     */
    public int storyPoints = 0;
    /**
     * estimated story points for open issues
     */
    public int openStoryPoints = 0;
    /**
     * estimated story points for resolved and closed issues
     */
    public int resolvedOrClosedStoryPoints = 0;

    public OpenClosedStats() {
    }

    /**
     * Adds each counter of other into this object field by field; for example, open 3 plus
     * other.open 2 leaves open at 5. other must not be null.
     */
    public void add(OpenClosedStats other) {
        open += other.open;
        resolvedOrClosed += other.resolvedOrClosed;

        storyPoints += other.storyPoints;
        resolvedOrClosedStoryPoints += other.resolvedOrClosedStoryPoints;
        openStoryPoints += other.openStoryPoints;
    }

    /**
     * This is the exact inverse of add, so subtracting a previously added object restores the
     * earlier totals. Nothing is clamped, so counters can become negative.
     */
    public void subtract(OpenClosedStats other) {
        open -= other.open;
        resolvedOrClosed -= other.resolvedOrClosed;

        storyPoints -= other.storyPoints;
        resolvedOrClosedStoryPoints -= other.resolvedOrClosedStoryPoints;
        openStoryPoints -= other.openStoryPoints;
    }

    public int getOpen() {
        return open;
    }

    public int getResolvedOrClosed() {
        return resolvedOrClosed;
    }

    public int getStoryPoints() {
        return storyPoints;
    }

    public final int getOpenStoryPoints() {
        return openStoryPoints;
    }

    public final int getResolvedOrClosedStoryPoints() {
        return resolvedOrClosedStoryPoints;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }
}
