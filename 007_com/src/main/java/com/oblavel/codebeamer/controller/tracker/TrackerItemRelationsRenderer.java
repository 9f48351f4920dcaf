/*
 * Contract for turning a relation between a selected tracker item (origin) and another item into
 * display text. There is one method per relation kind, where isIncoming picks the wording for the
 * direction, plus two helpers that give a type name and a display name for the other item.
 */
package com.oblavel.codebeamer.controller.tracker;

import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import java.util.Locale;

public interface TrackerItemRelationsRenderer {
    String renderAssociation(
            Locale locale,
            TrackerItemDto origin, //tracker item which is selected
            ReferableDto item,   //other item
            AssociationDto association,
            boolean isIncoming
    );

    String renderReference(
            Locale locale,
            TrackerItemDto origin, //tracker item which is selected
            BaseDto item,   //other item
            TrackerLayoutLabelDto field,
            boolean isIncoming
    );

    String getTypeName(BaseDto item, Locale locale);
    String getName(BaseDto item, Locale locale);
}
