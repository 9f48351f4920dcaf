/*
 * Fixes the order in which DefaultExportDataLoaderService runs its item loader steps against the
 * shared JSON root, with outline loading first and tracker keys last. The order is a list of step
 * classes that the service matches against injected step instances by their exact runtime class.
 */
package com.oblavel.codebeamer.export.infrastructure.loader.rest;

import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.loader.AssociationLoader;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.loader.HistoryLoader;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.loader.OutlineLoader;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.loader.ReferenceLoader;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.loader.ReviewStatLoader;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.loader.TestCaseLoader;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.loader.TestCaseRunLoader;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.loader.TestRunStatLoader;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.loader.TrackerKeyLoader;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ExportDataLoadOrder {

  /**
   * Entries are matched by equality with getClass(), so a step instance of a subclass would not be
   * found under its parent's entry.
   */
  private final List<Class<?>> stepOrder = new LinkedList<>();

  public ExportDataLoadOrder() {
    this.stepOrder.add(OutlineLoader.class);
    stepOrder.add(ReferenceLoader.class);
    stepOrder.add(AssociationLoader.class);
    stepOrder.add(HistoryLoader.class);
    stepOrder.add(ReviewStatLoader.class);
    stepOrder.add(TestCaseLoader.class);
    stepOrder.add(TestCaseRunLoader.class);
    stepOrder.add(TestRunStatLoader.class);
    stepOrder.add(TrackerKeyLoader.class);
  }

  public List<Class<?>> getStepOrder() {
    // Callers get a read-only view, so they can neither reorder nor add steps through it.
    return Collections.unmodifiableList(stepOrder);
  }
}
