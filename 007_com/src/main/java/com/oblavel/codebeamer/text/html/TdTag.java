package com.oblavel.codebeamer.text.html;

import com.oblavel.codebeamer.text.html.CSSStyleCleaner.CSSStyleResult;

import info.bliki.html.wikipedia.AbstractHTMLToWiki;
import info.bliki.html.wikipedia.ConvertEmptyHTMLTag;
import info.bliki.htmlcleaner.TagNode;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.util.CollectionUtils;

public class TdTag extends ConvertEmptyHTMLTag {

	private static final Logger logger = Logger.getLogger(TdTag.class);

	/**
	 * Upper limits of colspan and rowspan values, as defined by the HTML table processing model.
	 */
	private static final int MAX_COLSPAN = 1000;
	/**
	 * Values above these limits are clamped, and values of 1 or less keep the default of 1.
	 */
	private static final int MAX_ROWSPAN = 65534;

  @Override
  public void content(final AbstractHTMLToWiki w, final TagNode node, final StringBuilder resultBuffer, final boolean showWithoutTag) {
    StringBuilder cellContent = new StringBuilder();
    // Children are rendered first, so any nested table's model is filled before this cell is
    // added.
    super.content(w, node, cellContent, showWithoutTag);

    // Find container TABLE tag
    TableModel containerTable = TableTag.findContainerTable(node);
    if (containerTable != null) {
      TableModel.Cell cell = createCell(node, cellContent);
      containerTable.addTableCell(cell);

      Map<String, Object> attrs = node.getObjectAttributes();
      if (attrs != null) {
        @SuppressWarnings("unchecked")
        List<String> imgSrc = (List<String>) attrs.get("imgsrc");
        // Removed after it is read, so the image list belongs to this cell only.
        attrs.remove("imgsrc");

        cell.setImageSrc(imgSrc);
      }

    }
  }

  protected TableModel.Cell createCell(TagNode node, StringBuilder cellContent) {
    String content = cellContent.toString();

    TableModel.Cell cell = new TableModel.Cell(content);

    // Colspan and rowspan
    Integer colspan = getIntegerAttribute(node, "colspan");
    if (colspan != null && colspan.intValue() > 1) {
      cell.setColspan(Math.min(colspan.intValue(), MAX_COLSPAN));
    }
    Integer rowspan = getIntegerAttribute(node, "rowspan");
    if (rowspan != null && rowspan.intValue() > 1) {
      cell.setRowspan(Math.min(rowspan.intValue(), MAX_ROWSPAN));
    }

    // CSS Styling
    CSSStyleResult tdStyle = parseStyle(node);
    // Uses the td's style first; the parent tr's properties only fill keys the td does not set.
    inheritParentTRStyle(node, tdStyle);
    fixTDBorderWidth(tdStyle);
    String style = tdStyle.getAsCSSStyle();
    if (style != null) {
      cell.setCSSstyle(style);
    }

    // Wiki styled markup for vertical and horizontal alignment
    cell.content = tdStyle.getWikiPrefix() + cell.content + tdStyle.getWikiPostfix();
    return cell;
  }

  private void inheritParentTRStyle(TagNode node, final CSSStyleResult tdStyle) {
    // The parent is dereferenced without a null check, so a td needs a parent node.
    if (node.getParent().getName().equalsIgnoreCase("tr")) {
      CSSStyleResult trStyle = parseStyle(node.getParent());
      if (!CollectionUtils.isEmpty(trStyle)) {
        for (Entry<String,String> e : trStyle.entrySet()) {
          if (!tdStyle.containsKey(e.getKey())) {
            tdStyle.put(e.getKey(), e.getValue());
          }
        }
      }
    }
  }

  private void fixTDBorderWidth(final CSSStyleResult tdStyle) {
    // Force border width - if border color is only set
    if (CollectionUtils.isEmpty(tdStyle)) {
      return;
    }
    String borderColor = tdStyle.get("border-color"); // Reads border color from style attribute
    if (!StringUtils.isBlank(borderColor)) { // If border color is set, then

      // If border color is set, set border-width as well but only for table cells -->

      // Check if border is set
      if (!StringUtils.isBlank(tdStyle.get("border"))) {
        return; // return, because we don not want to cause syntax error like: "border: 1px red red; border-width: 1px;"
      }

      tdStyle.putIfNotExist("border-width", "1px");
      tdStyle.putIfNotExist("border-style", "solid");

      if (logger.isDebugEnabled()) {
        logger.debug("Adjusted TD style to " + tdStyle);
      }
    }
  }

  private CSSStyleResult parseStyle(TagNode node) {
    if (node == null) {
      return new CSSStyleResult();
    }

    String style = StringUtils.trimToNull(node.getAttributes().get("style"));
    return CSSStyleCleaner.getInstance().cleanupCSSStyle(style, true);
  }

  private Integer getIntegerAttribute(TagNode node, String attribute) {
    Set<String> attrs = node.getAttributes().keySet();
    for (String attr : attrs) {
      // The attribute name is matched without regard to case; a value that is not a number is
      // logged and the next match is tried.
      if (attribute.equalsIgnoreCase(attr)) {

        String value = node.getAttributes().get(attr);
        try {
          return Integer.valueOf(value);
        } catch (NumberFormatException ex) {
          logger.warn("Can not extract value from attribute <" + attr + "> = <" + value + ">", ex);
        }

      }
    }
    return null;
  }

}
