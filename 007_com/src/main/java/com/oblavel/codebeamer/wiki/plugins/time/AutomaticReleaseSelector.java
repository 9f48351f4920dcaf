package com.oblavel.codebeamer.wiki.plugins.time;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Automatically selects a release from the sub-release tree of a given release.
 *
 */
@Component
public class AutomaticReleaseSelector {

    /**
     * Analyzes the children of the release recursively. If any of them has an end-date, the one with the earliest
     * end-date is selected, provided it ends before the given release (or the given release has no end-date).
     * If none of them has an end-date, the last created one is selected.
     * Otherwise the given release itself is returned.
     *
     * @param entityCache
     * @param release
     * @return
     */
    public TrackerItemDto findReleaseWithNearestEndDate(final EntityCache entityCache, final TrackerItemDto release) {
        // Falls back to the given release when it is null, has no children, or no child beats it.
        TrackerItemDto result = release;
        if (release != null && !CollectionUtils.isEmpty(release.getChildren())) {
            List<TrackerItemDto> children = entityCache.get(TrackerItemDto.class, EntityCache.TRACKER_ITEM_TYPE, PersistenceUtils.grabIds(release.getChildren()));
            Date lastCreationDate = null;
            TrackerItemDto releaseWithLatestCreationDate = null;
            TrackerItemDto releaseWithEarliestEndDate = null;

            for(TrackerItemDto child : children) {
                // Recursion means a child stands for the best pick in its own subtree, never null
                // since child is non-null.
                TrackerItemDto resultFromChildTree = findReleaseWithNearestEndDate(entityCache, child);
                //first we try to find any releases with at least 1 related child (recursively) with end-date...
                if(resultFromChildTree.getEndDate() != null) {
                    if(releaseWithEarliestEndDate == null) {
                        releaseWithEarliestEndDate = resultFromChildTree;
                    } else {
                        //if currentReleaseWithEarliestEndDate isAfter newly selected release, then we find a new one which ends before.
                        if(releaseWithEarliestEndDate.getEndDate().compareTo(resultFromChildTree.getEndDate()) > 0) {
                            releaseWithEarliestEndDate = resultFromChildTree;
                        }
                    }
                } else {
                    //or if there is no release with end-date, we select the newest created.
                    if(lastCreationDate == null) {
                        lastCreationDate = resultFromChildTree.getSubmittedAt();
                        releaseWithLatestCreationDate = resultFromChildTree;
                    } else {
                        //now we try to find the newest created release
                        if(resultFromChildTree.getSubmittedAt().compareTo(lastCreationDate) > 0) {
                            lastCreationDate = resultFromChildTree.getSubmittedAt();
                            releaseWithLatestCreationDate = resultFromChildTree;
                        }
                    }
                }
            }
            // Any dated candidate takes precedence over undated ones, even if it is then rejected
            // for ending after the parent.
            if(releaseWithEarliestEndDate != null) {
                if(release.getEndDate() != null) {
                    // Strictly earlier only; a subtree ending the same day as the parent leaves
                    // the parent selected, and then undated children are not considered.
                    if(releaseWithEarliestEndDate.getEndDate().compareTo(release.getEndDate()) < 0) {
                        result = releaseWithEarliestEndDate;
                    }
                } else {
                    result = releaseWithEarliestEndDate;
                }
            } else if(releaseWithLatestCreationDate != null) {
                result = releaseWithLatestCreationDate;
            }
        }

        return result;
    }
}
