package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;

import javax.servlet.http.HttpServletRequest;

/**
 * TrackerTreeTableLayoutDecorator extends to override data-tt-id attribute: we need a unique key for it. 
 */
public class TrackerTreeTableLayoutDecorator extends TrackerSimpleLayoutDecorator {

	public TrackerTreeTableLayoutDecorator() {
	}

	public TrackerTreeTableLayoutDecorator(HttpServletRequest request) {
		super(request);
	}

	/**
	 * @see com.oblavel.codebeamer.ui.view.table.TrackerItemDecorator#getDataTtId()
	 *
	 * @return a unique identifier for jQuery treeTable
	 */
	@Override
	@SuppressWarnings("boxing")
	protected String getDataTtId(TrackerItemRevisionDto revision) {
		// The key is the item id, plus "/" and the baseline id when there is a baseline, e.g.
		// "1234/56". This way the same item under different baselines gets distinct tree-table
		// keys.
		StringBuilder idBuilder = new StringBuilder(revision.getDto().getId().toString());
		if (revision.getBaseline() != null) {
			idBuilder.append("/").append(revision.getBaseline().getId());
		}

		return idBuilder.toString();
	}
}
