package com.oblavel.codebeamer.controller.support.planner.stats;

/**
 * Statistic by aspect:
 */
public enum StatisticAspect {
    /**
     * by assignee
     */
    ASSIGNEE,
    /**
     * by Priority
     */
    PRIORITY,
    /**
     *  by tracker item type
     */
    TYPE,
    /**
     *  by assigned projects
     */
    PROJECT,
    /**
     * by status
     */
    STATUS,
    /**
     * by assigned group/role
     */
    TEAM;
}
