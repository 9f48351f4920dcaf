package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.CurrentVelocityDataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Value provider for {@link com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute Widget
 * Attributes} with a key of 'dataSource' and a type of {@link CurrentVelocityDataSource}
 */
@Component
@Qualifier("currentVelocityDataSourceValueProvider")
public class CurrentVelocityDataSourceValueProvider extends AbstractFixedChoiceAttributeValueProvider<CurrentVelocityDataSource> {

    /**
     * Shares "dataSource" with the burn-down provider, but converts CurrentVelocityDataSource
     * choices instead.
     */
    public static final String DATA_SOURCE = "dataSource";

    @Override
    public String getWidgetAttributeKey() {
        return DATA_SOURCE;
    }
}
