/*
 * Builds the exporter from the loader service, the schema loader and the renderer, and exposes it
 * through two DefaultExportService beans plus an upload service. Both service beans wrap the same
 * Exporter singleton. @EnableAsync with proxyTargetClass makes Spring proxy @Async beans by
 * subclassing rather than by interface.
 */
package com.oblavel.codebeamer.export.msword.application.context;

import com.oblavel.codebeamer.export.api.loader.ExportDataLoaderService;
import com.oblavel.codebeamer.export.api.renderer.word.DocxMergeFieldRenderer;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.TrackerSchemaLoader;
import com.oblavel.codebeamer.export.msword.application.DefaultExportService;
import com.oblavel.codebeamer.export.msword.application.DefaultExporter;
import com.oblavel.codebeamer.export.msword.application.ExportService;
import com.oblavel.codebeamer.export.msword.application.Exporter;
import com.oblavel.codebeamer.export.msword.application.UploadExportDocumentService;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.scheduling.annotation.EnableAsync;

@EnableAsync(proxyTargetClass = true)
@Configuration
public class ExportServiceDi {

    @Bean
    public Exporter exporter(ExportDataLoaderService exportDataLoaderService,
                             TrackerSchemaLoader trackerSchemaLoader,
                             DocxMergeFieldRenderer docxMergeFieldRenderer) {
        return new DefaultExporter(exportDataLoaderService, trackerSchemaLoader, docxMergeFieldRenderer);
    }

    /**
     * This bean and asyncExportService are both ExportService instances, so other beans must
     * select between them by name or by declared type.
     */
    @Bean
    public ExportService exportService(Exporter exporter) {
        return new DefaultExportService(exporter);
    }

    /**
     * The service WordExportRestApp runs requests on; its exportAsync returns at once. Proxied by
     * class, so the bean keeps its DefaultExportService type.
     */
    @Bean
    public DefaultExportService asyncExportService(Exporter exporter) {
        return new DefaultExportService(exporter);
    }

    /**
     * Uses the HTTP request factory, the same one behind CbRestApi.
     */
    @Bean
    public UploadExportDocumentService uploadExportDocumentService(@Qualifier("HTTP") HttpComponentsClientHttpRequestFactory requestFactory) {
        return new UploadExportDocumentService(requestFactory);
    }

}
