/*
 * Supplies Guava predicates that sort artifact diffs into categories by the type id of each diff's
 * ArtifactDto, for use as tab filters and stat counters. Every category predicate except the all
 * and others predicates rejects a null diff or a diff without a DTO. The all predicate accepts
 * everything, and the others predicate accepts exactly what the seven category predicates all
 * reject, null diffs included. The wiki and document predicates also read the DTO's wiki-notes
 * flag, so a wiki-notes artifact whose type id is in the document list counts as wiki, not
 * document.
 */
package com.oblavel.codebeamer.controller.support;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.util.DirectoryDiff;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Predicates used to categorize artifacts for directory diffs.
 */
@Component
public class BaselineArtifactCategorizingPredicates {

    /**
     * Returns a fresh instance on each call; the class holds no state, so any instance yields the
     * same predicates.
     */
    public static BaselineArtifactCategorizingPredicates getInstance () {
        return new BaselineArtifactCategorizingPredicates ();
    }

    public Predicate<DirectoryDiff.ArtifactDiff<? extends ArtifactDto>> getAllPredicate () {
        return Predicates.alwaysTrue ();
    }

    public Predicate<DirectoryDiff.ArtifactDiff<? extends ArtifactDto>> getWorkItemPredicate () {
        return getTypeBasedPredicate (getWorkItemTypes ());
    }

    /**
     * Accepts a diff whose type id is in the wiki list, or whose DTO is flagged as wiki notes
     * whatever its type id.
     */
    public Predicate<DirectoryDiff.ArtifactDiff<? extends ArtifactDto>> getWikiPredicate () {
        final List<Integer> types = getWikiTypes();

        return new Predicate<DirectoryDiff.ArtifactDiff<? extends ArtifactDto>> () {
            @Override public boolean apply (final DirectoryDiff.ArtifactDiff<? extends ArtifactDto> artifactDiff) {
                return artifactDiff != null
                    && artifactDiff.getDto() != null
                    && (types.contains (artifactDiff.getDto().getTypeId ()) || artifactDiff.getDto().isWikiNotes ());
            }
        };
    }

    /**
     * Mirrors the wiki predicate: a document-list type id qualifies only when the wiki-notes flag
     * is off, and the two lists share no id, so no diff matches both.
     */
    public Predicate<DirectoryDiff.ArtifactDiff<? extends ArtifactDto>> getDocumentPredicate () {
        final List<Integer> types = getDocumentTypes();

        return new Predicate<DirectoryDiff.ArtifactDiff<? extends ArtifactDto>> () {
            @Override public boolean apply (final DirectoryDiff.ArtifactDiff<? extends ArtifactDto> artifactDiff) {
                return artifactDiff != null
                    && artifactDiff.getDto() != null
                    && types.contains (artifactDiff.getDto().getTypeId ())
                    && !artifactDiff.getDto().isWikiNotes();
            }
        };
    }

    public Predicate<DirectoryDiff.ArtifactDiff<? extends ArtifactDto>> getTrackerPredicate () {
        return getTypeBasedPredicate (getTrackerTypes ());
    }

    public Predicate<DirectoryDiff.ArtifactDiff<? extends ArtifactDto>> getProjectPredicate () {
        return getTypeBasedPredicate (getProjectTypes ());
    }

    public Predicate<DirectoryDiff.ArtifactDiff<? extends ArtifactDto>> getReportPredicate () {
        return getTypeBasedPredicate (Arrays.asList (5));
    }

    public Predicate<DirectoryDiff.ArtifactDiff<? extends ArtifactDto>> getScmPredicate () {
        return getTypeBasedPredicate (Arrays.asList (20));
    }

    /**
     * Catch-all for diffs outside every named category; since each category predicate returns
     * false for a null diff or DTO, this one returns true for them.
     */
    public Predicate<DirectoryDiff.ArtifactDiff<? extends ArtifactDto>> getOthersPredicate () {
        return Predicates.not (
            Predicates.or (
                getWorkItemPredicate (),
                getWikiPredicate (),
                getDocumentPredicate (),
                getTrackerPredicate (),
                getProjectPredicate (),
                getReportPredicate (),
                getScmPredicate ()));
    }

    /**
     * Each list getter builds a new list per call, so a caller changing one cannot affect the
     * lists captured by predicates.
     */
    public List<Integer> getWorkItemTypes () {
        return Arrays.asList (16, 15, 17);
    }

    public List<Integer> getWikiTypes () {
        return Arrays.asList (6, 11, 8, 7);
    }

    public List<Integer> getDocumentTypes () {
        return Arrays.asList (1, 2, 13, 12);
    }

    public List<Integer> getTrackerTypes () {
        return Arrays.asList (24, 27);
    }

    public List<Integer> getProjectTypes () {
        return Arrays.asList (22, 19, 21, 18);
    }

    /**
     * Builds a predicate that tests whether the DTO's type id is in the list; contains compares by
     * equals, so a boxed id matches the list's Integer values.
     */
    private Predicate<DirectoryDiff.ArtifactDiff<? extends ArtifactDto>> getTypeBasedPredicate (final List<Integer> types) {
        return new Predicate<DirectoryDiff.ArtifactDiff<? extends ArtifactDto>> () {
            @Override public boolean apply (final DirectoryDiff.ArtifactDiff<? extends ArtifactDto> artifactDiff) {
                return artifactDiff != null
                    && artifactDiff.getDto() != null
                    && types.contains (artifactDiff.getDto().getTypeId ());
            }
        };
    }
}
