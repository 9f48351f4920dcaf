/*
 * Contract for turning a dashboard wiki page into an exported string for the current request and
 * wiki context.
 */
package com.oblavel.codebeamer.controller.support.dashboard.export;

import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

import javax.servlet.http.HttpServletRequest;

public interface DashboardExporter {

	String export(HttpServletRequest request, WikiPageDto dashboard, CodeBeamerWikiContext wikiContext);
}
