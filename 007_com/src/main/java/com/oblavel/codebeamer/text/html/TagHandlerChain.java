package com.oblavel.codebeamer.text.html;

import info.bliki.html.wikipedia.AbstractHTMLToWiki;
import info.bliki.html.wikipedia.HTMLTag;
import info.bliki.htmlcleaner.TagNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Maintains a chain of {@link ITagHandlerChain} handlers and selects one for the visited node.
 */
public class TagHandlerChain extends AbstractDelegatingHtmlTag implements HTMLTag {

  private List<ITagHandlerChain> chain = new ArrayList<ITagHandlerChain>();

  private HTMLTag defaultHandler = new DefaultTag();

  public TagHandlerChain setDefaultHandler(HTMLTag defaultHandler) {
    this.defaultHandler = defaultHandler;
    return this;
  }
  
  public HTMLTag getDefaultHandler() {
    return defaultHandler;
  }

  /**
   * Finds a handler which accepts the node from the chain.
   */
  private HTMLTag findHandler(AbstractHTMLToWiki html2WikiConverter, TagNode node) {
    // Recycle existing handler
    String KEY_OF_HANDLER_ACCEPTED_THIS_NODE_PREVIOUSLY = "HANDLER_ACCEPTED";
    // The chosen handler is cached on the node, so the same handler is used every time that node
    // is visited.
    if (node.getObjectAttributes() != null) {
      HTMLTag handler = (HTMLTag) node.getObjectAttributes().get(KEY_OF_HANDLER_ACCEPTED_THIS_NODE_PREVIOUSLY);
      if (handler != null) {
        return handler;
      }
    }

    // Search for handler in the chain
    for (ITagHandlerChain c : chain) {
      if (c.accepts(html2WikiConverter, node)) {

        // cache for later reuse
        node.addObjectAttribute(KEY_OF_HANDLER_ACCEPTED_THIS_NODE_PREVIOUSLY, c);
        return c;
      }
    }

    // The default handler is not cached, so the chain is searched again on the next visit.
    return getDefaultHandler();
  }

  public void addHandler(ITagHandlerChain handler) {
    chain.add(handler);
  }

  @Override
  protected HTMLTag getDelegate(AbstractHTMLToWiki html2WikiConverter, final TagNode node) {
    return findHandler(html2WikiConverter, node);
  }
}
