/*
 * Checks whether strings given as a date, day of month or hours are valid.
 */
package com.oblavel.codebeamer.controller.admin;

public interface ProjectCalendarDateValidator {

    public boolean isValidDate(String date);
    public boolean isValidDayOfMonth(String day);
    public boolean isValidHours(String hours);
}
