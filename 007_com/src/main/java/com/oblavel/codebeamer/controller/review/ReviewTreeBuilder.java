/*
 * Builds jsTree nodes for one review. The review's items are loaded, wrapped as review items,
 * linked into a parent-to-children map, and their top-level items are grouped by tracker. Each
 * tracker becomes a node labelled with the review's name, and buildReviewItemNodes hangs the
 * review item nodes under it, recursing through the children map to any depth. Node text is
 * HTML-escaped once, at the end of each item node's construction.
 */
package com.oblavel.codebeamer.controller.review;

import com.oblavel.codebeamer.ajax.tree.JsTreeNode;
import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.ajax.tree.trackertree.AbstractTrackerTreeBuilder;
import com.oblavel.codebeamer.ajax.tree.trackertree.TrackerTreeBuilderSupport;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.KeyAndIdUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.ReviewDto;
import com.oblavel.codebeamer.persistence.dto.ReviewItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReviewTreeBuilder {

	@Autowired
	private ColoredEntityIconProvider coloredEntityIconProvider;

	@Autowired
	private TrackerTreeBuilderSupport trackerTreeBuilderSupport;

	@Autowired
	private ReviewSupport reviewSupport;

	@Autowired
	private ReviewControllerSupport reviewControllerSupport;

	@Autowired
	private TrackerManager trackerManager;

	public List<TreeNode> buildTree(ReviewDto review, HttpServletRequest request) throws AccessRightsException {
		SimpleMessageResolver messageResolver = SimpleMessageResolver.getInstance(request);
		String contextPath = request.getContextPath();
		UserDto user = ControllerUtils.getCurrentUser(request);

		List<TreeNode> result = new ArrayList<>();
		List<TrackerItemDto> items = reviewSupport.reviewItemsInReview(user, review);
		List<ReviewItemDto> reviewItems = this.reviewControllerSupport.wrapToReviewItem(items);
		// Children are later looked up by ReviewItemDto key, so these lookups rely on that type's
		// equals and hashCode.
		Map<ReviewItemDto, List<ReviewItemDto>> childrenMap = this.reviewControllerSupport.buildChildrenMap(reviewItems);

		// Only top-level items are grouped here. Deeper items are reached solely through
		// childrenMap.
		Map<TrackerDto, Collection<ReviewItemDto>> trackers = this.reviewControllerSupport.groupTopLevelItemsByTracker(user, review, reviewItems);

		for (Map.Entry<TrackerDto, Collection<ReviewItemDto>> entry : trackers.entrySet()) {
			TrackerDto tracker = entry.getKey();
			// The tracker node is labelled with the escaped review name, not the tracker name.
			// setText runs after setupTrackerNode so that this label is the one that remains.
			String escapedName = StringEscapeUtils.escapeHtml(review.getName());
			JsTreeNode trackerNode = new JsTreeNode(tracker.getId().toString(), escapedName);
			AbstractTrackerTreeBuilder.setupTrackerNode(trackerNode, user, request, tracker, messageResolver, coloredEntityIconProvider, request.getContextPath());
			trackerNode.setText(escapedName);

			TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
			Collection<ReviewItemDto> childReviewItems = entry.getValue();
			List<TreeNode> childNodes = buildReviewItemNodes(user, childReviewItems, childrenMap, fieldHandler, messageResolver, contextPath);
			trackerNode.setChildren(childNodes);

			result.add(trackerNode);
		}

		return result;
	}

	/**
	 * Recursion follows childrenMap with no depth limit or visited set, so the map is expected to
	 * be acyclic.
	 */
	private List<TreeNode> buildReviewItemNodes(UserDto user, Collection<ReviewItemDto> reviewItems, Map<ReviewItemDto, List<ReviewItemDto>> childrenMap, TrackerItemFieldHandler fieldHandler, SimpleMessageResolver messageResolver, String contextPath) {
		List<TreeNode> result = new ArrayList<>();

		for (ReviewItemDto item : reviewItems) {
			TrackerItemReferenceWrapperDto wrapper = item.getReviewItem();
			// The bracketed key-and-id prefix with a trailing space is null when there is no
			// referenced item.
			String keyAndId = (wrapper == null) ? null : String.format("[%s] ", KeyAndIdUtils.renderKeyAndId(wrapper));
			JsTreeNode node = this.trackerTreeBuilderSupport.getTreeNodeForTrackerItem(item, keyAndId, true, messageResolver, contextPath, user);
			// field 3 is the summary of the referenced item
			if (wrapper == null || !fieldHandler.isFieldReadable(wrapper, 3) || !trackerManager.hasLicenseToTracker(wrapper.getTracker())) {
				String nameNotReadableMessage = messageResolver.getMessage("tracker.view.layout.document.summary.not.readable", "[Summary not readable]");
				node.setText(nameNotReadableMessage);
			}
			// reviewItemId keeps the review item's own id. When a referenced item exists, the node
			// id and the id attribute switch to that item's id.
			node.getAttr().put("reviewItemId", item.getId().toString());
			if (wrapper != null) {
				node.getAttr().put("referencedItem", wrapper.getId().toString());
				node.setId(wrapper.getId().toString());
				node.getAttr().put("id", wrapper.getId().toString());
				node.setIconBgColor(this.coloredEntityIconProvider.getIconBgColor(wrapper));
				node.setIcon(contextPath + this.coloredEntityIconProvider.getIconUrl(wrapper));
				// The version attribute stays null when the referenced item carries no version.
				node.getAttr().put("version", (wrapper.getVersion() == null) ? null : wrapper.getVersion().toString());
			}
			List<ReviewItemDto> childItems = childrenMap.get(item);

			if (childItems != null) {
				List<TreeNode> children = buildReviewItemNodes(user, childItems, childrenMap, fieldHandler, messageResolver, contextPath);
				node.setChildren(children);
				// Children are built and attached only for items that have an entry in
				// childrenMap.
				node.setHasChildren(true);
			}

			// Escaping here covers every text path, including the not-readable message. Escaping
			// any earlier would encode the text twice.
			node.setText(StringEscapeUtils.escapeHtml(node.getText()));
			result.add(node);
		}

		return result;
	}

}
