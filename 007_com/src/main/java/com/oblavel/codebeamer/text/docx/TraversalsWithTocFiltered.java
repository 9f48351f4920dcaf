package com.oblavel.codebeamer.text.docx;

import com.google.common.base.Function;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Removes TOC and dont traverse its children, but delivers it to 'onTocBegin'
 */
class TraversalsWithTocFiltered extends Traversals {

	public TraversalsWithTocFiltered(TraversalsContext traversalsContext) {
		super(traversalsContext);
	}

	@Override
	public List<Object> getChildren(Object o) {
		List<Object> children = super.getChildren(o);

		//If there is a TOC, skip all children, so hand over to 'onTocBegin'
		TOCFilter tocFinder = new TOCFilter(getTraversalsContext());
		// Runs on every getChildren call, so the TOC is removed at whatever level it appears; each
		// TOC node is handed to onTocBegin and is not walked.
		List<Object> filtered = tocFinder.filterOutTableOfContent(o, children,
			new Function<Object, Void>() {
				@Nullable
				@Override
				public Void apply(@Nullable Object input) {
					onTocBegin(input);
					return null;
				}
			});

		return filtered;
	}

	/**
	 * Delivers TOC nodes from {@link #getChildren(Object)} method
	 */
	public void onTocBegin(Object tocNode) {

	}
}
