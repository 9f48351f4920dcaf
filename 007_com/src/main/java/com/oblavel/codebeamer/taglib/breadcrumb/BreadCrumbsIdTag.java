/*
 * Overrides the start hook so this tag never evaluates its body.
 */
package com.oblavel.codebeamer.taglib.breadcrumb;

import java.io.IOException;

public class BreadCrumbsIdTag extends BreadCrumbsTag {
	@Override
	protected int doStartTagInternal() throws IOException {
		return SKIP_BODY;
	}
}
