/*
 * Reads an mxGraph diagram out of an XML document and renders it as a Base64 image. XPath
 * expressions pull out the model subtree and the recorded graph width and height. The model is
 * serialized back to text and stripped of whitespace between tags. It is then rendered through a
 * Velocity template together with a fresh random id and the server path. The exporter turns that
 * HTML into image bytes.
 */
package com.oblavel.codebeamer.wiki.plugins.draw;

import com.oblavel.codebeamer.utils.TemplateRenderer;
import com.oblavel.codebeamer.wiki.plugins.releaseganttchart.ReleaseGanttChartExporter;

import java.io.StringWriter;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.DatatypeConverter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.velocity.VelocityContext;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class MxGraphUtil {

    private static final String XPATH_MODEL = "/root/model/mxGraphModel";
    private static final String XPATH_WIDTH = "/root/state/infoAttributes/graphWidth/text()";
    private static final String XPATH_HEIGHT = "/root/state/infoAttributes/graphHeight/text()";

    public static String obtainServerPath(final HttpServletRequest request) {
        String webDirLocation = request.getServletContext().getRealPath("/");

        if (webDirLocation.contains("\\")) {
            webDirLocation = String.format("%s://%s:%s%s", request.getScheme(), request.getServerName(), String.valueOf(request.getServerPort()), request.getContextPath());
        }

        return webDirLocation;
    }

    public static String generateImage(final HttpServletRequest request, final String xml, final int width, final int height, final TemplateRenderer templateRenderer, final ReleaseGanttChartExporter exporter) {
        final VelocityContext context = new VelocityContext();
        context.put("xml", linearizeXml(xml));
        // A new UUID is generated on every call, so each rendered diagram gets its own id.
        context.put("mxGraphId", UUID.randomUUID().toString());
        context.put("contextpath", MxGraphUtil.obtainServerPath(request));
        context.put("width", width);
        context.put("height", height);

        final String html = templateRenderer.renderTemplateOnPath("mx-graph-diagram-image.vm", context, null);

        // The size is built from the same width and height given to the template, e.g. 800 and 600
        // give "800px*600px".
        final String size = String.format("%spx*%spx", width, height);
        return DatatypeConverter.printBase64Binary(exporter.obtainImage(request, html, size));
    }

    public static String obtainMxGraphModel(final Document document) throws XPathExpressionException, TransformerException {
        final XPathExpression modelExpression = XPathFactory.newInstance().newXPath().compile(XPATH_MODEL);
        // Only the first matching mxGraphModel node is taken.
        final Node nodeModel = (Node) modelExpression.evaluate(document, XPathConstants.NODE);
        return MxGraphUtil.nodeToString(nodeModel);
    }

    public static int obtainMxGraphWidth(final Document document) throws XPathExpressionException {
        final XPathExpression widthExpression = XPathFactory.newInstance().newXPath().compile(XPATH_WIDTH);
        final String v = (String) widthExpression.evaluate(document, XPathConstants.STRING);
        // An absent graphWidth element evaluates to an empty string, and NumberUtils.toInt turns
        // that, or any non-integer text, into 0.
        return NumberUtils.toInt(v);
    }

    public static int obtainMxGraphHeight(final Document document) throws XPathExpressionException {
        final XPathExpression heightExpression = XPathFactory.newInstance().newXPath().compile(XPATH_HEIGHT);
        final String v = (String) heightExpression.evaluate(document, XPathConstants.STRING);
        // The same fallback applies here, so a missing or non-numeric height becomes 0.
        return NumberUtils.toInt(v);
    }

    public static String nodeToString(final Node node) throws TransformerException {
        final StringWriter sw = new StringWriter();
        final Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        // Indenting adds whitespace between tags, which linearizeXml can strip again.
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(node), new StreamResult(sw));
        return sw.toString();
    }

    public static String linearizeXml(final String xml) {
        String newSml = xml;

        // remove newlines and spaces before opening tags
        String regex = "[\\n\\s]+(\\<[^/])";
        // Only whitespace before tags not starting with "/" is removed, and this includes
        // whitespace at the end of text content. For example, "<a>\n  <b/>" becomes "<a><b/>",
        // while whitespace before "</a>" stays.
        newSml = newSml.replaceAll(regex, "$1");

        // remove whitespace after closing tags
        regex = "(\\</[a-zA-Z0-9-_\\.:]+\\>)[\\s]+";
        // Whitespace that follows a closing tag is dropped even when text comes next.
        newSml = newSml.replaceAll(regex, "$1");

        // remove whitespace after self-closing tags
        regex = "(/\\>)[\\s]+";
        // The same stripping applies after "/>".
        newSml = newSml.replaceAll(regex, "$1");

        return newSml;
    }
}
