package com.oblavel.codebeamer.text;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.parser.DefaultPluginRenderingInterceptor;
import com.calsanix.jspwiki.parser.PluginContent;
import com.oblavel.codebeamer.text.html.JTidyCleaner;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.plugins.googlemaps.Wiki2HTMLConverter;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Convert Wiki markup to plain text, strip plugin output.
 */
public class WikiToPlainTextConverter {

    // Converting wiki source to text is implemented similar to wiki-to-html conversion,
    // but use a 'dummy' plugin rendering interceptor:
    // users macros are not evaluated so they returns empty text, the plugin content is removed too.
    private static final class RemovePluginOutput extends DefaultPluginRenderingInterceptor {

        @Override
        public boolean shouldExecute(WikiContext context, PluginContent pluginContent) {
            // Plugins are never executed, so they cannot produce output or side effects during
            // text extraction.
            return false;
        }

        @Override
        public String handleException(WikiContext context, PluginContent pluginContent,
                Exception exception, String defaultErrorMessage) {
            return "";
        }

        @Override
        public String interceptNotRenderedPluginMarkup(WikiContext context,
                PluginContent pluginContent, String pluginMarkup) {
            return "";
        }

        @Override
        public String interceptRenderedPluginResult(WikiContext context,
                PluginContent pluginContent, String rendered) {
            return "";
        }
    }

    /**
     * @param markup the wiki markup to convert
     * @return {@code Pair<String, Boolean>} first is the 'text', second is true if the text
     * has the same letters and digits as the markup.
     */
    public static Pair<String, Boolean> extractTextFromWiki(String markup, HttpServletRequest request) {
        WikiContext context = new CodeBeamerWikiContext(request, null, null, null);
        context.setPluginRenderingInterceptor(new RemovePluginOutput());

        // With the interceptor in place, plugin markup, results and errors all render as empty
        // strings in this HTML.
        String html = Wiki2HTMLConverter.wiki2HTML(context, markup);
        String txt = extractTextFromHtml(html);

        // Non-alphanumeric characters are ignored. For example, "__Hello__ 1" and "Hello1" are
        // similar. Any text added or lost, such as removed plugin parameters, makes the result
        // false.
        boolean similar = checkIfSimilar(markup, txt);
        return Pair.of(txt, similar);
    }

    /**
     * Compares only the letters and digits of the two strings.
     *
     * @param original the original markup
     * @param cleaned the extracted text
     * @return true if both contain the same letters and digits in the same order
     */
    private static boolean checkIfSimilar(String original, String cleaned) {
        final String _original = keepOnlyRelevant(original);
        final String _cleaned = keepOnlyRelevant(cleaned);
        return _original.equals(_cleaned);
    }

    private static String keepOnlyRelevant(String str) {
        StringBuilder buf = new StringBuilder(str.length());
        // This checks one char at a time, so letters outside the BMP (surrogate pairs) are dropped
        // from both sides.
        for (char c : str.toCharArray()) {
            if (Character.isLetterOrDigit(c))
                buf.append(c);
        }
        return buf.toString();
    }

    /**
     * Extract pure text from HTML, return it as plain text.
     * @param html Input HTML. May be well-formed or ill-formed.
     * @return  {@code String} HTML without tags but text.
     */
    @Deprecated
    private static String extractTextFromHtml(String html) {
        // Null or whitespace-only HTML is returned as it is, so a null can flow into
        // checkIfSimilar.
        if (StringUtils.isBlank(html)) {
            return html;
        }

        Document document = new JTidyCleaner().setInputencoding("UTF-8")
        .tidyHtmlToDoc(html, Boolean.TRUE);

        StringBuilder result = new StringBuilder(html.length() + 100);
        if (document.hasChildNodes()) {
            NodeList nodeList = document.getChildNodes();
            processChildNodes(nodeList, result);
        }

        return result.toString();
    }

    /**
     * Traverse through HTML tree structure (DOM) recursively and create text while iterating.
     * The value of each node is trimmed before it is appended.
     *
     * @param nodeList the nodes to process
     * @param result the text collected so far
     */
    private static void processChildNodes(NodeList nodeList, StringBuilder result) {

        int length = nodeList.getLength();

        for (int i = 0; i < length; i++) {
            Node node = nodeList.item(i);
            // Every value is trimmed and appended without a separator, so text from adjacent
            // elements runs together. For example, "<p>a</p><p>b</p>" gives "ab".
            result.append(StringUtils.trimToEmpty(node.getNodeValue()));

            if (node.hasChildNodes()) {
                processChildNodes(node.getChildNodes(), result);
            }
        } // for each child-node
    }
}
