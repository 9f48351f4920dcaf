/*
 * Turns one forum post into a search result item, taking its content, icon, reference text and
 * metadata from the wrapped post. The request supplies the context path and the submitter link.
 * Metadata starts from the base class map and adds entries keyed by the ordinals of MetaOrder, so
 * the enum's declaration order fixes each entry's slot. The attachment rows are added only when
 * the post has an attachment file name.
 */
package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.highlight.Highlighter;

public class ForumSearchResult extends BaseSearchResult implements SearchResultItem {

	/**
	 * The ordinals are used as map keys, so reordering these constants moves entries. Any base
	 * entry that shares an ordinal is replaced by put.
	 */
	protected enum MetaOrder {
		CREATEDAT, SUBMITTER, TOPIC, PROJECT, ATTACHMENT, TYPE, WIKILINK;
	}

	private ForumPostDto forumPost;

	private HttpServletRequest request;

	public ForumSearchResult(ForumPostDto forumPost, HttpServletRequest request, PageContext context) {
		super(request);
		this.forumPost = forumPost;
		this.request = request;
	}

	@Override
	public List<String> getContent() {
		return getPropertyContent(forumPost);
	}

	@Override
	public String getIcon() {
		return getContextPath() + forumPost.getIconUrl();
	}

	@Override
	public Map<Integer, SearchResultMeta> getMetadata() {
		Map<Integer, SearchResultMeta> metas = super.getMetadata();
		metas.put(new Integer(MetaOrder.WIKILINK.ordinal()), new SearchResultMeta("Wiki", forumPost
				.getInterwikiLink(), forumPost));
		
		ProjectDto project = forumPost.getProject();
		
		// The project name is HTML-escaped before it is wrapped in a link to the project URL under
		// the context path. The project is dereferenced directly, so the post must have one.
		metas.put(new Integer(MetaOrder.PROJECT.ordinal()), new SearchResultMeta("Project", buildLink(getContextPath()
				+ project.getUrlLink(), StringEscapeUtils.escapeHtml(project.getName())), SearchResultMeta.MetaDetailLevel.ESSENTIAL, project));
		// trimToNull turns a blank or whitespace-only subject into null, so Topic never gets an
		// empty string.
		String topic = StringUtils.trimToNull(forumPost.getSubject());
		metas.put(new Integer(MetaOrder.TOPIC.ordinal()), new SearchResultMeta("Topic", topic));
		
		metas.put(new Integer(MetaOrder.CREATEDAT.ordinal()), new SearchResultMeta("", buildFormattedDate(forumPost
				.getSubmittedAt()), SearchResultMeta.MetaDetailLevel.ESSENTIAL));
		metas.put(new Integer(MetaOrder.SUBMITTER.ordinal()), new SearchResultMeta("By", getUserLink(forumPost
				.getSubmitter(), request), SearchResultMeta.MetaDetailLevel.ESSENTIAL));
		
		if (forumPost.getAttachmentFileName() != null) {
			metas.put(new Integer(MetaOrder.ATTACHMENT.ordinal()), new SearchResultMeta("Attachment",
					forumPost.getAttachmentFileName(), SearchResultMeta.MetaDetailLevel.ADVANCED));
			// Type is added under the same file-name check, so a MIME type without a file name is
			// never shown.
			metas.put(new Integer(MetaOrder.TYPE.ordinal()), new SearchResultMeta("Type", forumPost
					.getAttachmentMimeType(), SearchResultMeta.MetaDetailLevel.ADVANCED));
		}

		return metas;
	}

	@Override
	public String getReference(Highlighter highlighter) {
		return getReference(forumPost, forumPost.getName(), highlighter);
	}

	@Override
	public String getReference() {
		return getReference(forumPost, forumPost.getName());
	}

	@Override
	protected String getReferencePropertyValue() {
		return forumPost.getName();
	}
}
