/*
 * Search result for a label: its content is the escaped display name, and its reference links to
 * the labeled-content page with the label id as the "labelId" parameter, highlighted where the
 * name matches. Metadata adds the creation date and creator as ESSENTIAL entries. When entities
 * carrying the label are found for the current user, it also adds their count and one ADVANCED
 * entry for each entity. Metadata keys are MetaOrder ordinals, and the entity entries take the
 * successive keys that follow ENTITYCOUNT.
 */
package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.persistence.dto.EntityLabelDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.highlight.Highlighter;

/**
 * {@link SearchResultItem} for {@link LabelDto}.
 *
 */
public class LabelSearchResult extends BaseSearchResult implements SearchResultItem {

	/**
	 * Ordinals serve as metadata map keys, so reordering the constants changes the keys.
	 */
	protected enum MetaOrder {
		CREATEDAT, CREATEDBY, ENTITYCOUNT;
	}

	/**
	 * Appended to the request's context path to form the link target.
	 */
	protected static final String LABEL_URL = "/proj/label/displayLabeledContent.do";

	private LabelDto label;
	private HttpServletRequest request;

	private EntityLabelManager entityLabelManager = EntityLabelManager.getInstance();

	public LabelSearchResult(LabelDto label, HttpServletRequest request, PageContext context) {
		super(request);
		this.label = label;
		this.request = request;
	}

	@Override
	public List<String> getContent() {
		List<String> contentFields = new LinkedList<String>();
		contentFields.add(label.getEscapedDisplayName());
		return contentFields;
	}

	@Override
	public Map<Integer, SearchResultMeta> getMetadata() {
		Map<Integer, SearchResultMeta> metas = super.getMetadata();

		// The labeled entities are looked up again on every call, with the current user passed to
		// the manager.
		List<EntityLabelDto> entities = entityLabelManager.findAndResolveEntitiesByLabel(getUser(), label.getId());

		metas.put(MetaOrder.CREATEDAT.ordinal(),
				new SearchResultMeta("", buildFormattedDate(label.getCreatedAt()), SearchResultMeta.MetaDetailLevel.ESSENTIAL));
		metas.put(MetaOrder.CREATEDBY.ordinal(),
				new SearchResultMeta("By", getUserLink(label.getCreatedBy(), request), SearchResultMeta.MetaDetailLevel.ESSENTIAL));
		if (entities != null && !entities.isEmpty()){
			// With three entities, "(3)" is stored under key 2 and the entities under keys 3, 4
			// and 5.
			metas.put(MetaOrder.ENTITYCOUNT.ordinal(), new SearchResultMeta("", "("+String.valueOf(entities.size())+")", SearchResultMeta.MetaDetailLevel.ESSENTIAL));
			// the labeled entities follow the entity count
			int count = MetaOrder.ENTITYCOUNT.ordinal()+1;
			for (EntityLabelDto entity : entities){
				StringBuilder value = new StringBuilder();
				value.append(entity.getInterwikiLink());
				// The interwiki link becomes the entry title and the short description, with a
				// trailing newline, the value; at ADVANCED level these are not rendered by the
				// flat-text tag.
				metas.put(count++, new SearchResultMeta(value.toString(), entity.getShortDescription()+"\n", SearchResultMeta.MetaDetailLevel.ADVANCED));
			}
		}
		return metas;
	}

	@Override
	public String getReference(Highlighter highlighter) {

		final List<String> highlights = AbstractSearchResultItemTag.getHighlights(label.getEscapedDisplayName(),
				highlighter);

		Map<String, String> params = new HashMap<String, String>();
		params.put("labelId", String.valueOf(label.getId()));
		// The highlighted fragments are joined with no separator; when the name yields no
		// fragments, the plain escaped name is used as link text.
		if (!highlights.isEmpty()) {
			final String highlightedText = StringUtils.join(highlights, "");
			return buildLink(getContextPath() + LABEL_URL, params, highlightedText);
		}

		return buildLink(getContextPath() + LABEL_URL, params, label.getEscapedDisplayName());
	}

	@Override
	public String getReference() {
		// Same link as the highlighted variant, always with the plain escaped name as text.
		Map<String, String> params = new HashMap<String, String>();
		params.put("labelId", String.valueOf(label.getId()));
		return buildLink(getContextPath() + LABEL_URL, params, label.getEscapedDisplayName());
	}

	@Override
	public String getIcon() {
		// The label's icon path is prefixed with the context path.
		return getContextPath() + label.getIconUrl();
	}

	@Override
	protected String getReferencePropertyValue() {

		return label.getEscapedDisplayName();
	}

}
