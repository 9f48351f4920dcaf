/*
 * Spring component describing the User Profile widget for the dashboard catalog. It gives the
 * widget type as a class name, the PERSONAL_CONTENT category, a thumbnail path, a help link, a
 * vendor string, and message keys for the name and the short description.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.personal;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

import org.springframework.stereotype.Component;

/**
 * Default information bean about User Profile widget.
 */
@Component
public class UserProfileWidgetInformation implements WidgetInformation {

    @Override
    public String getType() {
        // Ties this entry to UserProfileWidget by its canonical name, so moving or renaming that
        // class changes the value.
        return UserProfileWidget.class.getCanonicalName();
    }

    @Override
    public String getCategory() {
        // Returns the category's name string, not the enum constant.
        return WidgetCategory.PERSONAL_CONTENT.getName();
    }

    @Override
    public String getImagePreviewUrl() {
        return "/images/newskin/dashboard/thumbnails/icon_user_profile.png";
    }

    @Override
    public String getKnowledgeBaseUrl() {
        return "https://kb.example/cb/wiki/8730#section-User+Profile+Plugin";
    }

    @Override
    public String getVendor() {
        return "Examplesoft";
    }

    @Override
    public String getName() {
        // A message key, not display text; it is resolved through localization.
        return "dashboard.userProfile.widget.name";
    }

    @Override
    public String getShortDescription() {
        return "dashboard.userProfile.widget.short.description";
    }

    @Override
    public <T extends Widget> WidgetFactory<T> getFactory() {
        return null;
    }
}
