/*
 * Builds ExportDataProcessor from every ExportDataProcessorStep bean in the context together with
 * TrackerSchemaLoader, and declares six such steps. Each step method's return type is what puts it
 * into processorStepList. Three steps take collaborators from other configuration classes: the
 * date and duration steps from WordExportApplicationDi, and the wiki-to-HTML step with cbRestApi
 * and LoaderUtil.
 */
package com.oblavel.codebeamer.export.msword.application.context;

import com.oblavel.codebeamer.export.infrastructure.loader.rest.CbRestApi;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.DateConverter;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.DurationFormatter;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.ExportDataProcessor;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.ExportDataProcessorStep;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.LoaderUtil;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.TrackerSchemaLoader;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.processor.ChangeNotificationProcessor;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.processor.DateProcessor;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.processor.DurationProcessor;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.processor.IdProcessor;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.processor.UrlProcessor;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.processor.Wiki2HtmlConverter;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ExportDataProcessorDi {

  /**
   * The processor bean is shared: the loader service and both test-case loaders in
   * ExportDataLoaderDi receive this same instance.
   */
  @Bean
  public ExportDataProcessor exportDataProcessor(List<ExportDataProcessorStep> processorStepList,
                                                 TrackerSchemaLoader trackerSchemaLoader) {
    return new ExportDataProcessor(processorStepList, trackerSchemaLoader);
  }

  @Bean
  public ExportDataProcessorStep idProcessor() {
    return new IdProcessor();
  }

  @Bean
  public ExportDataProcessorStep urlProcessor() {
    return new UrlProcessor();
  }

  /**
   * DateConverter is matched by type, and the parameter name also equals its bean name in
   * WordExportApplicationDi.
   */
  @Bean
  public ExportDataProcessorStep dateProcessor(DateConverter cbToDocx4jDateConverter) {
    return new DateProcessor(cbToDocx4jDateConverter);
  }

  @Bean
  public ExportDataProcessorStep durationProcessor(DurationFormatter durationFormatter) {
    return new DurationProcessor(durationFormatter);
  }

  @Bean
  public ExportDataProcessorStep changeNotificationProcessor() {
    return new ChangeNotificationProcessor();
  }

  /**
   * This is the only processor step that calls CbRestApi, so it goes through that bean's HTTP
   * request factory.
   */
  @Bean
  public ExportDataProcessorStep wiki2HtmlConverter(CbRestApi cbRestApi,
                                                    LoaderUtil loaderUtil) {
    return new Wiki2HtmlConverter(cbRestApi, loaderUtil);
  }


}
