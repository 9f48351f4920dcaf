/*
 * Supports baseline comparison views over a DirectoryDiff. One method filters its artifact diffs
 * with a predicate, sorts them and returns the requested page. A second counts diffs per category
 * tab and per diff type, and a third assembles an unsaved baseline ArtifactDto. The nested
 * BaselineCompareCategoryTab ties a category's i18n key to the predicate that decides membership,
 * and createStats reads both from each tab. The stats map is built in two steps that must stay in
 * order: incrementStat fills rows, then removeEmptyStatRows drops the rows no diff reached.
 */
package com.oblavel.codebeamer.controller.support;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.DirectoryDiff;
import com.oblavel.codebeamer.ui.view.table.ArtifactDiffDecorator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.Validate;
import org.springframework.stereotype.Component;

/**
 * Helper methods for artifact related controllers.
 */
@Component
public class ArtifactControllerSupport {

    /**
     * Validate fills the %s with the argument's name, so a null user fails with the message "The
     * object user must not be null."
     */
    private static final String NULL_MESSAGE_FORMAT = "The object %s must not be null.";

    /**
     * Returns one page of the diffs accepted by predicate, ordered by diff type and then by
     * decorated name, and also passes that page to ControllerUtils.setCurrentPage with the
     * request.
     */
    public PaginatedDtoList<DirectoryDiff.ArtifactDiff<? extends ArtifactDto>> getPaginatedListOfArtifacts (
        final HttpServletRequest request,
        final DirectoryDiff directoryDiff,
        final PaginatedDtoList<Object> currentPage,
        final Predicate<DirectoryDiff.ArtifactDiff<? extends ArtifactDto>> predicate) {

        // Collections2.filter yields a filtered view, not a List; copying it into an ArrayList
        // gives the sort below a mutable list and leaves the order of the diff's own collection as
        // it was.
        final List<DirectoryDiff.ArtifactDiff<? extends ArtifactDto>> filteredDtos =
            new ArrayList<DirectoryDiff.ArtifactDiff<? extends ArtifactDto>> (Collections2.filter (directoryDiff.getDiffs(), predicate));

        // Sorting comes before paging so the page is cut from the sorted order.
        sortDiffsByActionAndFullName (filteredDtos);

        final PaginatedDtoList<DirectoryDiff.ArtifactDiff<? extends ArtifactDto>> page = PaginatedDtoList.getPage (filteredDtos, currentPage);
        ControllerUtils.setCurrentPage (request, page);

        return page;
    }

    /**
     * Builds, per tab category, a count of matching diffs for every diff type. Rows keep the order
     * in which tabs first appear, and tabs sharing an i18n key add into the same row. A tab that
     * no diff matches is left out, and with no diffs at all the result is empty. Example: tabs A
     * (always true) and B (never true) over three diffs give one row for A whose counts add up to
     * 3.
     */
    public Map<String, Map<DirectoryDiff.ArtifactDiff.Type, Integer>> createStats (
        final DirectoryDiff directoryDiff,
        final List<BaselineCompareCategoryTab> tabs) {

        final Map<String, Map<DirectoryDiff.ArtifactDiff.Type, Integer>> stats = new LinkedHashMap<> ();

        for (DirectoryDiff.ArtifactDiff<? extends ArtifactDto> diff : directoryDiff.getDiffs()) {
            for (BaselineCompareCategoryTab tab : tabs) {
                final String category = tab.getI18nKey ();

                if (!stats.containsKey (category)) {
                    // An empty placeholder marks the category as seen and fixes its row position.
                    // incrementStat swaps it for a real map on the first match, and
                    // removeEmptyStatRows deletes it if no match comes.
                    stats.put (category, Collections.<DirectoryDiff.ArtifactDiff.Type, Integer>emptyMap ());
                }

                if (tab.getPredicate ().apply (diff)) {
                    incrementStat (category, stats, diff);
                }
            }
        }

        removeEmptyStatRows (stats);

        return stats;
    }

    /**
     * Assembles a new baseline artifact owned by user in project, stamped with the current time;
     * nothing is persisted here. Validate throws NullPointerException for a null project or user,
     * while name, description and tracker may be null.
     */
    public ArtifactDto createBaseline (
        final String name,
        final String description,
        final ProjectDto project,
        final UserDto user,
        final TrackerDto tracker) {

        Validate.notNull (project, NULL_MESSAGE_FORMAT, "project");
        Validate.notNull (user, NULL_MESSAGE_FORMAT, "user");

        final ArtifactDto baseline = new ArtifactDto();

        baseline.setTypeId (12);
        baseline.setName (name);
        baseline.setDescription (description);
        baseline.setDescriptionFormat ("W");
        baseline.setProject (project);
        baseline.setOwner (user);
        baseline.setCreatedAt (new Date());

        // The parent is set only when a tracker is given, so a null tracker leaves the parent as a
        // new ArtifactDto has it.
        if (tracker != null) {
            baseline.setParent (tracker);
        }

        return baseline;
    }

