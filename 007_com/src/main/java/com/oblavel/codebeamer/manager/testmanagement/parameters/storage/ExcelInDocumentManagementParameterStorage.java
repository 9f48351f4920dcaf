/*
 * Links a test case's "Test Parameters" field to an Excel file in the document-management
 * directory and loads parameters from that file. setConfiguration writes the chosen file's
 * interwiki link into the field. getConfiguration parses that link back into the selected artifact
 * for the UI, and getTestParameters resolves the link and parses the file into TestParameters.
 * Parsed results are cached under a key built from artifact id and version. Every field access
 * goes through a ParametersConfigurationAccessor built fresh for each call.
 */
package com.oblavel.codebeamer.manager.testmanagement.parameters.storage;

import com.google.common.base.Supplier;
import com.oblavel.codebeamer.flow.form.ExcelLoader;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.manager.testmanagement.parameters.TestParameters;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.utils.ehcache.WithCache;
import com.oblavel.codebeamer.wiki.WikiReferencesParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.sf.ehcache.Cache;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.util.CollectionUtils;

public class ExcelInDocumentManagementParameterStorage
        extends DocumentManagementParameterStorage
        implements IParameterStorage<ParametersInDocumentManagementConfiguration, Object> {

    private static final Logger logger = Logger.getLogger(ExcelInDocumentManagementParameterStorage.class);

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Set through setCache; until then it is null, and getTestParameters passes whatever is held
     * here to WithCache.
     */
    private Cache cache = null;

    /**
     * Restricts listed data sources to files ending in .xls or .xlsx.
     */
    public ExcelInDocumentManagementParameterStorage() {
        setAllowedExtensions(Arrays.asList(".xls", ".xlsx"));
    }

    /**
     * True only when the user and test case are both given, the test case has the parameter field
     * with write access, and the directory is found or created; a call can therefore create the
     * directory as a side effect.
     */
    @Override
    public boolean isAvailable(HttpServletRequest request, UserDto user, TrackerItemDto testCase) {
        if (testCase == null || user == null) {
            return false;
        }

        ParametersConfigurationAccessor field = getParametersConfigurationAccessor(user, testCase);

        if (field == null || !field.isEditable()) {
            return false;
        } else {
            ArtifactDto documentManagementDirectory = super.findOrCreateDocumentManagementDirectory(request);
            if (documentManagementDirectory != null) {
                return true;
            }
        }

        return false;
    }

    @Override
    public ParametersInDocumentManagementConfiguration getConfiguration(HttpServletRequest request, UserDto user, TrackerItemDto testCase) {
        ParametersInDocumentManagementConfiguration config = new ParametersInDocumentManagementConfiguration();

        // Any failure, including a parse or resolve error, is logged at info level, and the config
        // built so far is still returned without a selected document.
        try {
            initModel(request, config);

            String value = getParameterConfigurationValue(user, testCase);
            ArtifactDto selected = null;

            if (!StringUtils.isBlank(value)) {
                VersionReferenceDto<TrackerItemDto> testCaseReference = VersionReferenceDto.of(testCase);
                WikiReferencesParser parser = new WikiReferencesParser(user, request, testCaseReference);
                Collection<ReferenceDto<?>> refs = parser.parse(value);
                if (!CollectionUtils.isEmpty(refs)) {
                    // Only the first parsed reference is used; it is resolved through the user's
                    // entity cache, and anything that does not resolve to an artifact leaves the
                    // selection empty.
                    ReferenceDto<?> ref = refs.iterator().next();
                    EntityCache.getInstance(user).resolve(ref);
                    if (ref.getDto() instanceof ArtifactDto) {
                        selected = (ArtifactDto)ref.getDto();
                    }
                }
            }

            config.setSelectedDocument(selected);

        } catch (Throwable th) {
            logger.info("Failed to read configuration from <" + testCase + ">", th);
        }

        return config;
    }

    protected ParametersConfigurationAccessor getParametersConfigurationAccessor(UserDto user, TrackerItemDto testCase) {
        return new ParametersConfigurationAccessor(user, testCase, applicationContext);
    }

    private String getParameterConfigurationValue(UserDto user, TrackerItemDto testCase) {
        ParametersConfigurationAccessor field = getParametersConfigurationAccessor(user, testCase);
        if (field != null && field.isAvailable()) {
            return field.getParameterConfiguration();
        }

        return null;
    }

    private void initModel(HttpServletRequest request, ParametersInDocumentManagementConfiguration config) {
        config.setDirectoryURL(super.getStoragePageURL(request));
    }

    List<ArtifactDto> getSelectableDocuments(HttpServletRequest request) {
        return super.getDataSources(request);
    }

    /**
     * Looks the artifact up by the id carried in the config and ignores any selectedDocument
     * object it may also hold; with no id the result is null.
     */
    private ArtifactDto findSelectedDocument(HttpServletRequest request, UserDto user, ParametersInDocumentManagementConfiguration config) throws Exception {
        Integer selectedDocumentId = config.getSelectedDocumentId();
        ArtifactDto art = null;
        if (selectedDocumentId != null) {
            art = artifactManager.findById(user, selectedDocumentId);
        }

        return art;

    }

    /**
     * A null config leaves the field untouched, while a config with no id writes null and so
     * clears the stored selection.
     */
    @Override
    public void setConfiguration(HttpServletRequest request, UserDto user, TrackerItemDto testCase, ParametersInDocumentManagementConfiguration config) throws Exception {
        if (config == null) {
            return;
        }
        initModel(request, config);
        ArtifactDto selectedDocument = findSelectedDocument(request, user, config);

        // The field holds the artifact's interwiki link text, which getConfiguration and
        // getTestParameters later parse back into the artifact.
        String value = selectedDocument == null ? null : selectedDocument.getInterwikiLink();

        ParametersConfigurationAccessor field = getParametersConfigurationAccessor(user, testCase);

        if (field != null) {
            field.setParameterConfiguration(value);
        }
    }

    @Override
    public TestParameters getTestParameters(final UserDto user, TrackerItemDto testCase) throws IOException {
        // Blank or whitespace-only field values count as unset and yield null.
        String configurationValue = StringUtils.trimToNull(getParameterConfigurationValue(user, testCase));
        if (configurationValue == null) {
            return null;
        }

        EntityReferenceResolver resolver = EntityReferenceResolver.getInstance();
        ReferableDto ref = resolver.resolve(user, configurationValue);
        if (!(ref instanceof ArtifactDto)) {
            return null;
        }

        final ArtifactDto document = (ArtifactDto) ref;

        // Including the version gives each new version of the file a fresh key: id 42 at version 3
        // gives "42-3" and version 4 gives "42-4", so results parsed from the older version are
        // not reused.
        String cacheKey = document.getId() + "-" + document.getVersion();

        TestParameters result = WithCache.call(cache, cacheKey, new Supplier<TestParameters>() {
            @Override
            public TestParameters get() {
                try {
                    // Errors while reading or parsing are logged and become a null result instead
                    // of propagating; the finally block closes the stream whether loading succeeds
                    // or fails.
                    InputStream content = getArtifactContent(user, null, document);
                    if (content == null) {
                        return null;
                    }
                    try {
                        return loadFromInputStream(content);
                    } finally {
                        content.close();
                    }
                } catch (Throwable th) {
                    logger.warn("Failed to read from document <" + document + ">", th);
                    return null;
                }
            }
        });

        return result;
    }

    /**
     * Parses the workbook by feeding an ExcelLoader into
     * TestParameterLoaderFromImportDataProvider; because the method is protected, a subclass can
     * override the parsing.
     */
    protected TestParameters loadFromInputStream(InputStream content) throws IOException {
        ExcelLoader excelLoader = new ExcelLoader();
        TestParameterLoaderFromImportDataProvider testParameterLoader = new TestParameterLoaderFromImportDataProvider(excelLoader);
        return testParameterLoader.load(content);
    }

    public void setCache(Cache cache) {
        this.cache = cache;
    }

    /**
     * Returns the trimmed raw field value, or null when it is blank, rather than anything read
     * from the file.
     */
    @Override
    public String describeTestParametersAsWiki(UserDto user, TrackerItemDto testCase) {
        return StringUtils.trimToNull(getParameterConfigurationValue(user, testCase));
    }

}
