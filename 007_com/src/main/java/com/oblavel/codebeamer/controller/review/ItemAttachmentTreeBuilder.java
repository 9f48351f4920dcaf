/*
 * Turns a flat list of attachment groups, each with a depth and an optional reply target, into a
 * forest of ItemAttachmentNode objects, and can flatten that forest back into a list. build makes
 * one pass over the reversed list per depth, starting at 0, so a parent is created before any
 * reply that looks it up by id. It then keeps only the depth 0 nodes as roots. Review items from
 * one named review tracker have their group rebuilt around a ReviewItemDto before they are stored.
 * flatten walks the forest that build returns.
 */
package com.oblavel.codebeamer.controller.review;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ReviewItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentRevision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ItemAttachmentTreeBuilder {

    /**
     * Kept as given; build copies it before reversing, so the caller's list order is left
     * untouched.
     */
    private final List<TrackerItemAttachmentGroup> attachments;

    public ItemAttachmentTreeBuilder(List<TrackerItemAttachmentGroup> attachments) {
        this.attachments = attachments;
    }

    public List<ItemAttachmentNode> build() {
        Map<Integer, ItemAttachmentNode> nodes = new LinkedHashMap<Integer, ItemAttachmentNode>();

        // Reversing makes the last attachment of the input the first node within each depth, and
        // so the first root in the result.
        List<TrackerItemAttachmentGroup> reversed = new ArrayList<>(attachments);
        Collections.reverse(reversed);
        int currentDepth = 0;

        // The loop stops at the first depth with no attachment, so depths must run without gaps
        // from 0; with depths 0 and 2 only, the depth 2 items are never built.
        boolean anyMatched = true;
        while (anyMatched) {
            anyMatched = false;

            Iterator<TrackerItemAttachmentGroup> it = reversed.iterator();
            while (it.hasNext()) {
                TrackerItemAttachmentGroup attachment = it.next();

                if (attachment.getDepth() == currentDepth) {
                    anyMatched = true;
                    
                    ItemAttachmentNode node = new ItemAttachmentNode();

                    // Rewriting happens before the node is keyed, so the map id is read from the
                    // possibly rebuilt group.
                    attachment = rewriteAttachmentParent(attachment);

                    node.setAttachment(attachment);
                    // A repeated id replaces the earlier node under that key but keeps the key's
                    // first position in the LinkedHashMap.
                    nodes.put(attachment.getId(), node);

                    if (attachment.getReplyTo() != null) {
                        Integer parentId = attachment.getReplyTo().getDto().getId();
                        // The parent is found only if it was built in an earlier pass or earlier
                        // in this pass; otherwise the node stays without a parent and is dropped
                        // by the pruning below. Example: reversed [C(0), B(1, reply to A), A(0)]
                        // builds C and A at depth 0, then builds B under A with level 1.
                        ItemAttachmentNode parent = nodes.get(parentId);
                        if (parent != null) {
                            node.setParent(parent);
                            node.setLevel(parent.getLevel() + 1);
                            parent.getReplies().add(node);
                        }
                    }

                }
            }

            currentDepth++;
        }

        // Drops every non-root entry; replies stay reachable through their parent's reply list. In
        // the example the result is [C, A], with B inside A.
        Iterator<Map.Entry<Integer, ItemAttachmentNode>> it = nodes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, ItemAttachmentNode> entry = it.next();
            TrackerItemAttachmentGroup attachment = entry.getValue().getAttachment();

            if (attachment == null || attachment.getDepth() == 0) {
                continue;
            }

            it.remove();
        }

        ArrayList<ItemAttachmentNode> result = new ArrayList<>(nodes.values());

        return result;
    }

    /**
     * Returns the group unchanged unless its tracker item is a review-type item in the tracker
     * with the fixed name below and wraps a review item. In that case a new group is built with
     * the same dto, baseline and depth, plus the plain artifacts of its revisions.
     */
    private TrackerItemAttachmentGroup rewriteAttachmentParent(TrackerItemAttachmentGroup attachment) {
        TrackerItemAttachmentGroup result = attachment;
        
        if (result.getTrackerItem() == null || !result.getTrackerItem().isA(TrackerTypeDto.REVIEW)) {
            return result;
        }

        if (!"codeBeamer Review Project Review Item Tracker".equals( result.getTrackerItem().getTracker().getName())) {
            return result;
        }

        ReviewItemDto reviewItem = new ReviewItemDto(result.getTrackerItem());
        if (reviewItem.getReviewItem() == null) {
            return result;
        }

        List<ArtifactDto> artifacts= new ArrayList<ArtifactDto>();
        // A null revision list yields an empty artifact list instead of a failure.
        if (result.getAttachments() != null) {
            for (TrackerItemAttachmentRevision att : result.getAttachments()) {
                artifacts.add(att.getDto());
            }
        }
        
        result = new TrackerItemAttachmentGroup(reviewItem, result.getDto(), result.getBaseline(), result.getDepth(), artifacts);
        
        return result;
    }

    /**
     * Reverses a post-order walk, so each parent comes before its replies and siblings come out in
     * reverse order. With roots [C, A] and A's reply B, the walk gives [C, B, A] and the result is
     * [A, B, C]. Nodes equal by attachment appear only once.
     */
    public List<ItemAttachmentNode> flatten(List<ItemAttachmentNode> tree) {
        Set<ItemAttachmentNode> result = new LinkedHashSet<>();

        flatten(tree, result);

        ArrayList<ItemAttachmentNode> flatList = new ArrayList<>(result);
        Collections.reverse(flatList);
        
        return flatList;
    }

    private void flatten(List<ItemAttachmentNode> tree, Set<ItemAttachmentNode> result) {
        for (ItemAttachmentNode node : tree) {
            // Guards against a reply list that was replaced with null through setReplies.
            if (node.getReplies() != null) {
                flatten(node.getReplies(), result);
            }

            result.add(node);
        }
    }

}
