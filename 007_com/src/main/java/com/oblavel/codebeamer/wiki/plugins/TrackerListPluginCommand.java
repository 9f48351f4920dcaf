/*
 * Holds the display and filter options of the tracker list plugin and turns the type options into
 * a predicate over tracker statistics. Spring binds request values onto its properties, using the
 * list editors registered in registerCustomEditors. filterByType asks getTypeFilter for a combined
 * predicate built from the include list `types` and the exclude list `typesExcluded`. A tracker's
 * type can match by its raw name or by its singular or plural message-source label. Getters for
 * items and sorting put back their defaults when the field was set to null, so callers never see
 * null there.
 */
package com.oblavel.codebeamer.wiki.plugins;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.controller.support.CommaStringToStringListPropertyEditor;
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.util.TrackerListComparator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.springframework.beans.PropertyEditorRegistrar;
import org.springframework.beans.PropertyEditorRegistry;
import org.springframework.context.MessageSource;

/**
 * Command object for the plugin; as a PropertyEditorRegistrar it supplies the editors that the
 * binder needs for its list-valued properties.
 */
public class TrackerListPluginCommand implements PropertyEditorRegistrar {

    private String projectId;

    private boolean showAll = false;

    /**
     * Defaults to both; setItems may store null, which getItems replaces with both on the next
     * read.
     */
    private TrackerListPlugin.ItemsType items = TrackerListPlugin.ItemsType.both;

    /**
     * Defaults to priority; null is read as priority by both isDefaultSorting and getSorting.
     */
    private TrackerListComparator.SortingType sorting = TrackerListComparator.SortingType.priority;

    private boolean detailedLayout = false;

    /**
     * Include list of type names; null or empty adds no include filtering of its own.
     */
    private List<String> types = null;

    /**
     * Exclude list of type names; null or empty excludes nothing.
     */
    private List<String> typesExcluded = null;

    private boolean groupByType = false;

    /**
     * Starts as an empty list, not null, so callers can iterate it without a check.
     */
    private List<Integer> trackerOrder = new ArrayList<Integer>();

    private boolean sortable = false;

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public boolean isShowAll() {
        return showAll;
    }

    public void setShowAll(boolean showall) {
        this.showAll = showall;
    }

    public TrackerListPlugin.ItemsType getItems() {
        if (items == null) {
            items = TrackerListPlugin.ItemsType.both;
        }
        return items;
    }

    public void setItems(TrackerListPlugin.ItemsType items) {
        this.items = items;
    }

    /**
     * Reports null as default sorting without writing the field, unlike getSorting, which stores
     * the default.
     */
    public boolean isDefaultSorting() {
        return sorting == null || sorting == TrackerListComparator.SortingType.priority;
    }

    public TrackerListComparator.SortingType getSorting() {
        if (sorting == null) {
            sorting = TrackerListComparator.SortingType.priority;
        }
        return sorting;
    }

    public void setSorting(TrackerListComparator.SortingType sorting) {
        this.sorting = sorting;
    }

    public boolean isDetailedLayout() {
        return detailedLayout;
    }

    public void setDetailedLayout(boolean detailedLayout) {
        this.detailedLayout = detailedLayout;
    }

    public List<String> getTypes() {
        return types;
    }

    public void setTypes(List<String> types) {
        this.types = types;
    }

    public List<String> getTypesExcluded() {
        return typesExcluded;
    }

    public void setTypesExcluded(List<String> typesExcluded) {
        this.typesExcluded = typesExcluded;
    }

    @Override
    public String toString() {
        // Reflects over every field of this instance, including trackerOrder and showMenus.
        return ReflectionToStringBuilder.toString(this);
    }

    /**
     * Return the subset of dtos, which match with filter.
     */
    public List<TrackerStatsDto> filterByType(List<TrackerStatsDto> stats, MessageSource messages) {
        // A null filter means neither type list has entries, so the caller's own list instance
        // comes back unchanged; otherwise the result is a new list holding only the matches, in
        // the original order.
        final Predicate<TrackerStatsDto> typeFilter = getTypeFilter(messages);
        if (typeFilter != null) {
            final List<TrackerStatsDto> result = Lists.newArrayList(Iterables.filter(stats, typeFilter));
            return result;
        } else {
            return stats;
        }
    }

