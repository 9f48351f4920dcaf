package com.oblavel.codebeamer.mindmap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MindmapWriterTest {

	@Test
	void writesNestedNodesWithIconsLinksAndEscapedTexts() {
		MindmapNode root = new MindmapNode("report", "Bugs & \"Tasks\"");
		root.setIcon("gohome");
		MindmapNode tracker = new MindmapNode("tracker-1", "Bugs");
		root.addChild(tracker);
		MindmapNode item = new MindmapNode("item-7", "[BUG-7] a < b");
		item.setLink("/issue/7");
		tracker.addChild(item);

		// Each depth adds one tab. The icon precedes the child nodes, and a childless node is
		// self-closed with LINK after TEXT. &, " and < are escaped in attributes.
		assertEquals("<map version=\"0.9.0\">\n"
				+ "\t<node ID=\"report\" TEXT=\"Bugs &amp; &quot;Tasks&quot;\">\n"
				+ "\t\t<icon BUILTIN=\"gohome\"/>\n"
				+ "\t\t<node ID=\"tracker-1\" TEXT=\"Bugs\">\n"
				+ "\t\t\t<node ID=\"item-7\" TEXT=\"[BUG-7] a &lt; b\" LINK=\"/issue/7\"/>\n"
				+ "\t\t</node>\n"
				+ "\t</node>\n"
				+ "</map>\n", MindmapWriter.getInstance().write(root));
	}
}
