/*
 * JUnit tests for GroupHierarchy, each built on a fresh copy of the ten-node tree that Hierarchy1
 * defines. They check how nodes are added and rejected, and each node's parent, level, path, root
 * and children. Other tests cover lookup by id and by GroupDto, and a view keyed by object id. The
 * rest cover depth-first enumeration with subtree skipping, visitor traversals up and down the
 * tree that collect ids, and sorting by level.
 */
package com.oblavel.codebeamer.persistence.utils;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class GroupHierarchyTests extends AbstractCodeBeamerTests {

	// note: for the testing we just use the tracker type as the type of the nodes
	static final Integer NODE_TYPE = EntityCache.TRACKER_TYPE;

	// nodes: id(objectId,parentId)
	//     1(1,-)
	//     2(11,1)
	//     3(111,2)
	//     4(12,1)
	//     5(121,4)
	//     6(122,4)
	//     7(1221,6)
	//     8(2,-)
	//     9(3,-)
	//     10(31,9)
	public class Hierarchy1 extends GroupHierarchy {

		/**
		 * The id sorter must be installed before setup runs; testEnumerator depends on the
		 * resulting id order of children.
		 */
		public Hierarchy1(boolean sorted) {
			if (sorted) {
				setChildSorter(new IdentifiableDto.IdComparator());
			}
			setup();
		}
		@Override
		protected void setup() {
			// The fourth argument is the value that ProjectIdCollector gathers: ids 1 to 10 carry
			// 1,1,2,3,3,3,4,5,6,6.
			add(new Node(new GroupDto(1, NODE_TYPE, 1, 1, null)));
			add(new Node(new GroupDto(2, NODE_TYPE, 11, 1, 1)));
			add(new Node(new GroupDto(3, NODE_TYPE, 111, 2, 2)));
			add(new Node(new GroupDto(4, NODE_TYPE, 12, 3, 1)));
			add(new Node(new GroupDto(5, NODE_TYPE, 121, 3, 4)));
			add(new Node(new GroupDto(6, NODE_TYPE, 122, 3, 4)));
			add(new Node(new GroupDto(7, NODE_TYPE, 1221, 4, 6)));
			add(new Node(new GroupDto(8, NODE_TYPE, 2, 5, null)));
			add(new Node(new GroupDto(9, NODE_TYPE, 3, 6, null)));
			add(new Node(new GroupDto(10, NODE_TYPE, 31, 6, 9)));
			// Runs only after every node has been added.
			super.setup();
		}
	}


	public void testCrud() {
		GroupHierarchy hierarchy1 = new Hierarchy1(false);

		assertEquals(10, hierarchy1.size());

		// we cannot insert null group (and we don't know the id assigned to the node so we cannot insert a node with null group...)
		assertNull(hierarchy1.add(null));
		assertEquals(10, hierarchy1.size());

		// A node with a null group is rejected by put as well, and the size stays at 10.
		assertNull(hierarchy1.put(new Integer(11), hierarchy1.new Node(null)));
		assertEquals(10, hierarchy1.size());

		GroupHierarchy.Node node1 = hierarchy1.getNode(new Integer(1));
		assertNotNull(node1);
		assertNull(node1.getParent());
		// Roots are at level 1.
		assertEquals(1, node1.getLevel());

		List<GroupHierarchy.Node> node1Path = node1.getPath();
		assertNotNull(node1Path);
		assertEquals(1, node1Path.size());
		assertTrue(node1Path.contains(node1));
		// getPath returns the same list instance on every call.
		assertSame(node1Path,node1.getPath());

		assertSame(node1,node1.getRoot());

		assertTrue(node1.hasChildren());
		Collection<GroupHierarchy.Node> node1Children = node1.getChildren();
		assertNotNull(node1Children);
		// Node 1 has children 2 and 4.
		assertEquals(2,node1Children.size());
		assertSame(node1Children,node1.getChildren());

		for (Iterator<GroupHierarchy.Node> iter = node1Children.iterator(); iter.hasNext();) {
			GroupHierarchy.Node child = iter.next();

			assertNotNull(child);
			assertEquals(node1,child.getParent());
			assertEquals(2, child.getLevel());
			assertTrue(child.getPath().contains(node1));
			assertEquals(node1, child.getRoot());

			assertTrue(child.hasChildren());
			for (Iterator<GroupHierarchy.Node> iter2 = child.getChildren().iterator(); iter2.hasNext();) {
				GroupHierarchy.Node grandchild = iter2.next();

				assertNotNull(grandchild);
				assertEquals(child,grandchild.getParent());
				assertEquals(3, grandchild.getLevel());
				assertTrue(grandchild.getPath().contains(node1));
				assertTrue(grandchild.getPath().contains(child));
				assertEquals(node1, grandchild.getRoot());

				// Among the grandchildren 3, 5 and 6, only node 6 has a child (node 7).
				if (grandchild.getId().intValue() == 6) {
					assertTrue(grandchild.hasChildren());
					assertEquals(1, grandchild.getChildren().size());
				}
				else {
					assertFalse(grandchild.hasChildren());
				}
			}
		}

		// destroy everything
		hierarchy1.clear();
		assertEquals(0, hierarchy1.size());
	}

	public void testFinders() {
		GroupHierarchy hierarchy1 = new Hierarchy1(false);

		// A null key or an unknown id returns null rather than throwing.
		assertNull(hierarchy1.getNode((Integer)null));
		assertNull(hierarchy1.getNode((GroupDto)null));
		assertNull(hierarchy1.getNode(new Integer(0)));
		assertNull(hierarchy1.getNode(new Integer(99)));

		GroupHierarchy.Node node3 = hierarchy1.getNode(new Integer(3));
		assertNotNull(node3);
		assertEquals(3, node3.getLevel());
		// Node 3's path is 1, 2, 3, whose project values 1, 1, 2 collapse to 2 entries.
		List<Integer> projectsOnPath = new GroupHierarchy.ProjectIdCollector(node3.getPath());
		assertEquals(2,projectsOnPath.size());

		// A GroupDto that carries only the id 7 is enough to find the node.
		GroupHierarchy.Node node7 = hierarchy1.getNode(new GroupDto(7));
		assertNotNull(node7);
		assertEquals(4, node7.getLevel());
		projectsOnPath = new GroupHierarchy.ProjectIdCollector(node7.getPath());
		// Node 7's path is 1, 4, 6, 7, whose project values 1, 3, 3, 4 give 3 distinct entries.
		assertEquals(3,projectsOnPath.size());
		assertTrue(projectsOnPath.contains(new Integer(1)));
		assertTrue(projectsOnPath.contains(new Integer(3)));
		assertTrue(projectsOnPath.contains(new Integer(4)));

		GroupHierarchy.ProjectIdCollector	projectsOnPath2 = new GroupHierarchy.ProjectIdCollector();
		node7.traverseUp(projectsOnPath2);
		// Walking up with traverseUp must give a list equal to the one built from the path,
		// including its order.
		assertEquals(projectsOnPath, projectsOnPath2);

		List<Integer> objectIdsOnPath = new GroupHierarchy.ObjectIdCollector(node7.getPath());
		// The object ids 1, 12, 122 and 1221 are all distinct, so all 4 are kept.
		assertEquals(4,objectIdsOnPath.size());
		assertTrue(objectIdsOnPath.contains(new Integer(122)));

		GroupHierarchy.ObjectIdCollector objectIdsOnPath2 = new GroupHierarchy.ObjectIdCollector();
		node7.traverseUp(objectIdsOnPath2);
		assertEquals(objectIdsOnPath, objectIdsOnPath2);
		assertTrue(objectIdsOnPath.contains(new Integer(1221)));
	}

	public void testView() {
		GroupHierarchy hierarchy1 = new Hierarchy1(false);

		// The view keys the same nodes by object id and holds as many nodes as the source.
		GroupHierarchy objectIdView = new GroupHierarchy(hierarchy1, new GroupHierarchy.ObjectIdMapper());
		assertEquals(hierarchy1.size(), objectIdView.size());

		GroupHierarchy.Node node5 = objectIdView.getNode(new Integer(121));
		assertNotNull(node5);
		assertEquals(5, node5.getId().intValue());
		assertEquals(121, node5.getObjectId().intValue());

		// The dto has id 99, which does not exist, but object id 1221 still finds node 7, so the
		// view matches on object id.
		GroupHierarchy.Node node7 = objectIdView.getNode(new GroupDto(new Integer(99), null, new Integer(1221), null));
		assertNotNull(node7);
		assertEquals(7, node7.getId().intValue());
		assertEquals(1221, node7.getObjectId().intValue());
	}

	public void testEnumerator() {
		GroupHierarchy hierarchy1 = new Hierarchy1(true);
		GroupHierarchy.Node node1 = hierarchy1.getNode(new Integer(1));

		int i = 2;
		GroupHierarchy.Node node = null;

		// With id-sorted children, the depth-first order under node 1 is 2, 3, 4, 5, 6, 7; ending
		// at 8 shows that node 1 itself is left out.
		GroupHierarchy.Enumerator it = node1.descendantEnumerator();
		while (it.hasMoreElements()) {
			node = it.nextElement();
			assertEquals(i, node.getId().intValue());
			i ++;
		}
		assertEquals(8, i);

		it = node1.descendantEnumerator();
		while (it.hasMoreElements()) {
			node = it.nextElement();

			if (node.getId().intValue() == 4) {
				assertTrue(it.hasMoreElements());
				// Node 4 is node 1's last child, so skipping its subtree (5, 6, 7) leaves nothing
				// to enumerate.
				it.skipSubtree();
				assertFalse(it.hasMoreElements());
			}
		}
		assertNotNull(node);
		assertEquals(4, node.getId().intValue());

		GroupHierarchy.GroupIdCollector nodeIds = new GroupHierarchy.GroupIdCollector();
		// With true the start node is included, giving ids 1 through 7 in order.
		node1.traverseDown(nodeIds, true);
		assertEquals(7,nodeIds.size());
		for (int j=0; j< nodeIds.size(); ++j) {
			assertEquals(j+1,nodeIds.get(j).intValue());
		}

		// Returning 2 at node 2 keeps that node's project out and skips its subtree.
		GroupHierarchy.ProjectIdCollector projIds = new GroupHierarchy.ProjectIdCollector() {
			@Override
			public int visit(GroupHierarchy.Node obj) {
				if (obj.getId().intValue() == 2) {
					return 2;
				}
				return super.visit(obj);
			}
		};

		// Without the root, node 2 and its child 3 are skipped, leaving nodes 4 to 7 with projects
		// 3, 3, 3, 4, so the set is {3, 4}.
		node1.traverseDown(projIds, false);
		assertEquals(2,projIds.size());
		assertFalse(projIds.contains(new Integer(1)));
		assertFalse(projIds.contains(new Integer(2)));

		// The same collector is reused; including the root adds only project 1, and 3 and 4 are
		// not added twice.
		node1.traverseDown(projIds, true);
		assertEquals(3,projIds.size());
		assertTrue(projIds.contains(new Integer(1)));
	}

	public void testNodeLevelComparator() {
		GroupHierarchy hierarchy1 = new Hierarchy1(false);
		List<GroupDto> nodes = new ArrayList<GroupDto>(hierarchy1.values());
		Collections.sort(nodes,new GroupHierarchy.NodeLevelComparator(hierarchy1));
		assertEquals(hierarchy1.size(),nodes.size());
		// Node 7 is the only node at level 4, so it must come last.
		assertEquals(nodes.get(nodes.size()-1), hierarchy1.getNode(new Integer(7)));
	}
}
