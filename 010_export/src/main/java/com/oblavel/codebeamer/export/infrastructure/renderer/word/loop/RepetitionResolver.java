package com.oblavel.codebeamer.export.infrastructure.renderer.word.loop;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.MappingUtil;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.MergeField;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.MergeFieldFinder;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.MergeFieldRef;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.config.MergeFieldToRestNameMapping;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.docx.DocxUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.docx4j.XmlUtils;
import org.docx4j.wml.P;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;
import org.jvnet.jaxb2_commons.ppp.Child;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Expands bookmarked loop blocks of a Word document into one copy per repeated item, renaming the
 * merge fields of each copy by appending ".<index>".
 */
public class RepetitionResolver {

    private static final Logger LOG = LoggerFactory.getLogger(RepetitionResolver.class);

    private static final String MERGEFIELD_SEPARATOR = ".";

    private final BookmarkBlockLocator bookmarkBlockLocator;
    private final MergeFieldToRestNameMapping mergeFieldToRestNameMapping;
    private final MappingUtil mappingUtil;
    private final MergeFieldFinder mergeFieldFinder;
    private final DocxUtil docxUtil;

    public RepetitionResolver(
            BookmarkBlockLocator bookmarkBlockLocator,
            MergeFieldToRestNameMapping mergeFieldToRestNameMapping,
            MappingUtil mappingUtil,
            MergeFieldFinder mergeFieldFinder,
            DocxUtil docxUtil) {
        this.bookmarkBlockLocator = bookmarkBlockLocator;
        this.mergeFieldToRestNameMapping = mergeFieldToRestNameMapping;
        this.mappingUtil = mappingUtil;
        this.mergeFieldFinder = mergeFieldFinder;
        this.docxUtil = docxUtil;
    }

    /**
     * Resolves the given loop on a single loop level.
     * @param blocksOfLevel all bookmarks of a loop level
     * @param mergeFields all merge fields are stored here, may be adapted by the repeat logic
     * @param inputSummary input JSON
     */
    public void resolveLevel(List<BookmarkBlock> blocksOfLevel, Map<String, MergeField> mergeFields, JsonObject inputSummary) {
        for (BookmarkBlock block : blocksOfLevel) {
            BookmarkBlockLocation blockLocation = this.bookmarkBlockLocator.determineLocation(block.getBookmarkStart(), block.getBookmarkEnd());
            if (blockLocation.isTableRow()) {
                resolveInsideTable(block, blockLocation.getTableRow(), mergeFields, inputSummary);
            } else
            if (blockLocation.isParagraphList()) {
                resolveInParagraphList(block, blockLocation.getStartingParagraph(), blockLocation.getEndingParagraph(), mergeFields, inputSummary);
            }
        }
    }

    /**
     * Repeats the paragraphs from blockStartP to blockEndP inclusive; both must sit in the same
     * parent list or nothing is repeated, though the bookmarks are already removed.
     */
    private void resolveInParagraphList(BookmarkBlock block, P blockStartP, P blockEndP, Map<String, MergeField> mergeFields, JsonObject inputSummary) {
        this.docxUtil.removeChild(block.getBookmarkStart());
        this.docxUtil.removeChild(block.getBookmarkEnd());

        // if it has no parent node, stop here
        if (blockStartP.getParent() == null) {
            return;
        }

        // if the parent list is not there we cannot act here
        List<Object> paragraphs = this.docxUtil.getParentListOf(blockStartP);
        if (paragraphs == null) {
            return;
        }

        // find the blocks paragraphs
        int indexOfStartP = paragraphs.indexOf(blockStartP);
        if (indexOfStartP == -1) {
            return;
        }

        int indexOfEndP = paragraphs.indexOf(blockEndP);
        if (indexOfEndP == -1) {
            return;
        }

        // clone them into a sub list
        List<Object> blockContent = new ArrayList<>(paragraphs.subList(indexOfStartP, indexOfEndP + 1));
        int blockContentSize = blockContent.size();

        // count repetition number
        int repetition = countRepetitionAndCleanUnusedFields(block.getLevel(), blockContent, inputSummary, mergeFields);

        // add the repeated paragraphs just after the last paragraph of the block
        int insertHere = indexOfEndP + 1;
        for (int repIdx = 0; repIdx < repetition; repIdx++) {
            // Each repetition needs its own deep copy; reusing one copy would share nodes between
            // repetitions and the postfix would be applied repeatedly.
            List<Object> contentCopy = blockContent.stream().map(o -> XmlUtils.deepCopy(o)).collect(Collectors.toList());

            // Copies are appended in index order: with a 2-paragraph block ending at index 5, copy
            // 0 goes to 6..7 and copy 1 to 8..9. They are placed before their fields are renamed,
            // because canonicalising a field replaces its paragraph in the paragraph's parent list.
            paragraphs.addAll(insertHere, contentCopy);
            this.docxUtil.setParentRefs(contentCopy, paragraphs);
            addPostFixToMergeFields(contentCopy, MERGEFIELD_SEPARATOR + Integer.toString(repIdx), mergeFields);

            insertHere += blockContentSize;
        }

        // remove the original paragraphs and detach them from their parent
        for (int c = 0; c < blockContentSize; c++) {
            // Removing at the same start index each time works because the list shifts left; the
            // copies move down by blockContentSize afterwards.
            paragraphs.remove(indexOfStartP);
            Child childToRemove = (Child) XmlUtils.unwrap(blockContent.get(c));
            childToRemove.setParent(null);
        }
    }

