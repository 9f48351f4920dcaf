/*
 * Exposes a widget's list of integer release ids under the key releaseId. All value handling is
 * inherited from AbstractListWidgetAttributeValueProvider; this class only fixes the key and the
 * Integer element type.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ReleaseListAttribute;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("releaseListAttributeValueProvider")
public class ReleaseListAttributeValueProvider extends
		AbstractListWidgetAttributeValueProvider<ReleaseListAttribute, Integer> {

	public static final String RELEASE_ID_KEY = "releaseId";

	@Override
	public String getWidgetAttributeKey() {
		return RELEASE_ID_KEY;
	}
}
