/*
 * Builds and reads nested AND/OR/NOT filter expressions for tracker items. A builder holds a JSON
 * object with a block operator and a filters array, to which encoded field conditions or other
 * builders are appended; toString writes only that array. The static parse methods accept either
 * that JSON form or a semicolon separated list of encoded conditions, walk it recursively, and
 * report each nested block and decoded condition to a ParseHandler. CriteriaParseHandler turns
 * those callbacks into SQL criteria, keeping a stack of open blocks whose innermost entry receives
 * each condition and is folded into its parent, in parentheses, when the block closes.
 */
package com.oblavel.codebeamer.persistence.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.TrackerItemReferenceDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Builder class for tracker item filter criteria.
 */
public class TrackerItemFilterExpression {
    /**
     * One character operator codes; only the first character of an operator string is examined
     * when CriteriaParseHandler maps it to SQL.
     */
    public static final char VC_EQUALS = 'e';
    public static final char VC_STARTS_WITH = 's';
    public static final char VC_ENDS_WITH = 'x';
    public static final char VC_CONTAINS = 'c';
    public static final char VC_LESS_THAN = 'l';
    public static final char VC_GREATER_THAN = 'g';
    public static final char VC_LESS_OR_EQUAL = 'm';
    public static final char VC_GREATER_OR_EQUAL = 'h';
    public static final char VC_NULL = 'u';
    public static final char VC_IN = 'i';

    public static final String DYNAMIC_CHOICE_VALUE_START = "[";
    public static final String DYNAMIC_CHOICE_VALUE_END = "]";

    /**
     * Literal for an unset value; convertIdsToReferencesOfType writes it without a type prefix,
     * and it is passed as the unset marker for reference fields.
     */
    public static final String UNSET_VALUE = "NULL";
    /**
     * Prefix of a value that names another column; addCondition requires the rest to be a plain
     * identifier.
     */
    public static final String FIELD_REF = "@@FIELD_REF";

    /**
     * JSON keys of a block object: its logical operator and its array of children.
     */
    public static final String BLOCK_ATTR = "block";
    public static final String FILTERS_ATTR = "filters";

    public static final String LOGICAL_AND = "AND";
    public static final String LOGICAL_OR = "OR";
    public static final String LOGICAL_NOT = "NOT";
    /**
     * Used to validate the operator in the constructor and in parseNode; parseNode does not
     * upper-case, so only upper case operators are accepted from JSON.
     */
    public static final List<String> LOGICAL_OPS = Collections.unmodifiableList(Arrays.asList(LOGICAL_AND, LOGICAL_OR, LOGICAL_NOT));

    /**
     * Shared mapper that creates the builder nodes and reads and writes the JSON form.
     */
    protected static final ObjectMapper jsonEncoder = new ObjectMapper();

    /**
     * True only for a non-empty value that starts with [ and ends with ], so "[]" qualifies but a
     * lone "[" does not.
     */
    public static boolean isDynamicChoiceValue(String value) {
        return !StringUtils.isEmpty(value) && value.startsWith(DYNAMIC_CHOICE_VALUE_START) && value.endsWith(DYNAMIC_CHOICE_VALUE_END);
    }

    /**
     * Converts the ids into comma separated references "type-id"; the literal "NULL" (unset value) gets no type prefix.
     */
    public static String convertIdsToReferencesOfType(int entityType, String[] ids) {
        // The capacity is only a size hint; for entityType 9 and ids {"5","NULL","7"} the loop
        // yields "9-5,NULL,9-7", and an empty array yields an empty string.
        final StringBuilder buf = new StringBuilder(ids.length * 12);

        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];

            if (i > 0) {
                buf.append(",");
            }