    /**
     * Repeats a single table row; the row's parent is assumed to be a Tbl, and the original row is
     * removed after its copies are inserted.
     */
    private void resolveInsideTable(BookmarkBlock block, Tr tr, Map<String, MergeField> mergeFields, JsonObject inputSummary) {
        this.docxUtil.removeChild(block.getBookmarkStart());
        this.docxUtil.removeChild(block.getBookmarkEnd());

        Tbl tbl = (Tbl) tr.getParent();
        int indexOfTr = tbl.getContent().indexOf(tr);

        // count repetition number
        int repetition = countRepetitionAndCleanUnusedFields(block.getLevel(), tr, inputSummary, mergeFields);

        // add the repeated rows just after the table row
        for (int repIdx = 0; repIdx < repetition; repIdx++) {
            Tr copy = XmlUtils.deepCopy(tr);
            addPostFixToMergeFields(copy, MERGEFIELD_SEPARATOR + Integer.toString(repIdx), mergeFields);
            // Copy k goes to indexOfTr + 1 + k, so copies keep index order directly below the
            // original row.
            tbl.getContent().add(indexOfTr + 1 + repIdx, copy);
            copy.setParent(tbl);
        }
        // remove the table row
        tbl.getContent().remove(indexOfTr);
    }



    /**
     * Returns zero when no count can be determined; a null or zero count removes every merge field
     * of the block from allMergeFields.
     */
    private int countRepetitionAndCleanUnusedFields(int blockLevel, Object blockContent, JsonObject inputSummary, Map<String, MergeField> allMergeFields) {
        List<MergeFieldRef> mergeFieldsOfBlock = this.mergeFieldFinder.findMergeFieldsAndCanonicalise(blockContent);
        // Finding merge fields can disturb parent references, so they are reset before the content
        // is reused or copied.
        this.docxUtil.resetParentRefs(blockContent);

        // counting the number of repetition
        Integer repetitionCount = countRepetition(blockLevel, inputSummary, mergeFieldsOfBlock);

        // remove all merge fields of the block if there is nothing to repeat
        if (repetitionCount == null || repetitionCount == 0) {
            for (MergeFieldRef mergeFieldRef : mergeFieldsOfBlock) {
                String fieldName = mergeFieldRef.getName();
                allMergeFields.remove(fieldName);
                LOG.debug("Merge field was removed: {}", fieldName);
            }
        }

        return repetitionCount == null ? 0 : repetitionCount.intValue();
    }

    /**
     * Returns the count from the first field of the block that leads to a number or array at the
     * block level; later fields are only tried when earlier ones yield nothing. Null means no
     * field gave a count.
     */
    private Integer countRepetition(int blockLevel, JsonObject inputSummary, List<MergeFieldRef> mergeFieldsOfBlock) {
        for (MergeFieldRef mergeFieldRef : mergeFieldsOfBlock) {
            String fieldName = mergeFieldRef.getName();

            String[] fieldNameSplit = fieldName.split("\\.");
            int depth = this.mappingUtil.determineObjectLevelDepth(fieldNameSplit);

            // skip fields whose name is too short for this block level
            int minimumLength = blockLevel * 2;
            if (fieldNameSplit.length < minimumLength) {
                continue;
            }

            JsonObject currentObject = inputSummary;
            for (int i = 0; i < blockLevel; i++) {
                // Only the last level's segment is looked up in the summary; earlier levels just
                // walk down nested objects.
                if (i == blockLevel - 1) {
                    String objectName = fieldNameSplit[i];
                    String restObjectName = this.mergeFieldToRestNameMapping.getRestName(objectName);
                    JsonElement objectElement = currentObject.get(restObjectName);

                    if (objectElement == null) {
                        LOG.warn("No summary data found at \"{}\" for field \"{}\"", restObjectName, fieldName);
                    } else {
                        // if it is a number, use it
                        if (objectElement.isJsonPrimitive()) {
                            // A primitive is taken as the repetition count itself; a non-numeric
                            // primitive makes getAsInt throw.
                            return objectElement.getAsJsonPrimitive().getAsInt();
                        } else
                        // if it is an array, its size
                        if (objectElement.isJsonArray()) {
                            return objectElement.getAsJsonArray().size();
                        } else

                        // if it is not an object, what is it?
                        if (objectElement.isJsonObject() == false) {
                            LOG.warn("No summary data found at \"{}\" for field \"{}\"", restObjectName, fieldName);
                        }
                    }

                } else {
                    JsonElement nextElement = this.mappingUtil.stepNextObject(fieldName, currentObject, i, depth, fieldNameSplit).getRight();
                    if (nextElement != null && nextElement.isJsonObject()) {
                        currentObject = nextElement.getAsJsonObject();
                    } else {
                        // A missing or non-object step ends this field's walk; the loop goes on
                        // with the next field.
                        break;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Renames every merge field found in the content by appending the postfix, both in the field
     * instruction text and as the key in mergeFields.
     */
    private void addPostFixToMergeFields(Object blockContent, String postfix, Map<String, MergeField> mergeFields) {
        List<MergeFieldRef> mergeFieldRefs = this.mergeFieldFinder.findMergeFieldsAndCanonicalise(blockContent);
        this.docxUtil.resetParentRefs(blockContent);

        for (MergeFieldRef mergeFieldRef : mergeFieldRefs) {
            String prevFieldName = mergeFieldRef.getName();
            String newFieldName = prevFieldName + postfix;

            Text instrText = mergeFieldRef.extractInstr();
            // replaceFirst treats the old name as a regular expression, so "." in it matches any
            // character; the first match is replaced.
            String newInstr = instrText.getValue().replaceFirst(prevFieldName, newFieldName);
            instrText.setValue(newInstr);

            if (mergeFields.containsKey(prevFieldName)) {
                // The unsuffixed entry is dropped so that only indexed names remain after the
                // first copy.
                mergeFields.remove(prevFieldName);
            }

            mergeFields.put(newFieldName, new MergeField(newFieldName, instrText));
        }
    }

}
