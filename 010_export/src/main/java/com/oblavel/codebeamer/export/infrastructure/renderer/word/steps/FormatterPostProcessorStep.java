/*
 * Gives each merge field's value the same character formatting as the field itself. For every
 * merge field, the run holding its instruction text is found and its run properties are
 * deep-copied. The copy is set on the run that directly follows it in the same parent list. A
 * field is skipped if its instruction text is not in a run or its run has no properties. It is
 * also skipped, with a warning, if the run cannot be located or has no following run.
 */
package com.oblavel.codebeamer.export.infrastructure.renderer.word.steps;

import com.oblavel.codebeamer.export.api.loader.ExportContext;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.MergeField;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.MergeFieldPostProcessorStep;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.docx.DocxUtil;

import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Word post processor step
 */
public class FormatterPostProcessorStep implements MergeFieldPostProcessorStep {

    private static final Logger logger = LoggerFactory.getLogger(FormatterPostProcessorStep.class);
    private final DocxUtil docxUtil;

    public FormatterPostProcessorStep(DocxUtil docxUtil) {
        this.docxUtil = docxUtil;
    }

    @Override
    public void process(ExportRequest exportRequest,
                        ExportContext exportContext,
                        WordprocessingMLPackage wordMLPackage,
                        List<MergeField> mergeFields) {
        copyFormatting(mergeFields);
    }

    /**
     * Copies the formatting from the merge fields to the merge field values.
     * @param mergeFields the merge fields.
     */
    private void copyFormatting(List<MergeField> mergeFields) {
        for (MergeField mergeField : mergeFields) {
            Text instrText = mergeField.getInstrText();

            if (!(instrText.getParent() instanceof R)) {
                continue;
            }
            R run = (R) instrText.getParent();

            RPr rPr = run.getRPr();
            if (rPr == null) {
                continue;
            }
            // A deep copy is taken so the following run gets its own properties object; sharing
            // the original would make later edits to one run change the other.
            RPr rPrCopy = XmlUtils.deepCopy(rPr);

            // The run's position is needed to reach its sibling, so its parent content list is
            // looked up through DocxUtil; a null result ends work on this field.
            List<Object> parentList = docxUtil.getParentListOf(run);
            if (parentList == null) {
                logger.warn("Could not determine run list for merge field: \"{}\"", mergeField.getName());
                continue;
            }

            int indexOfRun = parentList.indexOf(run);
            if (indexOfRun == -1) {
                logger.warn("Could not determine index of run of merge field: \"{}\"", mergeField.getName());
                continue;
            }

            // A run at the last index has no sibling, and reading index + 1 would throw; for
            // example, in a list of size 3 the run at index 2 is skipped.
            if (indexOfRun == parentList.size() - 1) {
                logger.warn("Run of merge field \"{}\" is the last in the list.", mergeField.getName());
                continue;
            }

            Object nextSibling = parentList.get(indexOfRun + 1);
            // Only a run can take run properties, so any other kind of sibling is left unchanged
            // without a warning.
            if (nextSibling instanceof R) {
                R nextRun = (R) nextSibling;

                nextRun.setRPr(rPrCopy);
            }
        }
    }
}