            if (StringUtils.equals(UNSET_VALUE, id)) {
                buf.append(UNSET_VALUE);
            } else {
                buf.append(entityType).append("-").append(id);
            }
        }

        return buf.toString();
    }
    /**
     * Root of this block, {"block": op, "filters": [...]}; filters points at the array inside
     * node, so appending to it changes node.
     */
    private ObjectNode node;
    private ArrayNode filters;


    /**
     * Pairs a logical operator with the payload collected for that block; the is* tests compare
     * against the upper case constants.
     */
    public static class Block<T> {
        private String logicalOp;
        private T criteria;
        public Block(String logicalOp, T criteria) {
            this.logicalOp = logicalOp;
            this.criteria = criteria;
        }

        public String getLogicalOp() {
            return logicalOp;
        }

        public boolean isAnd() {
            return LOGICAL_AND.equals(logicalOp);
        }

        public boolean isOr() {
            return LOGICAL_OR.equals(logicalOp);
        }

        public boolean isNot() {
            return LOGICAL_NOT.equals(logicalOp);
        }

        public T getCriteria() {
            return criteria;
        }
    }

    public TrackerItemFilterExpression() {
        this(LOGICAL_AND);
    }

    public TrackerItemFilterExpression(String logicalOp) {
        // The operator is upper-cased before the check, so "or" is accepted and stored as "OR";
        // null or any other word throws IllegalArgumentException.
        if (!LOGICAL_OPS.contains(logicalOp = StringUtils.upperCase(logicalOp))) {
            throw new IllegalArgumentException(logicalOp + " is not a valid logical operator");
        }
        node = jsonEncoder.createObjectNode();
        node.put(BLOCK_ATTR, logicalOp);
        node.set(FILTERS_ATTR, filters = node.arrayNode());
    }

    public TrackerItemFilterExpression add(TrackerLayoutLabelDto field, String operator, boolean isNot, String value) {
        return add(null, field, operator, isNot, value);
    }

    /**
     * An encoding that comes back blank is dropped, leaving the filters unchanged; the builder is
     * returned for chaining.
     */
    public TrackerItemFilterExpression add(String variable, TrackerLayoutLabelDto field, String operator, boolean isNot, String value) {
        final String criteria = TrackerItemFieldValueExpression.encode(variable, field, operator, isNot, value);
        if (StringUtils.isNotBlank(criteria)) {
            filters.add(node.textNode(criteria));
        }
        return this;
    }

    /**
     * A null expression, or one whose text is blank, adds nothing.
     */
    public TrackerItemFilterExpression add(TrackerItemFieldValueExpression expression) {
        final String criteria = expression != null ? expression.toString() : null;
        if (StringUtils.isNotBlank(criteria)) {
            filters.add(node.textNode(criteria));
        }
        return this;
    }

    /**
     * The nested builder's whole node, block operator included, becomes one child, which parseNode
     * later recognises as a nested block.
     */
    public TrackerItemFilterExpression add(TrackerItemFilterExpression block) {
        if (block != null) {
            filters.add(block.node);
        }
        return this;
    }

    /**
     * Only the filters array is written, not this block's own operator, so on parsing the
     * top-level children fall into the handler's root block. Returns null when nothing was added
     * or the JSON cannot be written.
     */
    @Override
    public String toString() {
        String result = null;
        if (filters != null && filters.size() > 0)
            try {
                result = jsonEncoder.writeValueAsString(filters);
            } catch (IOException e) {
                // eat it
            }
        return result;
    }

    /**
     * Legacy form: appends the condition to encoded, separated from earlier ones by a semicolon,
     * which the non-JSON branch of parse splits on. A null field, field id or builder, or a blank
     * encoding, leaves encoded untouched; the same builder is returned.
     */
    @Deprecated
    public static StringBuilder encode(TrackerLayoutLabelDto field, String operator, boolean isNot, String value, StringBuilder encoded) {
        if (field != null && field.getId() != null && encoded != null) {
            String criteria = TrackerItemFieldValueExpression.encode(null, field, operator, isNot, value);
            if (StringUtils.isNotBlank(criteria)) {
                if (encoded.length() > 0) {
                    encoded.append(";");
                }
                encoded.append(criteria);
            }
        }
        return encoded;
    }

    /**
     * Conditions that do not decode against the tracker are skipped without a callback.
     */
    private static void parseCriteria(TrackerLayoutDto tracker, String criteria, ParseHandler handler) {
        TrackerItemFieldValueExpression parsed = TrackerItemFieldValueExpression.decode(tracker, criteria);
        if (parsed != null) {
            handler.add(parsed);
        }
    }

    /**
     * Walks the JSON tree: a block object opens a nested level, an array visits its elements in
     * order, a string is one condition, and any other node is ignored.
     */
    private static void parseNode(TrackerLayoutDto tracker, JsonNode node, ParseHandler handler) {
        if (node != null) {
            if (node.isObject() && node.has(BLOCK_ATTR)) {
                JsonNode block = node.get(BLOCK_ATTR);
                JsonNode filters = node.get(FILTERS_ATTR);
                // A block needs a known upper case operator and a non-empty filters array;
                // otherwise the whole object, children included, is skipped.
                if (block != null && block.isTextual() && LOGICAL_OPS.contains(block.asText()) &&
                        filters != null && filters.isArray() && filters.size() > 0) {
                    try {
                        // popNested runs in finally so the handler's stack stays balanced when a
                        // child fails; the exception is then discarded and the siblings are still
                        // parsed.
                        handler.pushNested(block.asText());
                        try {
                            parseNode(tracker, filters, handler);
                        } finally {
                            handler.popNested();
                        }
                    } catch (Exception e) {

                    }
                }
            } else if (node.isArray() && node.size() > 0) {
                Iterator<JsonNode> it = node.iterator();
                while (it.hasNext()) {
                    parseNode(tracker, it.next(), handler);
                }
            } else if (node.isTextual()) {
                parseCriteria(tracker, node.asText(), handler);
            }
        }
    }

    /**
     * Does nothing unless tracker, handler and a non-blank expression are given. Text wrapped in
     * braces or brackets is read as JSON, and JSON that cannot be read produces no callbacks;
     * anything else is the legacy semicolon list.
     */
    public static void parse(TrackerLayoutDto tracker, String filterExpression, ParseHandler handler) {
        if (tracker != null && handler != null && StringUtils.isNotBlank(filterExpression)) {
            if (filterExpression.startsWith("{") && filterExpression.endsWith("}")
                    ||  filterExpression.startsWith("[") && filterExpression.endsWith("]")) {
                try {
                    JsonNode node = jsonEncoder.readTree(filterExpression);
                    parseNode(tracker, node, handler);
                } catch (IOException e) {

                }
            } else {
                // StringTokenizer drops empty tokens, so "a;;b" yields two conditions, each
                // trimmed before decoding.
                StringTokenizer st = new StringTokenizer(filterExpression, ";", false);
                while (st.hasMoreTokens()) {
                    parseCriteria(tracker, st.nextToken().trim(), handler);
                }
            }
        }
    }

    /**
     * Callbacks from parse: pushNested and popNested come in pairs around the contents of one
     * block, and add delivers each decoded condition.
     */
    public static interface ParseHandler {
        void pushNested(String logicalOp);
        void popNested();
        void add(TrackerItemFieldValueExpression expression);
    }

    /**
     * The stack starts with an AND block around the caller's criteria, which holds the result once
     * parsing ends; each nested block gets a fresh Criteria.
     */
    public static class CriteriaParseHandler implements ParseHandler {
        private UserDto user;
        private LinkedList<Block<Criteria>> stack = new LinkedList<Block<Criteria>>();

        public CriteriaParseHandler(UserDto user, Criteria criteria) {
            this.user = user;
            stack.push(new Block<Criteria>(LOGICAL_AND, criteria));
        }

        @Override
        public void pushNested(String logicalOp) {
            stack.push(new Block<Criteria>(logicalOp, new Criteria()));
        }

        @Override
        public void popNested() {
            // Closes the innermost block; if it collected anything, its criteria text is added to
            // the enclosing block as one criterion wrapped in parentheses, with NOT in front for a
            // NOT block. An empty nested block leaves no trace.
            Block<Criteria> nestedBlock = stack.pop();
            if (nestedBlock != null && nestedBlock.getCriteria().hasCriteria()) {
                String nestedCriteria = nestedBlock.getCriteria().getCriteria();
                if (nestedBlock.isNot()) {
                    nestedCriteria = LOGICAL_NOT + " (" + nestedCriteria + ")";
                } else {
                    nestedCriteria = "(" + nestedCriteria + ")";
                }
                add(new Criterion(nestedCriteria));
            }
        }

        /**
         * Returns the criteria of the innermost open block, which is the caller's root criteria
         * once every pushNested has been matched.
         */
        public Criteria getCriteria() {
            Block<Criteria> block = stack.peek();
            if (block == null) throw new IllegalStateException("popNested() called on root");
            return block.getCriteria();
        }

        /**
         * Sets the criterion's and flag from the block operator, true under AND and false under
         * OR; under NOT the flag is left as it was. A null criterion is ignored.
         */
        protected void add(Criterion criterion) {
            Block<Criteria> block = stack.peek();
            if (block == null) throw new IllegalStateException("popNested() called on root");
            if (criterion != null) {
                if (!block.isNot()) {
                    criterion.setAnd(block.isAnd());
                }
                block.getCriteria().add(criterion);
            }
        }

        /**
         * Dispatches on the field: ids 86, 76 and 85 and reference and choice fields get dedicated
         * criteria, every other field a comparison built from the operator code. A field without
         * id is ignored, as is a plain field whose operator is blank.
         */
        public void addCondition(TrackerLayoutLabelDto field, boolean isNot, String operator, String value) {
            if (field == null || field.getId() == null) return;

            // For field id 86 a value "#12#text" splits into tracker id 12 and filter "text"; the
            // second # must come at index 2 or later, so "##text" or a value without # is kept
            // whole with no tracker id. The criterion is given !isNot.
            if (field.getId().intValue() == 86) {
                Integer trackerId = null;
                String filter = value;
                int sepIdx = -1;
                if (value != null && value.startsWith("#") && (sepIdx = value.indexOf('#', 1)) > 1) {
                    trackerId = NumberUtils.createInteger(value.substring(1, sepIdx));
                    filter = value.substring(sepIdx + 1);
                }
                add(new TrackerItemReferencesCriterion(!isNot, trackerId, filter));
            } else if (field.getId().intValue() == 76) {
                // Each comma separated value is cut to the part after its first dash, e.g.
                // "9-1234" to "1234", then read as an item reference or else as an interwiki link;
                // values that resolve to neither are dropped, and the set removes duplicates.
                String []values = value.split(",");
                Set<Integer> parentIds = new HashSet<Integer>();
                for (int i = 0; i < values.length; i++) {
                    if (StringUtils.contains(values[i], "-")) {
                        values[i] = StringUtils.substringAfter(values[i], "-");
                    }
                    TrackerItemReferenceDto parentRef = TrackerItemReferenceDto.parse(values[i]);
                    if (parentRef != null) {
                        parentIds.add(parentRef.getId());
                    } else {
                        ReferenceDto<?> ref = EntityReferenceResolver.getInstance().decodeInterwikiLink(values[i]);
                        if (ref != null) {
                            parentIds.add(ref.getId());
                        }
                    }
                }
                StringBuilder sb = new StringBuilder(TrackerItemRestrictions.getSqlColumnName(field.getId().intValue()));
                // With no resolved id the condition is IS NULL, or IS NOT NULL when negated;
                // otherwise IN or NOT IN over the ids in the set's iteration order.
                if (parentIds.isEmpty()) {
                    if (isNot) {
                        sb.append(" IS NOT NULL ");
                    } else {
                        sb.append(" IS NULL ");
                    }
                } else {
                    if (isNot) sb.append(" NOT ");
                    sb.append(" IN (").append(StringUtils.join(parentIds, ",")).append(")");
                }
                add(new Criterion(sb.toString()));
            } else if (TrackerItemFieldHandler.fieldIsReference(field)) {
                add(new TrackerItemChoiceCriterion(user, isNot).
                        addLabelReferenceValues(field, value, TrackerItemFilterExpression.UNSET_VALUE));
            } else if (field.isChoiceField()) {
                // Choice values arrive separated by colons.
                add(new TrackerItemChoiceCriterion(user, isNot).
                        addLabelChoiceValues(field.getId(), Arrays.asList(value.split(":"))));
            } else if (85 == field.getId().intValue()) {
                // Each comma separated number is a flag tested on TASK.flags: without negation the
                // clauses are joined by OR with > 0, so any flag set matches; negated they are
                // joined by AND with = 0, so none may be set. For "1,4" that gives (c1 > 0 OR c4 >
                // 0), c being the provider's bit clause.
                String flagValues[] = value.split(",");
                StringBuilder sb = new StringBuilder("(");
                for (int i = 0; i < flagValues.length; i++) {
                    if (i > 0) {
                        if (isNot) {
                            sb.append(" AND ");
                        } else {
                            sb.append(" OR ");
                        }
                    }
                    sb.append(DatabaseProviderFactory.getProvider().getCheckBitsClause("TASK.flags", Integer.valueOf(flagValues[i]).intValue()));
                    sb.append(isNot ? " = " : " > ").append("0");
                }
                sb.append(")");
                add(new Criterion(sb.toString()));
            } else if (StringUtils.isNotBlank(operator)) {
                // Maps the code to an SQL operator, negation taking the complement, e.g.
                // VC_GREATER_THAN with isNot gives "<=". An unknown code leaves the operator
                // string as it came.
                switch (operator.charAt(0)) {
                    case VC_EQUALS:
                        operator = isNot ? "!=" : "=";
                        break;
                    case VC_GREATER_OR_EQUAL:
                        operator = isNot ? "<" : ">=";
                        break;
                    case VC_GREATER_THAN:
                        operator = isNot ? "<=" : ">";
                        break;
                    case VC_LESS_OR_EQUAL:
                        operator = isNot ? ">" : "<=";
                        break;
                    case VC_LESS_THAN:
                        operator = isNot ? ">=" : "<";
                        break;
                    case VC_NULL:
                        operator = isNot ? "!=" : "=";
                        // The null test clears the value so the criterion compares against null.
                        value = null;
                        break;
                    case VC_STARTS_WITH:
                        // The like codes add % wildcards to a non-null value: for "ab", starts
                        // with gives "ab%", ends with "%ab", contains "%ab%".
                        operator = isNot ? "not like" : "like";
                        if (value != null) {
                            value = value + "%";
                        }
                        break;
                    case VC_ENDS_WITH:
                        operator = isNot ? "not like" : "like";
                        if (value != null) {
                            value = "%" + value;
                        }
                        break;
                    case VC_CONTAINS:
                        operator = isNot ? "not like" : "like";
                        if (value != null) {
                            value = "%" + value + "%";
                        }
                        break;
                    case VC_IN:
                        operator = isNot ? "not in" : "in";
                        break;
                }
                // A value such as "@@FIELD_REFother_col" compares the column with another column,
                // the identifier after the prefix being appended straight after the operator. A
                // value not matching the identifier pattern is passed on as an ordinary literal.
                if (value != null && value.startsWith(TrackerItemFilterExpression.FIELD_REF)
                        && value.substring(TrackerItemFilterExpression.FIELD_REF.length()).matches("[A-Za-z_][A-Za-z0-9_.]*")) {
                    add(new Criterion(TrackerItemRestrictions.getSqlColumnName(field.getId().intValue()) + operator + value.replaceFirst(TrackerItemFilterExpression.FIELD_REF, "")));
                } else {
                    add(new TrackerItemFieldCriterion(field, operator, value));
                }
            }
        }

        @Override
        public void add(TrackerItemFieldValueExpression expression) {
            // Only conditions with no variable, or with the variable this or new in any case, are
            // applied; all others are ignored.
            if (expression != null && (expression.getVariable() == null ||
                    "this".equalsIgnoreCase(expression.getVariable()) || "new".equalsIgnoreCase(expression.getVariable()))) {
                addCondition(expression.getField(), expression.isNot(), expression.getOperator(), expression.getValue());
            }
        }
    }
}
