/*
 * Encodes and decodes the per-field change conditions of a filter expression as a ';'-separated
 * list of criteria. Each criterion holds a field id, then an operator and a value for the old
 * state, then an operator and a value for the new state. encode appends one criterion to a
 * caller-owned StringBuilder. parse splits the string, looks each field up in the given tracker
 * layout and passes each valid criterion to a ParseHandler.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrTokenizer;

/**
 * This handler provides the IDs and change conditions for field changes found in the encoded filter expression.
 */
public class TrackerItemChangeExpression {

    /**
     * Receives each criterion that parse could decode, in the order the criteria appear in the
     * expression.
     */
    public interface ParseHandler {
        void addCondition(TrackerLayoutLabelDto field, 
                boolean oldNot, String oldOp, String oldVal,
                boolean newNot, String newOp, String newVal);
    }

    public static StringBuilder encode(TrackerLayoutLabelDto field,
            boolean oldNot, String oldOp, String oldVal,
            boolean newNot, String newOp, String newVal,
            StringBuilder encoded) {
        // Without a field id or a buffer nothing is appended, and the same buffer, possibly null,
        // is returned.
        if (field != null  &&  field.getId() != null  &&  encoded != null) {
            final boolean dynChoice = TrackerItemFieldHandler.fieldIsReference(field);
            // Choice fields always get the "in" operator on both sides, whatever the caller
            // passed.
            if (field.isChoiceField()) {
                oldOp = newOp = "in";
            }
            if (encoded.length() > 0) encoded.append(";");
            encoded.append(field.getId());
            encode(oldNot,dynChoice,oldOp,oldVal,encoded);
            encode(newNot,dynChoice,newOp,newVal,encoded);
        }
        return encoded;
    }

    private static void encode(boolean isNot, boolean dynChoice, String operator, String value,
            StringBuilder encoded) {
        // A null operator is written as empty and a blank value is left out, so the criterion
        // still has five comma-separated parts, e.g. "5,in,,in,3". Commas inside a value become
        // '|' so they do not split the criterion; a negated reference value "1,2" is written as
        // "![1|2]".
        encoded.append(",").append(StringUtils.defaultString(operator)).append(",");
        if (StringUtils.isNotBlank(value)) {
            if (isNot) encoded.append("!");
            if (dynChoice) encoded.append("[");
            encoded.append(value.replace(',','|'));
            if (dynChoice) encoded.append("]");
        }
    }

    public static void parse(TrackerLayoutDto tracker, String filterExpression, ParseHandler handler) {
        if (tracker != null  && handler != null  &&  StringUtils.isNotBlank(filterExpression)) {
            final StringTokenizer st = new StringTokenizer(filterExpression, ";", false);
            while (st.hasMoreTokens()) {
                final String crit = StringUtils.trimToNull(st.nextToken());
                if (crit == null) continue;
                final StrTokenizer st1 = new StrTokenizer(crit, ',');
                st1.setIgnoreEmptyTokens(false);
                // Criteria with other than five parts, counting empty ones, are skipped without
                // notice.
                if (st1.size() != 5) continue;
                final String fldId = st1.nextToken().trim();
                String oldOp = StringUtils.trimToNull(st1.nextToken());
                String oldVal = StringUtils.trimToNull(st1.nextToken());
                String newOp = StringUtils.trimToNull(st1.nextToken());
                String newVal = StringUtils.trimToNull(st1.nextToken());
                // Field ids unknown to this layout are skipped.
                final TrackerLayoutLabelDto field = tracker.getField(fldId);
                if (field == null) continue;
                boolean oldNot = false;
                // A leading '!' marks negation; the rest is trimmed and becomes null if nothing is
                // left.
                if (StringUtils.startsWith(oldVal, "!")) {
                    oldNot = true;
                    oldVal = StringUtils.trimToNull(oldVal.substring(1));
                }
                oldVal = decode(field, oldVal);
                boolean newNot = false;
                if (StringUtils.startsWith(newVal, "!")) {
                    newNot = true;
                    newVal = StringUtils.trimToNull(newVal.substring(1));
                }
                newVal = decode(field, newVal);
                handler.addCondition(field, oldNot, oldOp, oldVal, newNot, newOp, newVal);
            }
        }
    }

    private static String decode(TrackerLayoutLabelDto field, String value) {
        if (value != null) {
            // For a reference field, a value that isDynamicChoiceValue accepts has its first and
            // last characters stripped and its '|' turned back into commas. Any other value is
            // split on ':' and converted into references of the user type.
            if (TrackerItemFieldHandler.fieldIsReference(field)) {
                String dynChoiceValue;
                if (TrackerItemFilterExpression.isDynamicChoiceValue(value)) {
                    dynChoiceValue = value.substring(1, value.length()-1).replace('|', ',');
                } else dynChoiceValue = TrackerItemFilterExpression.convertIdsToReferencesOfType(EntityCache.USER_TYPE, value.split(":"));
                value = dynChoiceValue;
            } else {
                // Other fields only get their commas restored.
                value = value.replace('|', ',');
            }
        }
        return value;
    }

}
