/*
 * Builds localized HTML sentences describing how a selected tracker item relates to another item,
 * either through a typed association or through a reference field. Both public render methods
 * first produce an association phrase, then pick a sentence shape by the other item's type: two
 * tracker names when it is a tracker item, or a generic type name plus the origin's tracker
 * otherwise. All text comes from LocalizedTextRetriever by message key, with the constants here
 * passed as default formats whose placeholders are filled in argument order.
 */
package com.oblavel.codebeamer.controller.tracker;

import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;

import java.text.MessageFormat;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultTrackerItemRelationsRenderer implements TrackerItemRelationsRenderer {

    /**
     * Placeholders: {0} is the other item's tracker, {1} is the bold association phrase and {2} is
     * the selected item's tracker.
     */
    private static final String ASSOCIATION_DEFAULT_FORMAT = "\"{0}\" tracker item {1} this \"{2}\" tracker item";
    private static final String ASSOCIATION_FORMAT_KEY = "relations.verb.this.item.tracker";
    /**
     * Placeholders: {0} is the other item's type name, {1} is the association phrase and {2} is
     * the quoted phrase built from WORK_ITEM_DEFAULT_FORMAT.
     */
    private static final String SIMPLE_RELATION_DEFAULT_FORMAT = "{0} {1} this {2}";
    private static final String SIMPLE_RELATION_FORMAT_KEY = "relations.verb.this.item.simple";
    /**
     * {0} is the HTML-escaped field label. The trailing space is part of the phrase.
     */
    private static final String RELATION_INCOMING_TEXT_DEFAULT_FORMAT = "references via <b>{0}</b> ";
    private static final String RELATION_INCOMING_TEXT_FORMAT_KEY = "relations.reference.incoming";
    private static final String RELATION_OUTGOING_TEXT_DEFAULT_FORMAT = "is referenced via <b>{0}</b> ";
    private static final String RELATION_OUTGOING_TEXT_FORMAT_KEY = "relations.reference.outgoing";
    private static final String ITEM_DEFAULT_FORMAT = "item";
    private static final String ITEM_FORMAT_KEY = "relations.verb.this.item.default";
    private static final String WORK_ITEM_DEFAULT_FORMAT = "\"{0}\" tracker item";
    private static final String WORK_ITEM_FORMAT_KEY = "relations.verb.work.item.default";
    private static final String LINK_DEFAULT_FORMAT = "link";
    private static final String LINK_TEXT_FORMAT_KEY = "relations.verb.link.default";
    /**
     * Pattern for the tracker type key, e.g. the type name "Bug" gives "tracker.type.Bug".
     */
    private static final String LOCALIZED_TRACKER_NAME_FORMAT = "tracker.type.{0}";

    private final LocalizedTextRetriever localizedTextRetriever;

    @Autowired
    public DefaultTrackerItemRelationsRenderer(LocalizedTextRetriever localizedTextRetriever) {
        this.localizedTextRetriever = localizedTextRetriever;
    }

    @Override
    public String renderAssociation(
           Locale locale,
           TrackerItemDto origin, //tracker item which is selected
           ReferableDto item,   //other item
           AssociationDto association,
           boolean isIncoming
    ) {
       // The phrase key is built from the direction and the type name, e.g. an incoming type
       // "depends" reads "association.typeId.incoming.depends.short". No default is passed, and
       // the text is lower-cased and wrapped in <b>.
       String assocTypeName = association.getType().getName();
       String associationText = "<b>" + localizedTextRetriever.getText(
                locale,
                "association.typeId." + (isIncoming ? "incoming" : "outgoing") + "." + assocTypeName + ".short",
                null
        ).toLowerCase() + "</b>";
        String description;
        // Tracker items get the sentence naming both trackers; any other referable item is
        // described by its generic type name.
        if(item instanceof TrackerItemDto){
            TrackerItemDto otherTrackerItem = (TrackerItemDto) item;
            description = renderReferenceBetweenTrackerItems(locale, origin, otherTrackerItem, associationText);
        } else {
            description = renderSimpleReference(locale, origin, item, associationText);
        }
        return description;
    }

    @Override
    public String renderReference(
           Locale locale,
           TrackerItemDto origin, //tracker item which is selected
           BaseDto item,   //other item
           TrackerLayoutLabelDto field,
           boolean isIncoming
    ) {
        // Unlike the association phrase, this phrase takes its <b> markup from the format itself,
        // filled with the escaped field label.
        String associationText = localizedTextRetriever.getText(
                locale,
                (isIncoming ? RELATION_INCOMING_TEXT_FORMAT_KEY : RELATION_OUTGOING_TEXT_FORMAT_KEY),
                (isIncoming ? RELATION_INCOMING_TEXT_DEFAULT_FORMAT : RELATION_OUTGOING_TEXT_DEFAULT_FORMAT),
                getLocalizedFieldName(locale, field)
        );
        String description;
        if(item instanceof TrackerItemDto){
            TrackerItemDto otherTrackerItem = (TrackerItemDto) item;
            description = renderReferenceBetweenTrackerItems(locale, origin, otherTrackerItem, associationText);
        } else {
            description = renderSimpleReference(locale, origin, item, associationText);
        }
        return description;
    }

    @Override
    public String getTypeName(BaseDto item, Locale locale) {
        String name = "";
        if(item != null && item instanceof TrackerItemDto) {
            String trackerName = ((TrackerItemDto) item).getTypeName();
            name = localizedTextRetriever.getText(locale, MessageFormat.format(LOCALIZED_TRACKER_NAME_FORMAT, trackerName), trackerName);
        } else if(item != null) {
            name = localizedTextRetriever.getText(locale, ITEM_FORMAT_KEY, ITEM_DEFAULT_FORMAT);
        } else {
            name = localizedTextRetriever.getText(locale, LINK_TEXT_FORMAT_KEY, LINK_DEFAULT_FORMAT);
        }
        return name;
    }

    @Override
    public String getName(BaseDto item, Locale locale) {
        String name = "";
        if(item instanceof ReferableDto) {
            name = ((ReferableDto) item).getShortDescription();
        } else if(item != null) {
            name = localizedTextRetriever.getText(locale, ITEM_FORMAT_KEY, ITEM_DEFAULT_FORMAT);
        }
        return name;
    }

    /**
     * The origin's tracker name is first put into the quoted work-item phrase. With the default
     * formats, the sentence then reads e.g. item <b>…</b> this "Tasks" tracker item.
     */
    private String renderSimpleReference(
            Locale locale,
            TrackerItemDto origin,
            BaseDto item,
            String associationText
    ){
        String trackerName = localizedTextRetriever.getText(
                locale,
                WORK_ITEM_FORMAT_KEY,
                WORK_ITEM_DEFAULT_FORMAT,
                getLocalizedTrackerName(locale, origin.getTracker())
        );
        return localizedTextRetriever.getText(
                locale,
                SIMPLE_RELATION_FORMAT_KEY,
                SIMPLE_RELATION_DEFAULT_FORMAT,
                getTypeName(item, locale),
                associationText,
                trackerName
        );
    }

    /**
     * Both tracker names come from getLocalizedTrackerName, so they are HTML-escaped before being
     * placed around the association phrase.
     */
    private String renderReferenceBetweenTrackerItems(
           Locale locale,
           TrackerItemDto origin, //tracker item which is selected
           TrackerItemDto otherTrackerItem,   //other item
           String associationText
    ){
        return localizedTextRetriever.getText(
                locale,
                ASSOCIATION_FORMAT_KEY,
                ASSOCIATION_DEFAULT_FORMAT,
                getLocalizedTrackerName(locale, otherTrackerItem.getTracker()),
                associationText,
                getLocalizedTrackerName(locale, origin.getTracker())
        );
    }

    /**
     * Looks up "tracker.<shortDescription>.label" with the short description as the default, then
     * HTML-escapes the result so the name shows as text inside the generated HTML.
     */
    private String getLocalizedTrackerName(Locale locale, TrackerDto tracker){
        return StringEscapeUtils.escapeHtml(localizedTextRetriever.getText(locale, "tracker." + tracker.getShortDescription() + ".label", tracker.getShortDescription()));
    }
    /**
     * Same lookup and escaping as for trackers, keyed by the field label, e.g.
     * "tracker.field.Owner.label".
     */
    private String getLocalizedFieldName(Locale locale, TrackerLayoutLabelDto field){
        return StringEscapeUtils.escapeHtml(localizedTextRetriever.getText(locale, "tracker.field." + field.getLabel() + ".label", field.getLabel()));
    }
}
