/*
 * Spring component that turns the raw data for one field comparison into a diff with both sides
 * already rendered to HTML. It passes every argument straight through the builder and adds the two
 * rendered strings. The copy side uses the left item and left field, and the original side the
 * right item and right field. Table fields go to the table renderer and all other fields to the
 * general field renderer, both injected through the constructor.
 */
package com.oblavel.codebeamer.controller.issuediff;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TrackerItemFieldDiffFactory {

    private final TableFieldHtmlRenderer tableFieldHtmlRenderer;

    private final FieldHtmlRenderer fieldHtmlRenderer;

    @Autowired
    public TrackerItemFieldDiffFactory(TableFieldHtmlRenderer tableFieldHtmlRenderer, FieldHtmlRenderer fieldHtmlRenderer) {
        this.tableFieldHtmlRenderer = tableFieldHtmlRenderer;
        this.fieldHtmlRenderer = fieldHtmlRenderer;
    }

    /**
     * Both pairs must be non-null and both field sides present, since rendering reads them before
     * build; the copy side is rendered before the original.
     */
    public TrackerItemFieldDiff createInstance(UserDto user,
                                               Pair<TrackerItemDto, TrackerItemDto> trackerItemPair, 
                                               Pair<TrackerLayoutLabelDto, 
                                               TrackerLayoutLabelDto> fieldPair,
                                               Object copy, 
                                               Object original,
                                               String copyHtml, 
                                               String originalHtml,
                                               boolean different,
                                               boolean editable,
                                               boolean rightEditable,
                                               boolean readable,
                                               boolean compatible) {
        TrackerItemFieldDiff result = new TrackerItemFieldDiffBuilder()
                    .setTrackerItemPair(trackerItemPair)
                    .setFieldPair(fieldPair)
                    .setCopy(copy)
                    .setOriginal(original)
                    .setCopyHtml(copyHtml)
                    .setOriginalHtml(originalHtml)
                    .setDifferent(different)
                    .setEditable(editable)
                    .setRightEditable(rightEditable)
                    .setReadable(readable)
                    .setCompatible(compatible)
                    .setCopyRendered(renderField(user, trackerItemPair.getLeft(), fieldPair.getLeft(), copy))
                    .setOriginalRendered(renderField(user, trackerItemPair.getRight(), fieldPair.getRight(), original))
                    .build();
        return result;
    }

    /**
     * Renders table fields with the table renderer, all other fields with the field renderer
     */
    private String renderField(UserDto user, TrackerItemDto trackerItem, TrackerLayoutLabelDto field, Object value) {
        // The empty default is always replaced, as both branches assign a result.
        String result = "";
        if (field.isTable()) {
            // A table is rendered from the item and the tracker layout rather than the passed
            // value, so the value is not used in this branch. The layout is looked up by the id of
            // the item's tracker through a handler obtained for the user.
            TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
            TrackerLayoutDto trackerLayout = resolver.getTrackerLayout(trackerItem.getTracker().getId());
            result = tableFieldHtmlRenderer.render(user, trackerItem, trackerLayout, field);
        } else {
            result = fieldHtmlRenderer.render(value);
        }
        return result;
    }
}
