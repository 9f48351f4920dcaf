package com.oblavel.codebeamer.dashboard.component.widgets.common.editor.shared;

import org.springframework.stereotype.Component;

/**
 * Factory class to create {@link DashboardCbQLResolver} instances.
 */
@Component
public class DashboardCbQLResolverFactory {
	/**
	 * Creates a {@link DashboardCbQLResolver object}.
	 *
	 * @return the created {@link DashboardCbQLResolver  object}
	 */
	public DashboardCbQLResolver create() {
		// A new resolver is returned on every call; nothing is shared between callers.
		return new DashboardCbQLResolver();
	}
}
