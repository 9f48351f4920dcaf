/*
 * Orders association and reference lists the same way, using DocumentViewRelationItemComparator.
 * Targets are compared by tracker type and name, and items without a target come last, ordered by
 * URL.
 */
package com.oblavel.codebeamer.servlet.bugs.docview;

import com.oblavel.codebeamer.controller.support.relations.RelationItem;
import com.oblavel.codebeamer.controller.support.relations.RelationItemSorter;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class DocumentViewRelationItemSorter implements RelationItemSorter {

    @Override
    public List<RelationItem> sortAssociations(List<RelationItem> associations) {
        return sort(associations);
    }

    @Override
    public List<RelationItem> sortReferences(List<RelationItem> references) {
        return sort(references);
    }

    private List<RelationItem> sort(List<RelationItem> relationItems) {
        TrackerTypeAndNameDtoComparator dtoComparator = new TrackerTypeAndNameDtoComparator();
        DocumentViewRelationItemComparator relationItemComparator = new DocumentViewRelationItemComparator(dtoComparator);

        // The passed list is sorted in place and that same list is returned. It must be
        // modifiable, since Collections.sort throws on an unmodifiable list.
        Collections.sort(relationItems, relationItemComparator);
        return relationItems;
    }
}
