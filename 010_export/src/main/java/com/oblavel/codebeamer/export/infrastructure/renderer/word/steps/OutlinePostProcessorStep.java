/*
 * Sets the heading style of paragraphs that hold merge fields, using each field's outline level.
 * For every merge field, its paragraph is looked up. If that paragraph already names a style and
 * the field's local data has an outline level, the style is replaced by Heading followed by 3 plus
 * that level.
 */
package com.oblavel.codebeamer.export.infrastructure.renderer.word.steps;

import com.oblavel.codebeamer.export.api.loader.ExportContext;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.MergeField;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.MergeFieldDataMapProxy;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.MergeFieldPostProcessorStep;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.docx.DocxUtil;

import java.util.List;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.P;
import org.docx4j.wml.Text;

/**
 * Word post processor step
 */
public class OutlinePostProcessorStep implements MergeFieldPostProcessorStep {

    /**
     * Outline level 0 maps to Heading3, so the shallowest level this step sets is a third-level
     * heading.
     */
    private static final int STARTING_HEADING_LEVEL = 3;

    private final MergeFieldDataMapProxy mergeFieldDataMapProxy;
    private final DocxUtil docxUtil;

    public OutlinePostProcessorStep(MergeFieldDataMapProxy mergeFieldDataMapProxy,
                                    DocxUtil docxUtil) {
        this.mergeFieldDataMapProxy = mergeFieldDataMapProxy;
        this.docxUtil = docxUtil;
    }

    @Override
    public void process(ExportRequest exportRequest,
                        ExportContext exportContext,
                        WordprocessingMLPackage wordMLPackage,
                        List<MergeField> mergeFields) {
        setOutlineLevels(mergeFields);
    }

    /**
     * Modifies the style of paragraphs containing headings to the correct outline level (H3, H4,...)
     * @param mergeFields the merge fields.
     */
    private void setOutlineLevels(List<MergeField> mergeFields) {
        for (MergeField mergeField : mergeFields) {
            Text instrText = mergeField.getInstrText();
            P p = docxUtil.getParagraphOf(instrText);
            // Only paragraphs that already carry a style are restyled; a paragraph without
            // paragraph properties or without a style reference is left as it is.
            if (p.getPPr() == null || p.getPPr().getPStyle() == null) {
                continue;
            }
            // Fields without local data are skipped, like the null checks in the other steps.
            if (mergeFieldDataMapProxy.getLocalData(mergeField.getName()) == null) {
                continue;
            }
            Integer outlineLevel = mergeFieldDataMapProxy.getLocalData(mergeField.getName()).getOutlineLevel();
            if (outlineLevel != null) {
                // For example, outline level 2 gives 3 + 2 = 5 and the style value Heading5; a
                // null level leaves the existing style unchanged.
                int headingLevel = STARTING_HEADING_LEVEL + outlineLevel;
                p.getPPr().getPStyle().setVal("Heading" + headingLevel);
            }
        }
    }
}
