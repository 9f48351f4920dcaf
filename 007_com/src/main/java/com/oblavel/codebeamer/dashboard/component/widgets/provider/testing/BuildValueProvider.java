/*
 * Spring bean, qualified as buildValueProvider, that supplies the free-text widget attribute
 * stored under the key build, with all parsing inherited from the string provider base.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider.testing;

import com.oblavel.codebeamer.dashboard.component.widgets.provider.AbstractStringValueProvider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("buildValueProvider")
@Component
public class BuildValueProvider extends AbstractStringValueProvider {

    public static final String BUILD_KEY = "build";

    @Override
    public String getWidgetAttributeKey() {
        return BUILD_KEY;
    }
}
