/*
 * Supplies the key showOnlyOpenReviews for a boolean widget setting, with the value's reading and
 * conversion left entirely to AbstractBooleanValueProvider.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("showOnlyOpenReviewsBooleanValueProvider")
@Component
public class ShowOnlyOpenReviewsBooleanValueProvider extends AbstractBooleanValueProvider {

	public static final String SHOW_ONLY_OPEN_REVIEWS = "showOnlyOpenReviews";

    @Override
    public String getWidgetAttributeKey() {
        return SHOW_ONLY_OPEN_REVIEWS;
    }
}
