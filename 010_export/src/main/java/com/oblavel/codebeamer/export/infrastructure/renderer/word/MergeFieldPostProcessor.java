/*
 * Runs a fixed chain of post-processing steps over the merged Word package: formatting, outline,
 * internal links and roundtrip, in that order. Each step receives the same request, context,
 * package and merge field list, so the next step sees whatever changes the previous one made.
 */
package com.oblavel.codebeamer.export.infrastructure.renderer.word;

import com.oblavel.codebeamer.export.api.loader.ExportContext;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.steps.FormatterPostProcessorStep;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.steps.InternalLinksPostProcessorStep;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.steps.OutlinePostProcessorStep;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.steps.RoundtripPostProcessorStep;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

/**
 * Post process the word document, apply custom logic
 */
public class MergeFieldPostProcessor {

	/**
	 * Filled only in the constructor, where the order of the add calls sets the execution order.
	 */
	private List<MergeFieldPostProcessorStep> postProcessorSteps = new ArrayList<>();
	
	public MergeFieldPostProcessor(FormatterPostProcessorStep formatterPostProcessorStep,
								   OutlinePostProcessorStep outlinePostProcessorStep,
								   InternalLinksPostProcessorStep internalLinksPostProcessorStep,
								   RoundtripPostProcessorStep roundtripPostProcessorStep) {
		postProcessorSteps.add(formatterPostProcessorStep);
		postProcessorSteps.add(outlinePostProcessorStep);
		postProcessorSteps.add(internalLinksPostProcessorStep);
		postProcessorSteps.add(roundtripPostProcessorStep);
	}

	public void process(ExportRequest exportRequest,
						ExportContext exportContext,
						WordprocessingMLPackage wordMLPackage,
						List<MergeField> mergeFields) {
		// Steps run one after another; an exception from one step leaves the later steps unrun.
		for (MergeFieldPostProcessorStep step : postProcessorSteps) {
			step.process(exportRequest, exportContext, wordMLPackage, mergeFields);
		}
	}
}
