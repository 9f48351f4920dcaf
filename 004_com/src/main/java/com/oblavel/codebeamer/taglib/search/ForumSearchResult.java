/*
 * Presents a forum post as a search result. Content comes from the post's properties, and the
 * reference links the post's name. getMetadata adds project, topic, date, submitter, wiki link and
 * attachment details to the entries from the base class.
 */
package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.taglib.search.SearchResultMeta.MetaDetailLevel;

import java.util.List;
import java.util.SortedSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class ForumSearchResult extends BaseSearchResult<ForumPostDto> implements SearchResultItem {

	protected enum MetaOrder {
		CREATEDAT, SUBMITTER, TOPIC, PROJECT, ATTACHMENT, TYPE, WIKILINK;
	}

	public ForumSearchResult(ForumPostDto forumPost, HttpServletRequest request, PageContext pageContext) {
		// The page context is neither passed to the base class nor kept.
		super(request, forumPost);
	}

	public List<String> getContent() {
		return getPropertyContent(getDto());
	}

	public String getIcon() {
		return getContextPath() + getDto().getIconUrl();
	}

	@Override
	public SortedSet<SearchResultMeta> getMetadata() {
		SortedSet<SearchResultMeta> metas = super.getMetadata();
		// The wiki link and topic entries use constructors without a detail level, so their level
		// is whatever SearchResultMeta defaults to. Project, date and submitter are set to
		// ESSENTIAL, which the flat tag shows inline.
		metas.add(new SearchResultMeta(MetaOrder.WIKILINK, "Wiki", getDto().getInterwikiLink(), getDto()));
		// Every post is expected to have a project. The link is built from the context path plus
		// the project's own URL.
		ProjectDto project = getDto().getProject();
		metas.add(new SearchResultMeta(MetaOrder.PROJECT, "Project", buildLink(getContextPath() + project.getUrlLink(), project.getName()), MetaDetailLevel.ESSENTIAL, project));
		String topic = StringUtils.trimToNull(getDto().getSubject());
		// trimToNull turns a blank or whitespace-only subject into null before escaping, so the
		// topic value is null rather than whitespace.
		metas.add(new SearchResultMeta(MetaOrder.TOPIC, "Topic", StringEscapeUtils.escapeHtml(topic)));
		// An empty title makes the flat tag write the date alone, with no "title: " prefix.
		metas.add(new SearchResultMeta(MetaOrder.CREATEDAT, "", buildFormattedDate(getDto().getSubmittedAt()), MetaDetailLevel.ESSENTIAL));
		metas.add(new SearchResultMeta(MetaOrder.SUBMITTER, "By", getUserLink(getDto().getSubmitter(), request), MetaDetailLevel.ESSENTIAL));
		// The attachment name and MIME type are added only for posts that have an attachment, both
		// at ADVANCED level.
		if ((getDto().getAttachmentFileName() != null)) {
			metas.add(new SearchResultMeta(MetaOrder.ATTACHMENT, "Attachment", StringEscapeUtils.escapeHtml(getDto().getAttachmentFileName()), MetaDetailLevel.ADVANCED));
			metas.add(new SearchResultMeta(MetaOrder.TYPE, "Type", StringEscapeUtils.escapeHtml(getDto().getAttachmentMimeType()), MetaDetailLevel.ADVANCED));
		}
		return metas;
	}

	@Override
	public String getReference(LuceneHighlighter highlighter) {
		return getReference(getDto(), getDto().getName(), highlighter);
	}

	@Override
	public String getReference() {
		return getReference(getDto(), getDto().getName());
	}

	@Override
	protected String getReferencePropertyValue() {
		return getDto().getName();
	}

}
