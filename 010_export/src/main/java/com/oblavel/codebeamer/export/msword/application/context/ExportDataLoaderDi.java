/*
 * Wires the loading side of the export: DefaultExportDataLoaderService, eleven
 * ExportDataLoaderStep beans that each call CbRestApi (most of them with LoaderUtil too), and a
 * separate TrackerSchemaLoader. Spring gathers every step bean into the list the service receives,
 * so adding a loader means declaring another bean of that type. LocalImageStore,
 * ItemBulkRequestMapper and LoaderUtil are singletons, so the steps and the service share one
 * instance of each. The service and the two test-case loaders also receive the single
 * ExportDataProcessor from ExportDataProcessorDi, which in turn depends on the TrackerSchemaLoader
 * declared here.
 */
package com.oblavel.codebeamer.export.msword.application.context;

import com.oblavel.codebeamer.export.api.loader.ExportDataLoaderService;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.CbRestApi;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.DefaultExportDataLoaderService;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.ExportDataLoadOrder;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.ExportDataLoaderStep;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.ExportDataProcessor;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.ItemBulkRequestMapper;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.LoaderUtil;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.LocalImageStore;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.TrackerSchemaLoader;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.loader.AssociationLoader;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.loader.HistoryLoader;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.loader.OutlineLoader;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.loader.ProjectDefinitionLoader;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.loader.ReferenceLoader;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.loader.ReviewStatLoader;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.loader.TestCaseLoader;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.loader.TestCaseRunLoader;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.loader.TestRunStatLoader;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.loader.TrackerDefinitionLoader;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.loader.TrackerKeyLoader;

import java.time.format.DateTimeFormatter;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ExportDataLoaderDi {

    /**
     * loaderStepList holds every ExportDataLoaderStep bean in the context, the eleven declared
     * below among them; no ordering is declared on them here. docx4jInputDateTimeFormatter is
     * picked from the two DateTimeFormatter beans by matching the parameter name.
     */
    @Bean
    public ExportDataLoaderService exportDataLoaderService(List<ExportDataLoaderStep> loaderStepList,
                                                           DateTimeFormatter docx4jInputDateTimeFormatter,
                                                           LocalImageStore localImageStore,
                                                           CbRestApi cbRestApi,
                                                           ItemBulkRequestMapper itemBulkRequestMapper,
                                                           ExportDataProcessor exportDataProcessor) {
        // A fresh ExportDataLoadOrder is created here rather than as a bean, so only this service
        // holds it.
        ExportDataLoadOrder exportDataLoadOrder = new ExportDataLoadOrder();
        return new DefaultExportDataLoaderService(exportDataLoadOrder,
                loaderStepList,
                docx4jInputDateTimeFormatter,
                localImageStore,
                cbRestApi,
                itemBulkRequestMapper,
                exportDataProcessor);
    }

    /**
     * Declared as TrackerSchemaLoader rather than as a step, so it stays out of loaderStepList.
     * ExportDataProcessor and the exporter take it directly.
     */
    @Bean
    public TrackerSchemaLoader trackerSchemaLoader(CbRestApi cbRestApi,
                                                   LoaderUtil loaderUtil) {
        return new TrackerSchemaLoader(cbRestApi, loaderUtil);
    }

    /**
     * Each step bean is declared with the return type ExportDataLoaderStep, which is how it joins
     * loaderStepList.
     */
    @Bean
    public ExportDataLoaderStep projectDefinitionLoader(CbRestApi cbRestApi) {
        return new ProjectDefinitionLoader(cbRestApi);
    }

    @Bean
    public ExportDataLoaderStep trackerDefinitionLoader(CbRestApi cbRestApi) {
        return new TrackerDefinitionLoader(cbRestApi);
    }

    @Bean
    public ExportDataLoaderStep outlineLoader(CbRestApi cbRestApi,
                                              LoaderUtil loaderUtil) {
        return new OutlineLoader(cbRestApi, loaderUtil);
    }

    @Bean
    public ExportDataLoaderStep referenceLoader(CbRestApi cbRestApi,
                                                ItemBulkRequestMapper itemBulkRequestMapper,
                                                LoaderUtil loaderUtil) {
        return new ReferenceLoader(cbRestApi, itemBulkRequestMapper, loaderUtil);
    }

    @Bean
    public ExportDataLoaderStep associationLoader(CbRestApi cbRestApi,
                                                  ItemBulkRequestMapper itemBulkRequestMapper,
                                                  LoaderUtil loaderUtil) {
        return new AssociationLoader(cbRestApi, itemBulkRequestMapper, loaderUtil);
    }

    @Bean
    public ExportDataLoaderStep historyLoader(CbRestApi cbRestApi,
                                              ItemBulkRequestMapper itemBulkRequestMapper,
                                              LoaderUtil loaderUtil) {
        return new HistoryLoader(cbRestApi, itemBulkRequestMapper, loaderUtil);
    }

    @Bean
    public ExportDataLoaderStep reviewStatLoader(CbRestApi cbRestApi,
                                                 ItemBulkRequestMapper itemBulkRequestMapper,
                                                 LoaderUtil loaderUtil) {
        return new ReviewStatLoader(cbRestApi, itemBulkRequestMapper, loaderUtil);
    }

    /**
     * Unlike the other steps, this one and testCaseRunLoader also take the ExportDataProcessor
     * bean, the same instance the loader service receives.
     */
    @Bean
    public ExportDataLoaderStep testCaseLoader(CbRestApi cbRestApi,
                                               ItemBulkRequestMapper itemBulkRequestMapper,
                                               LoaderUtil loaderUtil,
                                               ExportDataProcessor exportDataProcessor) {
        return new TestCaseLoader(cbRestApi, itemBulkRequestMapper, loaderUtil, exportDataProcessor);
    }

    @Bean
    public ExportDataLoaderStep testCaseRunLoader(CbRestApi cbRestApi,
                                                  ItemBulkRequestMapper itemBulkRequestMapper,
                                                  LoaderUtil loaderUtil,
                                                  ExportDataProcessor exportDataProcessor) {
        return new TestCaseRunLoader(cbRestApi, itemBulkRequestMapper, loaderUtil, exportDataProcessor);
    }

    @Bean
    public ExportDataLoaderStep testRunStatLoader(CbRestApi cbRestApi,
                                                  ItemBulkRequestMapper itemBulkRequestMapper,
                                                  LoaderUtil loaderUtil) {
        return new TestRunStatLoader(cbRestApi, itemBulkRequestMapper, loaderUtil);
    }

    /**
     * Like projectDefinitionLoader and trackerDefinitionLoader, this step depends on cbRestApi
     * alone.
     */
    @Bean
    public ExportDataLoaderStep trackerKeyLoader(CbRestApi cbRestApi) {
        return new TrackerKeyLoader(cbRestApi);
    }

    /**
     * Built once and shared; in these files only DefaultExportDataLoaderService takes it.
     */
    @Bean
    public LocalImageStore localImageStore() {
        return new LocalImageStore();
    }

    /**
     * One mapper instance serves the service and the seven steps that take it.
     */
    @Bean
    public ItemBulkRequestMapper itemBulkRequestMapper() {
        return new ItemBulkRequestMapper();
    }

    /**
     * One LoaderUtil serves eight steps here, plus TrackerSchemaLoader and the wiki converter in
     * ExportDataProcessorDi.
     */
    @Bean
    public LoaderUtil loaderUtil() {
        return new LoaderUtil();
    }

}
