/*
 * Keeps test-parameter data files in one named document-management directory and offers listing,
 * reading and URL lookup for it. Each call attaches the current directory name to the request and
 * hands both to the inherited directory helpers. Subclasses set the allowed file extensions, which
 * filter the listing.
 */
package com.oblavel.codebeamer.manager.testmanagement.parameters.storage;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.oblavel.codebeamer.controller.importexport.SpecialDocumentManagementDirectory;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.tuple.Pair;

class DocumentManagementParameterStorage extends SpecialDocumentManagementDirectory {

    private String directoryName = ".codeBeamer/Test Parameters";
    /**
     * Starts empty, so getDataSources lists nothing until suffixes are set; matching is a
     * case-sensitive endsWith, so ".xls" does not match "DATA.XLS".
     */
    private List<String> allowedExtensions = new ArrayList<>();

    public String getDirectoryName() {
        return directoryName;
    }

    public void setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
    }

    public List<String> getAllowedExtensions() {
        return allowedExtensions;
    }

    public void setAllowedExtensions(List<String> allowedExtensions) {
        this.allowedExtensions = allowedExtensions;
    }

    public DocumentManagementParameterStorage() {
        setDirectoryMessageCodePrefix("testing.parameters.document.management.directory.description.");
    }

    public ArtifactDto findOrCreateDocumentManagementDirectory(HttpServletRequest request) {
        return super.findOrCreateDocumentManagementDirectory(request, directoryName);
    }

    /**
     * Combines the inherited default artifact filter with a suffix check, so a file is listed only
     * if both accept it; an artifact with a null name is rejected.
     */
    public List<ArtifactDto> getDataSources(HttpServletRequest request) {
        List<ArtifactDto> files = super.getDirContents(request, directoryName, Predicates.and(defaultArtifactPredicate, new Predicate<ArtifactDto>() {

            @Override
            public boolean apply(ArtifactDto input) {
                String name = input.getName();
                if (name == null) {
                    return false;
                }
                for (String ext : allowedExtensions) {
                    if (name.endsWith(ext)) {
                        return true;
                    }
                }
                return false;
            }
        }));
        return files;
    }

    public InputStream getDataSourceContent(HttpServletRequest request, String dataSourceName) {
        Pair<? extends InputStream, String> content = super.getArtifactContent(request, directoryName, dataSourceName);

        // Only the stream half of the pair is returned; the String half is dropped.
        return content.getLeft();
    }

    public String getStoragePageURL(HttpServletRequest request) {
        return super.getDirectoryUrl(request, directoryName);
    }

}
