/*
 * Label that shows the HTML of the wiki page held by a model, refreshed on each render in
 * onBeforeRender. When content is shown, the page is looked up again for the current user, its
 * markup is downloaded and it is turned into HTML. The result is stored in wikiDetailsHTML and
 * tagged with the page id in loadedContentId, so a repeat render of the same id reuses it while
 * caching is on. The output is not escaped, so the label emits raw HTML.
 */
package com.oblavel.codebeamer.wicket.pages.wikistructurebrowser;

import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.wicket.CBWicketApplication;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.apache.wicket.util.string.Strings;

/**
 * Label that loads a wiki page and renders its content as HTML
 */
public class WikiRenderingLabel extends Label {
	private static final Logger logger = Logger.getLogger(WikiRenderingLabel.class);

	@SpringBean
    private WikiPageManager wikiPageManager;

    @SpringBean
    private WikiMarkupProcessor wikiMarkupProcessor;

	private IModel<WikiPageDto> wikiPageModel;
	/**
	 * Serves both as the label's default model and as the cache of the last produced HTML.
	 */
	private Model<String> wikiDetailsHTML = new Model<String>("");
	private boolean showContent = true;
	/**
	 * Returned when there is no page, the page has no id, or the lookup finds nothing.
	 */
	private String emptyMarkup = "";
	private boolean cacheContent = true;
	/**
	 * Id of the page whose output sits in wikiDetailsHTML. Null means nothing is cached.
	 */
	private Integer loadedContentId = null;

	public WikiRenderingLabel(String id, IModel<WikiPageDto> wikiPageModel) {
		super(id);
		setDefaultModel(wikiDetailsHTML);
		this.wikiPageModel = wikiPageModel;
		setOutputMarkupId(true);
		// The model holds HTML markup, so escaping must be off for it to render as markup.
		setEscapeModelStrings(false);
	}

	private WikiPageDto getWikiPage() {
		return wikiPageModel.getObject();
	}

	@Override
	protected void onBeforeRender() {
		WikiPageDto wikiPage = getWikiPage();
		if (isShowContent()) {
			String html = renderWikiToHTML(wikiPage);
			wikiDetailsHTML.setObject(html);
			setDefaultModel(wikiDetailsHTML);
		} else {
			// Hiding swaps in an empty model but leaves the cache untouched, so showing the
			// content again can reuse it.
			setDefaultModel(Model.of(""));
		}
		super.onBeforeRender();
	}

	public String getEmptyMarkup() {
		return emptyMarkup;
	}

	public void setEmptyMarkup(String emptyMarkup) {
		this.emptyMarkup = emptyMarkup;
	}

	private String renderWikiToHTML(WikiPageDto wikiPage) {
		if (wikiPage == null || wikiPage.getId() == null) {
			loadedContentId = null;
			return emptyMarkup;
		}

		// It counts as a cache hit only for the same id with caching on. For example, rendering
		// page 7 twice reuses the stored HTML, while switching to page 8 renders again.
		boolean isCached = (loadedContentId != null && loadedContentId.equals(wikiPage.getId()));
		if (cacheContent && isCached) {
			return wikiDetailsHTML.getObject();
		}
		// The id is set before loading, so if the lookup returns null or throws, the empty markup
		// or error HTML that onBeforeRender stores is served from the cache for the same id on the
		// next render.
		loadedContentId = wikiPage.getId();

		logger.info("Rendering wiki page:" + wikiPage);
		try {
			CBWicketApplication app = CBWicketApplication.get();
			HttpServletRequest request = app.getHTTPServletRequest();
			UserDto user = app.getUser();
			WikiPageDto item = wikiPageManager.findById(user, wikiPage.getId());
			if (item == null) {
				return emptyMarkup;
			}
			String content = wikiPageManager.download(user, item, new ActionData(request));

		    String html = wikiMarkupProcessor.transformToHtml(request, content, "W", true, item.getProject(), user);
			return html;

		} catch (Exception ex) {
			logger.info("Can not render wiki page content for " + wikiPage, ex);
			// The page name and exception message are escaped before going into this unescaped
			// label.
			return "<div class='error'>Can not render Wiki page content for <b>" + Strings.escapeMarkup(wikiPage.getName()) + "</b>, because " + Strings.escapeMarkup(ex.getMessage()) + "</div>";
		}
	}

	public boolean isShowContent() {
		return showContent;
	}

	public void setShowContent(boolean showContent) {
		this.showContent = showContent;
	}

	public boolean isCacheContent() {
		return cacheContent;
	}

	public void setCacheContent(boolean cacheContent) {
		this.cacheContent = cacheContent;
		// Turning caching off also drops the stored HTML and id.
		if (!cacheContent) {
			clearCachedContent();
		}
	}

	public void clearCachedContent() {
		loadedContentId = null;
		wikiDetailsHTML.setObject("");
	}

	/**
	 * Also true after an attempt that produced empty markup or an error, because loadedContentId
	 * is set before loading.
	 */
	public boolean hasContent() {
		return loadedContentId != null;
	}
}
