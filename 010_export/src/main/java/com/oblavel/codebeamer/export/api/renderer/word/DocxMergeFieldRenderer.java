package com.oblavel.codebeamer.export.api.renderer.word;

import com.oblavel.codebeamer.export.api.loader.ExportContext;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

/**
 * This interface is responsible to handle the merge fields that are inlined in the document and can be filled automatically.
 */
public interface DocxMergeFieldRenderer {
  
  /**
   * This method handles the merge fields in the document template.
   * @param wordML
   * @param exportRequest
   * @param context
   */
  void renderDocument(WordprocessingMLPackage wordML, ExportRequest exportRequest, ExportContext context);
  
}
