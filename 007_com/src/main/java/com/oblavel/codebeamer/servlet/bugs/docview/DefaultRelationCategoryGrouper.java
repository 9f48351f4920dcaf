/*
 * Splits an ordered list of relation items into labelled categories for display. group walks the
 * list once and computes a localized category name for each reference or association. It starts a
 * new RelationCategory whenever that name differs from the previous kept item's name, so only
 * adjacent items share a group. References take the item name of their target's tracker,
 * associations share one fixed label, and items of any other type are skipped. When no tracker can
 * be found, the name falls back to the kind of the item's own entity.
 */
package com.oblavel.codebeamer.servlet.bugs.docview;

import com.oblavel.codebeamer.controller.support.relations.RelationItem;
import com.oblavel.codebeamer.controller.support.relations.Type;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Default implementation of {@link RelationCategoryGrouper}.
 */
@Component
public class DefaultRelationCategoryGrouper implements RelationCategoryGrouper {

    /**
     * This is the Validate message template; %s receives the name of the checked parameter.
     */
    private static final String NULL_MESSAGE_FORMAT = "The object %s must not be null.";

    private final LocalizedTextRetriever localizedTextRetriever;

    /**
     * Initializes a new instance.
     * 
     * @param localizedTextRetriever
     *            the {@link LocalizedTextRetriever} to use
     */
    @Autowired
    public DefaultRelationCategoryGrouper(LocalizedTextRetriever localizedTextRetriever) {
        Validate.notNull(localizedTextRetriever, NULL_MESSAGE_FORMAT, "localizedTextRetriever");
        this.localizedTextRetriever = localizedTextRetriever;
    }

    @Override
    public List<RelationCategory> group(Locale locale, List<RelationItem> relations) {
        Validate.notNull(locale, NULL_MESSAGE_FORMAT, "locale");
        Validate.notNull(relations, NULL_MESSAGE_FORMAT, "relations");

        List<RelationCategory> results = new ArrayList<>();

        // category is the label of the group being filled, and currentCategory is the label of the
        // item at hand.
        String category = null;
        String currentCategory = null;
        List<RelationItem> relationItemsInCurrentCategory = new ArrayList<>();
        for (RelationItem relationItem : relations) {
            if (relationItem.getType() == Type.REFERENCE) {
                currentCategory = getCategoryForTrackerItem(locale, relationItem);
            } else if (relationItem.getType() == Type.ASSOCIATION) {
                currentCategory = this.localizedTextRetriever.getText(locale, "tracker.field.Associations.label", "Assocations");
            } else {
                // Items that are neither references nor associations are skipped and appear in no
                // group.
                continue;
            }

            // A reference whose target yields no tracker gets a null name and falls back to the
            // entity label here.
            if (currentCategory == null) {
                currentCategory = getCategoryForEntity(locale, relationItem);
            }

            // The first kept item opens the first group. The list stored in the RelationCategory
            // is the same object that later items are appended to.
            if (category == null) {
                category = currentCategory;
                relationItemsInCurrentCategory = new ArrayList<>();
                relationItemsInCurrentCategory.add(relationItem);
                results.add(new RelationCategory(category, relationItemsInCurrentCategory));
            } else if (category.equals(currentCategory)) {
                // A same-named neighbour joins the open group through the shared list, so no new
                // RelationCategory is needed.
                relationItemsInCurrentCategory.add(relationItem);
            } else {
                // A changed name always opens a new group. For example, labels A, A, B, A give
                // three groups: [A, A], [B] and [A].
                category = currentCategory;
                relationItemsInCurrentCategory = new ArrayList<>();
                relationItemsInCurrentCategory.add(relationItem);
                results.add(new RelationCategory(category, relationItemsInCurrentCategory));
            }
        }
        return results;
    }

    /**
     * The target is unwrapped as follows: a version reference gives its wrapped item's tracker, an
     * item gives its tracker, and a tracker gives itself. Anything else gives null. The text key
     * is "tracker.type." plus the item name, with the raw name as the default.
     */
    private String getCategoryForTrackerItem(Locale locale, RelationItem relationItem) {
        BaseDto dto = relationItem.getTarget();

        TrackerDto tracker = null;
        if (dto instanceof VersionReferenceDto<?>) {
            @SuppressWarnings("unchecked")
            VersionReferenceDto<TrackerItemDto> referenceDto = (VersionReferenceDto<TrackerItemDto>) dto;
            tracker = referenceDto.getDto().getTracker();
        } else if (dto instanceof TrackerItemDto) {
            tracker = ((TrackerItemDto) dto).getTracker();
        } else if (dto instanceof TrackerDto) {
            tracker = (TrackerDto) dto;
        }

        if (tracker != null) {
            String categoryName = tracker.getItemName();
            return this.localizedTextRetriever.getText(locale, "tracker.type." + categoryName, categoryName);
        }
        return null;
    }

    /**
     * This reads getItem rather than getTarget. Projects and users get their labels; everything
     * else gets "-".
     */
    private String getCategoryForEntity(Locale locale, RelationItem relationItem) {
        String result = "-";

        BaseDto dto = relationItem.getItem();
        if (dto instanceof ProjectDto) {
            result = this.localizedTextRetriever.getText(locale, "project.label", "Project");
        } else if (dto instanceof UserDto) {
            result = this.localizedTextRetriever.getText(locale, "user.label", "User");
        }

        return result;
    }
}
