/*
 * Renders the content of one document revision inside a JSP page, either as HTML from the wiki
 * markup processor or as raw text stored in a page attribute. The artifact manager and markup
 * processor are fetched from the web application context on each call. The revision is looked up
 * for the viewing user and must be readable and a file before its content is read. Rendering runs
 * inside a baseline page context that is pushed before the transformation and popped after it.
 * init resets the attributes at construction, after each rendering and on release.
 */
package com.oblavel.codebeamer.taglib;

import com.calsanix.jspwiki.providers.ProviderUtils;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.tags.RequestContextAwareTag;

public class WikiPage extends RequestContextAwareTag {

    private static final Logger log = Logger.getLogger(WikiPage.class);

    private Integer docId = null;
    private Integer revision = null;
    private String var = null;
    private String format = null;

    public WikiPage() {
        init();
    }


    @Override
    protected int doStartTagInternal() throws Exception {
        WebApplicationContext ctx = getRequestContext().getWebApplicationContext();

        ArtifactManager artifactManager = (ArtifactManager)ctx.getBean("artifactManager");
        WikiMarkupProcessor wikiMarkupProcessor = (WikiMarkupProcessor)ctx.getBean("wikiMarkupProcessor");

        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        final UserDto user = ControllerUtils.getCurrentUser(request);

        // A null revision from setRevision is passed through unchanged, leaving its meaning to
        // findRevision.
        final ArtifactRevision<ArtifactDto> subject = artifactManager.findRevision(user, docId, revision);

        final ArtifactDto artifact = subject != null ? subject.getDto() : null;
        // A missing revision and an unreadable one both end in the authorization warning below.
        if (artifact != null && artifact.isReadable()) {
            if (!artifact.isFile()) {
                log.warn("Document with id: " + docId + " is not a file (has type: " + artifact.getTypeId() + "), content will not be fetched");
            } else {
                // Files that are not wiki pages are still rendered as wiki markup, only with a
                // warning.
                if (!artifact.isWikiPage()) {
                    log.warn("Document with id: " + docId + " is not a wiki document (has type: " + artifact.getTypeId() + ") but will be rendered");
                }

                try {
                    String content;

                    boolean notification = Boolean.TRUE.toString().equals(request.getParameter("notification"));
                    // Only a notification request parameter equal to "true" records the content
                    // access with request data. Any other value reads the content via
                    // ArtifactManager.SILENTLY.
                    ActionData actionData = notification ? new ActionData(request) : ArtifactManager.SILENTLY;
                    BinaryStreamDto file = artifactManager.getContent(user, subject, actionData);
                    if (file != null) {
                        content = Common.readFileToString(file.getInputStream(), "UTF-8");
                    } else {
                        // if there is no content
                        content = "";
                    }

                    // With var set, the unrendered content goes into a page-scope attribute and no
                    // HTML is written.
                    if (var != null) {
                        pageContext.setAttribute(var, content);
                    } else {
                        WikiPageDto wikiPage;
                        if (artifact instanceof WikiPageDto) {
                            wikiPage = (WikiPageDto) artifact;
                        } else {
                            wikiPage = new WikiPageDto(artifact);
                        }

                        Directory baseline = subject.getBaseline();
                        // When the revision has no baseline but has a version, the first baseline
                        // containing this revision is used. If none is found, baseline stays null.
                        if (baseline == null && subject.getVersion() != null) {
                            List<ArtifactDto> baselines =
                            		artifactManager.getArtifactDao().findBaselinesContainingArtifactRevision(user, subject);

                            if (baselines != null && baselines.size() > 0) {
                                baseline = artifactManager.getArtifactDao().getBaseline(baselines.get(0).getId());
                            }
                        }
                        
                        // render in the context of the baseline the revision belongs to
                        ProviderUtils.pushPageContext(baseline);
                        try {
                            // An empty or null format falls back to "W", the same default that
                            // init sets.
                            String formattedText = wikiMarkupProcessor.transformToHtml(request, content, StringUtils.defaultIfEmpty(format, "W"), false, wikiPage, user);

                            pageContext.getOut().write(formattedText);
                        } finally {
                            // Popping in finally keeps the pushed context balanced even if the
                            // transformation or the write throws.
                            ProviderUtils.popPageContext(baseline);
                        }
                    }                
                } catch (Throwable ex) {
                    // Throwable is caught, so any failure while reading or rendering is only
                    // logged and the page continues without this content.
                    log.error("Rendering " + artifact + " failed", ex);                    
                }
            }
        } else {
            log.warn(user + " is not authorized to access document with id: " + docId);
        }

        // Resets the attributes so the next use of a reused instance starts from the defaults.
        init();

        return SKIP_BODY;
    }

    @Override
    public void release() {
        super.release();
        init();
    }

    private void init() {
        docId = null;
        format = "W";
        var = null;
        revision = null;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // setters called from JSP page
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public void setDoc_id(Integer value) {
        this.docId = value;
    }

    public void setFormat(String value) {
        this.format = value;
    }

    public void setRevision(Integer value) {
        // Zero or negative revisions, such as 0 or -1, are stored as null.
        this.revision = value != null && value.intValue() > 0 ? value : null;
    }

    public void setVar(String value) {
        this.var = value;
    }
}
