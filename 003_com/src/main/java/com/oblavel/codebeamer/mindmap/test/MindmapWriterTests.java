/*
 * Builds a small tree (a root with an icon, two children, and three grandchildren under the second
 * child), writes it with the shared MindmapWriter, and checks only that the output is not empty.
 */
package com.oblavel.codebeamer.mindmap.test;

import com.oblavel.codebeamer.mindmap.MindmapNode;
import com.oblavel.codebeamer.mindmap.MindmapWriter;

import junit.framework.TestCase;

/**
 * Test the MindmapWriter.
 */
public class MindmapWriterTests extends TestCase {
	public void testWriter() {
		MindmapNode root = new MindmapNode("root", "Root.");
		root.setIcon("gohome");

		root.addChild(new MindmapNode("child1", "First child."));

		MindmapNode child2 = new MindmapNode("child2", "Second child.");
		root.addChild(child2);

		child2.addChild(new MindmapNode("child2-1", "Child [2,1]."));
		child2.addChild(new MindmapNode("child3-1", "Child [3,1]."));
		child2.addChild(new MindmapNode("child4-1", "Child [4,1]."));

		String mm = MindmapWriter.getInstance().write(root);

		assertTrue(mm.length() > 0);
	}
}
