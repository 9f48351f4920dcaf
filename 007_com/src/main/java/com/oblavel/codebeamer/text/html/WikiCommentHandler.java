package com.oblavel.codebeamer.text.html;

import com.google.common.base.Predicate;

import info.bliki.html.wikipedia.AbstractHTMLToWiki;
import info.bliki.htmlcleaner.BaseToken;
import info.bliki.htmlcleaner.TagNode;

/**
 * Handles the codeBeamer comments.
 * This is an HTML tag with class name 'cbcomment'.
 *
 */
public class WikiCommentHandler extends PrefixAllLinesTag implements ITagHandlerChain {

  private static final String INSIDE_COMMENT = "INSIDE_COMMENT";

  public WikiCommentHandler() {
    super("//");
  }

  @Override
  public boolean accepts(AbstractHTMLToWiki html2WikiConverter, TagNode node) {
    return TagUtils.hasCSSClass(node, "cbcomment");
  }

  @Override
  public void content(AbstractHTMLToWiki w, TagNode node, StringBuilder resultBuffer, boolean showWithoutTag) {
    // Remove the attribute to prevent repeated comment prefix printing during rendering,
		// Multiple comment prefix print happens, when a comment "surrounds" other comments and both of them has class name "cbcomment" attached
    node.getAttributes().remove("class");

    // Marks the subtree so isInsideComment can find this node as an ancestor while the children
    // are rendered.
    setInsideComment(node, true);

    super.content(w, node, resultBuffer, showWithoutTag);
  }

  /**
   * Changes the state, that the tag is print out previously fro a comment mode.
   *
   * @param node the node to mark (or clean) out
   * @param set marks or cleans the state
   */
  public static void setInsideComment(TagNode node, boolean set) {
    node.addObjectAttribute(INSIDE_COMMENT, set);
  }

	/**
	 * Predicte which checks whether the current node is inside a codeBeamer comment.
	 */
	private static Predicate<BaseToken> isInsideComment = new HasObjectAttribute(INSIDE_COMMENT, Boolean.TRUE);

	/**
	 * @return true, if current conversion is inside previously generated comment, otherwise false
	 */
	public static boolean isInsideComment() {
		// True when an ancestor of the node being converted has INSIDE_COMMENT set to TRUE; a
		// value of false set by setInsideComment does not count.
		BaseToken node = HtmlToWikiConverter.findParentNode(isInsideComment);
		boolean inside = node != null;
		return inside;
	}
}
