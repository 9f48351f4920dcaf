package com.oblavel.codebeamer.ajax.test;

import com.oblavel.codebeamer.ajax.AjaxDataController;
import com.oblavel.codebeamer.ajax.tree.AbstractTreeBuilderFactory;
import com.oblavel.codebeamer.ajax.tree.ITreeBuilder;
import com.oblavel.codebeamer.ajax.tree.ITreeBuilderFactory;
import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.ajax.tree.TreeState;
import com.oblavel.codebeamer.ajax.tree.test.AbstractTreeBuilderTests;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.AbstractJMockTestCase;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.hamcrest.core.AllOf;
import org.jmock.Expectations;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class AjaxTreeControllerTests extends AbstractJMockTestCase {

	private static final String TEST_TREE_TYPE = "anything";
	
	private AjaxDataController ajaxDataController;
	private MockHttpServletRequest request;
	private MockHttpServletResponse response;
	private TestTreeBuilderFactory testTreeBuilderFactory;

	class TestTreeBuilderFactory extends AbstractTreeBuilderFactory implements ITreeBuilderFactory {
		private ITreeBuilder treeBuilder;
		
		public TestTreeBuilderFactory() {
			treeBuilder = createDummyObject(ITreeBuilder.class);
		}
		
		public void setTreeBuilder(ITreeBuilder treeBuilder) {
			this.treeBuilder = treeBuilder;
		}
		
		public String getType() {
			return TEST_TREE_TYPE;
		}

		@Override
		public ITreeBuilder createTreeBuilder(HttpServletRequest req, UserDto user, Integer projId) {
			checkRequiredProjectId(projId);
			return treeBuilder;
		}
	}
	
	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();
		request = new MockHttpServletRequest();
		response = new MockHttpServletResponse();
		testTreeBuilderFactory = new TestTreeBuilderFactory();
		
		ajaxDataController = new AjaxDataController();
		ajaxDataController.registerTreeType(testTreeBuilderFactory);
	}
	
	
	public void testRequiredParameters() throws Exception {
		request.setParameter("proj_id", "1");
		
		try {
			ajaxDataController.getTreeStructure(request, response);
			fail("Should be an exception about treeType");
		} catch (RuntimeException ex) {
			assertTrue(ex.getMessage().indexOf("treeType") != -1);
		}
		
		request.setParameter("proj_id", (String) null);
		request.setParameter("treeType", TEST_TREE_TYPE);
		try {
			ajaxDataController.getTreeStructure(request, response);
			fail("should be an exception about missing proj_id");
		} catch (RuntimeException ex) {
			String message = ex.getMessage();
			assertTrue(message.indexOf("proj_id") != -1);
		}
		
		request.setParameter("proj_id", "1");
		request.setParameter("treeType", TEST_TREE_TYPE);
		ajaxDataController.getTreeStructure(request, response);
	}
	

	public void testEmptyTreeStateCreated() throws Exception {
		request.setParameter("treeType", TEST_TREE_TYPE);
		request.setParameter("proj_id", "1");
		
		final ITreeBuilder treeBuilder = _mockery.mock(ITreeBuilder.class);
		final ObjectCatcherConstraint<TreeState> stateCatcher = new ObjectCatcherConstraint<TreeState>();
		_mockery.checking(new Expectations() {
			{
				atLeast(1).of(treeBuilder).buildTreeStructure(with(any(String.class)), 
												(TreeState) with(AllOf.allOf(any(TreeState.class), stateCatcher)));
			}
		});

		testTreeBuilderFactory.setTreeBuilder(treeBuilder);
		
		ajaxDataController.getTreeStructure(request, response);
		TreeState treeState1 = stateCatcher.getParam();
		assertNotNull("State object must be passed", treeState1);
		assertTrue("New state must be empty", treeState1.isEmpty());
		
		// subsequent call to the same controller
		stateCatcher.setParam(null);
		ajaxDataController.getTreeStructure(request, response);
		assertTrue("Subsequent calls must return same state", treeState1 == stateCatcher.getParam());
	}
	
	public void testDifferentTreeStateForMultipleProjects() throws Exception {
		request.setParameter("treeType", TEST_TREE_TYPE);
		
		final ITreeBuilder treeBuilder = _mockery.mock(ITreeBuilder.class);
		final ObjectCatcherConstraint<TreeState> stateCatcher = new ObjectCatcherConstraint<TreeState>();
		_mockery.checking(new Expectations() {
			{
				atLeast(1).of(treeBuilder).buildTreeStructure(with(any(String.class)), 
												(TreeState) with(AllOf.allOf(any(TreeState.class), stateCatcher)));
			}
		});

		testTreeBuilderFactory.setTreeBuilder(treeBuilder);
		
		request.setParameter("proj_id", "1");
		ajaxDataController.getTreeStructure(request, response);
		TreeState treeState1 = stateCatcher.getParam();
		
		request.setParameter("proj_id", "2");
		ajaxDataController.getTreeStructure(request, response);
		TreeState treeState2 = stateCatcher.getParam();
		
		assertNotNull("State objects must exist", treeState1);
		assertNotNull("State objects must exist", treeState2);
		assertTrue("Different projects must have different tree states!", treeState1 != treeState2);
	}
	
	public void testTreeStateChanges() throws Exception {
		request.setParameter("treeType", TEST_TREE_TYPE);
		request.setParameter("proj_id", "1");
		
		final ITreeBuilder treeBuilder = _mockery.mock(ITreeBuilder.class);
		final ObjectCatcherConstraint<TreeState> stateCatcher = new ObjectCatcherConstraint<TreeState>();
		_mockery.checking(new Expectations() {
			{
				atLeast(1).of(treeBuilder).buildTreeStructure(with(any(String.class)), 
						(TreeState) with(AllOf.allOf(any(TreeState.class), stateCatcher)));
				
				atLeast(1).of(treeBuilder).getSubNodes(with(any(String.class)));
			}
		});
		
		
		testTreeBuilderFactory.setTreeBuilder(treeBuilder);
		
		ajaxDataController.getTreeStructure(request, response);
		TreeState treeState = stateCatcher.getParam();
		assertNotNull(treeState);
		assertTrue("initial state must be empty", treeState.isEmpty());

		final int nodeId1 = 123;
		request.setParameter("nodeId", ""+nodeId1);
		ajaxDataController.openNode(request, response);
		assertEquals("Tree-state must be updated", 1, treeState.size());
		assertTrue("New node must be marked open", treeState.isOpen(""+nodeId1));

		final int nodeId2 = 4;
		request.setParameter("nodeId", ""+nodeId2);
		ajaxDataController.openNode(request, response);
		assertEquals("Tree-state must be updated", 2, treeState.size());
		assertTrue("New node must be marked open", treeState.isOpen(""+nodeId2));

		final int nodeId3 = 5555;
		request.setParameter("nodeId", ""+nodeId3);
		ajaxDataController.openNode(request, response);
		assertEquals("Tree-state must be updated", 3, treeState.size());
		assertTrue("New node must be marked open", treeState.isOpen(""+nodeId3));

		// close op
		request.setParameter("nodeId", ""+nodeId1 + "\u0001" + nodeId3);
		ajaxDataController.closeNodes(request, response);
		assertEquals("Tree-state must be updated", 1, treeState.size());
		assertFalse("Closing node must become closed", treeState.isOpen(""+nodeId1));
		assertFalse("Closing node must become closed", treeState.isOpen(""+nodeId3));
		
		final int invalidNodeId = 99;
		request.setParameter("nodeId", ""+invalidNodeId);
		ajaxDataController.closeNodes(request, response);
		assertEquals("Tree-state must not change", 1, treeState.size());
		assertTrue("Tree-state must not change", treeState.isOpen(""+nodeId2));
	}

	public void testSelectingNode() throws Exception {
		request.setParameter("treeType", TEST_TREE_TYPE);
		request.setParameter("proj_id", "1");
		final int selectedNodeId = 145;
		request.setParameter("selectedNodeId", ""+selectedNodeId);

		final ITreeBuilder treeBuilder = _mockery.mock(ITreeBuilder.class);
		final ObjectCatcherConstraint<TreeState> stateCatcher = new ObjectCatcherConstraint<TreeState>();
		_mockery.checking(new Expectations() {
			{
				atLeast(1).of(treeBuilder).getParentNodeId(with(any(String.class)));
					will(onConsecutiveCalls(returnValue("14"), returnValue("1"), returnValue(null)));
						
				atLeast(1).of(treeBuilder).buildTreeStructure(with(any(String.class)), 
						(TreeState) with(AllOf.allOf(any(TreeState.class), stateCatcher)));
			}
		});

		testTreeBuilderFactory.setTreeBuilder(treeBuilder);
		
		ajaxDataController.getTreeStructure(request, response);
		TreeState treeState = stateCatcher.getParam();
		
		assertEquals("Tree state contains 3 parents", 3, treeState.size());
		assertTrue("The selected node is automatically opened", treeState.isOpen(""+selectedNodeId));
		assertTrue(treeState.isOpen("14"));
		assertTrue(treeState.isOpen("1"));
	}

	public void testTopNodesParamHandling() throws Exception {
		AbstractTreeBuilderTests.InfiniteNumbersTreeBuilder infiniteNumbersTreeBuilder = new AbstractTreeBuilderTests.InfiniteNumbersTreeBuilder();
		testTreeBuilderFactory.setTreeBuilder(infiniteNumbersTreeBuilder);
		
		request.setParameter("treeType", TEST_TREE_TYPE);
		request.setParameter("proj_id", "1");

		List<TreeNode> topNodes = infiniteNumbersTreeBuilder.getSubNodes(null);
		TreeNode topNode1 = topNodes.get(0);
		TreeNode topNode2 = topNodes.get(1);
		request.setParameter("topNodeId", new String[] { topNode1.getId(), topNode2.getId() });
		
		ajaxDataController.getTreeStructure(request, response);
		
		String json = response.getContentAsString();
		assertNotNull(json);
		
		List<TreeNode> expectedNodes = new ArrayList<TreeNode>();
		expectedNodes.addAll(infiniteNumbersTreeBuilder.getSubNodes(topNode1.getId()));
		expectedNodes.addAll(infiniteNumbersTreeBuilder.getSubNodes(topNode2.getId()));
		
		assertJSONTreeStructureContains(json, expectedNodes);
	}
	
	private void assertJSONTreeStructureContains(String json, List<TreeNode> subNodes) {
		JSONObject jsonobj = JSONObject.fromObject(json);
		JSONArray array = jsonobj.getJSONArray("nodes");
		assertEquals(subNodes.size(), array.size());
		
		for (int i = 0; i < array.size(); i++) {
			String jsonid = array.getJSONObject(i).getString("id");
			TreeNode treeNode = subNodes.get(i);
			
			assertEquals(treeNode.getId(), jsonid);
		}
	}
}
