/*
 * Tests the document tree builder against a fixture artifact tree that is created before each test
 * and deleted after it. Each test asks the builder for one of three things: the whole structure
 * from the root with a given TreeState, the direct sub-nodes of an id, or a node's parent id.
 * Every returned node is then compared with the artifact that lookupArtifact finds in the fixture
 * by path. A Closure given to the comparison helper checks each node's children, so the expected
 * nesting can be stated level by level. Node ids are artifact ids written as decimal strings.
 */
package com.oblavel.codebeamer.ajax.tree.documenttree.test;

import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.ajax.tree.TreeState;
import com.oblavel.codebeamer.ajax.tree.documenttree.DocumentTreeBuilder;
import com.oblavel.codebeamer.manager.test.AbstractDocumentTreeTests;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;

import java.util.List;
import java.util.TreeMap;

import junit.framework.Assert;

import org.apache.commons.collections.Closure;
import org.springframework.mock.web.MockHttpServletRequest;

public class DocumentTreeBuilderTests extends AbstractDocumentTreeTests {
	private static final String contextPath = "/cb";
	private MockHttpServletRequest request;
	private DocumentTreeBuilder docTreeBuilder;
	private TreeMap tree1;

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();
		request = new MockHttpServletRequest();
		request.setContextPath(contextPath);
		docTreeBuilder = new DocumentTreeBuilder(getProjectAdmin(), getProject().getId(), request, artifactDao);

		// Every lookupArtifact call below reads this fixture by path, and onTearDown deletes it.
		tree1 = super.createTree1();
	}

	@Override
	protected void onTearDown() throws Exception {
		// The fixture is removed before the inherited teardown runs, so that teardown still sees
		// the state that super.onSetUp() created.
		super.deleteTree(tree1);
		super.onTearDown();
	}

	public void testBuildTreeStructureWithEmptyState() {
		TreeState emptyState = new TreeState();
		// A null parent id asks for the root level; with no open nodes, only the two top-level
		// directories are expected and none is expanded.
		List treeNodes = docTreeBuilder.buildTreeStructure(null, emptyState);
		assertNotNull(treeNodes);

		assertEquals("2 dirs below root", 2, treeNodes.size());
		assertTreeNodesEqual(tree1, treeNodes, new String[]{"examples", "images"}, assertNoChildren);
	}

	/**
	 * Leaf check for nodes that were not opened: it fails the test if any children were loaded
	 * into the node.
	 */
	final Closure assertNoChildren = new Closure() {
		public void execute(Object input) {
			TreeNode treenode = (TreeNode) input;
			Assert.assertTrue("children of treenode must be empty:"+treenode, treenode.getChildren().isEmpty());
		}
	};


	/**
	 * Position matters: treeNodes.get(i) must match paths[i], so the builder must return nodes in
	 * the listed order, e.g. "examples" before "images". A null closure skips the child checks.
	 */
	private void assertTreeNodesEqual(TreeMap tree, List treeNodes, String[] paths, Closure closure) {
		assertEquals("Number of nodes must be same", paths.length, treeNodes.size());
		for (int i = 0; i < paths.length; i++) {
			String path = paths[i];
			ArtifactDto art = lookupArtifact(tree, path);
			assertNotNull("Artifact with path must exist:"+path, art);

			TreeNode treenode = (TreeNode)treeNodes.get(i);
			assertNodeDataEquals(art, treenode);
			if (closure!=null) {
				closure.execute(treenode);
			}
		}
	}

	/**
	 * The label must equal the artifact name and the id its decimal string; a link only has to be
	 * present, and its value is not checked.
	 */
	private void assertNodeDataEquals(ArtifactDto art, TreeNode treenode) {
		assertEquals(art.getName(), treenode.getLabel());
		assertEquals(""+art.getId(), treenode.getId());
		assertNotNull(treenode.getLink());
	}

	/**
	 * Opening only "images" should load its two children and nothing below them, while "examples"
	 * stays collapsed.
	 */
	public void testBuildTreeStructureWithOpenNodes() {
		TreeState state = new TreeState();

		final ArtifactDto images = lookupArtifact(tree1,"images");
		state.addOpenNode(""+images.getId());
		List treeNodes = docTreeBuilder.buildTreeStructure(null, state);
		assertNotNull(treeNodes);

		assertEquals("2 dirs below root", 2, treeNodes.size());
		assertTreeNodesEqual(tree1, treeNodes, new String[]{"examples", "images"}, new Closure() {
			public void execute(Object input) {
				TreeNode treenode = (TreeNode) input;
				// Ids are compared as strings because TreeNode ids are strings.
				if (images.getId().toString().equals(treenode.getId())) {
					assertTreeNodesEqual(tree1, treenode.getChildren(), new String[]{"images/logos", "images/people"}, assertNoChildren);
				} else {
					assertNoChildren.execute(input);
				}
			}
		});
	}

	/**
	 * getSubNodes returns a single level. Null gives the root level, an id gives that artifact's
	 * children, and a childless node gives an empty list rather than null.
	 */
	public void testGetSubNodes() {
		List treeNodes = docTreeBuilder.getSubNodes(null);
		assertTreeNodesEqual(tree1, treeNodes, new String[]{"examples", "images"}, assertNoChildren);

		ArtifactDto images = lookupArtifact(tree1, "images");
		treeNodes = docTreeBuilder.getSubNodes(""+images.getId());
		assertTreeNodesEqual(tree1, treeNodes, new String[]{"images/logos", "images/people"}, assertNoChildren);

		ArtifactDto examplesPictures = lookupArtifact(tree1, "examples/pictures");
		treeNodes = docTreeBuilder.getSubNodes(""+examplesPictures.getId());
		assertTrue("This node has no children!", treeNodes.isEmpty());
	}

	/**
	 * "examples/pictures" maps to "examples", the top-level "examples" maps to null, and the file
	 * "duke.gif" maps to its directory, so files resolve to a parent as well as directories.
	 */
	public void testGetParentNodeId() {
		ArtifactDto examplesPictures = lookupArtifact(tree1, "examples/pictures");
		ArtifactDto examples = lookupArtifact(tree1, "examples");
		ArtifactDto duke2 = lookupArtifact(tree1, "examples/pictures/duke.gif");
		assertNotNull(duke2);

		String parentNodeId = docTreeBuilder.getParentNodeId(""+examplesPictures.getId());
		assertEquals(""+examples.getId(), parentNodeId);
		parentNodeId = docTreeBuilder.getParentNodeId(""+examples.getId());
		assertNull("No parent must be null", parentNodeId);

		assertEquals(""+examplesPictures.getId(), docTreeBuilder.getParentNodeId(""+duke2.getId()));
	}
}
