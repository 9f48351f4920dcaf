/*
 * Renders the cells of a label search result table: one with a link to the label, one with wiki
 * links to the entities that carry it. Each row item is treated as a LabelDto. The renderers field
 * is wired in init, which must run before getEntities.
 */
package com.oblavel.codebeamer.ui.view.table.search;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.persistence.dto.EntityLabelDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.ui.view.table.renderer.DtoFieldRenderers;

import java.util.Iterator;
import java.util.List;

import javax.servlet.jsp.PageContext;

import org.displaytag.model.TableModel;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Appearance provider class for label search results
 */
public class LabelSearchDecorator  extends AbstractSearchDecorator {
	/**
	 * Filled by ControllerUtils.autoWire during init, not at construction.
	 */
	private DtoFieldRenderers dtoFieldRenderers;
	
	@Autowired
	public void setDtoFieldRenderers(DtoFieldRenderers dtoFieldRenderers) {
		this.dtoFieldRenderers = dtoFieldRenderers;
	}
	
	@Override
	public void init(PageContext context, Object decorated, TableModel tblModel) {
		super.init(context, decorated, tblModel);
		// Runs after super.init so that the request passed to autoWire is the current one.
		ControllerUtils.autoWire(this, request);
	}
	
	public String getName() {
		LabelDto label = getLabel();

		String name = highlight(label.getDisplayName());

		// The label id in the query string picks the label to open; the link text is the
		// highlighted display name.
		return "<a href=\""+contextPath + OPEN_LABEL + "?labelId=" + label.getId() + "\">" + name + "</a>";
	}
	
	public String getEntities() {
		LabelDto label = getLabel();
		// Resolved for the current user.
		List entities = EntityLabelManager.getInstance().findAndResolveEntitiesByLabel(user, label.getId());
		if (entities != null && !entities.isEmpty()) {
			final StringBuffer result = new StringBuffer();
			for (Iterator iter = entities.iterator(); iter.hasNext();) {
				final EntityLabelDto entity = (EntityLabelDto) iter.next();
				result.append(dtoFieldRenderers.renderWikiLink((NamedDto) entity.getDto(), request, null));
				if (iter.hasNext()) {
					// Added only between entries, never after the last.
					result.append("&nbsp;&nbsp;&nbsp;<br/>");
				}
			}
			return result.toString();
		}
		// Null when the lookup returns null or an empty list.
		return null;
	}
	
	private LabelDto getLabel() {
		// Throws ClassCastException if the row item is not a LabelDto.
		return (LabelDto) getItem();
	}
}
