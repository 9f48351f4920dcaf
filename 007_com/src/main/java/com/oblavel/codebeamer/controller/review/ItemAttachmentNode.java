/*
 * Wraps one attachment group as a node of a reply tree, holding its level, parent, child replies
 * and a flag for whether it existed before the review. ItemAttachmentTreeBuilder sets the
 * attachment, parent and level and appends children to replies. Equality and hash code use only
 * the attachment, so two nodes around equal attachments count as the same node in hashed
 * collections, such as the set used when flattening.
 */
package com.oblavel.codebeamer.controller.review;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ItemAttachmentNode {

    /**
     * 0 for a root; a reply gets its parent's level plus one.
     */
    private int level;

    /**
     * Starts empty and is appended to directly through getReplies, so the returned list is the
     * live child list.
     */
    private List<ItemAttachmentNode> replies = new ArrayList<>();

    private ItemAttachmentNode parent;

    private TrackerItemAttachmentGroup attachment;
    
    /**
     * False until disableIfAddedBeforeDate sets it.
     */
    private boolean addedBeforeReview;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public List<ItemAttachmentNode> getReplies() {
        return replies;
    }

    public void setReplies(List<ItemAttachmentNode> replies) {
        this.replies = replies;
    }

    public ItemAttachmentNode getParent() {
        return parent;
    }

    public void setParent(ItemAttachmentNode parent) {
        this.parent = parent;
    }

    public TrackerItemAttachmentGroup getAttachment() {
        return attachment;
    }

    public void setAttachment(TrackerItemAttachmentGroup attachment) {
        this.attachment = attachment;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null attachment hashes to 31, which matches equals treating two null attachments as
        // equal.
        result = prime * result + ((attachment == null) ? 0 : attachment.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        ItemAttachmentNode other = (ItemAttachmentNode) obj;
        if (attachment == null) {
            if (other.attachment != null) {
                return false;
            }
        } else if (!attachment.equals(other.attachment)) {
            return false;
        }

        return true;
    }
    
    /**
     * Needs a non-null attachment with a dto and a creation date. A creation time strictly before
     * the given date sets the flag; an equal or later time sets it to false.
     */
    public void disableIfAddedBeforeDate(Date date) {
        ArtifactDto dto = attachment.getDto();
        this.addedBeforeReview = dto.getCreatedAt().before(date);
    }

    public boolean isAddedBeforeReview() {
        return addedBeforeReview;
    }

    public void setAddedBeforeReview(boolean addedBeforeReview) {
        this.addedBeforeReview = addedBeforeReview;
    }

}
