/*
 * Adapts an ArtifactDto to a search result item. The constructor stores the page context and
 * immediately caches the artifact's additional info and a resolved MIME type. getMetadata adds
 * project, wiki link, date, type, lock, version, size, owner and path entries to the set returned
 * by the base class, each under a MetaOrder key and some only when their data is present. The
 * reference is a link to the artifact's URL, using the highlighted name when the highlighter finds
 * matches.
 */
package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.text.NumberFormat;
import java.util.List;
import java.util.SortedSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringUtils;

public class ArtifactSearchResult extends BaseSearchResult<ArtifactDto> implements SearchResultItem {
    protected static final String EDIT_WIKI_DOCUMENT = "/proj/doc/editWikiPage.do";
    /**
     * Keys that identify which kind of metadata each SearchResultMeta entry holds.
     */
    protected enum MetaOrder {MODIFIEDAT, OWNER, PROJECT, PATH, TYPE, VERSION, LOCKEDBY, SIZE, WIKILINK }

    private PageContext context;
    private String mimeType = null;
    private ArtifactAdditionalInfoDto info;

    public ArtifactSearchResult(ArtifactDto artifact, HttpServletRequest request, PageContext context) {
        super(request, artifact);
        this.context=context;
        // This must run after context is assigned, because MIME type resolution reads the servlet
        // context.
        fillProperties();
    }

    @Override
    public List<String> getContent() {
        return getPropertyContent(getDto());
    }

    @Override
    public SortedSet<SearchResultMeta> getMetadata() {
        SortedSet<SearchResultMeta> metas = super.getMetadata();

        if (getDto().getProject() != null) {
            ProjectDto projectDto = getDto().getProject();
            metas.add(new SearchResultMeta(MetaOrder.PROJECT, "Project", buildLink(getContextPath() + projectDto.getUrlLink(), projectDto.getName()), SearchResultMeta.MetaDetailLevel.ESSENTIAL, projectDto));
        }

        // The wiki link entry is added for every artifact, with no detail level given.
        metas.add(new SearchResultMeta(MetaOrder.WIKILINK, "Wiki", getDto().getInterwikiLink(), getDto()));

        // Artifacts that were never modified show their creation date instead.
        if (getDto().getLastModifiedAt()==null) {
            metas.add(new SearchResultMeta(MetaOrder.MODIFIEDAT, "", buildFormattedDate(getDto().getCreatedAt()), SearchResultMeta.MetaDetailLevel.ESSENTIAL));
        } else {
            metas.add(new SearchResultMeta(MetaOrder.MODIFIEDAT, "", buildFormattedDate(getDto().getLastModifiedAt()), SearchResultMeta.MetaDetailLevel.ESSENTIAL));
        }

        // Artifacts for which isA(8) is true get a fixed type label. Every other artifact shows
        // the resolved MIME type, which may be null.
        if (getDto().isA(8)) {
            metas.add(new SearchResultMeta(MetaOrder.TYPE, "Type", "User Wikipage"));
        } else {
            metas.add(new SearchResultMeta(MetaOrder.TYPE, "Type", mimeType));
        }

        // The lock entry appears only when additional info exists and names a locking user. That
        // user is resolved through the EntityCache.
        if (info!=null && info.getLockedBy()!=null) {
            EntityCache cache = EntityCache.getInstance(null);
            UserDto userDto = cache.getUser(info.getLockedBy());
            metas.add(new SearchResultMeta(MetaOrder.LOCKEDBY, "Locked", getUserLink(userDto, request), SearchResultMeta.MetaDetailLevel.ADVANCED, userDto));
        }

        // Directories never get version or size entries. Files get them only when the value is
        // greater than zero.
        if (!getDto().isDirectory()) {
            if (getDto().getVersion()!=null && getDto().getVersion().intValue()>0) {
                metas.add(new SearchResultMeta(MetaOrder.VERSION, "Version", getDto().getVersion().toString(), SearchResultMeta.MetaDetailLevel.ADVANCED, info));
            }
            if (getDto().getFileSize()!=null && getDto().getFileSize().longValue()>0L) {
                // The size is grouped by the request locale, for example 1234567 becomes
                // "1,234,567 Bytes" in an English locale.
                metas.add(new SearchResultMeta(MetaOrder.SIZE, "Size", NumberFormat.getIntegerInstance(request.getLocale()).format(getDto().getFileSize()) + " Bytes", SearchResultMeta.MetaDetailLevel.ADVANCED));
            }
        }

        metas.add(new SearchResultMeta(MetaOrder.OWNER, "By",  getUserLink(getDto().getOwner(), request), SearchResultMeta.MetaDetailLevel.ESSENTIAL, getDto().getOwner()));

        // The path entry needs both a parent and a scope name; the link points at the parent's URL
        // with the scope name as its text.
        if (getDto().getParent() != null && getDto().getScopeName() != null) {
            metas.add(new SearchResultMeta(MetaOrder.PATH, "In", buildLink(getContextPath() + getDto().getParent().getUrlLink(), getDto().getScopeName()), SearchResultMeta.MetaDetailLevel.ESSENTIAL));
        }

        return metas;
    }

    @Override
    public String getReference(LuceneHighlighter highlighter) {
        // Highlight fragments are joined with no separator. An empty result falls back to the
        // plain, unhighlighted name link.
        final List<String> highlights = highlighter.getHighlights(getDto().getName(), false);
        if (!highlights.isEmpty()) {
            String highlightedText = StringUtils.join(highlights, "");
            return buildLink(getContextPath() + getDto().getUrlLink(), highlightedText, false);
        } else {
            return getReference();
        }
    }

    @Override
    public String getReference() {
        return buildLink(getContextPath() + getDto().getUrlLink(), getDto().getName());
    }


    private void fillProperties() {
        this.info = getDto().getAdditionalInfo();

        // A non-blank MIME type on the DTO wins. Wiki pages are looked up under ".wki", and other
        // artifacts by their lower-cased name, so "Spec.PDF" is looked up as "spec.pdf".
        if (StringUtils.isNotBlank(getDto().getMimeType())) {
            this.mimeType = getDto().getMimeType();
        } else {
            if (getDto().isWikiPage()) {
                this.mimeType= context.getServletContext().getMimeType(".wki");
            } else {
                this.mimeType=context.getServletContext().getMimeType(getDto().getName().toLowerCase());
            }
        }
    }

    protected boolean isReport(ArtifactDto item) {
        // A null type id counts as not matching, as it also does in isWikiPage.
        return item.getTypeId() != null && 5 == item.getTypeId().intValue();
    }

    protected boolean isWikiPage(ArtifactDto item) {
        return (item.getTypeId() != null) && (6 == item.getTypeId().intValue() || 7 == item.getTypeId().intValue() || 8 == item.getTypeId().intValue());
    }

    protected String getMimeType() {
        return mimeType;
    }

    protected ArtifactAdditionalInfoDto getInfo() {
        return info;
    }

    protected HttpServletRequest getRequest() {
        return this.request;
    }

    protected String getDocumentContent() {
        return null;
    }

    @Override
    protected String getReferencePropertyValue() {
        return getDto().getName();
    }
}
