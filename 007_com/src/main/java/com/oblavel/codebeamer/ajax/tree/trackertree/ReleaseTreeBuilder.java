/*
 * Builds tree nodes for release items. getSubNodesForRequirementTracker finds the trackers
 * referenced by a tracker's version field and builds one full tree per tracker through the
 * inherited buildTrackerTree. getSubNodes expands a single item into its direct children. The
 * overridden postProcessChildren hides resolved or closed children and orders the rest by date.
 * getIssuesByRelease narrows a release's issues to the containingTracker given at construction.
 */
package com.oblavel.codebeamer.ajax.tree.trackertree;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.oblavel.codebeamer.ajax.tree.JsTreeNode;
import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.controller.support.VersionControllerSupport;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.VersionComparatorByDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ReleaseTreeBuilder extends AbstractTrackerTreeBuilder {

    private VersionControllerSupport support;

    private TrackerDto containingTracker;

    public ReleaseTreeBuilder(final Integer projectId, final String contextPath, final VersionControllerSupport support, final TrackerDto containingTracker,
            final HttpServletRequest request) {
        super(projectId, contextPath, request);
        this.support = support;
        this.containingTracker = containingTracker;
    }

    /**
     * A null id yields an empty list, and a non-numeric id makes Integer.valueOf throw. Children
     * are rendered with an empty prefix and with the node CSS class. A missing item or an item
     * without children also yields a new empty list.
     */
    @Override
    public List<TreeNode> getSubNodes(final String nodeId) {
        if (nodeId == null) {
            return new ArrayList<TreeNode>();
        }

        TrackerItemDto item = trackerItemDao.findById(getUser(), Integer.valueOf(nodeId));
        if (item != null) {
            List<TrackerItemDto> children = item.getChildren();
            if (children != null && !children.isEmpty()) {
                List<TreeNode> result = new ArrayList<>();

                for (TrackerItemDto c : children) {
                    result.add(getTreeNodeForTrackerItem(c, "", true));
                }
                return result;
            }
        }

        return new ArrayList<TreeNode>();
    }

    /**
     * Looks up the version field in the tracker's basic layout; if that field is absent, an
     * immutable empty list is returned. Otherwise each tracker the field references contributes
     * one root node.
     */
    public List<TreeNode> getSubNodesForRequirementTracker(final Integer trackerId) {
        final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(getUser());
        final BasicLayoutDto layout = resolver.getBasicLayout(trackerId);
        final TrackerLayoutLabelDto field = layout.getField(TrackerLayoutLabelDto.VERSION_LABEL_ID);
        if (field != null) {
            final List<TrackerDto> trackers = new ArrayList<TrackerDto>(trackerManager.getOutgoingReferencedTrackers(getUser(), field));
            final List<TreeNode> result = new ArrayList<>();
            for (TrackerDto tracker : trackers) {
                result.addAll(getSubNodesForReleaseTracker(tracker));
            }
            return result;
        }

        return Collections.emptyList();
    }

    private List<TreeNode> getSubNodesForReleaseTracker(final TrackerDto tracker) {
        List<TreeNode> result = new ArrayList<>();
        if (tracker != null) {
            final JsTreeNode root = buildTrackerTree(tracker);
            result.add(root);
        }
        return result;
    }

    /**
     * A release that cannot be found gives an empty list. Otherwise the support's ordering is
     * kept, and only issues whose tracker equals containingTracker remain.
     */
    protected List<TrackerItemDto> getIssuesByRelease(Integer releaseId) {
        TrackerItemDto release = trackerItemManager.findById(getUser(), releaseId);
        List<TrackerItemDto> result = new ArrayList<>();

        if (release == null) {
            return result;
        }

        List<TrackerItemDto> all = support.getIssuesByReleaseOrdered(getUser(), release);

        final Iterable<TrackerItemDto> filtered = Iterables.filter(all, new Predicate<TrackerItemDto>() {
            @Override
            public boolean apply(final TrackerItemDto dto) {
                return dto.getTracker().equals(containingTracker);
            }
        });

        Iterables.addAll(result, filtered);
        return result;
    }

    @Override
    protected List<TrackerItemDto> postProcessChildren(final List<TrackerItemDto> childrenForIssue) {
        if (childrenForIssue == null || childrenForIssue.isEmpty()) {
            return childrenForIssue;
        }

        final Iterable<TrackerItemDto> filtered = Iterables.filter(childrenForIssue, new Predicate<TrackerItemDto>() {
            @Override
            public boolean apply(TrackerItemDto dto) {
                return !dto.isResolvedOrClosed();
            }
        });

        final List<TrackerItemDto> result = new ArrayList<>();
        Iterables.addAll(result, filtered);
        Collections.sort(result, new VersionComparatorByDate());

        return result;
    }
}
