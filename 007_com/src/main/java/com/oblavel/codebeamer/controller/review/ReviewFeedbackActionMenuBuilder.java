/*
 * Builds the menu of add-comment actions for a review feedback item, one entry per
 * ReviewCommentType.
 */
package com.oblavel.codebeamer.controller.review;

import com.oblavel.codebeamer.persistence.dto.ReviewCommentType;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.ui.view.actionmenubuilder.AbstractActionMenuBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

@Component
public class ReviewFeedbackActionMenuBuilder extends AbstractActionMenuBuilder<TrackerItemDto> {

    @Override
    protected Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, TrackerItemDto subject) throws Exception {

        Map<String, ActionItem> result = new HashMap<>();

        // Each type yields the key add plus its name, a label message key and a data-type
        // attribute; for Question that is addQuestion and review.comment.type.Question.add.label.
        // The HashMap keeps no order among the entries.
        for (ReviewCommentType type : ReviewCommentType.values()) {
            ActionItem typeItem = new ActionItem();
            typeItem.setLabel("review.comment.type." + type.name() + ".add.label");
            typeItem.appendCssClass("commentTypeLink");
            // A fresh attribute map is set so that the put below has a map to write into.
            typeItem.setAttributes(new HashMap<>());
            
            typeItem.getAttributes().put("data-type", type.name());
            result.put("add"+type.name(), typeItem);
        }

        return result;
    }

}
