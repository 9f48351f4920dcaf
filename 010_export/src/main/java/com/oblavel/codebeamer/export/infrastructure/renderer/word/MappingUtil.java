package com.oblavel.codebeamer.export.infrastructure.renderer.word;

import com.google.common.primitives.Ints;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.config.MergeFieldToRestNameMapping;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walks loaded JSON along a dot-separated merge field name: object names, then the property, then
 * one index per object level.
 */
public class MappingUtil {

    private static final Logger LOG = LoggerFactory.getLogger(MappingUtil.class);

    private final MergeFieldToRestNameMapping fieldToRestNameMapping;

    public MappingUtil(MergeFieldToRestNameMapping fieldToRestNameMapping) {
        this.fieldToRestNameMapping = fieldToRestNameMapping;
    }

    /**
     * The parts of a field name are separated by a dot {@code "."}. The object names come first,
     * followed by the property name and then by the array indices of the object levels.
     *
     * This method calculates the final object level, which is the position of the last
     * non-numeric part before the first numeric one.
     *
     * For Example:<br>
     * {@code item.comments.text.0.1} gives 2: the objects {@code item} and {@code comments}
     * are followed by the property {@code text} and the indices {@code 0} and {@code 1}.
     *
     * {@code name} gives 0, the property is read from the root object directly.
     *
     * @return the object level the end defines (like the root object is the 0th level)
     */
    public int determineObjectLevelDepth(String[] fieldNameSplit) {
        int depth = 0;
        // The loop stops at the first numeric part. depth ends up as the index of the last
        // non-numeric part, which is the property, so it equals the number of object levels before
        // it.
        for (int i = 0;
             i < fieldNameSplit.length && Ints.tryParse(fieldNameSplit[i]) == null;
             i++) {
            depth = i;
        }
        return depth;
    }

    /**
     * @see MappingUtil#stepNextObject(String, JsonObject, int, int, String[], int)
     */
    public Pair<Integer, JsonElement> stepNextObject(String fieldName, JsonObject currentObject,
            final int nextLevel, int maxLevel, String[] fieldNameSplit) {
        return stepNextObject(fieldName, currentObject, nextLevel, maxLevel, fieldNameSplit, 0);
    }

    /**
     * Step to next object built from a split merge field name. When the object is an array,
     * the entry is determined by the index belonging to this level, found after the property name.
     *
     * Example:<br>
     *   "item.comments.text.0.1" <br>
     * at level 0 steps to entry {@code 0} of the {@code item} array, at level 1 to entry {@code 1}
     * of its {@code comments} array.
     *
     * @param nextLevel the next object level to jump to. {@code 0} means root level, {@code 1} means the first subobject, and so on.
     * @param maxLevel the final object level
     *
     * @param indexOffset numeric offset subtracted from the index given in the field name, used to skip rows
     *
     * @return pair of the index and the element found, or a pair of nulls when there is no data
     */
    public Pair<Integer, JsonElement> stepNextObject(String fieldName, JsonObject currentObject, final int nextLevel,
            int maxLevel, String[] fieldNameSplit, int indexOffset) {

        String objectName = fieldNameSplit[nextLevel];
        // Template object names are translated to REST names before lookup, so the JSON is looked
        // up under its REST key.
        String restObjectName = fieldToRestNameMapping.getRestName(objectName);
        JsonElement objectElement = currentObject.get(restObjectName);

        // A missing key returns a pair of nulls. The caller checks only the right element, so the
        // left index is never used in that case.
        if (objectElement == null) {
            LOG.warn("No data found at \"{}\" for field \"{}\"", restObjectName, fieldName);
            return Pair.of(null, null);
        }

        if (objectElement.isJsonArray()) {
            JsonArray objectArray = objectElement.getAsJsonArray();
            // The entry index sits after the property name: depth + 1 skips the object names and
            // the property, and each level adds one. For item.comments.text.0.1 with depth 2,
            // level 0 reads part 3 and level 1 reads part 4.
            int j = maxLevel + 1 + nextLevel;
            if (j >= fieldNameSplit.length) {
                LOG.warn("Not enough index are available for object levels, maybe blocks not defined correctly "
                        + "in template. Field: \"{}\"", fieldName);
                return Pair.of(null, null);
            }
            String idxStr = fieldNameSplit[j];
            // A larger offset makes the index smaller. Field index 5 with offset 3 reads entry 2.
            // A negative result is not caught here.
            int index = Integer.parseInt(idxStr) - indexOffset;

            // Past the end of the array means there is no data for this row, so the caller maps
            // the field to an empty payload instead of failing.
            if (index >= objectArray.size()) {
                LOG.warn("There is no relevant data in input. Field \"{}\", object \"{}\", index \"{}\".",
                        fieldName, restObjectName, index);
                return Pair.of(null, null);
            } else {
                return Pair.of(index, objectArray.get(index));
            }
        } else if (objectElement.isJsonObject()) {
            // A plain object has no index, so it counts as entry 0 and gets num 1 from the caller.
            return Pair.of(0, objectElement.getAsJsonObject());
        } else {
            LOG.warn("No data found at \"{}\" for field \"{}\"", restObjectName, fieldName);
            return Pair.of(null, null);
        }
    }

}
