/*
 * Wraps a label as a search result. Its content is the escaped display name, and its reference
 * links to the labelled-content page keyed by the label id. Each getMetadata call queries the
 * label manager for the current user's entities carrying the label. From these it adds a creation
 * date, a creator link, a count of labelled entities and one advanced entry per entity.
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
 * Label search result
 *
 */
public class LabelSearchResult extends BaseSearchResult<LabelDto> implements SearchResultItem {
	protected static final String LABEL_URL = "/proj/label/displayLabeledContent.do";
	protected enum MetaOrder { CREATEDAT, CREATEDBY, ENTITYCOUNT };
	
	private EntityLabelManager entityLabelManager = EntityLabelManager.getInstance();
	
	public LabelSearchResult(LabelDto label, HttpServletRequest request, PageContext context) {
		super(request, label);
	}
	
	@Override
	public List<String> getContent() {
		List<String> contentFields = new LinkedList<String>();
		contentFields.add( getDto().getEscapedDisplayName() );
		return contentFields;
	}
	
	@Override
	public SortedSet<SearchResultMeta> getMetadata() {
		SortedSet<SearchResultMeta> metas = super.getMetadata();
		
		// A null or empty result adds neither the count nor any per-entity entries.
		List<EntityLabelDto> entities = entityLabelManager.findAndResolveEntitiesByLabel(getUser(), getDto().getId());
	
		metas.add( new SearchResultMeta( MetaOrder.CREATEDAT, "", buildFormattedDate(getDto().getCreatedAt()), MetaDetailLevel.ESSENTIAL ));		
		metas.add( new SearchResultMeta( MetaOrder.CREATEDBY, "By", getUserLink(getDto().getCreatedBy(), request), MetaDetailLevel.ESSENTIAL ));

		if ( entities != null && !entities.isEmpty()) {
			// The count entry reuses the CREATEDBY order key and shows the number in brackets, so
			// three entities give "(3)".
			metas.add( new SearchResultMeta( MetaOrder.CREATEDBY, "", "(" + String.valueOf(entities.size()) +")", MetaDetailLevel.ESSENTIAL ));
			
			// ENTITYCOUNT has ordinal 2, so per-entity entries get ordinals 3, 4, 5 and so on, in
			// list order.
			int count = MetaOrder.ENTITYCOUNT.ordinal()+1;
			
			for(EntityLabelDto entity : entities) {
				StringBuilder value = new StringBuilder();
				value.append(entity.getInterwikiLink());
				
				// Each entity entry has no order key, uses the entity's interwiki link as its
				// title and its short description plus a newline as its value.
				SearchResultMeta meta = new SearchResultMeta(null, value.toString(), 
						entity.getShortDescription() + "\n", MetaDetailLevel.ADVANCED );
				
				meta.setOrdinal(count++);
				
				metas.add(meta);
			}
		}
		return metas;
	}
	
	@Override
	public String getReference(LuceneHighlighter highlighter) {
		// Highlighted fragments of the name are joined with no separator into the link text;
		// without any highlight, the plain escaped name is used.
		List<String> highlights = highlighter.getHighlights(getDto().getEscapedDisplayName(),false);
		Map<String,String> params = new HashMap<String,String>();
		params.put("labelId", String.valueOf(getDto().getId()));
		if (!highlights.isEmpty()) {
			String highlightedText = StringUtils.join(highlights, "");
			return buildLink( getContextPath() + LABEL_URL, params, highlightedText, false );
		}
		else {
			
			return buildLink( getContextPath() + LABEL_URL, params, getDto().getEscapedDisplayName(), false );
		}
	}

	@Override
	public String getReference() {
		Map<String,String> params = new HashMap<String,String>();
		params.put("labelId", String.valueOf(getDto().getId()));
		// Same link as the highlighted variant, always labelled with the escaped display name.
		return buildLink( getContextPath() + LABEL_URL, params, getDto().getEscapedDisplayName(), false );
	}

	public String getIcon() {
		// The DTO's icon path is prefixed with the context path so it resolves inside the deployed
		// application.
		return getContextPath() + getDto().getIconUrl();
	}

	@Override
	protected String getReferencePropertyValue() {
		return getDto().getEscapedDisplayName();
	}

}
