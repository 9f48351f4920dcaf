/*
 * Contract for a place that stores and loads test parameters for a test case, paired with a
 * configuration bean type that the UI edits.
 */
package com.oblavel.codebeamer.manager.testmanagement.parameters.storage;

import com.oblavel.codebeamer.manager.testmanagement.parameters.TestParameters;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public interface IParameterStorage<Configuration extends IParameterStorageConfigurationBean, T> {

    public boolean isAvailable(HttpServletRequest request, UserDto user, TrackerItemDto testCase);

    public Configuration getConfiguration(HttpServletRequest request, UserDto user, TrackerItemDto testCase);

    public void setConfiguration(HttpServletRequest request, UserDto user, TrackerItemDto testCase, Configuration config) throws Exception;

    /**
     * Implementations may return null when no parameters are configured or loadable, as the Excel
     * storage does.
     */
    public TestParameters<T> getTestParameters(UserDto user, TrackerItemDto testCase) throws IOException;

    public String describeTestParametersAsWiki(UserDto user, TrackerItemDto testCase);
}
