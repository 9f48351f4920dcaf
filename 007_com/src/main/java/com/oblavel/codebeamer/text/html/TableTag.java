package com.oblavel.codebeamer.text.html;

import info.bliki.html.wikipedia.AbstractHTMLTag;
import info.bliki.html.wikipedia.AbstractHTMLToWiki;
import info.bliki.htmlcleaner.TagNode;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Implements the HTML &lt;table&gt; tag.
 */
public class TableTag extends AbstractHTMLTag {

	private static final Logger logger = Logger.getLogger(TableTag.class);

	protected static final String TABLEMODEL_ATTRIBUTE = "TableModel";

  @Override
  public void open(final TagNode node, final StringBuilder resultBuffer) {
  }

  @Override
  public void close(final TagNode node, final StringBuilder resultBuffer) {
  }

  @Override
  public void content(final AbstractHTMLToWiki w, final TagNode node, final StringBuilder resultBuffer, final boolean showWithoutTag) {
  	TableModel tableModel = new TableModel();

  	// CSS Styling
  	String style = StringUtils.trimToNull(node.getAttributes().get("style"));
  	if (style != null) {
  		tableModel.setCssStyle(style);
  	}

  	// Stored on the node so nested td tags can find this model through findContainerTable while
  	// super.content runs.
  	node.addObjectAttribute(TABLEMODEL_ATTRIBUTE, tableModel);

  	StringBuilder contents = new StringBuilder();
  	// The text rendered from the children is thrown away; only the model that the cells fill in
  	// gets printed.
  	super.content(w, node, contents, showWithoutTag);

    resultBuffer.append(tableModel.printAsTablePlugin());
  }

  /**
   * Tries to find a parent table TABLEMODEL_ATTRIBUTE which holds a {@link TableModel} instance as value.
   * Every tag object which has to find TableModel which holds the model which it belongs has to have a
   * tag attribute TABLEMODEL_ATTRIBUTE with a proper table model.
   *
   * @param node the node to scan
   *
   * @return the TableModel instance if found, or null
   */
  public static TableModel findContainerTable(TagNode node) {
  	// Walks up the ancestors, so a cell inside a nested table attaches to the nearest enclosing
  	// table.
  	while (node != null) {
  		Map<String, Object> objectAttrs = node.getObjectAttributes();
  		if (objectAttrs != null) {
  			TableModel tableModel = (TableModel) objectAttrs.get(TABLEMODEL_ATTRIBUTE);
  			if (tableModel != null) {
  				return tableModel;
  			}
  		}
  		node = node.getParent();
  	}

  	logger.warn("Can not find container table!");
  	return null;
  }

}
