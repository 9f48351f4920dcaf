/*
 * Tests the inherited buildTreeStructure of AbstractTreeBuilder on an endless synthetic tree. The
 * root (null) has children 1, 2 and 3, and each node's three children have ids equal to its own id
 * times ten plus 1 to 3. Tests mark ids as open in a TreeState and check that a node's children
 * are loaded only where that node is open, at every depth.
 */
package com.oblavel.codebeamer.ajax.tree.test;

import com.oblavel.codebeamer.ajax.tree.AbstractTreeBuilder;
import com.oblavel.codebeamer.ajax.tree.ITreeBuilder;
import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.ajax.tree.TreeState;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.Closure;

public class AbstractTreeBuilderTests extends AbstractCodeBeamerTests {
    public static class InfiniteNumbersTreeBuilder extends AbstractTreeBuilder {
        public List<TreeNode> getSubNodes(String nodeId) {
            final List<TreeNode> subnodes = new ArrayList<TreeNode>();

            // Example: "12" gives base 120 and children 121, 122, 123, while null gives 1, 2, 3. A
            // non-numeric id makes parseInt throw NumberFormatException.
            int base = nodeId==null ? 0 : (Integer.parseInt(nodeId))*10;
            for (int i = 0; i < 3; i++) {
                int id = base+i+1;
                subnodes.add(new TreeNode(""+id, ""+id));
            }

            return subnodes;
        }

        public String getParentNodeId(String nodeId) {
            // Always null; these tests only walk downward from the root.
            return null;
        }
    }

	private ITreeBuilder builder;
	private TreeState state = new TreeState();
	private Closure noChildNodeClosure;

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();
		builder = new InfiniteNumbersTreeBuilder();
        noChildNodeClosure = new Closure(){
            public void execute(Object arg0) {
                TreeNode node = (TreeNode)arg0;
                assertNoChildren(node);
            }
        };
	}

	public void testNodeBuilderNothingIsOpen() {
		List nodes = builder.buildTreeStructure(null, state);
		assertEquals(3, nodes.size());
		assertTreeNodes(nodes, new int[]{1,2,3}, noChildNodeClosure);
	}

	private void assertNoChildren(TreeNode node) {
		assertTrue("no children should be loaded:"+node,
				node.getChildren().isEmpty());
	}

	/**
	 * Checks the ids in order, then passes each node to the closure, which may recurse into its
	 * children.
	 */
	private void assertTreeNodes(List data, int[] ids, Closure closure) {
		assertEquals(ids.length, data.size());
        for (int i = 0; i < data.size(); i++) {
			TreeNode node = (TreeNode) data.get(i);
			assertEquals(""+ids[i], node.getId());
			if (closure!=null) {
                closure.execute(node);
            }
        }
	}

	public void testNodeBuilderWithNodesOpen() {
		state.addOpenNode("1");
		state.addOpenNode("12");
		// "22" is marked open, but its parent "2" is not, so node 2 is still expected to have no
		// children loaded.
		state.addOpenNode("22");
		List nodes = builder.buildTreeStructure(null, state);

        // The closure passes itself (this) into assertTreeNodes, so the checks reach any depth: 1
        // expands to 11–13, 12 to 121–123, and every other node, including 2, must have no
        // children.
        Closure assertTreeStructureClosure = new Closure(){
            public void execute(Object arg0) {
                TreeNode node = (TreeNode)arg0;
                if (node.getId().equals("1")) {
                    assertTreeNodes(node.getChildren(), new int[]{11,12,13}, this);
                } else if (node.getId().equals("12")) {
                    assertTreeNodes(node.getChildren(), new int[]{121,122,123}, this);
                } else {
                    assertNoChildren(node);
                }
            }
        };
		assertTreeNodes(nodes, new int[] {1,2,3}, assertTreeStructureClosure);
	}

}
