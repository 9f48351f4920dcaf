/*
 * Turns a tracker choice field named in a CbQL query into SQL fragments: WHERE criteria, a
 * grouping projection with its join, the group labels read back from that projection, and ORDER BY
 * expressions. Subclasses supply the field through getFieldName and getFieldId, which the instance
 * methods read. resolve takes one of two paths: a tracker-qualified variable gets a field-access
 * check on that tracker's layout and has its option names matched to ids in Java, while the bare
 * field name becomes an EXISTS subquery that matches option names in SQL. The projection emits a
 * "trackerId-choiceId" string per item; resolveGroupValue splits it back apart, and
 * resolveOrderByAlias reads the part after the dash. Static helpers let other callers reuse the
 * option lookup and the CASE ordering with their own field id.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.rdbms.DbServerInfo;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.TrackerItemChoiceCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLStringUtil;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.CbQLPermissionException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedCbQLOperationException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedGroupingFunction;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldValueException;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLFieldType;
import com.oblavel.codebeamer.search.query.antlr.model.TrackerLevelField;
import com.oblavel.codebeamer.utils.Common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class CbQLAbstractTrackerLevelChoiseFieldResolver extends CbQLAbstractResolver {
    /**
     * Get the option values of the field with all options.
     *
     * @param user
     *         - the actual user.
     */
    public List<TrackerChoiceOptionDto> getFieldOptions(final UserDto user, TrackerDto currentTracker) {
        // Uses this resolver's getFieldId, so the result depends on which subclass is running.
        return getFieldOptions(user, currentTracker, getFieldId());
    }

    /**
     * Get the option values of the field with all options.
     *
     * @param user
     *         - the actual user.
     */
    public static List<TrackerChoiceOptionDto> getFieldOptions(final UserDto user, TrackerDto currentTracker, Integer fieldId) {
        // The handler returns the options as a map, and only its values are copied into the list.
        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
        List<TrackerChoiceOptionDto> options =
                new ArrayList<TrackerChoiceOptionDto>(resolver.getFieldChoiceOptions(currentTracker, fieldId).values());

        /* the same option may be returned more than once, so doubles are removed by their id */
        Map<Integer, TrackerChoiceOptionDto> choiceMap = new HashMap<Integer, TrackerChoiceOptionDto>();
        // Options are keyed by id, so a later duplicate overwrites an earlier one.
        for (TrackerChoiceOptionDto option : options) {
            choiceMap.put(option.getId(), option);
        }

        // The order follows HashMap iteration, not the handler's order. If two options share a
        // name, resolveValue's first-match loop may pick either of them.
        return new ArrayList<TrackerChoiceOptionDto>(choiceMap.values());
    }

    @Override
    public boolean resolvable(final QueryContext queryContext, final String cbQLVariable) {
        boolean result = false;
        // Matches when the trimmed variable equals the field name ignoring case, or when it
        // contains a dot and ends with the name. For example, with field name "status", both
        // "STATUS" and "MyTracker.Status" match.
        if (cbQLVariable != null && (CbQLStringUtil.trimLiteral(cbQLVariable).equalsIgnoreCase(getFieldName()) ||
                (CbQLStringUtil.trimLiteral(cbQLVariable).contains(".") && (CbQLStringUtil.trimLiteral(cbQLVariable).endsWith(getFieldName()) ||
                        CbQLStringUtil.trimLiteral(cbQLVariable).toLowerCase().endsWith(getFieldName().toLowerCase()))))) {
            result = true;
        }
        return result;
    }

    @Override
    protected boolean resolvable(final QueryContext queryContext, final String cbQLVariable, final String field) {
        boolean result = false;
        // Applies the same rule as the two-argument form, but against the given field name instead
        // of getFieldName.
        if (cbQLVariable != null && (CbQLStringUtil.trimLiteral(cbQLVariable).equalsIgnoreCase(field) ||
                (CbQLStringUtil.trimLiteral(cbQLVariable).contains(".") && (CbQLStringUtil.trimLiteral(cbQLVariable).endsWith(field) ||
                        CbQLStringUtil.trimLiteral(cbQLVariable).toLowerCase().endsWith(field.toLowerCase()))))) {
            result = true;
        }
        return result;
    }

    @Override
    public CbQLCriterion resolve(final QueryContext queryContext, final String cbQLVariable,
                                 final String cbQLOperator, final List<String> cbQLValue) {
        // Only EQ, NOT_EQ, IS_NOT_NULL and IS_NULL get through, and anything else throws before
        // any lookup is done.
        if (!(CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator) || CbQLOperator.NOT_EQ.getCbQlOp().equals(cbQLOperator)
                || CbQLOperator.IS_NOT_NULL.getCbQlOp().equals(cbQLOperator) || CbQLOperator.IS_NULL.getCbQlOp().equals(cbQLOperator))) {
            throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
        }

        // On this tracker-level path, IS_NOT_NULL counts as negated. getNotTrackerLevelCriterion
        // instead negates NOT_EQ and IS_NULL.
        boolean not = CbQLOperator.NOT_EQ.getCbQlOp().equals(cbQLOperator) || CbQLOperator.IS_NOT_NULL.getCbQlOp().equals(cbQLOperator);
        UserDto user = (UserDto) queryContext.getParameter(QueryContext.PARAM_TYPE.USER);

        // Only an exact case-insensitive, untrimmed match with the field name takes the bare path.
        // Anything else, such as a dotted name, goes through resolveVariable to one tracker.
        if (!(getFieldName().equalsIgnoreCase(cbQLVariable))) {
            // we're at a Tracker level
            TrackerLevelField resolved = resolveVariable(cbQLVariable, user);

            // check permission
            TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
            // Access is checked on the resolved tracker's own layout, for this resolver's field
            // id.
            TrackerLayoutDto layout = resolver.getTrackerLayout(resolved.getTrackerDto().getId());
            TrackerLayoutLabelDto field = layout.getField(getFieldId());
            boolean hasPermission = resolver.hasAccess(null, layout, field, 1);

            if (hasPermission) {
                // filter tracker items
                TrackerItemChoiceCriterion statusCriterion = new TrackerItemChoiceCriterion(not);
                // Every value adds one choice value to the same criterion. With an empty value
                // list, no choice values are added.
                for (String currentValue : cbQLValue) {
                    if (!(CbQLOperator.IS_NOT_NULL.getCbQlOp().equals(cbQLOperator) || CbQLOperator.IS_NULL.getCbQlOp().equals(cbQLOperator))) {
                        // Names are matched ignoring case against this tracker's options. One
                        // unknown name throws, and the whole criterion fails.
                        TrackerChoiceOptionDto resolvedValue = resolveValue(currentValue, user, resolved.getTrackerDto());
                        if (resolvedValue != null) {
                            statusCriterion.addLabelChoiceValue(getFieldId(), resolvedValue.getId().toString());
                        } else {
                            throw new WrongFieldValueException(cbQLVariable, currentValue);
                        }
                    } else {
                        statusCriterion.addLabelChoiceValue(getFieldId(), null);
                    }
                }

                // For tracker 42 this yields "( TRACKER.id = 42 AND <choice expression>)".
                StringBuilder sb = new StringBuilder("( TRACKER.id = ").append(resolved.getTrackerDto().getId())
                        .append(" AND ").append(statusCriterion.getExpression()).append(")");
                CbQLCriterion result = new CbQLCriterion(sb.toString());
                // Only EQ and IS_NULL record the tracker as used. The negated forms leave the
                // used-tracker set untouched.
                if (!not) {
                    result.setUsedTrackerIds(Collections.singleton(resolved.getTrackerDto().getId()));
                }
                return result;
            } else {
                throw new CbQLPermissionException(user, "tracker.field.label", field.getId().toString());
            }
        } else {
            // The bare field name skips both the permission check and the tracker restriction.
            return getNotTrackerLevelCriterion(cbQLOperator, cbQLValue);
        }
    }

    /**
     * Builds "[NOT] EXISTS (...)" against the outer TASK alias. NOT_EQ and IS_NULL get the NOT
     * prefix.
     */
    protected CbQLCriterion getNotTrackerLevelCriterion(final String cbQLOperator, final List<String> cbQLValue) {
        StringBuilder sb = new StringBuilder(" ");

        boolean notEq = (CbQLOperator.NOT_EQ.getCbQlOp().equals(cbQLOperator) || CbQLOperator.IS_NULL.getCbQlOp().equals(cbQLOperator));
        if (notEq) {
            sb.append(" NOT ");
        }

        String equalOperator = " = ";
        // On MariaDB, IN replaces = in front of the option-parent subselect; the other branches
        // are the same.
        if (isMariaDb()) {
            equalOperator = " IN ";
        }

        sb.append(" EXISTS (");
        // if null we just check if there isn't any record for the given field
        if (!CbQLOperator.IS_NOT_NULL.getCbQlOp().equalsIgnoreCase(cbQLOperator)
                && !CbQLOperator.IS_NULL.getCbQlOp().equalsIgnoreCase(cbQLOperator)) {
            // Finds option objects whose parent comes from the subselect keyed to the item's
            // tracker and this field id, whose id is among the item's stored choice ids for the
            // field, and whose current-revision name matches a value.
            sb.append(" SELECT 1 FROM object sto INNER JOIN object_revision sto_rev ON sto.id = sto_rev.object_id ");
            sb.append(" AND sto.revision = sto_rev.revision WHERE sto.parent_id " + equalOperator + " (");
            sb.append(" SELECT sfo.id FROM task sfot INNER JOIN object sfo ON sfot.type_id = sfo.parent_id ");
            sb.append(" INNER JOIN object_revision sfo_rev ON sfo.id = sfo_rev.object_id AND sfo.revision = sfo_rev.revision ");
            sb.append(" WHERE sfot.id = TASK.id AND sfo.type_id = 25 AND sfo.reference_id = ").append(getFieldId());
            sb.append(")");
            sb.append(" AND sto.reference_id IN ");
            sb.append("(SELECT tfv.choice_id FROM task_field_value tfv WHERE tfv.task_id = TASK.id AND tfv.label_id = " + getFieldId() + ")");
            sb.append(" and UPPER(sto_rev.name) ");
            // Values are escaped and upper-cased, and the column is upper-cased too, so the match
            // ignores case. For example, ["Open","closed"] becomes IN ('OPEN' , 'CLOSED').
            List<String> escapedValues = new ArrayList<>(cbQLValue.size());
            for (String currentValue : cbQLValue) {
                escapedValues.add(CbQLStringUtil.dbEscapeLiteral(currentValue).toUpperCase());
            }
            sb.append(" IN ('").append(StringUtils.join(escapedValues, "' , '")).append("')");
        } else {
            // The null operators only test whether any stored value row exists for the field.
            // IS_NULL gets its NOT from the prefix above.
            sb.append("SELECT 1 FROM task_field_value tfv WHERE tfv.task_id = TASK.id AND tfv.label_id = " + getFieldId());
        }
        sb.append(")");

        return new CbQLCriterion(sb.toString());
    }

    /**
     * Resolve a option by its name (value).
     *
     * @param value
     *         - the name of the option.
     * @param user
     *         - the running user.
     */
    public TrackerChoiceOptionDto resolveValue(String value, UserDto user, TrackerDto currentTracker) {
        // Returns the first option whose name equals the value ignoring case, or null when none
        // matches, including when the value is null or the list is empty.
        TrackerChoiceOptionDto result = null;

        // options are matched by name, ignoring case
        List<TrackerChoiceOptionDto> options = getFieldOptions(user, currentTracker);
        for (TrackerChoiceOptionDto currentOption : options) {
            if (currentOption.getName().equalsIgnoreCase(value)) {
                result = currentOption;
                break;
            }
        }

        return result;
    }


    @Override
    public CbQLProjectionWrapper getProjectionCriteria(String cbQLVariable, String groupingFunction) {
        // check grouping function - we do not support it yet
        if (!StringUtils.isBlank(groupingFunction)) {
            throw new UnsupportedGroupingFunction(cbQLVariable, groupingFunction);
        }

        // now we resolve the complete field name expression according to CB2 database structure
        CbQLProjectionWrapper wrapper = new CbQLProjectionWrapper(cbQLVariable, this);

        // The alias tfv_<fieldId> must match the join built below. For field 7 the column reads
        // tfv_7.choice_id.
        String projectionCol = "(CASE WHEN tfv_" + getFieldId() + ".choice_id IS NOT NULL THEN ";
        // MySQL concatenates the raw columns, while other providers cast each one to CHAR(11) and
        // trim it first. Either way, tracker 12 with choice 3 gives "12-3".
        if (DatabaseProviderFactory.isMySqlProvider()) {
            projectionCol = projectionCol + DatabaseProviderFactory.getProvider().stringConcat("TASK.type_id",
                    "'-'", "tfv_" + getFieldId() + ".choice_id");
        } else {
            projectionCol = projectionCol + DatabaseProviderFactory.getProvider().stringConcat(
                    "TRIM(CAST (TASK.type_id AS CHAR(11)))", "'-'", "TRIM(CAST (tfv_" + getFieldId() + ".choice_id AS CHAR(11)))");
        }
        // Items with no choice value project NULL instead of a dangling "12-" string.
        projectionCol = projectionCol + " ELSE NULL END)";
        wrapper.setProjection(new CbQLCriterion(projectionCol));
        StringBuilder sb = new StringBuilder();
        // The left outer join keeps items that have no value for the field. Field 7 gives " LEFT
        // OUTER JOIN task_field_value tfv_7 ON TASK.id=tfv_7.task_id AND tfv_7.label_id = 7".
        sb.append(" LEFT OUTER JOIN " + "task_field_value tfv_" + getFieldId());
        sb.append(" ON TASK.id=tfv_").append(getFieldId()).append(".task_id AND ");
        sb.append("tfv_").append(getFieldId()).append(".label_id = ").append(getFieldId());
        wrapper.setJoinCriterion(new CbQLCriterion(sb.toString()));

        return wrapper;
    }

    @Override
    public NamedDto resolveGroupValue(final QueryContext queryContext, final CbQLProjectionWrapper wrapper, final Serializable value) {
        // Splits the projected "trackerId-choiceId" string. Anything that does not split into
        // exactly two parts returns null.
        String[] valueParts = value.toString().split("-");
        if (valueParts.length != 2) {
            return null;
        }

        // check for the Tracker choice options, maybe the value was changed
        Integer trackerId = Common.tryToCreateInteger(StringUtils.trim(valueParts[0]));
        Integer choiceId = Common.tryToCreateInteger(StringUtils.trim(valueParts[1]));
        TrackerChoiceOptionDto choice = null;
        // Options are read fresh by tracker and field, so the group shows the option's current
        // name.
        List<TrackerChoiceOptionDto> options = TrackerLayoutDaoImpl.getInstance().findChoiceOptionsByTrackerAndLabel(trackerId, getFieldId());
        if (options != null) {
            for (TrackerChoiceOptionDto option : options) {
                if (option.getId().equals(choiceId)) {
                    choice = option;
                    break;
                }
            }
        }

        // A choice id that matches no option gets an empty name rather than null.
        return new StringNamedDto(choice != null ? choice.getName() : "");
    }

    @Override
    public CbQLFieldType getTypeOfValue() {
        return CbQLFieldType.STRING;
    }

    /**
     * Works like getNotTrackerLevelCriterion, but the option reference must equal the given column
     * instead of a task_field_value subquery, and the field id is passed in.
     */
    protected final CbQLCriterion getTrackerFieldChoiceLabel(String cbQLOperator, final List<String> cbQLValue, String column, Integer fieldId) {
        StringBuilder sb = new StringBuilder(" ");

        // Here only NOT_EQ negates. The null operators are handled below without EXISTS.
        boolean notEq = CbQLOperator.NOT_EQ.getCbQlOp().equals(cbQLOperator);
        // null checks are applied directly on the given column
        if (CbQLOperator.IS_NOT_NULL.getCbQlOp().equalsIgnoreCase(cbQLOperator) ||
                CbQLOperator.IS_NULL.getCbQlOp().equalsIgnoreCase(cbQLOperator)) {
            // The operator's own CbQL text is appended verbatim after the column, e.g. " col
            // <operator text>".
            sb.append(column).append(" ").append(cbQLOperator);
        } else {
            if (notEq) {
                sb.append(" NOT ");
            }

            String equalOperator = " = ";
            if (isMariaDb()) {
                equalOperator = " IN ";
            }
            sb.append(" EXISTS (");
            sb.append(" SELECT 1 FROM object sto INNER JOIN object_revision sto_rev ON sto.id = sto_rev.object_id ");
            sb.append(" AND sto.revision = sto_rev.revision WHERE sto.parent_id " + equalOperator + " (");
            sb.append(" SELECT sfo.id FROM task sfot INNER JOIN object sfo ON sfot.type_id = sfo.parent_id ");
            sb.append(" INNER JOIN object_revision sfo_rev ON sfo.id = sfo_rev.object_id AND sfo.revision = sfo_rev.revision ");
            sb.append(" WHERE sfot.id = TASK.id AND sfo.type_id = 25 AND sfo.reference_id = ").append(fieldId);
            sb.append(")");
            sb.append(" AND sto.reference_id = ").append(column).append(" and UPPER(sto_rev.name) ");
            List<String> escapedValues = new ArrayList<>(cbQLValue.size());
            for (String currentValue : cbQLValue) {
                escapedValues.add(CbQLStringUtil.dbEscapeLiteral(currentValue).toUpperCase());
            }
            sb.append(" IN ('").append(StringUtils.join(escapedValues, "' , '")).append("')");
            sb.append(")");
        }
        return new CbQLCriterion(sb.toString());
    }

    /**
     * Returns true only when the provider reports a product version containing "mariadb" in any
     * case. A missing server info or version gives false.
     */
    private static boolean isMariaDb() {
        DbServerInfo serverInfo = DatabaseProviderFactory.getProvider().getDbServerInfo();
        if (serverInfo != null && serverInfo.getProductVersion() != null && serverInfo.getProductVersion().toLowerCase().contains("mariadb")) {
            return true;
        }
        return false;
    }

    @Override
    public Order resolveOrderByAlias(final CbQLProjectionWrapper groupByWrapper, final QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
        // These are the trackers present in the result, taken from the query context.
        Collection<Integer> resultTrackerIds = (Collection<Integer>) queryContext.getParameter(QueryContext.PARAM_TYPE.RESULT_TRACKER_IDS);

        // When there are no result trackers, or the database is Derby, the superclass ordering is
        // used instead.
        if ((resultTrackerIds == null) || resultTrackerIds.isEmpty() || DatabaseProviderFactory.isDerbyProvider()) {
            return super.resolveOrderByAlias(groupByWrapper, queryContext, direction);
        }

        // Builds a nested CASE: the outer one branches on TASK.type_id per tracker, and the inner
        // one maps the choice id from the group-by alias to its option name. For tracker 12 with
        // option 3 "Open" it yields " WHEN TASK.type_id = 12 THEN ( CASE  WHEN TRIM(...) = 3 THEN
        // 'Open' END ) ".
        StringBuilder sb = new StringBuilder(" CASE ");
        for (Integer resultTrackerId : resultTrackerIds) {
            List<TrackerChoiceOptionDto> optionsForCurrentField = getFieldOptions(
                    (UserDto) queryContext.getParameter(QueryContext.PARAM_TYPE.USER),
                    trackerDao.findById(resultTrackerId));

            sb.append(" WHEN TASK.type_id = ").append(resultTrackerId).append(" THEN ( CASE ");
            if ((optionsForCurrentField != null) && !optionsForCurrentField.isEmpty()) {
                for (TrackerChoiceOptionDto trackerChoiceOptionDto : optionsForCurrentField) {
                    // the choice id is the part of the alias after the '-'
                    sb.append(" WHEN TRIM(");
                    // Takes the text after the first dash of the alias. For "12-3" on MySQL:
                    // LENGTH 4 minus INSTR 3 gives SUBSTRING(alias, -1), which is "3". Elsewhere,
                    // SUBSTR starts at INSTR+1 = 4, which is also "3".
                    if (DatabaseProviderFactory.isMySqlProvider()) {
                        sb.append("SUBSTRING(").append(groupByWrapper.getAlias()).append(", -(LENGTH(").append(groupByWrapper.getAlias())
                                .append(") - INSTR(").append(groupByWrapper.getAlias()).append(", '-')))");
                    } else {
                        sb.append("SUBSTR(").append(groupByWrapper.getAlias()).append(", INSTR(").append(groupByWrapper.getAlias())
                                .append(", '-') + 1, LENGTH(").append(groupByWrapper.getAlias()).append("))");
                    }

                    sb.append(") = ").append(trackerChoiceOptionDto.getId());
                    // Option names are escaped before they are placed in a quoted literal.
                    sb.append(" THEN '").append(CbQLStringUtil.dbEscapeLiteral(trackerChoiceOptionDto.getName())).append("'");
                }
            } else {
                // A tracker without options still gets one branch, so its inner CASE is never
                // empty and yields NULL.
                sb.append("WHEN 1 = 1 THEN NULL ");
            }
            sb.append(" END ) ");
        }
        sb.append(" END  ");

        // Sorts ascending only when the direction is ASC; any other value, including null, sorts
        // descending.
        return new Order(sb.toString(), CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
    }

    /**
     * Same nested CASE as resolveOrderByAlias, but the choice id comes from a caller-supplied SQL
     * expression and the options from the given field id.
     */
    public static StringBuilder getChoiceOrderByClause(final String compareExpression, final QueryContext queryContext, Integer fieldId,
                                                       Collection<Integer> resultTrackerIds) {
        StringBuilder sb = new StringBuilder(" CASE ");
        for (Integer resultTrackerId : resultTrackerIds) {
            List<TrackerChoiceOptionDto> optionsForCurrentField = getFieldOptions(
                    (UserDto) queryContext.getParameter(QueryContext.PARAM_TYPE.USER),
                    TrackerDaoImpl.getInstance().findById(resultTrackerId), fieldId);

            sb.append(" WHEN TASK.type_id = ").append(resultTrackerId).append(" THEN ( CASE ");
            if ((optionsForCurrentField != null) && !optionsForCurrentField.isEmpty()) {
                for (TrackerChoiceOptionDto trackerChoiceOptionDto : optionsForCurrentField) {
                    sb.append(" WHEN ");
                    sb.append(compareExpression);
                    sb.append(" = ").append(trackerChoiceOptionDto.getId());
                    sb.append(" THEN '").append(CbQLStringUtil.dbEscapeLiteral(trackerChoiceOptionDto.getName())).append("'");
                }
            } else {
                sb.append("WHEN 1 = 1 THEN NULL ");
            }
            sb.append(" END ) ");
        }
        sb.append(" END  ");

        return sb;
    }

    public static StringBuilder getChoiceOrderByClause(final QueryContext queryContext, Integer fieldId, Collection<Integer> resultTrackerIds) {
        // The default expression takes the smallest stored choice id for the item and field. An
        // item holding choices 5 and 9 sorts by the name of option 5.
        return getChoiceOrderByClause("(SELECT MIN(order_field_ch.choice_id) FROM task_field_value order_field_ch WHERE order_field_ch.task_id = TASK.id AND order_field_ch.label_id = "
                + fieldId + ")", queryContext, fieldId, resultTrackerIds);
    }

    /**
     * Resolve the ORDER BY clauses for a choice field.
     *
     * @param cbQLVariable
     * @param queryContext
     * @param direction
     */
    protected Order resolveChoiceOrder(String cbQLVariable, final QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
        // Binds the static form to this resolver's field id.
        return resolveChoiceOrder(cbQLVariable, queryContext, direction, getFieldId());
    }

    /**
     * Resolve the ORDER BY clauses for a choice field.
     */
    public static Order resolveChoiceOrder(String cbQLVariable, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction,
                                           Integer fieldId) {
        Collection<Integer> resultTrackerIds = (Collection<Integer>) queryContext.getParameter(QueryContext.PARAM_TYPE.RESULT_TRACKER_IDS);
        Order order;

        // When there are no result trackers, or on Derby, the sort falls back to the database
        // function getChoiceLabel(TASK.id, fieldId). Otherwise it uses the inline CASE. Either way
        // it is wrapped in the provider's case-insensitive sort.
        if ((resultTrackerIds == null) || resultTrackerIds.isEmpty() || DatabaseProviderFactory.isDerbyProvider()) {
            order = new Order(DatabaseProviderFactory.getProvider().caseInsensitiveSort(" getChoiceLabel(TASK.id, " + fieldId + ") "), CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
        } else {
            StringBuilder sb = getChoiceOrderByClause(queryContext, fieldId, resultTrackerIds);
            order = new Order(DatabaseProviderFactory.getProvider().caseInsensitiveSort(sb.toString()), CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
        }
        return order;
    }

    /**
     * Makes the same choice as resolveChoiceOrder, but with the caller's expression supplying the
     * choice id. The fallback function also receives that expression.
     */
    public static Order resolveTaskChoiceOrder(String fieldExpression, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction, Integer fieldId) {
        Collection<Integer> resultTrackerIds = (Collection<Integer>) queryContext.getParameter(QueryContext.PARAM_TYPE.RESULT_TRACKER_IDS);
        Order order;

        if ((resultTrackerIds == null) || resultTrackerIds.isEmpty() || DatabaseProviderFactory.isDerbyProvider()) {
            order = new Order(DatabaseProviderFactory.getProvider().caseInsensitiveSort(" getTrackerFieldChoiceLabel(TASK.id, "+fieldExpression+"," + fieldId + ") "), CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
        } else {
            StringBuilder sb = getChoiceOrderByClause(fieldExpression,queryContext, fieldId, resultTrackerIds);
            order = new Order(DatabaseProviderFactory.getProvider().caseInsensitiveSort(sb.toString()), CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
        }
        return order;
    }
}
