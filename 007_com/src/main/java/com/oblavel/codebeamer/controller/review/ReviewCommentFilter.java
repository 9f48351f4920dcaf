/*
 * Each constant decides whether one comment attachment is shown for a user. All keeps everything
 * and MyComments keeps comments owned by that user. The rest keep comments whose commentType
 * attribute equals the name of the matching ReviewCommentType.
 */
package com.oblavel.codebeamer.controller.review;

import com.oblavel.codebeamer.persistence.dto.ReviewCommentType;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;

public enum ReviewCommentFilter {
   
    All {
        
        @Override
        public boolean filter(UserDto user, TrackerItemAttachmentGroup attachment) {
            return true;
        }
    },
    MyComments {

        @Override
        public boolean filter(UserDto user, TrackerItemAttachmentGroup attachment) {
            // The user must be non-null, since equals is called on it; a comment without an owner
            // does not match.
            return user.equals(attachment.getDto().getOwner());
        }
    },
    Question {

        @Override
        public boolean filter(UserDto user, TrackerItemAttachmentGroup attachment) {
            return isCommentOfType(attachment, ReviewCommentType.Question);
        }
    },
    FeatureRequest {

        @Override
        public boolean filter(UserDto user, TrackerItemAttachmentGroup attachment) {
            return isCommentOfType(attachment, ReviewCommentType.FeatureRequest);
        }
    },
    Comment{

        @Override
        public boolean filter(UserDto user, TrackerItemAttachmentGroup attachment) {
            return isCommentOfType(attachment, ReviewCommentType.Comment);
        }
    },
    Problem{

        @Override
        public boolean filter(UserDto user, TrackerItemAttachmentGroup attachment) {
            return isCommentOfType(attachment, ReviewCommentType.Problem);
        }
    };
    
    /**
     * A group without a dto never matches. Otherwise the enum name is compared with the stored
     * attribute, so only an exact, case-sensitive string match counts.
     */
    private static boolean isCommentOfType(TrackerItemAttachmentGroup attachment, ReviewCommentType type) {
        if (attachment.getDto() == null) {
            return false;
        }
        
        return type.name().equals(attachment.getDto().getAttribute("commentType") );
    }
    
    public abstract boolean filter(UserDto user, TrackerItemAttachmentGroup attachment);
    
    /**
     * Exposes name() as a getter-style property.
     */
    public String getName() {
        return this.name();
    }

}
