package com.oblavel.codebeamer.export.infrastructure.renderer.word;

import com.google.common.base.CaseFormat;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.config.MergeFieldToRestNameMapping;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.model.MergeFieldData;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.model.MergeFieldName;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.model.MergeFieldPayload;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.template.TemplateRenderer;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.template.VelocityContextBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.velocity.VelocityContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps merge field names to the values found in the loaded JSON data.
 */
public class DefaultExportDataMapper implements ExportDataMapper {

    private static final Logger logger = LoggerFactory.getLogger(DefaultExportDataMapper.class);

    public static final String MERGEFIELD_PROPERTY_NUM = "num";

    private final MappingUtil mappingUtil;

    private final MergeFieldDefinition mergeFieldDefinition;

    private final TemplateRenderer templateRenderer;

    private final MergeFieldToRestNameMapping mergeFieldToRestNameMapping;

    public DefaultExportDataMapper(MappingUtil mappingUtil, MergeFieldDefinition mergeFieldDefinition,
            TemplateRenderer templateRenderer, MergeFieldToRestNameMapping mergeFieldToRestNameMapping) {
        this.mappingUtil = mappingUtil;
        this.mergeFieldDefinition = mergeFieldDefinition;
        this.templateRenderer = templateRenderer;
        this.mergeFieldToRestNameMapping = mergeFieldToRestNameMapping;
    }

    @Override
    public Map<MergeFieldName, MergeFieldData> mapComments(List<String> mergeFieldsOfPartition, List<Integer> itemIds,
            JsonObject commentsMetadata, JsonObject commentsContent) {
        Map<MergeFieldName, MergeFieldData> result = new LinkedHashMap<>();

        // The loop runs over itemIds, but each field comes from mergeFieldsOfPartition by the same
        // index. The field list must be at least as long as the id list, or get throws.
        for (int i = 0; i < itemIds.size(); i++) {
            String field = mergeFieldsOfPartition.get(i);
            MergeFieldName mergeFieldName = new MergeFieldName(field);

            // The content comes first and the metadata second. Every field gets the same two
            // objects, so the consumer tells items apart by field name.
            Deque<JsonObject> deque = new ArrayDeque<>();
            deque.add(commentsContent);
            deque.add(commentsMetadata);
            result.put(mergeFieldName, MergeFieldData.createPlain(mergeFieldName, new MergeFieldPayload(null, deque)));
        }
        return result;
    }

    @Override
    public Map<MergeFieldName, MergeFieldData> map(Collection<String> mergeFields,
            JsonObject inputDataRoot) {
        return map(mergeFields, inputDataRoot, 0);
    }

    /**
     * @param fromIndex offset subtracted from the index of the first object level
     * @see DefaultExportDataMapper#map(Collection, JsonObject)
     */
    @Override
    public Map<MergeFieldName, MergeFieldData> map(Collection<String> mergeFields,
            JsonObject inputDataRoot, final int fromIndex) {
        Map<MergeFieldName, MergeFieldData> result = new LinkedHashMap<>();

        for (String fieldName : mergeFields) {

            VelocityContextBuilder velocityContextBuilder = new VelocityContextBuilder();

            MergeFieldName mergeFieldName = new MergeFieldName(fieldName);
            String[] split = fieldName.split("\\.");
            int depth = mappingUtil.determineObjectLevelDepth(split);

            // mapProperty reads the property from the first object, so the most recent object must
            // be added with addFirst.
            Deque<JsonObject> trace = new ArrayDeque<>(); // most recent object first
            JsonObject currentObject = inputDataRoot.getAsJsonObject();

            // root object, directly mapping property
            if (depth == 0) {
                velocityContextBuilder.addToContext("root", currentObject);
                trace.addFirst(currentObject);
                String propertyKey = split[0];

                MergeFieldData mergeFieldData = mapProperty(propertyKey, trace, fieldName, velocityContextBuilder.getContext());
                result.put(mergeFieldName, mergeFieldData);
                continue;
            }



            // One step per object level. At the end of the loop the trace holds the objects from
            // the leaf back to the root.
            for (int i = 0; i < depth; i++) {
                // Only the outermost level is shifted by fromIndex, because rows of a partition
                // are numbered from the start of the whole list.
                int indexOffset = i == 0 ? fromIndex : 0;

                // when going down deeper at the first iteration, use the row offset for the index to skip first rows
                Pair<Integer, JsonElement> nextElementPair =
                        mappingUtil.stepNextObject(fieldName, currentObject, i, depth, split, indexOffset);

                Integer indexOfNext = nextElementPair.getLeft();
                JsonElement nextElement = nextElementPair.getRight();

                // A missing level ends the walk. The field still gets an entry with a null value,
                // so it is not left unmerged.
                if (nextElement == null) {
                    // no array entry found for object, skip mapping
                    MergeFieldData mergeFieldData = MergeFieldData.createPlain(mergeFieldName, new MergeFieldPayload(null, trace));
                    result.put(mergeFieldName, mergeFieldData);
                    break;
                }

                String contextKey = getVelocityContextKey(split, i);

                JsonObject nextObject;
                if (nextElement.isJsonArray()) {
                    nextObject = transformTableRowArrayToObject(nextElement.getAsJsonArray());
                } else {
                    nextObject = nextElement.getAsJsonObject();
                }

                // The 1-based position is stored on the object itself, so templates can print a
                // row number. Any existing num is kept.
                addIndexToObject(nextObject, indexOfNext);

                // Each level is exposed under a camelCase key made from the path so far, e.g.
                // tracker_item becomes trackerItem.
                velocityContextBuilder.addToContext(contextKey, nextObject);

                // add the new object at the front of the queue
                trace.addFirst(nextObject);

                // mapping property in "leaf" object
                if (i == depth - 1) {
                    velocityContextBuilder.addToContext("leaf", nextObject);
                    String propertyKey = split[depth];

                    MergeFieldData mergeFieldData = mapProperty(propertyKey, trace, fieldName, velocityContextBuilder.getContext());
                    result.put(mergeFieldName, mergeFieldData);
                } else {
                    currentObject = nextObject;
                }
            }
        }
        return result;
    }

