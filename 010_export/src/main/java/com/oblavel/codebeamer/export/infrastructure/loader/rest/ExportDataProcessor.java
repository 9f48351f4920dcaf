/*
 * Runs post-load transformation steps over export JSON, choosing each step from the injected
 * instances by its exact class. runTrackerItemProcessing handles the raw item array: it loads the
 * tracker schema for the first item, attaches it to the context through getCloneWithSchema, and
 * then runs the change-notification step followed by the wiki-to-HTML step. runBasicProcessing
 * runs the id, URL, date and duration steps, in that order, over any element with the caller's
 * context.
 */
package com.oblavel.codebeamer.export.infrastructure.loader.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.oblavel.codebeamer.export.api.loader.ExportContext;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;
import com.oblavel.codebeamer.export.api.loader.TrackerSchema;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.processor.ChangeNotificationProcessor;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.processor.DateProcessor;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.processor.DurationProcessor;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.processor.IdProcessor;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.processor.UrlProcessor;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.processor.Wiki2HtmlConverter;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ExportDataProcessor {

  private final List<ExportDataProcessorStep> processorSteps;
  private final TrackerSchemaLoader trackerSchemaLoader;

  public ExportDataProcessor(List<ExportDataProcessorStep> processorSteps,
                             TrackerSchemaLoader trackerSchemaLoader) {
    this.processorSteps = processorSteps;
    this.trackerSchemaLoader = trackerSchemaLoader;
  }

  public void runTrackerItemProcessing(ExportRequest exportRequest, ExportContext exportContext, JsonArray items) {
    // An empty array skips both the schema request and the steps. Otherwise the schema is taken
    // only from the first item and is used for the whole array.
    if (items.size() > 0) {
      JsonObject firstItem = items.get(0).getAsJsonObject();
      TrackerSchema trackerSchema = trackerSchemaLoader.loadTrackerSchemaOfItem(
          firstItem,
          exportRequest.getCbExportCallbackUrls().getTrackerSchemaUrl()
      );

      // Only these steps get the context returned by getCloneWithSchema; runBasicProcessing passes
      // on the context it was given.
      process(exportRequest, exportContext.getCloneWithSchema(trackerSchema), items, getStepsForTrackerItems());
    }
  }

  public void runBasicProcessing(ExportRequest exportRequest, ExportContext exportContext, JsonElement root) {
    process(exportRequest, exportContext, root, getBasicSteps());
  }

  protected void process(ExportRequest exportRequest, ExportContext exportContext, JsonElement root, List<Class> steps) {
    // The map is rebuilt on each call, and Collectors.toMap throws IllegalStateException if two
    // injected steps have the same class.
    Map<? extends Class<? extends ExportDataProcessorStep>, ExportDataProcessorStep> stepMap = processorSteps.stream().collect(
        Collectors.toMap(step -> step.getClass(), step -> step));

    for (Class<?> stepClass : steps) {
      // Every listed class needs an injected instance; otherwise the lookup gives null and the
      // call on the next line fails.
      ExportDataProcessorStep step = stepMap.get(stepClass);
      step.process(exportRequest, exportContext, root);
    }
  }

  protected List<Class> getBasicSteps() {
    // A new list is built for each call, so the caller may change it without affecting later runs.
    List<Class> stepOrder = new LinkedList<>();

    stepOrder.add(IdProcessor.class);
    stepOrder.add(UrlProcessor.class);
    stepOrder.add(DateProcessor.class);
    stepOrder.add(DurationProcessor.class);

    return stepOrder;
  }

  protected List<Class> getStepsForTrackerItems() {
    List<Class> stepOrder = new LinkedList<>();
    stepOrder.add(ChangeNotificationProcessor.class);
    stepOrder.add(Wiki2HtmlConverter.class);
    return stepOrder;
  }
}
