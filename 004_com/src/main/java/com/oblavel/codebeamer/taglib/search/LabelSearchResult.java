/*
 * Presents a label as a search result. The content and the reference text are the escaped display
 * name, and the reference links to the page listing content tagged with the label. getMetadata
 * adds creation date, creator, a tagged-entity count and one ADVANCED entry per tagged entity.
 * Each getMetadata call fetches the entity list again for the current user.
 */
package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.persistence.dto.EntityLabelDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.taglib.search.SearchResultMeta.MetaDetailLevel;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringUtils;

/**
 * Representation of an {@link LabelDto} object as search result item.
 */
public class LabelSearchResult extends BaseSearchResult<LabelDto> implements SearchResultItem {

	/**
	 * Handle to the manager singleton, used only in getMetadata.
	 */
	private EntityLabelManager entityLabelManager = EntityLabelManager.getInstance();

	/**
	 * Metadata order
	 */
	protected enum MetaOrder {
		CREATEDAT, CREATEDBY, ENTITYCOUNT;
	}

	// url of the page listing the content tagged with the label
	protected static final String LABEL_URL = "/proj/label/displayLabeledContent.do";

	public LabelSearchResult(LabelDto label, HttpServletRequest request, PageContext pageContext) {
		super(request,label);
	}

	@Override
	public List<String> getContent() {
		List<String> contentFields = new LinkedList<String>();
		contentFields.add(getDto().getEscapedDisplayName());
		return contentFields;
	}

	@Override
	public SortedSet<SearchResultMeta> getMetadata() {
		SortedSet<SearchResultMeta> metas = super.getMetadata();
		// The lookup is made for the current user, so the count and the entries cover only what
		// the manager returns for that user.
		List<EntityLabelDto> entities = entityLabelManager.findAndResolveEntitiesByLabel(getUser(), getDto().getId());
		metas.add(new SearchResultMeta(MetaOrder.CREATEDAT, "",buildFormattedDate(getDto().getCreatedAt()), MetaDetailLevel.ESSENTIAL));
		metas.add(new SearchResultMeta(MetaOrder.CREATEDBY, "By", getUserLink(getDto().getCreatedBy(), request), MetaDetailLevel.ESSENTIAL));
		if ((entities != null) && (! entities.isEmpty())) {
			// Added only when at least one entity is found. For example, three tagged entities
			// show as "(3)".
			metas.add(new SearchResultMeta(MetaOrder.CREATEDBY, "", "(" + entities.size() + ")", MetaDetailLevel.ESSENTIAL));
			// Per-entity entries are numbered from one past ENTITYCOUNT's ordinal. ENTITYCOUNT is
			// ordinal 2, so the entries get 3, 4, 5 and so on, each distinct and above every
			// MetaOrder constant.
			int count = MetaOrder.ENTITYCOUNT.ordinal()+1;
			for (EntityLabelDto entity : entities) {
				StringBuilder value = new StringBuilder();
				value.append(entity.getInterwikiLink());
				// The entity's interwiki link becomes the entry title and its short description
				// the value. No MetaOrder key is given, so the order comes from the explicit
				// ordinal set next.
				SearchResultMeta meta = new SearchResultMeta(null, value.toString(), entity.getShortDescription()+"\n", MetaDetailLevel.ADVANCED);
				meta.setOrdinal(count++);
				metas.add(meta);
			}
		}
		return metas;
	}

	/**
	 * {@inheritDoc} The reference returned:
	 * <pre>ContextPath/proj/label/displayLabeledContent.do?labelId=LabelId</pre>
	 */
	@Override
	public String getReference(LuceneHighlighter highlighter) {
		// Without fragments, the whole name comes back as one piece. An empty list, as returned
		// when highlighting throws, falls back to the plain escaped name.
		List<String> highlights = highlighter.getHighlights(getDto().getEscapedDisplayName(),false);
		Map<String,String> params = new HashMap<String,String>();
		params.put("labelId", String.valueOf(getDto().getId()));
		if (!highlights.isEmpty()) {
			// Joined with no separator, because without fragments the list holds the text as a
			// single piece.
			String highlightedText = StringUtils.join(highlights, "");
			return buildLink(getContextPath() +LABEL_URL, params ,highlightedText, false);
		}else {
			return buildLink(getContextPath() + LABEL_URL, params, getDto().getEscapedDisplayName(), false);
		}
	}

	/**
	 * {@inheritDoc}  The reference returned:
	 * <pre>ContextPath/proj/label/displayLabeledContent.do?labelId=LabelId</pre>
	 */
	@Override
	public String getReference() {
		Map<String,String> params = new HashMap<String,String>();
		params.put("labelId", String.valueOf(getDto().getId()));
		return buildLink(getContextPath()+LABEL_URL,params,getDto().getEscapedDisplayName(),false);
	}

	@Override
	public String getIcon() {
		return getContextPath() + getDto().getIconUrl();
	}

	@Override
	protected String getReferencePropertyValue() {
		return getDto().getEscapedDisplayName();
	}

}
