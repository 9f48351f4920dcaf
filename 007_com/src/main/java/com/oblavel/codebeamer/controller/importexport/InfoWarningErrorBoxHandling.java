package com.oblavel.codebeamer.controller.importexport;

import com.calsanix.jspwiki.parser.WikiDocument;
import com.google.common.eventbus.Subscribe;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiMarkupParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Text;
import org.jdom.xpath.XPath;

/**
 * Rewrites the information/warning/error boxes (div or span elements with the class
 * "information", "warning" or "error") in the parsed wiki DOM tree before docx export,
 * so they will be handled by the html->docx converter.
 * To do this each box is turned into a div and its content is wrapped into a padding div,
 * prefixed with a space and an image of the box type.
 */
public class InfoWarningErrorBoxHandling {

    private static final Logger logger = Logger.getLogger(InfoWarningErrorBoxHandling.class);

    /**
     * Returns the box class ("information", "warning" or "error") whose image path ends the given
     * URL, or null for an empty URL or no match, so an exported image can be mapped back to its
     * box type.
     */
    public static String isInfoBoxImageUrl(String imageUrl) {
        if(StringUtils.isEmpty(imageUrl)) {
            return null;
        }
        for(String cssClass : CSS_CLASSES) {
            String pattern = getInfoBoxImageUrl(cssClass);
            if(imageUrl.endsWith(pattern)) {
                return cssClass;
            }
        }
        return null;
    }

    private static String[] CSS_CLASSES = {"information", "warning", "error"};

    private static final String IMAGE_URL_PATTERN = "/images/newskin/message/%s-l.png";

    /**
     * Runs on every parse-finished event; each class in CSS_CLASSES is rewritten in turn, and a
     * failure for one class does not stop the others.
     */
    @Subscribe
    public void onParsingFinished(CodeBeamerWikiMarkupParser.ParsingFinishedEvent event) {
        logger.debug("Rewriting infor/warning/error boxes in DOM tree before docx export");
        WikiDocument wikiDocument = event.getWikiDocument();
        for(String cssClass: CSS_CLASSES) {
            rewriteInfoWarningErrorBoxes(wikiDocument, cssClass);
        }
    }

    private void rewriteInfoWarningErrorBoxes(WikiDocument wikiDocument, String cssClass) {
        try {
            for (String element : new String[]{"div", "span"}) {
                // Matches only elements whose class attribute equals the box class exactly, so an
                // element with several classes is not rewritten.
                XPath xpath = XPath.newInstance("//" + element + "[@class='" + cssClass + "']");
                List<Element> nodes = xpath.selectNodes(wikiDocument);
                if (nodes == null || nodes.isEmpty()) {
                    continue;
                }
                for (Element node : nodes) {
                    rewriteBox(node, cssClass);
                }
            }
        } catch (Throwable th) {
            logger.warn("Failed to scan wiki DOM tree for " + cssClass + " box, skipping rewrite " ,th);
        }
    }

    /**
     * Renames the box to div and moves its former children into a single "paddingHack" child,
     * preceded by a space text and the box image.
     */
    private void rewriteBox(Element node, String cssClass) {
        if(node == null) {
            return;
        }
        // change node name to div, so docx export handles it fine
        node.setName("div");
        // create a padding hack
        Element paddingHack = new Element("div");
        paddingHack.setAttribute("class", "paddingHack");
        // rewrite content
        List<Content> newContent = new ArrayList<>(node.getContent());
        node.setContent(Arrays.asList(paddingHack));
        String base = Config.getCodeBeamerBaseUrl(true);
        String imageUrl = getInfoBoxImageUrl(cssClass);
        Element imageEl = new Element("img");
        imageEl.setAttribute("src", base + imageUrl);
        // Inserting at index 0 twice leaves the order text, image, then the original content.
        newContent.add(0, imageEl);
        // The text is stored as literal characters and is not parsed as an entity here.
        newContent.add(0, new Text("&nbsp;"));
        paddingHack.setContent(newContent);
    }

    /**
     * For example, "warning" gives "/images/newskin/message/warning-l.png".
     */
    private static String getInfoBoxImageUrl(String cssClass) {
        return String.format(IMAGE_URL_PATTERN, cssClass);
    }

}
