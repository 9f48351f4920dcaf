/*
 * Maps user list attributes, whose elements are Strings rather than Integer ids, onto the
 * inherited list handling under a fixed key.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.UserListAttribute;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * This class provides the user list attribute.
 * 
 * 
 */
@Component
@Qualifier("userListAttributeValueProvider")
public class UserListAttributeValueProvider extends AbstractListWidgetAttributeValueProvider<UserListAttribute, String> {

    /**
     * The key is "assignedTo", not an id-style name, despite the constant being called
     * USER_ID_KEY.
     */
    public static final String USER_ID_KEY = "assignedTo";
    
    @Override
    public String getWidgetAttributeKey() {
        return USER_ID_KEY;
    }
    
}
