package com.oblavel.codebeamer.mindmap;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Writes a mind map in the FreeMind file format (.mm).
 */
public class MindmapWriter {

	private static final MindmapWriter instance = new MindmapWriter();

	public static MindmapWriter getInstance() {
		return instance;
	}

	/**
	 * @return the mind map whose root node is the given node, as .mm text
	 */
	public String write(MindmapNode root) {
		StringBuilder out = new StringBuilder(1024);
		out.append("<map version=\"0.9.0\">\n");
		write(out, root, 1);
		out.append("</map>\n");
		return out.toString();
	}

	private void write(StringBuilder out, MindmapNode node, int depth) {
		indent(out, depth);
		out.append("<node ID=\"").append(escape(node.getId())).append("\" TEXT=\"").append(escape(node.getText())).append('"');
		if (node.getLink() != null) {
			out.append(" LINK=\"").append(escape(node.getLink())).append('"');
		}
		if (node.getIcon() == null && node.getChildren().isEmpty()) {
			out.append("/>\n");
			return;
		}
		out.append(">\n");
		if (node.getIcon() != null) {
			indent(out, depth + 1);
			out.append("<icon BUILTIN=\"").append(escape(node.getIcon())).append("\"/>\n");
		}
		for (MindmapNode child : node.getChildren()) {
			write(out, child, depth + 1);
		}
		indent(out, depth);
		out.append("</node>\n");
	}

	private static void indent(StringBuilder out, int depth) {
		for (int i = 0; i < depth; i++) {
			out.append('\t');
		}
	}

	private static String escape(String text) {
		return StringEscapeUtils.escapeXml(text != null ? text : "");
	}
}