    public Predicate<TrackerStatsDto> getTypeFilter(MessageSource messages) {
        // A predicate is built only when at least one list has entries. For example, types null
        // and typesExcluded ["Task"] gives alwaysTrue AND NOT(matches "Task").
        if ((getTypes() != null && !getTypes().isEmpty()) || (getTypesExcluded() != null && !getTypesExcluded().isEmpty())) {
            // emptyResult true makes a null include list accept everything, so an exclude-only
            // filter still passes every tracker it does not exclude.
            Predicate<TrackerStatsDto> filter = getTrackerTypeFilter(getTypes(), true, messages);
            if (getTypesExcluded() != null) {
                final Predicate<TrackerStatsDto> excludeFilter = getTrackerTypeFilter(getTypesExcluded(), false, messages);
                filter = Predicates.and(filter, Predicates.not(excludeFilter));
            }
            return filter;
        } else {
            return null;
        }
    }

    /**
     * @param trackerTypes
     *            names of tracker types which define predicate
     * @param emptyResult
     *            what to return if trackerTypes param is null. For include list it should be true, for exclude false.
     * @return new predicate, which evaluates true if dto's tracker type exists in trackerTypes
     */
    private Predicate<TrackerStatsDto> getTrackerTypeFilter(final List<String> trackerTypes, final boolean emptyResult,
            final MessageSource messages) {
        // A null list gives a constant predicate: true for includes, false for excludes, so
        // NOT(exclude) keeps everything.
        if (trackerTypes == null) {
            return emptyResult ? Predicates.<TrackerStatsDto> alwaysTrue() : Predicates.<TrackerStatsDto> alwaysFalse();
        }
        // The locale is read once, when the predicate is created, and it is the JVM default, not
        // the viewer's locale.
        final Locale locale = Locale.getDefault();
        return new Predicate<TrackerStatsDto>() {
            @Override
            public boolean apply(TrackerStatsDto input) {
                // A missing dto, tracker or type never matches; in the exclude predicate this
                // means such entries are not excluded.
                if (input == null) {
                    return false;
                }
                if (input.getTracker() == null) {
                    return false;
                }
                if (input.getTracker().getType() == null) {
                    return false;
                }
                String typeName = input.getTracker().getType().getName();
                // Each entry is trimmed and compared without case, first with the raw type name
                // and then with its singular and plural labels. For example, " bug " matches a
                // type named "Bug".
                for (String type : trackerTypes) {
                    if (type != null) {
                        type = type.trim();
                        if (type.equalsIgnoreCase(typeName)) {
                            return true;
                        }
                        // Without a MessageSource, only the raw type name is compared.
                        if (messages != null) {
                            // A missing key yields null, which never matches.
                            String typeNameOnUI = messages.getMessage("tracker.type." + typeName, null, null, locale);
                            if (type.equalsIgnoreCase(typeNameOnUI)) {
                                return true;
                            }

                            // The plural key is the singular key with ".plural" appended, so a
                            // list entry can name the type in plural form.
                            String typeNameUIPlural = messages.getMessage("tracker.type." + typeName + ".plural", null,
                                    null, locale);
                            if (type.equalsIgnoreCase(typeNameUIPlural)) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }

            @Override
            public String toString() {
                // Shows the list in toString, which helps when the combined Predicates.and/not
                // filter is logged.
                return "trackerTypes in " + trackerTypes;
            }
        };
    }

    @Override
    public void registerCustomEditors(PropertyEditorRegistry binder) {
        // Each list property is bound through its own property path, so the editor applies only to
        // these three fields.
        binder.registerCustomEditor(List.class, "types", new CommaStringToStringListPropertyEditor());
        binder.registerCustomEditor(List.class, "typesExcluded", new CommaStringToStringListPropertyEditor());
        binder.registerCustomEditor(List.class, "trackerOrder", new CommaStringToStringListPropertyEditor());
    }

    public List<Integer> getTrackerOrder() {
        return trackerOrder;
    }

    public void setTrackerOrder(List<Integer> trackerOrder) {
        this.trackerOrder = trackerOrder;
    }

    public boolean isSortable() {
        return sortable;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    public boolean isGroupByType() {
        return groupByType;
    }

    public void setGroupByType(boolean groupByType) {
        this.groupByType = groupByType;
    }

    /**
     * Defaults to true, unlike the other boolean options, which default to false.
     */
    private boolean showMenus = true;

    public boolean isShowMenus() {
        return showMenus;
    }

    public void setShowMenus(boolean showMenus) {
        this.showMenus = showMenus;
    }

}
