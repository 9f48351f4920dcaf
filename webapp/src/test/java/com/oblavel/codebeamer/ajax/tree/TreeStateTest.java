package com.oblavel.codebeamer.ajax.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TreeStateTest {

	/** root: "1" (children "2", "3"), "4"; "2" has child "5" */
	private static class NumbersTreeBuilder extends AbstractTreeBuilder<TreeNode> {
		/**
		 * The null key holds the root nodes.
		 */
		private final Map<String, List<String>> children = new HashMap<String, List<String>>();

		NumbersTreeBuilder() {
			children.put(null, Arrays.asList("1", "4"));
			children.put("1", Arrays.asList("2", "3"));
			children.put("2", Arrays.asList("5"));
		}

		@Override
		public List<TreeNode> getSubNodes(String nodeId) {
			List<TreeNode> result = new ArrayList<TreeNode>();
			for (String id : children.getOrDefault(nodeId, Collections.<String>emptyList())) {
				result.add(new TreeNode(id, "node " + id));
			}
			return result;
		}

		@Override
		public String getParentNodeId(String nodeId) {
			// Roots ("1", "4") are listed under the null key, so their parent is null, as is the
			// parent of an unknown id.
			for (Map.Entry<String, List<String>> entry : children.entrySet()) {
				if (entry.getValue().contains(nodeId)) {
					return entry.getKey();
				}
			}
			return null;
		}
	}

	@Test
	void selectedNodeOpensItsPathAndOnlyOpenNodesAreExpanded() {
		NumbersTreeBuilder builder = new NumbersTreeBuilder();
		TreeState state = new TreeState();

		// Selecting "5" opens its ancestors. The returned path is root first and leaves out "5",
		// while the state holds all three ids, "5" included.
		List<String> path = AbstractTreeBuilder.revealParentNodesOfSelected(builder, state, "5");

		assertEquals(Arrays.asList("1", "2"), path);
		assertEquals(3, state.size());
		assertTrue(state.isOpen("5"));

		// "1" stays open and "2" is closed, so the built tree expands "1" but shows "2" without
		// its child "5".
		state.removeOpenNode("2");
		List<TreeNode> roots = builder.buildTreeStructure(null, state);

		assertEquals(2, roots.size());
		TreeNode one = roots.get(0);
		assertEquals(2, one.getChildren().size());
		assertTrue(one.getChildren().get(0).getChildren().isEmpty(), "closed node is not expanded");
		// "4" was never opened.
		assertFalse(state.isOpenNode(roots.get(1)));
	}

	@Test
	void nodesSortByTextAndLazyChildrenAreWrittenAsTrue() throws Exception {
		List<TreeNode> nodes = new ArrayList<TreeNode>(Arrays.asList(new TreeNode("b", "src"), new TreeNode("a", "Doc"), new TreeNode("c", "doc")));
		// Nodes are ordered by their text, not by id: the ids b, a, c come out as a, c, b.
		Collections.sort(nodes);
		assertEquals(Arrays.asList("a", "c", "b"), Arrays.asList(nodes.get(0).getId(), nodes.get(1).getId(), nodes.get(2).getId()));

		// A node whose children load later is written with "children": true instead of a list, the
		// form jsTree takes for lazy nodes.
		JsTreeNode lazy = new JsTreeNode("7", "folder").setAjaxLoaded();
		String json = new ObjectMapper().writeValueAsString(lazy);
		assertTrue(json.contains("\"children\":true"), json);
		assertTrue(json.contains("\"text\":\"folder\""), json);
	}
}
