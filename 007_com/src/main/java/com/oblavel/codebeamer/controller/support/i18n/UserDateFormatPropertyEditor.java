package com.oblavel.codebeamer.controller.support.i18n;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.springframework.beans.propertyeditors.CustomDateEditor;

public class UserDateFormatPropertyEditor extends CustomDateEditor {

    /**
     * Uses the configuration of the given user to deserialize the date string
     *
     * @param user The current user
     * @param allowEmpty Allows to convert null strings. If it's true and the value is null, null gets returned.
     */
    public UserDateFormatPropertyEditor(UserDto user, boolean allowEmpty) {
        // getDateFormat must be static because it runs before the superclass constructor.
        super(getDateFormat(user), allowEmpty);
    }

    /**
     * Creates a date formatter based on the users configured date pattern and the timezone settings
     */
    private static DateFormat getDateFormat(UserDto user) {
        if (user == null) {
            // Without a user, the JVM default date format and time zone are used.
            return DateFormat.getDateInstance();
        }

        String pattern = user.getDatePattern();
        // The user's pattern and time zone are applied together, so the parsed instant matches how
        // the user sees dates.
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        df.setTimeZone(user.getTimeZone());
        return df;
    }

}
