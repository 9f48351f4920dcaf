package com.oblavel.codebeamer.export.infrastructure.renderer.word.steps;

import com.oblavel.codebeamer.export.api.loader.ExportContext;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.MergeField;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.MergeFieldDataMapProxy;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.MergeFieldDefinition;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.MergeFieldPostProcessorStep;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.docx.DocxBuilder;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.docx.DocxUtil;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.model.MergeFieldData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBElement;

import org.apache.commons.lang3.tuple.Pair;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.CTAltChunk;
import org.docx4j.wml.CTPerm;
import org.docx4j.wml.R;
import org.docx4j.wml.RangePermissionStart;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Word post processor step
 */
public class RoundtripPostProcessorStep implements MergeFieldPostProcessorStep {

    private static final Logger logger = LoggerFactory.getLogger(RoundtripPostProcessorStep.class);

    private static final boolean ADD_EDITABLE_MARKERS = true;

    private final MergeFieldDataMapProxy mergeFieldDataMapProxy;
    private final MergeFieldDefinition mergeFieldDefinition;
    private final DocxBuilder docxBuilder;
    private final DocxUtil docxUtil;

    public RoundtripPostProcessorStep(MergeFieldDataMapProxy mergeFieldDataMapProxy,
                                      MergeFieldDefinition mergeFieldDefinition,
                                      DocxBuilder docxBuilder,
                                      DocxUtil docxUtil) {
        this.mergeFieldDataMapProxy = mergeFieldDataMapProxy;
        this.mergeFieldDefinition = mergeFieldDefinition;
        this.docxBuilder = docxBuilder;
        this.docxUtil = docxUtil;
    }

    @Override
    public void process(ExportRequest exportRequest,
                        ExportContext exportContext,
                        WordprocessingMLPackage wordMLPackage,
                        List<MergeField> allMergeFields) {
        // Always turns on Track Changes.
        docxBuilder.setTrackChanges(true, wordMLPackage);

        if (exportRequest.getExportOptions().isRoundtrip()) { // if roundtrip option is set
            // The document is made read-only first; the blocks added below carry editable markers,
            // so only those ranges can be changed.
            docxBuilder.makeDocumentReadOnly(wordMLPackage);

            if (exportRequest.getExportOptions().isContentEditable()) { // if "content editable" option is set
                addSdtBlockForPlainFields(wordMLPackage, allMergeFields, "item.name", "Name", ADD_EDITABLE_MARKERS);

                addSdtBlockForAltChunkFields(wordMLPackage, allMergeFields, "item.description", "Description", ADD_EDITABLE_MARKERS);
            }

            if (exportRequest.getExportOptions().isPropertiesEditable()) { // if "properties editable" option is set
                addSdtBlocksForProperties(wordMLPackage, exportContext, allMergeFields);
            }
        }
    }

    /**
     * Adds SDT fields for "roundtrip properties" (the ones that can be edited in Word).
     * @param wordMLPackage the package.
     * @param exportContext export context.
     * @param allMergeFields list of all merge fields.
     */
    private void addSdtBlocksForProperties(WordprocessingMLPackage wordMLPackage, ExportContext exportContext, List<MergeField> allMergeFields) {

        // list of properties for roundtrip
        List<String> roundtripProperties = new ArrayList<>(Arrays.asList("priority", "severity"));

        // add <w:sdt> block for the tables containing the first "roundtrip property"
        addSdtBlockForPropertyTable(roundtripProperties.iterator().next(), allMergeFields, "Properties");

        // Each property is processed on its own; a property missing from the tracker schema is
        // skipped in the called method.
        roundtripProperties.forEach(roundtripProperty ->
                addSdtBlocksForOneProperty(wordMLPackage, exportContext, allMergeFields, roundtripProperty)
        );
    }

    /**
     * Adds an SDT fields for an "roundtrip property" (like 'severity') if it exists.
     * @param wordMLPackage the package.
     * @param exportContext export context.
     * @param allMergeFields list of all merge fields.
     * @param propertyName the property for that to add roundtrip SDT fields for.
     */
    private void addSdtBlocksForOneProperty(WordprocessingMLPackage wordMLPackage,
                                            ExportContext exportContext,
                                            List<MergeField> allMergeFields,
                                            String propertyName) {

        // the property schema
        Map<String, Object> propertySchema = exportContext.getTrackerSchema().getPropertySchema(propertyName);
        // A property the tracker does not define gets no blocks at all, not even a warning.
        if (propertySchema == null) { // property does not exist => skip
            return;
        }

        String fieldNamePrefix = "item." + propertyName;

        List<MergeField> fields = allMergeFields.stream()
                .filter(f -> f.getName().startsWith(fieldNamePrefix))
                .collect(Collectors.toList());

        List<String> options = exportContext.getTrackerSchema().getOptions(propertyName);

        String fieldAlias;
        // The schema title is only used when it is a String; otherwise the raw property name
        // serves as the alias.
        if (propertySchema.get("title") instanceof String) {
            fieldAlias = propertySchema.get("title").toString();
        } else {
            fieldAlias = propertyName;
        }
        // The alias is passed as the fixed tag as well, so every block for this property shares
        // one tag instead of one tag per item id. The tracker options turn each block into a
        // drop-down list.
        addSdtBlockForPlainFields(wordMLPackage, fields, fieldNamePrefix, fieldAlias, ADD_EDITABLE_MARKERS, fieldAlias, options);
    }

