/*
 * Supplies the key showOnlyCurrentProjectRelatedReviews for a boolean widget setting. Nothing else
 * is overridden, so reading and converting the value is inherited unchanged from
 * AbstractBooleanValueProvider.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("showOnlyCurrentProjectRelatedReviewsBooleanValueProvider")
@Component
public class ShowOnlyCurrentProjectRelatedReviewsBooleanValueProvider extends AbstractBooleanValueProvider {

	public static final String SHOW_ONLY_CURRENT_PROJECT_RELATED_REVIEWS = "showOnlyCurrentProjectRelatedReviews";

    @Override
    public String getWidgetAttributeKey() {
        return SHOW_ONLY_CURRENT_PROJECT_RELATED_REVIEWS;
    }
}
