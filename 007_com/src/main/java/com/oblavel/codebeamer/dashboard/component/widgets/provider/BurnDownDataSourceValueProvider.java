package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.BurnDownDataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Value provider for {@link com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute Widget
 * Attributes} with the key of 'dataSource' and the type of {@link BurnDownDataSource}
 */
@Component
@Qualifier("burnDownDataSourceValueProvider")
public class BurnDownDataSourceValueProvider extends AbstractFixedChoiceAttributeValueProvider<BurnDownDataSource> {

    /**
     * The same "dataSource" key is used by another provider; the one injected for a widget decides
     * how the value is converted.
     */
    public static final String DATA_SOURCE = "dataSource";

    @Override
    public String getWidgetAttributeKey() {
        return DATA_SOURCE;
    }
}
