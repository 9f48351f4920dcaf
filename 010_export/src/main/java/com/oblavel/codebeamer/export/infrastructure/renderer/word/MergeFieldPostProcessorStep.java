/*
 * Contract for one post-processing pass over a merged Word package, given the export request, its
 * context and the merge fields found in the document.
 */
package com.oblavel.codebeamer.export.infrastructure.renderer.word;

import com.oblavel.codebeamer.export.api.loader.ExportContext;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;

import java.util.List;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

public interface MergeFieldPostProcessorStep {

	void process(ExportRequest exportRequest,
				 ExportContext exportContext,
				 WordprocessingMLPackage wordMLPackage,
				 List<MergeField> mergeFields);

}
