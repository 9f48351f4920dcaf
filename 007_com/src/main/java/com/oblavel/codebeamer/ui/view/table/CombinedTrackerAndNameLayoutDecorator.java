/*
 * Renders a row's name cell as a wiki link to the current row object, optionally followed by the
 * item revision's relations. getName always requests relations with no tab, and the two-argument
 * buildName passes false for the unresolved-dependency badge, so both reach the three-argument
 * form.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.ui.view.table.renderer.DtoFieldRenderers;

import javax.servlet.http.HttpServletRequest;

public class CombinedTrackerAndNameLayoutDecorator extends TrackerSimpleLayoutDecorator {
	
	/** the renderer to display the current item */
	protected DtoFieldRenderers trackerItemFieldRenderers;

	public CombinedTrackerAndNameLayoutDecorator(final HttpServletRequest request, final DtoFieldRenderers trackerItemFieldRendereres) {
		super(request);
		this.trackerItemFieldRenderers = trackerItemFieldRendereres;
	}
	
	public CombinedTrackerAndNameLayoutDecorator(final DtoFieldRenderers trackerItemFieldRendereres) {
		this.trackerItemFieldRenderers = trackerItemFieldRendereres;
	}

	@Override
	public String getName() {
		return buildName(true, null);
	}

	protected String buildName(final boolean buildRelations, final String requestedTab) {
		return buildName(buildRelations, requestedTab, false);
	}
	
	protected String buildName(final boolean buildRelations, final String requestedTab, boolean showUnresolvedDependencyBadge) {
		// The rendered link starts the buffer, so any relation markup is appended after it.
		StringBuilder description = new StringBuilder(trackerItemFieldRenderers.renderWikiLink((NamedDto)this.getCurrentRowObject(), this.request, requestedTab, showUnresolvedDependencyBadge));

		String result = null;
		if (buildRelations) {
			String itemUrl = getSummaryLink(this.getItemRevision());
			buildRelations(this.getItemRevision(), itemUrl, description);
			// replaceAll scans the whole buffer, so a "relationItems" occurring inside the link
			// text also gains " ident".
			result = description.toString().replaceAll("relationItems", "relationItems ident");
		} else {
			result = description.toString();
		}

		return result;
	}
}
