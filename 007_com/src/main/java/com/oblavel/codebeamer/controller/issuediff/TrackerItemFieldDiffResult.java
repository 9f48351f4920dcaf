/*
 * Summarises a list of field diffs for one item comparison, counting differences and checking them
 * against the editable, readable and omit-merge flags. Every query goes through getDiff, which
 * turns a null list into an empty one.
 */
package com.oblavel.codebeamer.controller.issuediff;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class TrackerItemFieldDiffResult {

    private List<TrackerItemFieldDiff> diff;

    public TrackerItemFieldDiffResult(List<TrackerItemFieldDiff> diff) {
        this.diff = diff;
    }

    /**
     * True as soon as one field both differs and has omit merge set on either side; unchanged
     * fields with omit merge do not count.
     */
    public boolean hasOmittedFieldChanges() {
       for(TrackerItemFieldDiff fieldDiff : getDiff()) {
           if(fieldDiff.isDifferent() && fieldDiff.isOmitMerge()) {
               return true;
           }
       }
       return false;
    }

    public boolean hasDiff() {
        for(TrackerItemFieldDiff fieldDiff : getDiff()) {
            if(fieldDiff.isDifferent()) {
                return true;
            }
        }
        return false;
    }

    public int getDifferenceCount() {
        int differenceCount = Iterables.size(Iterables.filter(getDiff(), new Predicate<TrackerItemFieldDiff>() {
            @Override
            public boolean apply(@Nullable TrackerItemFieldDiff trackerItemFieldDiff) {
                return trackerItemFieldDiff != null && trackerItemFieldDiff.isDifferent();
            }
        }));
        return differenceCount;
    }

    /**
     * Also true when nothing differs at all; for example, two differing fields that are both not
     * editable give an editable change count of zero and so true.
     */
    public boolean hasOnlyReadonlyChanges() {
        return getEditableChangeCount() == 0;
    }

    /**
     * Counts every compared field, including unchanged ones.
     */
    public int getTotalCount() {
        return getDiff().size();
    }

    public boolean hasNotReadableDifference() {
        boolean notReadableDifference = false;
        for(TrackerItemFieldDiff fieldDiff : getDiff()) {
            if (!fieldDiff.isReadable() && fieldDiff.isDifferent()) {
                notReadableDifference = true;
                break;
            }
        }
        return notReadableDifference;
    }

    public int getEditableChangeCount() {
        final int editableChangeCount = Iterables.size(Iterables.filter(getDiff(), new Predicate<TrackerItemFieldDiff>() {
            @Override
            public boolean apply(@Nullable TrackerItemFieldDiff trackerItemFieldDiff) {
                return trackerItemFieldDiff != null && trackerItemFieldDiff.isDifferent() && trackerItemFieldDiff.isEditable();
            }
        }));
        return editableChangeCount;
    }

    /**
     * Returns an empty immutable list when no list is set, so the queries above return false or
     * zero instead of failing.
     */
    public List<TrackerItemFieldDiff> getDiff() {
        if (diff == null) {
            return Collections.emptyList();
        }
        return diff;
    }

    public void setDiff(List<TrackerItemFieldDiff> diff) {
        this.diff = diff;
    }


}
