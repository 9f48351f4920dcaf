/*
 * Exports wiki pages to DOCX, getting each page's content from the injected WikiPageManager as the
 * current user, with action data taken from the request.
 */
package com.oblavel.codebeamer.servlet.office;

import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class helps in exporting some wiki pages in Docx format.
 * 
 *
 */
public class SimpleWikiToDocxExporter extends AbstractOfficeEditRoundtripExporter<WikiPageDto> {

    /**
     * Set by Spring autowiring, not by the constructor, so it is null until the bean has been
     * wired.
     */
    @Autowired
    private WikiPageManager wikiPageManager;

    public SimpleWikiToDocxExporter(HttpServletRequest request, VelocityContext velocityContext) {
        super(request, velocityContext);
    }
    
    @Override
    protected String loadContent(WikiPageDto input) {
        // Uses the inherited user (set through setUser) and a new ActionData built from the
        // current request for every page.
        String pageContent = wikiPageManager.download(user, input,new ActionData(request));
        return pageContent;
    }

}