    /**
     * Sorts in place: null entries first, then by the Type enum's declaration order, then by the
     * lower-cased name from ArtifactDiffDecorator, so names that differ only in case compare as
     * equal.
     */
    private void sortDiffsByActionAndFullName (final List<DirectoryDiff.ArtifactDiff<? extends ArtifactDto>> filteredDtos) {
        Collections.sort (
            filteredDtos,
            new Comparator<DirectoryDiff.ArtifactDiff<? extends ArtifactDto>>() {
                @Override
                public int compare (final com.oblavel.codebeamer.persistence.util.DirectoryDiff.ArtifactDiff<? extends ArtifactDto> o1,
                                    final com.oblavel.codebeamer.persistence.util.DirectoryDiff.ArtifactDiff<? extends ArtifactDto> o2) {
                    if (o1 == null && o2 == null) {
                        return 0;
                    }

                    if (o1 == null) {
                        return -1;
                    }

                    if (o2 == null) {
                        return 1;
                    }

                    // Ordinals are small non-negative ints, so the subtraction cannot overflow;
                    // for example, ordinals 2 and 0 give 2, which puts o2 first.
                    if (o1.getType ().ordinal () != o2.getType ().ordinal ()) {
                        return o1.getType ().ordinal () - o2.getType ().ordinal ();
                    }

                    final ArtifactDiffDecorator decorator = new ArtifactDiffDecorator();

                    final String name1 = decorator.renderDecoratedName (o1).toLowerCase ();
                    final String name2 = decorator.renderDecoratedName (o2).toLowerCase ();

                    return name1.compareTo (name2);
                }
            });
    }

    /**
     * Adds one to diff's type in the category's row. The first hit replaces the empty placeholder
     * with a LinkedHashMap holding a zero for every Type. As a result the get below never yields
     * null, and every kept row lists all types in declaration order, zeros included.
     */
    private void incrementStat (
        final String category,
        final Map<String, Map<DirectoryDiff.ArtifactDiff.Type, Integer>> stats,
        final DirectoryDiff.ArtifactDiff<? extends ArtifactDto> diff) {

        Map<DirectoryDiff.ArtifactDiff.Type, Integer> statsPerCategory = stats.get (category);

        if (statsPerCategory.isEmpty ()) {
            statsPerCategory = new LinkedHashMap<> ();

            for (DirectoryDiff.ArtifactDiff.Type type : DirectoryDiff.ArtifactDiff.Type.values ()) {
                statsPerCategory.put (type, 0);
            }

            stats.put (category, statsPerCategory);
        }

        statsPerCategory.put (diff.getType (), statsPerCategory.get (diff.getType ()) + 1);
    }

    /**
     * Uses the iterator's remove so entries can be dropped while walking the map; rows still
     * holding the empty placeholder are the categories no diff matched.
     */
    private void removeEmptyStatRows (final Map<String, Map<DirectoryDiff.ArtifactDiff.Type, Integer>> stats) {
        for (Iterator<Map.Entry<String, Map<DirectoryDiff.ArtifactDiff.Type, Integer>>> it = stats.entrySet ().iterator (); it.hasNext ();) {
            final Map.Entry<String, Map<DirectoryDiff.ArtifactDiff.Type, Integer>> entry = it.next ();

            if (entry.getValue ().isEmpty ()) {
                it.remove ();
            }
        }
    }

    /**
     * Describes one category tab of the comparison view: the i18n key doubles as the stats row key
     * in createStats, and the predicate decides which diffs belong to the tab.
     */
    public static class BaselineCompareCategoryTab {

        private final String id;
        private final String modelAttributeName;
        private final String i18nKey;
        private final Predicate<DirectoryDiff.ArtifactDiff<? extends ArtifactDto>> predicate;
        private final boolean display;

        public BaselineCompareCategoryTab (
            final String id,
            final String modelAttributeName,
            final String i18nKey,
            final Predicate<DirectoryDiff.ArtifactDiff<? extends ArtifactDto>> predicate) {

            // Tabs built without a display flag are shown.
            this (id, modelAttributeName, i18nKey, predicate, true);
        }

        public BaselineCompareCategoryTab (
            final String id,
            final String modelAttributeName,
            final String i18nKey,
            final Predicate<DirectoryDiff.ArtifactDiff<? extends ArtifactDto>> predicate,
            final boolean display) {

            this.id = id;
            this.modelAttributeName = modelAttributeName;
            this.i18nKey = i18nKey;
            this.predicate = predicate;
            this.display = display;
        }

        public String getId () {
            return id;
        }

        public String getModelAttributeName () {
            return modelAttributeName;
        }

        public String getI18nKey () {
            return i18nKey;
        }

        public Predicate<DirectoryDiff.ArtifactDiff<? extends ArtifactDto>> getPredicate () {
            return predicate;
        }

        public boolean isDisplay () {
            return display;
        }
    }
}
