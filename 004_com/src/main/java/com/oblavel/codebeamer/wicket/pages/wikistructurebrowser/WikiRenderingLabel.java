package com.oblavel.codebeamer.wicket.pages.wikistructurebrowser;

import com.calsanix.jspwiki.providers.ProviderUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.wicket.CBWicketApplication;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.spring.injection.annot.SpringBean;

/**
 * Label that renders a wiki page revision to HTML, unescaped, and keeps the result for that page
 * id so later renders skip the wiki transformation.
 */
public class WikiRenderingLabel extends Label  {
    private static final Logger logger = Logger.getLogger(WikiRenderingLabel.class);


    @SpringBean
    private WikiPageManager wikiPageManager;

    @SpringBean
    private WikiMarkupProcessor wikiMarkupProcessor;

    /** Reference to the Wiki page which content will be rendered.
     */
    private IModel<VersionReferenceDto<WikiPageDto>> wikiPageModel;
    // the rendered HTML, used as the label's model
    private Model<String> wikiDetailsHTML = new Model("");

    private boolean showContent = true;
    private String emptyMarkup = "";
    // Cache the HTML Markup of the Wiki view.
    private boolean cacheContent = true;
    /**
     * Id of the page whose HTML sits in wikiDetailsHTML; null means nothing is loaded.
     */
    private Integer loadedContentId = null;



    public WikiRenderingLabel(String id, final IModel<VersionReferenceDto<WikiPageDto>> wikiPageModel) {
        super(id);
        // The label's model is the HTML holder, not the page reference; the page reference is read
        // separately on each render.
        super.setDefaultModel(wikiDetailsHTML);
        this.wikiPageModel = wikiPageModel;
        setOutputMarkupId(true);
        // Output is rendered HTML, so escaping would show the markup as text; names and exception
        // messages in the error text are escaped instead.
        setEscapeModelStrings(false);
    }

    private VersionReferenceDto<WikiPageDto> getWikiPage() {
        return wikiPageModel.getObject();
    }



    /**
     * Renders before each display so a page chosen by an AJAX click is shown on the next refresh
     * of this component.
     */
    @Override
    protected void onBeforeRender() {
        VersionReferenceDto<WikiPageDto> wikiPage = getWikiPage();
        if (isShowContent()) {
            String html = renderWikiToHTML(wikiPage);
            wikiDetailsHTML.setObject(html);
            super.setDefaultModel(wikiDetailsHTML);
        } else {
            // clear the old model to reduce session size.
            super.setDefaultModel(Model.of(""));
        }
        super.onBeforeRender();
    }



    public String getEmptyMarkup() {
        return emptyMarkup;
    }

    public void setEmptyMarkup(String emptyMarkup) {
        this.emptyMarkup = emptyMarkup;
    }

    /**
     * Returns emptyMarkup for a missing page reference or revision, and an error div instead of
     * throwing if rendering fails.
     */
    private String renderWikiToHTML(VersionReferenceDto<WikiPageDto> pageRef) {
        if (pageRef == null || pageRef.getId() == null) {
            loadedContentId = null;
            return emptyMarkup;
        }

        // if content is cached, and we have a wiki page loaded, return the content of that page
        boolean isCached = loadedContentId != null && loadedContentId.equals(pageRef.getId());
        if (cacheContent && isCached){
            return wikiDetailsHTML.getObject();
        }
        // Set before rendering, so a failed render still marks the page as loaded and the error
        // div is then served from cache.
        loadedContentId = pageRef.getId();

        logger.info("Rendering wiki page:" + pageRef);

        try {
            CBWicketApplication app = CBWicketApplication.get();
            HttpServletRequest request = app.getHttpServletRequest();
            UserDto user = app.getUser();

            ArtifactRevision<WikiPageDto> wikiPage = wikiPageManager.findRevision(user, pageRef.getId(), pageRef.getVersion());
            if (wikiPage == null || wikiPage.getDto() == null) {
                return emptyMarkup;
            }
            String content = wikiPageManager.download(user, wikiPage, ArtifactManager.SILENTLY);
            try {
                // The baseline must be in place while the markup is transformed, and is cleared
                // even when the transformation throws.
                ProviderUtils.pushPageContext(wikiPage.getBaseline());
                return wikiMarkupProcessor.transformToHtml(request, content, "W", true, wikiPage.getDto(), user);
            } finally {
                // remove the page context, the thread may be reused
                ProviderUtils.popPageContext(wikiPage.getBaseline());
            }
        } catch (Exception ex) {
            logger.info("Can not render wiki page content for " + pageRef, ex);
            SimpleMessageResolver simpleMessageResolver = CBWicketApplication.get().getSimpleMessageResolver();
            String message = simpleMessageResolver.getMessage("wiki.WikiRenderingLabel.can.not.render.page.content",
                    StringEscapeUtils.escapeHtml(pageRef.getDto()!=null ? pageRef.getDto().getName() : pageRef.toString()),
                    StringEscapeUtils.escapeHtml(ex.getMessage()));
            return String.format("<div class='error'>%s</div>", message);
        }
    }

    /**
     * showContent - indicates whether to show the actual content or not.
     * By default we do offer the content.
     */
    public boolean isShowContent() {
        return showContent;
    }

    public void setShowContent(boolean showContent) {
        this.showContent = showContent;
    }



    /**
     * cacheContent - Generate and keep the content upon rendering.
     * The value is in effect only when showing content.
     */
    public boolean isCacheContent() {
        return cacheContent;
    }

    /**
     * cacheContent - Generate and keep the content upon rendering.
     * If we set the value false then the cached content will be flushed
     */
    public void setCacheContent(boolean cacheContent) {
        // Turning caching off also drops the stored HTML, so the next render starts fresh.
        this.cacheContent = cacheContent;
        if (!cacheContent) {
            clearCachedContent();
        }
    }

    /**
     * Clear the cached content and mark that no wiki page is loaded.
     */
    public void clearCachedContent() {
        this.loadedContentId = null;
        wikiDetailsHTML.setObject("");
    }

    /**
     * hasContent - Decides if a wiki page content was loaded or not.
     */
    public boolean hasContent() {
        return loadedContentId != null;
    }
}
