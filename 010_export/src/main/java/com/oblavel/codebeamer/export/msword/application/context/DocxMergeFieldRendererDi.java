/*
 * Assembles the whole merge-field rendering graph by hand inside one bean method, so only the
 * finished DocxMergeFieldRenderer is visible to Spring. Data enters through
 * ExportDataLoaderService, is shaped by the mapper and templating objects, and is served by two
 * data-map proxies to the resolver and the post-processing steps. The finder, the bookmark-block
 * objects and the resolver are then handed to DefaultDocxMergeFieldRenderer. Single instances of
 * DocxUtil, MailMergerWrapper, MergeFieldToRestNameMapping, MappingUtil and MergeFieldDefinition
 * are shared by every object that takes them, so any state they hold is common to the whole graph.
 */
package com.oblavel.codebeamer.export.msword.application.context;

import com.oblavel.codebeamer.export.api.loader.ExportDataLoaderService;
import com.oblavel.codebeamer.export.api.renderer.word.DocxMergeFieldRenderer;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.DefaultDocxMergeFieldRenderer;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.DefaultExportDataMapper;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.ExportDataMapper;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.MailMergerWrapper;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.MappingUtil;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.MergeFieldDataMapProxy;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.MergeFieldDefinition;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.MergeFieldFinder;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.MergeFieldPostProcessor;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.MergeFieldResolver;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.config.MergeFieldToRestNameMapping;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.docx.DocxBuilder;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.docx.DocxUtil;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.loadingmethod.DefaultFieldLoadingMethod;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.loadingmethod.FieldLoadingMethod;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.loadingmethod.HtmlFieldLoadingMethod;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.loop.BookmarkBlockFinder;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.loop.BookmarkBlockLocator;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.loop.BookmarkBlockPreprocessor;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.loop.RepetitionResolver;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.steps.FormatterPostProcessorStep;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.steps.InternalLinksPostProcessorStep;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.steps.OutlinePostProcessorStep;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.steps.RoundtripPostProcessorStep;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.template.TemplateRenderer;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.template.VelocityTemplateRenderer;

import java.time.format.DateTimeFormatter;

import org.apache.velocity.app.VelocityEngine;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DocxMergeFieldRendererDi {

    /**
     * Resolved from the Spring environment, which includes the properties file added by
     * WordExportApplicationDi. The same value is given to both data-map proxies.
     */
    @Value("${cb.export.renderer.page.size}")
    private Integer rendererPageSize;

    /**
     * Two DateTimeFormatter beans exist, so Spring chooses cbRestDateTimeFormatter by matching
     * this parameter's name to the bean name; renaming the parameter breaks that match.
     */
    @Bean
    public DocxMergeFieldRenderer docxMergeFieldRenderer(ExportDataLoaderService exportDataLoaderService,
                                                         DateTimeFormatter cbRestDateTimeFormatter,
                                                         VelocityEngine velocityEngine) {
        // Statements run in dependency order: each constructor receives only objects built on
        // earlier lines, so moving a line above one of its arguments will not compile.
        DocxUtil docxUtil = new DocxUtil();
        DocxBuilder docxBuilder = new DocxBuilder(docxUtil);
        MailMergerWrapper mailMergerWrapper = new MailMergerWrapper();
        MergeFieldFinder mergeFieldFinder = new MergeFieldFinder(mailMergerWrapper);
        BookmarkBlockPreprocessor bookmarkBlockPreprocessor = new BookmarkBlockPreprocessor();
        BookmarkBlockFinder bookmarkBlockFinder = new BookmarkBlockFinder();
        MergeFieldToRestNameMapping mergeFieldToRestNameMapping = new MergeFieldToRestNameMapping();
        MappingUtil mappingUtil = new MappingUtil(mergeFieldToRestNameMapping);
        BookmarkBlockLocator bookmarkBlockLocator = new BookmarkBlockLocator(docxUtil);
        // The repetition resolver shares the mapping, the mapping util, the merge-field finder and
        // DocxUtil with the rest of the graph instead of getting its own copies.
        RepetitionResolver repetitionResolver = new RepetitionResolver(bookmarkBlockLocator,
                mergeFieldToRestNameMapping, mappingUtil, mergeFieldFinder, docxUtil);
        MergeFieldDefinition mergeFieldDefinition = new MergeFieldDefinition();
        TemplateRenderer templateRenderer = new VelocityTemplateRenderer(velocityEngine, mappingUtil);
        ExportDataMapper exportDataMapper = new DefaultExportDataMapper(
                mappingUtil,
                mergeFieldDefinition,
                templateRenderer,
                mergeFieldToRestNameMapping
        );
        // Two loading methods are built over the same loader service and mapper, a default one and
        // an HTML one, and each feeds its own proxy below.
        FieldLoadingMethod fieldLoadingMethod = new DefaultFieldLoadingMethod(exportDataLoaderService,
                exportDataMapper);
        FieldLoadingMethod fieldLoadingMethodForHtml = new HtmlFieldLoadingMethod(exportDataLoaderService,
                exportDataMapper);
        // The two proxies differ only in their loading method. Every post-processor step below
        // gets this default proxy, while the resolver receives both.
        MergeFieldDataMapProxy mergeFieldDataMapProxy = new MergeFieldDataMapProxy(exportDataLoaderService,
                exportDataMapper, fieldLoadingMethod, mappingUtil, mergeFieldDefinition, rendererPageSize);
        MergeFieldDataMapProxy mergeFieldDataMapProxyForHtml = new MergeFieldDataMapProxy(exportDataLoaderService,
                exportDataMapper, fieldLoadingMethodForHtml, mappingUtil, mergeFieldDefinition, rendererPageSize);
        FormatterPostProcessorStep formatterPostProcessorStep = new FormatterPostProcessorStep(docxUtil);
        OutlinePostProcessorStep outlinePostProcessorStep = new OutlinePostProcessorStep(mergeFieldDataMapProxy, docxUtil);
        InternalLinksPostProcessorStep internalLinksPostProcessorStep = new InternalLinksPostProcessorStep(
                mergeFieldDefinition,
                mergeFieldDataMapProxy,
                docxUtil
        );
        RoundtripPostProcessorStep roundtripPostProcessorStep = new RoundtripPostProcessorStep(mergeFieldDataMapProxy,
                mergeFieldDefinition,
                docxBuilder,
                docxUtil
        );
        // The steps are passed to MergeFieldPostProcessor in the order formatter, outline,
        // internal links, roundtrip, and all four share the graph's DocxUtil.
        MergeFieldPostProcessor mergeFieldPostProcessor = new MergeFieldPostProcessor(
                formatterPostProcessorStep,
                outlinePostProcessorStep,
                internalLinksPostProcessorStep,
                roundtripPostProcessorStep
        );
        // The resolver combines both proxies with the post-processor, the DOCX builder and the ISO
        // formatter from cbRestDateTimeFormatter. It shares mailMergerWrapper with
        // mergeFieldFinder.
        MergeFieldResolver mergeFieldResolver = new MergeFieldResolver(mailMergerWrapper, mergeFieldDataMapProxy, mergeFieldDataMapProxyForHtml, mergeFieldDefinition, mergeFieldPostProcessor, docxUtil, docxBuilder, cbRestDateTimeFormatter);
        // Only these five collaborators reach the renderer; every other object built above is
        // reachable only through them.
        return new DefaultDocxMergeFieldRenderer(mergeFieldFinder, bookmarkBlockFinder, bookmarkBlockPreprocessor, repetitionResolver, mergeFieldResolver);
    }
}
