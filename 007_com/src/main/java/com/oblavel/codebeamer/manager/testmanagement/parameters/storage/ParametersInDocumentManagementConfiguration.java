/*
 * Bean edited by the Excel configuration page, carrying the chosen document, its id and the
 * directory URL. The id alone decides whether a selection exists.
 */
package com.oblavel.codebeamer.manager.testmanagement.parameters.storage;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class ParametersInDocumentManagementConfiguration implements IParameterStorageConfigurationBean {

    private ArtifactDto selectedDocument;
    private Integer selectedDocumentId;
    private String directoryURL;

    @Override
    public String getConfigurationJSPPage() {
        return "/testmanagement/parameters/excelInDocumentManagementConfiguration.jsp";
    }

    public ArtifactDto getSelectedDocument() {
        return selectedDocument;
    }

    /**
     * Keeps the id in step with the artifact, so setting null also clears the id; setting the id
     * directly does not touch the artifact.
     */
    public void setSelectedDocument(ArtifactDto selectedDocument) {
        this.selectedDocument = selectedDocument;
        setSelectedDocumentId(selectedDocument == null ? null : selectedDocument.getId());
    }

    @Override
    public boolean isEmpty() {
        // Empty means no id, even if a selected document object is still present.
        return selectedDocumentId == null;
    }

    public Integer getSelectedDocumentId() {
        return selectedDocumentId;
    }

    public void setSelectedDocumentId(Integer selectedDocumentId) {
        this.selectedDocumentId = selectedDocumentId;
    }

    public String getDirectoryURL() {
        return directoryURL;
    }

    public void setDirectoryURL(String directoryURL) {
        this.directoryURL = directoryURL;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }

}
