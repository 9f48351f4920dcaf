/*
 * Holds the raw wiki text of test parameters for SimpleWikiParameterStorage, names the JSP page
 * used to edit it, and counts as empty when that text is null or empty.
 */
package com.oblavel.codebeamer.manager.testmanagement.parameters.storage;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 *
 * Configuration of the simple wiki parameter storage, holding the parameters as wiki text.
 *
 */
public class SimpleWikiParameterStorageConfiguration implements IParameterStorageConfigurationBean {
    /**
     * Null until set; SimpleWikiParameterStorage sets it only to text that yields parameters.
     */
    private String parametersInWiki;

    @Override
    public String getConfigurationJSPPage() {
        return "/testmanagement/parameters/simpleWikiParameterStorageConfiguration.jsp";
    }

    public String getParametersInWiki() {
        return parametersInWiki;
    }

    public void setParametersInWiki(String parametersInWiki) {
        this.parametersInWiki = parametersInWiki;
    }

    @Override
    public boolean isEmpty() {
        return StringUtils.isEmpty(parametersInWiki);
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }
}