    /**
     * If the object doesn't have a <tt>num</tt> property yet (tables, row), the 1-based index will be added.
     *
     * @param nextObject object to add property to
     * @param indexOfNext 0-based index
     */
    private void addIndexToObject(JsonObject nextObject, Integer indexOfNext) {
        if (nextObject.get(MERGEFIELD_PROPERTY_NUM) == null) {
            nextObject.addProperty(MERGEFIELD_PROPERTY_NUM, indexOfNext + 1);
        }
    }

    /**
     * An array row becomes an object with keys col0, col1 and so on, so cells can be addressed
     * like properties.
     */
    private JsonObject transformTableRowArrayToObject(JsonArray row) {
        JsonObject jsonObject = new JsonObject();
        for (int colIdx = 0; colIdx < row.size(); colIdx++) {
            JsonElement cellElement = row.get(colIdx);
            jsonObject.add("col" + colIdx, cellElement);
        }
        return jsonObject;
    }

    /**
     * Joins the first <tt>i + 1</tt> parts of the split field name with underscores and converts
     * the result to camelCase. I.e. <tt>tracker.item</tt> with <tt>i = 1</tt> gives <tt>trackerItem</tt>.
     *
     * @param split all parts of the field names
     * @param i index of the last part taken into account
     * @return the velocity context key
     */
    private String getVelocityContextKey(String[] split, int i) {
        String[] namePart = Arrays.copyOfRange(split, 0, i + 1);
        String namePartUnderScores = StringUtils.join(namePart, '_');
        return CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, namePartUnderScores);

    }

    /**
     * Mapping a content/data property to given text, count or hyperlink.
     *
     * @param property base level property of data, i.e. "There is a <tt>useCaseId</tt> property".
     * @param fieldName total fieldname
     */
    private MergeFieldData mapProperty(String property, Deque<JsonObject> trace, String fieldName, VelocityContext context) {
        if (mergeFieldDefinition.isPropertyHyperlink(property)) {
            return mapHyperlinkProperty(property, trace, fieldName, context);
        } else if (mergeFieldDefinition.isCount(property)) {
            return mapCountProperty(property, trace, fieldName);
        } else {
            JsonElement propertyValue = trace.getFirst().get(property);
            if (propertyValue == null) {
                logger.warn("Property \"{}\" not found for field \"{}\".", property, fieldName);
                return mapPrimitiveJsonProperty(property, null, trace, fieldName, context);
            } else if (propertyValue.isJsonPrimitive()) {
                return mapPrimitiveJsonProperty(property, propertyValue, trace, fieldName, context);
            } else {
                return mapNonPrimitiveJsonProperty(propertyValue, trace, fieldName, context);
            }
        }
    }

    private MergeFieldData mapHyperlinkProperty(String property, Deque<JsonObject> trace, String fieldName, VelocityContext context) {
        JsonObject jsonObject = trace.getFirst();
        // Assumes every hyperlink object has a string fullUrl. If it is missing, get returns null
        // and getAsString throws.
        String fullUrl = jsonObject.get("fullUrl").getAsString();

        final String defaultDisplayText = "Link";

        // Check the velocity macro
        String displayTextFromSpecficMacro = templateRenderer.render(fieldName, defaultDisplayText, context);
        String displayText;
        // Equal to the default means the field-specific macro gave nothing of its own, so the
        // property's macro is tried next.
        if (displayTextFromSpecficMacro.equals(defaultDisplayText)) {
            // fall back to the macro for the primitive name
            displayText = templateRenderer.render(property, defaultDisplayText, context);
        } else {
            displayText = displayTextFromSpecficMacro;
        }

        return MergeFieldData.createHyperlink(new MergeFieldName(fieldName), fullUrl, displayText, new MergeFieldPayload(fullUrl, trace));
    }

    private MergeFieldData mapCountProperty(String property, Deque<JsonObject> trace, String fieldName) {
        JsonObject jsonObject = trace.getFirst();
        int count;

        if (mergeFieldDefinition.isAssocCount(property)) {
            // association count sums the outgoing and incoming associations
            count = getJsonArraySize(jsonObject, "assocOut") + getJsonArraySize(jsonObject, "assocIn");
        } else {
            String arrayKey = mergeFieldDefinition.getBaseOfCountProperty(property);
            String restArrayKey = mergeFieldToRestNameMapping.getRestName(arrayKey);
            count = getJsonArraySize(jsonObject, restArrayKey);
        }

        return MergeFieldData.createPlain(new MergeFieldName(fieldName), new MergeFieldPayload(Integer.toString(count), trace));
    }

    private int getJsonArraySize(JsonObject jsonObject, String arrayKey) {
        JsonElement arrayElement = jsonObject.get(arrayKey);
        int count;
        if (arrayElement == null) {
            count = 0;
        } else if (arrayElement.isJsonArray()) {
            count = arrayElement.getAsJsonArray().size();
        } else {
            // A single non-array value counts as one entry.
            count = 1;
        }
        return count;
    }

    private MergeFieldData mapPrimitiveJsonProperty(String property, JsonElement propertyValue,
            Deque<JsonObject> trace, String fieldName, VelocityContext context) {
        // A missing property renders from an empty default, so a macro can still supply text.
        String defaultValue = propertyValue == null ? "" : propertyValue.getAsJsonPrimitive().getAsString();
        String rendered = templateRenderer.render(fieldName, defaultValue, context);
        return MergeFieldData.createPlain(new MergeFieldName(fieldName), new MergeFieldPayload(rendered, trace));
    }

    private MergeFieldData mapNonPrimitiveJsonProperty(JsonElement propertyValue, Deque<JsonObject> trace,
            String fieldName, VelocityContext context) {
        String jsonAsString = null;

        if (propertyValue.isJsonObject()) {
            jsonAsString = printJsonPropertyObject(propertyValue);
        } else if (propertyValue.isJsonArray()) {
            JsonArray jsonArray = propertyValue.getAsJsonArray();
            List<JsonElement> elementList = new ArrayList<>();
            for (JsonElement arrayElement: jsonArray) {
                elementList.add(arrayElement);
            }
            // Primitive array elements are printed as they are, other elements are read as objects.
            // An object without a name becomes the text "null" in the joined string.
            jsonAsString = elementList.stream()
                    .map(elem -> elem.isJsonPrimitive() ? elem.getAsString() : printJsonPropertyObject(elem))
                    .collect(Collectors.joining(", "));
        }

        // Arrays always yield a string, even an empty one. Only an object without a primitive
        // name, or a JSON null, returns null here.
        if (jsonAsString == null) {
            // nothing printable found for the value, just ignore
            return null;
        }

        // render output
        String rendered = templateRenderer.render(fieldName, jsonAsString, context);

        return MergeFieldData.createPlain(new MergeFieldName(fieldName), new MergeFieldPayload(rendered, trace));
    }

    /**
     * For example:
     * "name": {
     *   "project": 3,
     *   "name": "Sample Project"
     * },
     *
     * Only print name here.
     */
    private String printJsonPropertyObject(JsonElement propertyValue) {
        String jsonAsString = null;
        JsonObject propertyObject = propertyValue.getAsJsonObject();
        JsonElement name = propertyObject.get("name");
        if (name != null && name.isJsonPrimitive()) {
            jsonAsString = name.getAsString();
        }
        return jsonAsString;
    }

}