    /**
     * Adds an SDT block before each table containing merge fields of a "roundtrip property".
     * @param roundtripPropertyField the name of the "roundtrip property" (like 'severity' or 'priority').
     * @param allMergeFields all merge fields.
     * @param title UI text of the SDT field.
     */
    private void addSdtBlockForPropertyTable(String roundtripPropertyField,
                                             Collection<MergeField> allMergeFields,
                                             String title) {

        // find all mergeFields for "item.severity-...", "item.severity", "item.severity..." etc.
        List<MergeField> filteredMergeFields = allMergeFields.stream()
                .filter(mf -> mf.getName().startsWith("item." + roundtripPropertyField))
                .collect(Collectors.toList());

        // One block is inserted before the table for each matching field, so a table holding
        // several matching fields gets several blocks.
        for (MergeField mergeField : filteredMergeFields) {
            Tbl tbl = docxUtil.getContainingTable(mergeField.getInstrText());
            if (tbl == null) {
                continue;
            }

            MergeFieldData mergeFieldData = mergeFieldDataMapProxy.getLocalData(mergeField.getName());
            if (mergeFieldData == null || mergeFieldData.getItemId() == null) {
                continue;
            }
            Integer itemId = mergeFieldData.getItemId();

            String sdtTag = mergeFieldDefinition.roundtripSdtTag(title, itemId);

            // The block is created empty; it marks the table for roundtrip and wraps none of its
            // content.
            SdtBlock sdt = docxBuilder.createStructuredDocumentTag(Collections.EMPTY_LIST, title, sdtTag, false);

            docxUtil.insertBefore(sdt, tbl);
        }
    }

    private void addSdtBlockForPlainFields(WordprocessingMLPackage wordMLPackage,
                                           List<MergeField> allMergeFields,
                                           String fieldNamePrefix,
                                           String fieldAlias,
                                           boolean addEditableMarkers) {
        addSdtBlockForPlainFields(wordMLPackage, allMergeFields, fieldNamePrefix, fieldAlias, addEditableMarkers, null, null);
    }

    /**
     * Adds <w:sdt> block for plain text merge fields.
     * @param staticSdtTag a fixed SDT tag used instead of the itemId specific one, or null.
     */
    private void addSdtBlockForPlainFields(WordprocessingMLPackage wordMLPackage,
                                           List<MergeField> allMergeFields,
                                           String fieldNamePrefix,
                                           String fieldAlias,
                                           boolean addEditableMarkers,
                                           String staticSdtTag,
                                           List<String> dropDownItems) {

        List<MergeField> fields = allMergeFields.stream()
                .filter(f -> f.getName().startsWith(fieldNamePrefix))
                .collect(Collectors.toList());

        for (MergeField mergeField : fields) {
            Text instrText = mergeField.getInstrText();

            // The value run is taken to be the sibling right after the instruction run; fields
            // laid out any other way are skipped.
            if (!(instrText.getParent() instanceof R)) {
                continue;
            }
            Object mergeFieldRun = instrText.getParent();
            Object run = docxUtil.getNextSibling(mergeFieldRun);
            if (!(run instanceof R)) {
                continue;
            }

            String tag;
            // Set roundtrip SDT tag
            if (staticSdtTag == null) {
                // Without a fixed tag, the tag is built from the item id, so fields without an
                // item id are skipped.
                MergeFieldData mergeFieldData = mergeFieldDataMapProxy.getLocalData(mergeField.getName());
                if (mergeFieldData == null || mergeFieldData.getItemId() == null) {
                    continue;
                }
                Integer itemId = mergeFieldData.getItemId();
                tag = mergeFieldDefinition.roundtripSdtTag(fieldAlias, itemId);
            } else {
                tag = staticSdtTag;
            }

            List<Object> sdtContent = new ArrayList<>();
            sdtContent.add(run);

            // Wrap the merge field value in editable marker tags to allow modification
            List<Object> sdtContentContainer;
            if (addEditableMarkers) {
                sdtContentContainer = wrapInEditableMarkers(sdtContent);
            } else {
                sdtContentContainer = sdtContent;
            }

            SdtBlock sdtBlock = createSdtBlock(fieldAlias, tag, sdtContentContainer, wordMLPackage);

            // A null block skips this field and leaves the value run where it was.
            if (sdtBlock == null) {
                continue;
            }

            if (dropDownItems != null && !dropDownItems.isEmpty()) {
                docxBuilder.addDropDownList(sdtBlock, dropDownItems);

                // Empty drop-down values get placeholder text, for example "Choose Severity", so
                // the control shows something to click.
                docxBuilder.addTextIfEmpty((R) run, "Choose " + fieldAlias);
            }

            // Replace merge field value by SDT block containing the merge field value
            docxUtil.replace(run, sdtBlock);
        }
    }

