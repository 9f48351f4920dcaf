/*
 * Renders wiki-markup field values as single-line XHTML for report output. support accepts only
 * type 10, and only when the parameter map holds request, project, item and user entries. format
 * uses exactly those entries to build an export-mode CodeBeamerWikiContext, runs the injected
 * WikiMarkupProcessor, and then re-serializes the body with Jsoup. format casts the four entries
 * and the value without checks, so it relies on support having returned true for the same map.
 */
package com.oblavel.codebeamer.controller.reportablerest.format;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;
import org.springframework.beans.factory.annotation.Autowired;

public class WikiTextTypeFormatter implements CodeBeamerTypeFormatter {

    @Autowired
    private WikiMarkupProcessor wikiMarkupProcessor;

    @Override
    public boolean support(int type, Map<String, Object> params) {
        boolean result = false;

        // 10 is the wiki text field type
        if (10 == type && params.containsKey("request")
            && params.containsKey("project") && params.containsKey("item") && params.containsKey("user")) {
            result = true;
        }

        return result;
    }

    @Override
    public String format(Object value, Map<String, Object> params) {
        String result = "";

        CodeBeamerWikiContext context = new CodeBeamerWikiContext((HttpServletRequest)params.get("request"), (ProjectDto) params.get("project"),
            (IdentifiableDto) params.get("item"), (UserDto) params.get("user"));
        context.setRenderEmoticons(true);
        context.setUseExternalLinks(false);
        context.setExportMode(true);
        context.setRenderChartsAsImage(true);
        context.setWrapWikiRenderToMarkerClass(false);
        context.setRenderForWysiwyg(false);
        context.setAllowTrimmingWikiBeforeRendering(true);
        context.setCleanupHtml(true);

        result = wikiMarkupProcessor.transformToHtml((String)value, "W", false, false, context, true);
        // Reparsing the processor output as a body fragment and printing it in XML syntax with
        // xhtml escaping and UTF-8 yields well-formed markup, with void elements written closed.
        Document document = Jsoup.parseBodyFragment(result);
        document.outputSettings().escapeMode(Entities.EscapeMode.xhtml);
        document.outputSettings().syntax(Document.OutputSettings.Syntax.xml);
        document.outputSettings().charset("UTF-8");
        result = document.body().html();
        // Removing both CR and LF leaves the whole fragment on a single line.
        result = result.replace("\n", "").replace("\r", "");

        return result;
    }
}
