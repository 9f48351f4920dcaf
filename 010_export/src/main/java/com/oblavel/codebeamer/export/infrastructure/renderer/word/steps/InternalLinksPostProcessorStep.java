/*
 * Puts a bookmark at the start of the paragraph of each item-name merge field, as an anchor for
 * links to that item. It runs only when the export is not set to external links. A field qualifies
 * when its name starts with item.name and its local merge data carries an item id. For such a
 * field, a bookmark start and end sharing that id are created, named through MergeFieldDefinition,
 * and placed at the front of the field's paragraph.
 */
package com.oblavel.codebeamer.export.infrastructure.renderer.word.steps;

import com.oblavel.codebeamer.export.api.loader.ExportContext;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.MergeField;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.MergeFieldDataMapProxy;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.MergeFieldDefinition;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.MergeFieldPostProcessorStep;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.docx.DocxUtil;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.model.MergeFieldData;

import java.math.BigInteger;
import java.util.List;
import java.util.stream.Collectors;

import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTMarkupRange;
import org.docx4j.wml.P;
import org.docx4j.wml.Text;

/**
 * Word post processor step
 */
public class InternalLinksPostProcessorStep implements MergeFieldPostProcessorStep {

    private final MergeFieldDefinition mergeFieldDefinition;
    private final MergeFieldDataMapProxy mergeFieldDataMapProxy;
    private final DocxUtil docxUtil;

    public InternalLinksPostProcessorStep(MergeFieldDefinition mergeFieldDefinition,
                                          MergeFieldDataMapProxy mergeFieldDataMapProxy,
                                          DocxUtil docxUtil) {
        this.mergeFieldDefinition = mergeFieldDefinition;
        this.mergeFieldDataMapProxy = mergeFieldDataMapProxy;
        this.docxUtil = docxUtil;
    }

    @Override
    public void process(ExportRequest exportRequest,
                        ExportContext exportContext,
                        WordprocessingMLPackage wordMLPackage,
                        List<MergeField> mergeFields) {
        // The anchors are added only when the external-links flag is off; otherwise this step
        // changes nothing in the document.
        if (!exportRequest.getExportOptions().isExternalLinks()) { // if "internal links" option is set
            addAnchorBookmarks(mergeFields);
        }
    }

    /**
     * Adds anchor bookmarks for links at the start of the paragraph of each item name.
     * @param mergeFields the merge fields.
     */
    private void addAnchorBookmarks(List<MergeField> mergeFields) {

        // This is a prefix match, so any name beginning with item.name is included, not just an
        // exact item.name.
        List<MergeField> nameFields = mergeFields.stream()
                .filter(f -> f.getName().startsWith("item.name"))
                .collect(Collectors.toList());

        for (MergeField mergeField : nameFields) {
            Text instrText = mergeField.getInstrText();
            MergeFieldData mergeFieldData = mergeFieldDataMapProxy.getLocalData(mergeField.getName());
            // Fields with no local data or no item id are skipped, since both the bookmark id and
            // the bookmark name are derived from the item id.
            if (mergeFieldData != null && mergeFieldData.getItemId() != null) {
                Integer itemId = mergeFieldData.getItemId();

                CTBookmark bmStart = Context.getWmlObjectFactory().createCTBookmark();

                // The item id becomes the bookmark id on both markers, which is how a bookmark
                // start is paired with its end; item 42 gives id 42 on each.
                BigInteger bookmarkId = BigInteger.valueOf(itemId);
                bmStart.setId(bookmarkId);
                bmStart.setName(mergeFieldDefinition.anchorBookmarkName(itemId));

                CTMarkupRange bmEnd = Context.getWmlObjectFactory().createCTMarkupRange();
                bmEnd.setId(bookmarkId);

                P p = docxUtil.getParagraphOf(instrText);
                // Both markers are inserted at index 0: the end first, then the start in front of
                // it. This gives start followed by end at the very beginning of the paragraph, an
                // empty bookmark marking that spot.
                p.getContent().add(0, bmEnd);
                p.getContent().add(0, bmStart);
            }
        }
    }
}