    /**
     * Adds SDT fields for AltChunk fields. Does NOT create <w:p>.
     * @param allMergeFields all merge fields.
     * @param addEditableMarkers adds editable marker tags.
     * @param fieldAlias UI text of the SDT field.
     * @param fieldNamePrefix the merge field name prefix, e.g. "item.description".
     */
    private void addSdtBlockForAltChunkFields(WordprocessingMLPackage wordMLPackage,
                                              List<MergeField> allMergeFields,
                                              String fieldNamePrefix,
                                              String fieldAlias,
                                              boolean addEditableMarkers) {

        List<MergeField> fields = allMergeFields.stream()
                .filter(f -> f.getName().startsWith(fieldNamePrefix))
                .collect(Collectors.toList());

        for (MergeField mergeField : fields) {
            Text instrText = mergeField.getInstrText();

            // An item id is needed for the tag, so fields without data or without an id are
            // skipped before the document is touched.
            MergeFieldData mergeFieldData = mergeFieldDataMapProxy.getLocalData(mergeField.getName());
            if (mergeFieldData == null || mergeFieldData.getItemId() == null) {
                continue;
            }
            Integer itemId = mergeFieldData.getItemId();

            if (!(instrText.getParent() instanceof R)) {
                continue;
            }
            Object run = instrText.getParent();

            List<Object> runList = docxUtil.getParentListOf(run);

            // The value is expected as an alt chunk in the same list as the instruction run;
            // fields without one are left unchanged.
            int indexOfAltChunk = docxUtil.getFirstIndexOf(CTAltChunk.class, runList);
            if (indexOfAltChunk < 0) {  // no alt chunk found? => continue
                continue;
            }

            // Everything from the first alt chunk to the end of the list is moved into the block,
            // so all later siblings go with it.
            List<Object> sdtContent = new ArrayList<>(runList.subList(indexOfAltChunk, runList.size()));

            // The elements are removed before being wrapped so that no node ends up under two
            // parents. If block creation then returns null, these elements stay removed.
            runList.removeAll(sdtContent);

            List<Object> sdtContentContainer;

            // Wrap the merge field value in editable marker tags to allow modification
            if (addEditableMarkers) {
                sdtContentContainer = wrapInEditableMarkers(sdtContent);
            } else {
                sdtContentContainer = sdtContent;
            }

            // Set roundtrip SDT tag
            String tag = mergeFieldDefinition.roundtripSdtTag(fieldAlias, itemId);

            SdtBlock sdtBlock = createSdtBlock(fieldAlias, tag, sdtContentContainer, wordMLPackage);
            if (sdtBlock == null) {
                continue;
            }

            // Add SDT block containing the merge field value back to the run list
            runList.add(sdtBlock);
        }
    }

    /**
     * Wraps the specified content in an editable range.
     * @param content the content to wrap.
     */
    private List<Object> wrapInEditableMarkers(List<Object> content) {
        Pair<JAXBElement<RangePermissionStart>, JAXBElement<CTPerm>> editableMarkers = docxBuilder.createEditableMarkers();

        List<Object> sdtContentWithMarkers = new ArrayList<>();
        // The permission start and end markers surround the content, so the range that can be
        // edited is exactly the wrapped value.
        sdtContentWithMarkers.add(editableMarkers.getLeft());
        sdtContentWithMarkers.addAll(content);
        sdtContentWithMarkers.add(editableMarkers.getRight());

        return sdtContentWithMarkers;
    }

    private SdtBlock createSdtBlock(String sdtTitle,
                                    String sdtTag,
                                    List<Object> sdtContent,
                                    WordprocessingMLPackage wordMLPackage) {
        SdtBlock sdtBlock = docxBuilder.createStructuredDocumentTag(Collections.EMPTY_LIST, sdtTitle, sdtTag, false);
        sdtBlock.getSdtContent().getContent().addAll(sdtContent);

        // The blocks stay visible only when debug logging is on, so their boundaries can be seen
        // while diagnosing; otherwise they are hidden.
        if (!logger.isDebugEnabled()) {
            docxBuilder.setSdtBlockHidden(sdtBlock);
        }

        return sdtBlock;
    }
}
