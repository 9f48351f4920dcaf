package com.oblavel.codebeamer.controller.issuediff;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

/**
 * Renders a table field as HTML
 */
public interface TableFieldHtmlRenderer {

    /**
     *
     * @param user the current user
     * @param trackerItem the tracker item
     * @param layout the tracker layout
     * @param label the table field
     */
	String render(UserDto user, TrackerItemDto trackerItem, TrackerLayoutDto layout, TrackerLayoutLabelDto label);
}
