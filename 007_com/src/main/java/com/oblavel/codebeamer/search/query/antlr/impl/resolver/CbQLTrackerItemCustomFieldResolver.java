/*
 * Turns CbQL conditions on tracker custom fields into SQL fragments, and supports projection,
 * grouping, ordering and HAVING on the same fields. Fields are addressed as "trackerId.field",
 * where field is a layout field name or index syntax such as "customField[3]", "choiceList[2]" or
 * "roleList[2]". Each entry point splits the variable, loads the tracker layout through
 * TrackerItemFieldHandler, and maps the field to a layout id with getFieldId. It then branches on
 * the field kind: reference fields go through object_reference, choice fields through
 * task_field_value.choice_id, and everything else through task_field_value.field_value. Group
 * values that specialProjection emits as "type-id" strings are decoded again by resolveGroupValue.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.CountryCodes;
import com.oblavel.codebeamer.persistence.util.LanguageCodes;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLDateUtil;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLGroupingFunction;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLPredefinedComparator;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLStringUtil;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedGroupingFunction;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedHavingExpression;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongDateException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldNameException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldValueException;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLFunctionDto;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;
import com.oblavel.codebeamer.search.query.antlr.model.TrackerLevelField;
import com.oblavel.codebeamer.utils.Common;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Resolver for variables belonging custom fields.
 * These fields are not direct attributes of {@link TaskDto}
 * 
 */
@Component
public class CbQLTrackerItemCustomFieldResolver extends CbQLAbstractResolver {

    /**
     * Index prefixes that getFieldId recognises case-insensitively. "choiceList[n]" and
     * "roleList[n]" both map to TrackerLayoutLabelDto.getChoiceFieldId(n).
     */
    private static final String CHOICE_LIST = "choiceList";
    /**
     * Shares the choice id mapping with CHOICE_LIST, but isRoleList makes resolve and
     * resolveGroupValue treat the field as role references whatever type the layout gives it.
     */
    private static final String ROLE_LIST = "roleList";
    /**
     * "customField[n]" maps through TrackerLayoutLabelDto.getCustomFieldId(n) instead of the
     * choice id range.
     */
    private static final String CUSTOM_FIELD = "customField";

    /**
     * Loads the choice options of one field in one tracker, so that resolve can turn option names
     * or ids into choice ids and resolveGroupValue can turn a grouped choice id back into its
     * option.
     */
    @Autowired
    TrackerLayoutDao trackerLayoutDao;

    /**
     * Used only in resolveGroupValue, for grouped user-reference values whose type prefix equals
     * EntityCache.ARTIFACT_TYPE.
     */
    @Autowired
    ArtifactManager artifactManager;

    /**
     * Returns null because this resolver is not tied to one fixed field; it is chosen through the
     * resolvable overloads instead.
     */
    @Override
    protected String getFieldName() {
        return null;
    }

    /**
     * Builds "( TRACKER.id = <id> AND [NOT] EXISTS(...) )", which limits rows to the named tracker
     * and to items whose custom field satisfies the operator. The negating operators invert the
     * whole EXISTS rather than the inner test. cbQLValue may be rewritten in place (escaped,
     * upper-cased or converted to date literals), so callers should not rely on its contents
     * afterwards.
     */
    @Override
    public CbQLCriterion resolve(QueryContext queryContext, String cbQLVariable, String cbQLOperator, List<String> cbQLValue) {
        // The user selects the layout view through TrackerItemFieldHandler and supplies the id
        // that replaces "CURRENT USER".
        UserDto user = (UserDto)queryContext.getParameter(QueryContext.PARAM_TYPE.USER);

        // Splits the variable into tracker and field name; any checks on the tracker happen inside
        // resolveVariable.
        TrackerLevelField resolved = resolveVariable(cbQLVariable, user);

        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
        // This uses the per-user layout, while ordering, grouping and getTrackerField use
        // getBasicLayout.
        TrackerLayoutDto layout = resolver.getTrackerLayout(resolved.getTrackerDto().getId());
        // A null result means that neither the index syntax nor a field name of this layout
        // matched.
        Integer fieldId = getFieldId(resolved.getField(), layout);

        // Both an unknown name and an index that has no field in this tracker's layout are
        // reported as a wrong field name.
        if (fieldId == null || (layout.getField(fieldId) == null)) {
            throw new WrongFieldNameException(cbQLVariable);
        }

        TrackerLayoutLabelDto field = layout.getField(fieldId);

        // Only these three operators add NOT before EXISTS. For IS_NULL the inner query only tests
        // that a value exists, so NOT EXISTS selects items that have none. NOT_EQ and NOT_LIKE
        // reuse the positive IN and LIKE tests under the NOT.
        boolean not = CbQLOperator.NOT_EQ.getCbQlOp().equalsIgnoreCase(cbQLOperator)
                || CbQLOperator.NOT_LIKE.getCbQlOp().equalsIgnoreCase(cbQLOperator)
                || CbQLOperator.IS_NULL.getCbQlOp().equalsIgnoreCase(cbQLOperator);

        // A non-null reference type means the values are stored as object references. A member
        // choice field with no explicit type is treated as a user reference.
        Integer referenceType = field.getReferenceType();
        if (referenceType == null && field.isMemberChoice()) {
            referenceType = EntityCache.USER_TYPE;
        }
        // The roleList prefix overrides the layout, so "roleList[2]" and "choiceList[2]" reach the
        // same field id but are matched against acl_role rows.
        if (isRoleList(resolved.getField())) {
            referenceType = EntityCache.ROLE_TYPE;
        }

        // This parenthesis is closed by the final append after all three branches.
        StringBuilder sb = new StringBuilder("( TRACKER.id = ");
        sb.append(resolved.getTrackerDto().getId());
        sb.append(" AND ");

        if (referenceType != null) {
            List<Integer> idRefs = new ArrayList<Integer>();
            List<String> nameRefs = new ArrayList<String>();

            // Sorts each value into one of three lists. All-digit values become object ids,
            // "CURRENT USER" (any case, user references only) becomes the caller's id, and
            // anything else becomes an upper-cased name. For example, ["12","current user","Bob"]
            // on a user field gives idRefs [12, <user id>] and nameRefs ["BOB"].
            if (cbQLValue != null) {
                for (String currentValue : cbQLValue) {
                    // StringUtils.isNumeric accepts only Unicode digits, so "-5" or "1.0" is
                    // treated as a name rather than an id.
                    if (StringUtils.isNumeric(currentValue)) {
                        // Integer.valueOf throws NumberFormatException for digit strings beyond
                        // the int range, such as "99999999999".
                        idRefs.add(Integer.valueOf(currentValue));
                    } else if (referenceType.intValue() == EntityCache.USER_TYPE.intValue()
                            && "CURRENT USER".equalsIgnoreCase(currentValue)) {
                        idRefs.add(user.getId());
                    } else {
                        nameRefs.add(currentValue.toUpperCase());
                    }
                }
            }

            if (not) {
                sb.append(" NOT ");
            }

            sb.append(" EXISTS(SELECT 1 FROM object_reference ref ");

            // The referenced table is joined only when names must be compared; id matching reads
            // ref.to_id directly. Because of this, an unsupported reference type fails here only
            // when names are given.
            if (nameRefs.size() > 0) {
                sb.append(" INNER JOIN  ");
                // Only referenced tasks passing check_bits(INTA.flags, 1) = 0 are joined, so names
                // of other tasks never match.
                if (referenceType.intValue() == EntityCache.TRACKER_ITEM_TYPE.intValue()) {
                    sb.append(" task INTA ON ref.to_id = INTA.id AND check_bits(INTA.flags, 1) = 0");
                } else if (referenceType.intValue() == EntityCache.USER_TYPE.intValue()) {
                    sb.append(" users U ON ref.to_id = U.id ");
                } else if (referenceType.intValue() == EntityCache.ROLE_TYPE.intValue()) {
                    sb.append(" acl_role role ON ref.to_id = role.id ");
                } else if (referenceType.intValue() == EntityCache.TRACKER_TYPE.intValue()
                        || referenceType.intValue() == EntityCache.REPOSITORY_TYPE.intValue()) {
                    // Tracker and repository names are read from the object's current revision,
                    // which is found by joining object_revision on object.revision.
                    sb.append(" object INTTO ON ref.to_id = INTTO.id INNER JOIN object_revision INTTOR ");
                    sb.append(" ON INTTO.id = INTTOR.object_id AND INTTO.revision = INTTOR.revision  ");
                } else if (referenceType.intValue() == EntityCache.PROJECT_TYPE.intValue()) {
                    sb.append(" existing INP ON ref.to_id = INP.proj_id ");
                } else {
                    throw new UnsupportedOperationException("This type not supported yet! ReferenceType: " + referenceType);
                }
            }

            // For tracker item references the association object must exist and not be deleted.
            // This applies to id-only and existence checks too.
            if (referenceType.intValue() == EntityCache.TRACKER_ITEM_TYPE.intValue()) {
                sb.append(" INNER JOIN object OA ON OA.id = ref.assoc_id AND OA.deleted = 0 ");
            }

            // When the condition is wrapped in a CbQL function, the association's current revision
            // is joined. isSuspected requires the Suspected status bit to be set, and
            // isNotSuspected requires it to be clear.
            if (referenceType.intValue() == EntityCache.TRACKER_ITEM_TYPE.intValue()) {
                // peekCbQLFunction reads the innermost function without consuming it.
                CbQLFunctionDto cbQLFunction = queryContext.peekCbQLFunction();
                if (cbQLFunction != null) {
                    StringBuilder functionSql = new StringBuilder(" INNER JOIN object_revision OAREV ON OAREV.object_id = OA.id ");
                    functionSql.append(" AND OAREV.revision = OA.revision AND ");
                    functionSql.append(DatabaseProviderFactory.getProvider().getCheckBitsClause(
                            "OAREV.status_id", AssociationDto.Flag.Suspected.bit()));

                    if ("isSuspected".equalsIgnoreCase(cbQLFunction.getFunctionName())) {
                        functionSql.append(" = ").append(AssociationDto.Flag.Suspected.bit());
                    } else if ("isNotSuspected".equalsIgnoreCase(cbQLFunction.getFunctionName())) {
                        functionSql.append(" = 0 ");
                    } else {
                        // Any other function name discards the partly built join, so no SQL is
                        // added for it.
                        functionSql.setLength(0);
                    }
                    sb.append(functionSql);
                }
            }

            // Correlates the subquery with the outer TASK row. The source type is fixed to 9, and
            // the field id and target type limit the match to this field's references.
            sb.append(" WHERE ref.from_type_id = 9 AND ref.from_id = TASK.id AND");
            sb.append(" ref.field_id = ").append(fieldId).append(" AND ");
            // This uses the possibly overridden type, so a roleList query only sees role
            // references even when the layout field refers to users.
            sb.append(" ref.to_type_id = ").append(referenceType);

            // For IS NULL and IS NOT NULL only the existence of some reference matters, so any
            // values are ignored.
            if (!(CbQLOperator.IS_NULL.getCbQlOp().equalsIgnoreCase(cbQLOperator)
                    || CbQLOperator.IS_NOT_NULL.getCbQlOp().equalsIgnoreCase(cbQLOperator))) {

                // The name filter and the id filter both apply to the same reference row. With
                // values ["12","Bob"], a match needs one reference that has id 12 and whose name
                // upper-cases to BOB.
                if (nameRefs.size() > 0) {
                    sb.append(" AND ");

                    for (int i = 0; i < nameRefs.size(); i++) {
                        // Escapes each name for a SQL string literal before it is placed between
                        // quotes, then upper-cases it to compare with the UPPER(...) column.
                        nameRefs.set(i, CbQLStringUtil.dbEscapeLiteral(nameRefs.get(i)).toUpperCase());
                    }

                    if (referenceType.intValue() == EntityCache.TRACKER_ITEM_TYPE.intValue()) {
                        sb.append(" UPPER(INTA.summary) IN ('");
                    } else if (referenceType.intValue() == EntityCache.USER_TYPE.intValue()) {
                        sb.append(" UPPER(U.name) IN ('");
                    } else if (referenceType.intValue() == EntityCache.ROLE_TYPE.intValue()) {
                        sb.append(" UPPER(role.name) IN ('");
                    } else if (referenceType.intValue() == EntityCache.TRACKER_TYPE.intValue()
                            || referenceType.intValue() == EntityCache.REPOSITORY_TYPE.intValue()) {
                        sb.append(" UPPER(INTTOR.name) IN ('");
                    } else if (referenceType.intValue() == EntityCache.PROJECT_TYPE.intValue()) {
                        sb.append(" UPPER(INP.name) IN ('");
                    } else {
                        throw new UnsupportedOperationException("This type not supported yet! ReferenceType: " + referenceType);
                    }
                    // The separator supplies the inner quotes, so nameRefs [A, B] gives IN ('A' ,
                    // 'B').
                    sb.append(StringUtils.join(nameRefs, "' , '")).append("') ");
                }

                if (idRefs.size() > 0) {
                    sb.append(" AND ");
                    // Ids are Integers, so they are joined without quotes, for example IN (12,34).
                    sb.append(" ref.to_id IN (").append(StringUtils.join(idRefs, ",")).append(")");
                }
            }
            sb.append(")");

        } else if (field.isChoiceField()) {

            // Choice fields store the selected option ids in task_field_value.choice_id, so user
            // values are translated to option ids before the IN list is built.
            if (not) {
                sb.append(" NOT ");
            }
            sb.append(" EXISTS( SELECT 1 FROM task_field_value tfv WHERE tfv.task_id = TASK.id AND ");
            sb.append(" tfv.label_id = ").append(fieldId);

            if (!(CbQLOperator.IS_NULL.getCbQlOp().equalsIgnoreCase(cbQLOperator)
                    || CbQLOperator.IS_NOT_NULL.getCbQlOp().equalsIgnoreCase(cbQLOperator))) {

                sb.append(" AND ");

                // Options are looked up per tracker and label, so equal names in different
                // trackers resolve to different ids.
                List<TrackerChoiceOptionDto> fieldOptions = trackerLayoutDao.findChoiceOptionsByTrackerAndLabel(resolved.getTrackerDto().getId(),
                        field.getId());

                // A set, so a name and an id that point to the same option add it only once.
                Set<Integer> optionsIds = new HashSet<Integer>();
                if (fieldOptions != null) {

                    // Each value is matched by option name (ignoring case) first, and by exact id
                    // text only if no name matched. "High" finds an option named "high", and "5"
                    // finds option id 5 unless some option is named "5". A value that matches
                    // neither throws WrongFieldValueException.
                    for (String currentValue : cbQLValue) {
                        TrackerChoiceOptionDto found = null;
                        for (TrackerChoiceOptionDto fieldOption : fieldOptions) {
                            if (fieldOption.getName().equalsIgnoreCase(currentValue)) {
                                found = fieldOption;
                                break;
                            }
                        }

                        if (found == null) {
                            for (TrackerChoiceOptionDto fieldOption : fieldOptions) {
                                if (fieldOption.getId().toString().equals(currentValue)) {
                                    found = fieldOption;
                                    break;
                                }
                            }
                        }

                        if (found == null) {
                            throw new WrongFieldValueException(cbQLVariable, currentValue);
                        }

                        optionsIds.add(found.getId());

                    }
                }

                // Ids are joined unquoted in HashSet order, for example {3, 7} gives tfv.choice_id
                // IN(3 , 7).
                sb.append(" tfv.choice_id IN(").append(StringUtils.join(optionsIds, " , ")).append(") ");
            }

            sb.append(" )");

        } else {

            // Plain custom fields compare the text in task_field_value.field_value, wrapped by
            // getTaskFieldValueExpression for the active database.
            if (not) {
                sb.append(" NOT ");
            }
            sb.append(" EXISTS( SELECT 1 FROM task_field_value tfv WHERE tfv.task_id = TASK.id AND");
            sb.append(" tfv.label_id = ").append(fieldId);

            if (!(CbQLOperator.IS_NULL.getCbQlOp().equalsIgnoreCase(cbQLOperator)
                    || CbQLOperator.IS_NOT_NULL.getCbQlOp().equalsIgnoreCase(cbQLOperator))) {

                sb.append(" AND ");

                // BETWEEN applies only to input type 3 with exactly two values. It compares a date
                // cast of the stored value with two date literals; other combinations fall into
                // the general branch.
                if ((field.getInputType() == 3) && (cbQLValue.size() == 2)
                        && (CbQLOperator.BETWEEN.getCbQlOp().equalsIgnoreCase(cbQLOperator))) {

                    // If RESOLVED_DATE is true, the values are already database literals.
                    // Otherwise each is parsed with CbQLDateUtil.parse and rendered by the
                    // provider, and an unparsable value throws WrongDateException.
                    if (queryContext.getParameter(QueryContext.PARAM_TYPE.RESOLVED_DATE) == null
                            || !((Boolean)queryContext.getParameter(QueryContext.PARAM_TYPE.RESOLVED_DATE)).booleanValue()) {
                        for (int i = 0; i < cbQLValue.size(); i++) {
                            String currentValue = cbQLValue.get(i);
                            try {
                                cbQLValue.set(
                                        i,
                                        DatabaseProviderFactory.getProvider().databaseString(
                                                CbQLDateUtil.parse(currentValue)));
                            } catch (ParseException e) {
                                throw new WrongDateException(currentValue);
                            }
                        }
                    }

                    // Derby needs DATE(...) cast to TIMESTAMP; other databases use the provider's
                    // own date cast clause.
                    if (DatabaseProviderFactory.isDerbyProvider()) {
                        sb.append("CAST (DATE(").append(getTaskFieldValueExpression(false)).append(") AS TIMESTAMP)");
                    } else {
                        sb.append(DatabaseProviderFactory.getProvider().getDateCastClause(getTaskFieldValueExpression(false)));
                    }
                    sb.append(" BETWEEN ");
                    // The bounds are appended without quotes, so they must already be complete
                    // literals, as databaseString produces.
                    sb.append(cbQLValue.get(0));
                    sb.append(" AND ");
                    sb.append(cbQLValue.get(1));
                } else {
                    // Country and language fields first map display values to codes. When the
                    // lookup returns null, the raw value is kept.
                    for (int i = 0; i < cbQLValue.size(); i++) {
                        String currentValue = null;
                        if (field.isCountryField()) {
                            currentValue = CountryCodes.getCountryCode(cbQLValue.get(i));
                        } else if (field.isLanguageField()) {
                            currentValue = LanguageCodes.getLanguageCode(cbQLValue.get(i));
                        }
                        if (currentValue == null) {
                            currentValue = cbQLValue.get(i);
                        }

                        // Values of other input types are escaped and upper-cased to match
                        // UPPER(field value). Input type 3 values are converted to date literals
                        // unless they are already resolved.
                        if (field.getInputType() != 3) {
                            cbQLValue.set(i, CbQLStringUtil.dbEscapeLiteral(currentValue).toUpperCase());
                        } else if (queryContext.getParameter(QueryContext.PARAM_TYPE.RESOLVED_DATE) == null
                                || !((Boolean)queryContext.getParameter(QueryContext.PARAM_TYPE.RESOLVED_DATE)).booleanValue()) {
                            try {
                                cbQLValue.set(
                                        i,
                                        DatabaseProviderFactory.getProvider().databaseString(
                                                CbQLDateUtil.parse(currentValue)));
                            } catch (ParseException e) {
                                throw new WrongDateException(currentValue);
                            }
                        }
                    }

                    // A single numeric value with an operator other than = or != becomes a cast
                    // numeric comparison. For example, ">" with "10" gives "<cast expr>>10". EQ
                    // and NOT_EQ fall through to the text IN list, and NOT_EQ is already handled
                    // by NOT EXISTS.
                    if (field.isNumericField() && (cbQLValue.size() == 1) && NumberUtils.isCreatable(cbQLValue.get(0))
                            && !(CbQLOperator.EQ.getCbQlOp().equalsIgnoreCase(cbQLOperator))
                            && !(CbQLOperator.NOT_EQ.getCbQlOp().equalsIgnoreCase(cbQLOperator))) {
                        // Input type 2 uses the decimal cast. Other numeric fields use the integer
                        // cast with isInt true, so on Derby the text before the decimal point is
                        // cast.
                        if (field.getInputType() == 2) {
                            sb.append(" ").append(DatabaseProviderFactory.getProvider().getDecimalCastClause(getTaskFieldValueExpression(false))).append(cbQLOperator).append(cbQLValue.get(0)).append(" ");
                        } else {
                            sb.append(" ").append(DatabaseProviderFactory.getProvider().getIntegerCastClause(getTaskFieldValueExpression(true))).append(cbQLOperator).append(cbQLValue.get(0)).append(" ");
                        }
                    } else if (field.getInputType() == 3) {
                        if (DatabaseProviderFactory.isDerbyProvider()) {
                            sb.append("CAST (DATE(").append(getTaskFieldValueExpression(false)).append(") AS TIMESTAMP)");
                        } else {
                            sb.append(DatabaseProviderFactory.getProvider().getDateCastClause(getTaskFieldValueExpression(false)));
                        }
                        sb.append(cbQLOperator).append(cbQLValue.get(0));
                    } else if ((cbQLValue.size() == 1)
                            && (CbQLOperator.LIKE.getCbQlOp().equalsIgnoreCase(cbQLOperator) || CbQLOperator.NOT_LIKE.getCbQlOp().equalsIgnoreCase(
                                    cbQLOperator))) {
                        // LIKE and NOT LIKE both emit LIKE here, because NOT LIKE was already
                        // turned into NOT EXISTS. The escaped, upper-cased value is used as the
                        // pattern unchanged.
                        sb.append(" UPPER(").append(getTaskFieldValueExpression(false)).append(") LIKE '");
                        sb.append(cbQLValue.get(0)).append("'");

                    } else {
                        // All other cases, including EQ, NOT_EQ and several values, become a
                        // case-insensitive IN list. For example, ["A","B"] gives
                        // UPPER(tfv.field_value) IN('A' , 'B').
                        sb.append(" UPPER(")
                                .append(getTaskFieldValueExpression(false))
                                .append(") IN('")
                                .append(StringUtils.join(cbQLValue, "' , '"))
                                .append("') ");
                    }
                }
            }
            sb.append(" )");
        }

        // Closes the parenthesis opened with "( TRACKER.id =".
        sb.append(" ) ");

        CbQLCriterion ret = new CbQLCriterion(sb.toString());
        // The tracker is reported as used only for positive criteria; negated ones set no used
        // tracker ids.
        if (!not) {
            ret.setUsedTrackerIds(Collections.singleton(resolved.getTrackerDto().getId()));
        }
        return ret;
    }

    /**
     * Accepts any variable whose trimmed literal contains a dot, such as "12.Severity". Whether
     * the field really exists is checked later in resolve.
     */
    @Override
    public boolean resolvable(QueryContext queryContext, String cbQLVariable) {
        boolean result = false;

        if (cbQLVariable != null && CbQLStringUtil.trimLiteral(cbQLVariable).contains(".")) {
            result = true;
        }

        return result;
    }

    /**
     * Accepts field ids in the user-defined or user-defined choice ranges of
     * TrackerLayoutLabelDto. fieldId must not be null.
     */
    @Override
    public boolean resolvable(QueryContext queryContext, Integer fieldId) {

        return TrackerLayoutLabelDto.isUserDefined(fieldId.intValue())
               || TrackerLayoutLabelDto.isUserDefinedChoiceField(fieldId.intValue());
    }

    @Override
    protected Integer getFieldId() {
        return null;
    }

    @Override
    public int getPriority() {
        return Integer.MAX_VALUE;
    }

    /**
     * Resolves the id in two steps. Index syntax comes first: "choiceList[n]" and "roleList[n]" go
     * to getChoiceFieldId(n), and "customField[n]" goes to getCustomFieldId(n), with the prefix
     * compared ignoring case. Otherwise the whole string is looked up as a field name in the
     * layout. Returns null when both steps fail.
     */
    protected static Integer getFieldId(String field, TrackerLayoutDto layout) {
        Integer fieldId = null;

        if (field.contains("[")) {
            // The prefix is everything before the last '[' and idx is the text between it and the
            // final character. For example, "choiceList[12]" gives "choiceList" and "12".
            String fieldPrefix = field.substring(0, field.lastIndexOf("["));
            String idx = field.substring(field.lastIndexOf("[") + 1, field.length() - 1);
            // A non-numeric index such as "customField[x]" skips index mapping and falls back to a
            // name lookup of the whole string.
            if (StringUtils.isNumeric(idx)) {
                if (CHOICE_LIST.equalsIgnoreCase(fieldPrefix) || ROLE_LIST.equalsIgnoreCase(fieldPrefix)) {
                    fieldId = TrackerLayoutLabelDto.getChoiceFieldId(Integer.valueOf(idx));
                } else if (CUSTOM_FIELD.equalsIgnoreCase(fieldPrefix)) {
                    fieldId = TrackerLayoutLabelDto.getCustomFieldId(Integer.valueOf(idx));
                }
            }
        }

        // With a null layout only index syntax can produce an id.
        if ((fieldId == null) && (layout != null)) {
            TrackerLayoutLabelDto layoutField = layout.getFieldByName(field);
            if (layoutField != null) {
                fieldId = layoutField.getId();
            }
        }

        return fieldId;
    }

    /**
     * Compares ignoring case, so "RoleList[1]" also counts as a role list.
     */
    private boolean isRoleList(String field) {
        return field.toLowerCase().startsWith(ROLE_LIST.toLowerCase());
    }

    /**
     * Projections for this resolver come from specialProjection; this generic entry point always
     * throws.
     */
    @Override
    public CbQLProjectionWrapper getProjectionCriteria(String cbQLVariable, String groupingFunction) {
        throw new UnsupportedOperationException();
    }

    /**
     * Converts one raw group-by value from a specialProjection column into a NamedDto for display.
     * The wrapper field must be "trackerId.field" with a numeric prefix, otherwise Integer.valueOf
     * throws. Returns null when the value cannot be matched.
     */
    @Override
    public NamedDto resolveGroupValue(QueryContext queryContext, CbQLProjectionWrapper wrapper, Serializable value) {

        NamedDto result = null;
        UserDto user = (UserDto)queryContext.getParameter(QueryContext.PARAM_TYPE.USER);
        Integer trackerId = Integer.valueOf(wrapper.getField().substring(0, wrapper.getField().indexOf(".")));
        // Uses the basic layout without a user, unlike resolve.
        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance();
        TrackerLayoutDto layout = resolver.getBasicLayout(trackerId);
        String fieldVariable = wrapper.getField().substring(wrapper.getField().indexOf(".") + 1);
        Integer fieldId = getFieldId(fieldVariable, layout);

        TrackerLayoutLabelDto field = layout.getField(fieldId);

        Integer referenceType = field.getReferenceType();
        if (referenceType == null && field.isMemberChoice()) {
            referenceType = EntityCache.USER_TYPE;
        }
        if (isRoleList(fieldVariable)) {
            referenceType = EntityCache.ROLE_TYPE;
        }

        // Reference projections produce "type-id" strings, and the text after the first '-' is the
        // object id, so "3-42" gives 42. A value without '-' is used whole as the id.
        if (referenceType != null) {
            String idOfObject = value.toString();
            int needToResolve = value.toString().indexOf("-");
            if (needToResolve != -1) {
                idOfObject = value.toString().substring(needToResolve + 1, value.toString().length());
            }
            // A value ending in '-' leaves an empty id and resolves to nothing.
            if (idOfObject.isEmpty()) {
                return null;
            }
            if (referenceType.intValue() == EntityCache.TRACKER_ITEM_TYPE.intValue()) {
                result = resolveTrackerItemGroupValue(queryContext, user, Integer.valueOf(idOfObject));
            } else if (referenceType.intValue() == EntityCache.USER_TYPE.intValue()) {
                // User-reference projections also admit role and artifact references (see
                // specialProjection), so the type prefix chooses the lookup. Roles and artifacts
                // are matched by their EntityCache type; a missing or other prefix means user.
                if (needToResolve != -1) {
                    if (EntityCache.ROLE_TYPE.toString().equalsIgnoreCase(value.toString().substring(0, needToResolve))) {
                        result = resolveRole(idOfObject);
                    } else if (EntityCache.ARTIFACT_TYPE.toString().equalsIgnoreCase(value.toString().substring(0, needToResolve))) {
                        result = artifactManager.findById(user, Integer.valueOf(idOfObject));
                    } else {
                        //any other type falls back to user
                        result = resolveUser(idOfObject, queryContext);
                    }
                } else {
                    result = resolveUser(idOfObject, queryContext);
                }
            } else if (referenceType.intValue() == EntityCache.ROLE_TYPE.intValue()) {
                result = resolveRole(idOfObject);
            } else if (referenceType.intValue() == EntityCache.TRACKER_TYPE.intValue()
                    || referenceType.intValue() == EntityCache.REPOSITORY_TYPE.intValue()) {
                // trackerDao and projectDao are inherited fields used for lookups with the
                // caller's user.
                result = trackerDao.findById(user, Integer.valueOf(idOfObject));

            } else if (referenceType.intValue() == EntityCache.PROJECT_TYPE.intValue()) {
                result = projectDao.findById(user, Integer.valueOf(idOfObject));
            } else {
                throw new UnsupportedOperationException("This type not supported yet! ReferenceType: " + referenceType);
            }
        } else {
            // Non-reference fields group on the stored value itself, so the value is decoded
            // according to the field kind.
            if (field.isChoiceField()) {
                List<TrackerChoiceOptionDto> fieldOptions = trackerLayoutDao.findChoiceOptionsByTrackerAndLabel(trackerId,
                        field.getId());

                if (fieldOptions != null) {
                    for (TrackerChoiceOptionDto fieldOption : fieldOptions) {
                        // Choice projections hold choice ids, matched here against option ids as
                        // text. No match leaves the result null.
                        if (fieldOption.getId().toString().equals(value.toString())) {
                            result = fieldOption;
                            break;
                        }
                    }
                }

            } else if (field.isCountryField()) {
                // The country code is passed as the first LocaleNamedDto argument and the language
                // code as the second.
                result = new LocaleNamedDto(value.toString(), null);
            } else if (field.isLanguageField()) {
                result = new LocaleNamedDto(null, value.toString());
            } else if (field.isNumericField()) {
                // Input type 2 is parsed as a double and other numeric fields as integers, using
                // the Common helpers.
                if (field.getInputType() == 2) {
                    result = new NumberNamedDto(Common.tryToCreateDouble(value.toString()));
                } else {
                    result = new NumberNamedDto(Common.tryToCreateInteger(value.toString()));
                }
            } else if (field.isDateField()) {
                // Date group values are decoded by the shared date resolver, which also built
                // their projection through setDateFieldProjection.
                result = CbQLTrackerItemAbstractSimpleDateFieldResolver.resolveDateRelatedGroupValue(queryContext, wrapper,
                        value);
            } else if (field.getTypeName() != null && field.getTypeName().equals("duration")) {
                // Durations are parsed as long, and a null parse result becomes 0.
                Long longValue = NumberUtils.createLong(value.toString());
                result = new DurationNamedDto(longValue != null ? longValue.longValue() : 0L);
            } else {
                result = new StringNamedDto(value.toString());
            }
        }
        return result;
    }

    /**
     * Returns the field's choice options with duplicates by id removed. The last option seen for
     * an id wins, and the result follows HashMap order, not the handler's order.
     */
    public List<TrackerChoiceOptionDto> getFieldOptions(UserDto user, TrackerDto tracker, Integer fieldId) {
        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
        List<TrackerChoiceOptionDto> options = new ArrayList<TrackerChoiceOptionDto>(
                resolver.getFieldChoiceOptions(tracker, fieldId).values());
        //remove duplicated options
        Map<Integer, TrackerChoiceOptionDto> choiceMap = new HashMap<Integer, TrackerChoiceOptionDto>();
        for (TrackerChoiceOptionDto option : options) {
            choiceMap.put(option.getId(), option);
        }
        return new ArrayList<TrackerChoiceOptionDto>(choiceMap.values());
    }

    /**
     * Builds ORDER BY for a grouped column, identified by the wrapper alias. Returns null when the
     * tracker prefix is not numeric or the field is not in the layout.
     */
    @Override
    public Order resolveOrderByAlias(CbQLProjectionWrapper groupByWrapper, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
        String cbQLVariable = groupByWrapper.getField();
        Integer trackerId = Common.tryToCreateInteger(cbQLVariable.substring(0, cbQLVariable.indexOf(".")));
        if (trackerId == null) {
            return null;
        }

        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance();
        TrackerLayoutDto layout = resolver.getBasicLayout(trackerId);
        String fieldName = cbQLVariable.substring(cbQLVariable.indexOf(".") + 1);
        Integer fieldId = getFieldId(fieldName, layout);
        TrackerLayoutLabelDto field = layout.getField(fieldId);
        if (field == null) {
            return null;
        }
        Collection<Integer> resultTrackerIds = (Collection<Integer>)queryContext.getParameter(QueryContext.PARAM_TYPE.RESULT_TRACKER_IDS);
        // A choice field of input type 6, when the result tracker ids are known, is ordered by the
        // shared choice order clause built over the alias.
        if (resultTrackerIds != null && !resultTrackerIds.isEmpty() && field.isChoiceField()
                && (field.getInputType() == 6)) {
            StringBuilder sb = CbQLAbstractTrackerLevelChoiseFieldResolver.getChoiceOrderByClause(groupByWrapper.getAlias(), queryContext, field.getId(), resultTrackerIds);
            return new Order(sb.toString(), CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
        }

        Integer referenceType = field.getReferenceType();
        if (referenceType == null && field.isMemberChoice()) {
            referenceType = EntityCache.USER_TYPE;
        }
        // Reference aliases hold "type-id" strings, so the id is extracted in SQL before
        // task_ref_field_value_to is called. Oracle takes the text after the first '-' and MySQL
        // the text after the last '-'. Other databases pass the alias unchanged.
        if (referenceType != null) {
            if (DatabaseProviderFactory.isOracleProvider()) {
                return new Order(
                        DatabaseProviderFactory.getProvider().caseInsensitiveSort(
                                "task_ref_field_value_to(TASK.id, " + field.getId() + ", SUBSTR(" + groupByWrapper.getAlias()
                                        + ",INSTR(" + groupByWrapper.getAlias() + ",'-',1,1) + 1))"),
                        CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
            } else if (DatabaseProviderFactory.isMySqlProvider()) {
                return new Order(
                        DatabaseProviderFactory.getProvider().caseInsensitiveSort(
                                "task_ref_field_value_to(TASK.id, " + field.getId() + ", "
                                        + "SUBSTRING_INDEX(" + groupByWrapper.getAlias() + ", '-', -1))"),
                        CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
            } else {
                return new Order(
                        DatabaseProviderFactory.getProvider().caseInsensitiveSort(
                                "task_ref_field_value_to(TASK.id, " + field.getId() + ", " + groupByWrapper.getAlias() + ")"),
                        CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
            }
        } else {

            // Other non-reference fields use the parent's alias ordering.
            return super.resolveOrderByAlias(groupByWrapper, queryContext, direction);

        }
    }

    /**
     * Builds ORDER BY for an ungrouped variable using the database functions task_ref_field_value,
     * task_choice_field_value or task_custom_field_value, depending on the field kind. The order
     * is ascending exactly when direction is ASC, and the result is null for a non-numeric tracker
     * prefix or an unknown field.
     */
    @Override
    public Order resolveOrder(String cbQLVariable, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
        Integer trackerId = Common.tryToCreateInteger(cbQLVariable.substring(0, cbQLVariable.indexOf(".")));
        if (trackerId == null) {
            return null;
        }

        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance();
        TrackerLayoutDto layout = resolver.getBasicLayout(trackerId);
        String fieldName = cbQLVariable.substring(cbQLVariable.indexOf(".") + 1);
        Integer fieldId = getFieldId(fieldName, layout);
        TrackerLayoutLabelDto field = layout.getField(fieldId);
        if (field == null) {
            return null;
        }

        Order ret;

        Integer referenceType = field.getReferenceType();
        if (referenceType == null && field.isMemberChoice()) {
            referenceType = EntityCache.USER_TYPE;
        }

        if (referenceType != null) {
            ret = new Order(DatabaseProviderFactory.getProvider().caseInsensitiveSort(
                    "task_ref_field_value(TASK.id, " + field.getId() + ")"), CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
        } else if (field.isChoiceField()) {
            Collection<Integer> resultTrackerIds = (Collection<Integer>)queryContext.getParameter(QueryContext.PARAM_TYPE.RESULT_TRACKER_IDS);
            // Choice fields of input type 6 with known result trackers sort through the shared
            // choice order clause. Other choice fields sort by the value that
            // task_choice_field_value returns.
            if (resultTrackerIds != null && !resultTrackerIds.isEmpty() && field.isChoiceField()
                    && (field.getInputType() == 6)) {
                StringBuilder sb = CbQLAbstractTrackerLevelChoiseFieldResolver.getChoiceOrderByClause(queryContext, field.getId(), resultTrackerIds);
                ret = new Order(DatabaseProviderFactory.getProvider().caseInsensitiveSort(sb.toString()), CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
            } else {
                ret = new Order(DatabaseProviderFactory.getProvider().caseInsensitiveSort(
                        "task_choice_field_value(TASK.id, " + field.getId() + ")"), CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
            }

        } else if (field.isNumericField() || field.isDurationField()) {
            // Input type 2 sorts by decimal cast and others by integer cast. The integer path
            // wraps the value with isInt true, so on Derby a null becomes '0' and any fraction is
            // dropped before the cast.
            if (field.getInputType() == 2) {
                ret = new Order(
                        DatabaseProviderFactory.getProvider().getDecimalCastClause(
                                "task_custom_field_value(TASK.id, " + field.getId() + ")"), CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
            } else {
                ret =
                      new Order(DatabaseProviderFactory.getProvider().getIntegerCastClause(
                                getTaskFieldValueExpression("task_custom_field_value(TASK.id, " + field.getId() + ")", true)),
                              CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));

            }

        } else if (field.isDateField()) {
            // A date cast makes values sort by date rather than as text.
            ret = new Order(DatabaseProviderFactory.getProvider().getDateCastClause(
                    "task_custom_field_value(TASK.id, " + field.getId() + ")"), CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));

        } else {
            // All remaining fields sort case-insensitively on the stored text.
            ret = new Order(DatabaseProviderFactory.getProvider().caseInsensitiveSort(
                    "task_custom_field_value(TASK.id, " + field.getId() + ")"), CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
        }
        return ret;

    }

    /**
     * Builds the LEFT OUTER JOIN, the projection column and sometimes an extra selection for
     * grouping by a custom field, and checks the grouping function against the field kind. The
     * tracker prefix must be numeric, otherwise WrongFieldNameException, and the tracker and
     * project status are checked by the parent. The join is an outer join, so items without a
     * value stay in the result with a null group.
     */
    public CbQLProjectionWrapper specialProjection(QueryContext context, String cbQLVariable, String groupingFunction) {

        if (!NumberUtils.isCreatable(cbQLVariable.substring(0, cbQLVariable.indexOf(".")))) {
            throw new WrongFieldNameException(cbQLVariable);
        }
        Integer trackerId = Integer.valueOf(cbQLVariable.substring(0, cbQLVariable.indexOf(".")));

        UserDto user = (UserDto)context.getParameter(QueryContext.PARAM_TYPE.USER);
        checkTrackerAndProjectStatusAndResolveTracker(trackerId, user);
        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
        TrackerLayoutDto layout = resolver.getBasicLayout(trackerId);

        String fieldname = cbQLVariable.substring(cbQLVariable.indexOf(".") + 1);

        Integer fieldId = getFieldId(fieldname, layout);
        if (fieldId == null || (layout.getField(fieldId) == null)) {
            throw new WrongFieldNameException(cbQLVariable);
        }

        TrackerLayoutLabelDto field = layout.getField(fieldId);

        Integer referenceType = field.getReferenceType();
        if (referenceType == null && field.isMemberChoice()) {
            referenceType = EntityCache.USER_TYPE;
        }

        CbQLProjectionWrapper result = new CbQLProjectionWrapper(cbQLVariable, this);

        // Combines the field id and grouping function so that one field grouped by different
        // functions gets distinct aliases. Field 1005 with "MONTH" gives cust_field_tfv_1005MONTH,
        // and a null function appends the text "null".
        String tableNameSuffix = fieldId.toString() + groupingFunction;

        StringBuilder sb = new StringBuilder(" ");
        if (referenceType != null) {
            // Reference fields accept no grouping function; only a blank one passes.
            if (!StringUtils.isBlank(groupingFunction)) {
                //reference type is unsupported for all grouping function
                throw new UnsupportedGroupingFunction(cbQLVariable, groupingFunction);
            }

            sb.append(" LEFT OUTER JOIN object_reference cust_field_ref_" + fieldId);
            sb.append(" ON cust_field_ref_" + fieldId + ".from_type_id = 9 AND cust_field_ref_" + fieldId + ".from_id = TASK.id AND ");
            sb.append(" cust_field_ref_" + fieldId + ".field_id = ").append(fieldId).append(" AND ");
            sb.append(" cust_field_ref_" + fieldId + ".to_type_id ");

            // For user references the join also accepts role and artifact targets. This is why
            // resolveGroupValue decodes the type prefix of user-reference group values.
            if (EntityCache.USER_TYPE.equals(referenceType)) {
                sb.append(" IN ( ").append(StringUtils.join(new Integer[] { EntityCache.USER_TYPE, EntityCache.ROLE_TYPE, EntityCache.ARTIFACT_TYPE }, ",")).append(")");
            } else {
                sb.append(" = ").append(referenceType);
            }

            // Tracker item references also join the association object and the target task, and
            // the target task must pass check_bits(flags, 1) = 0. The extra selection keeps rows
            // with no reference, rows whose association is not deleted, and rows with no
            // association that pass the NOT EXISTS test.
            if (EntityCache.TRACKER_ITEM_TYPE.equals(referenceType)) {
                sb.append(" LEFT OUTER JOIN object cust_field_ref_").append(fieldId).append("_o");
                sb.append(" ON cust_field_ref_").append(fieldId).append("_o.id = cust_field_ref_").append(fieldId).append(".assoc_id");
                sb.append(" AND cust_field_ref_").append(fieldId).append("_o.deleted = 0 ");
                sb.append(" LEFT OUTER JOIN task cust_field_ref_").append(fieldId).append("_tt ON cust_field_ref_");
                sb.append(fieldId).append("_tt.id = cust_field_ref_").append(fieldId).append(".to_id");
                sb.append(" AND cust_field_ref_").append(fieldId).append("_o.deleted = 0 ");
                sb.append(" AND check_bits(cust_field_ref_").append(fieldId).append("_tt.flags,1) = 0 ");
                StringBuilder selectionSb = new StringBuilder();
                selectionSb.append(" AND (");
                selectionSb.append(" cust_field_ref_").append(fieldId).append(".from_id IS NULL ");
                selectionSb.append(" OR ( ");
                selectionSb.append(" cust_field_ref_").append(fieldId).append("_o.deleted = 0 OR (");
                selectionSb.append(" cust_field_ref_").append(fieldId).append("_o.deleted IS NULL AND NOT EXISTS ( SELECT 1 FROM ");
                selectionSb.append(" object_reference re INNER JOIN object reo ON reo.id = re.assoc_id ");
                selectionSb.append(" WHERE re.from_id = cust_field_ref_").append(fieldId).append(".from_id AND reo.deleted = 0 ");
                selectionSb.append(" AND cust_field_ref_").append(fieldId).append(".from_type_id = re.from_type_id ");
                selectionSb.append(" AND cust_field_ref_").append(fieldId).append(".to_type_id = re.from_type_id ");
                selectionSb.append(" AND cust_field_ref_").append(fieldId).append(".field_id = re.field_id ");
                selectionSb.append("))))");

                result.setSelection(new CbQLCriterion(selectionSb.toString()));

                // The "type-id" value is produced only when the target task row joined; otherwise
                // the group value is NULL.
                String projectionCol = "(CASE WHEN  cust_field_ref_" + fieldId + "_tt.id  IS NOT NULL THEN ";

                // MySQL concatenates the numbers directly. Other databases cast each number to
                // CHAR(11), enough for any int including "-2147483648", and trim it, so to_type_id
                // 3 and to_id 42 give "3-42".
                if (DatabaseProviderFactory.isMySqlProvider()) {
                    projectionCol += DatabaseProviderFactory.getProvider().stringConcat(
                            "cust_field_ref_" + fieldId + ".to_type_id", "'-'",
                            "cust_field_ref_" + fieldId + ".to_id");
                } else {
                    projectionCol += DatabaseProviderFactory.getProvider().stringConcat(
                            "TRIM(CAST (cust_field_ref_" + fieldId + ".to_type_id AS CHAR(11)))", "'-'",
                            "TRIM(CAST (cust_field_ref_" + fieldId + ".to_id AS CHAR(11)))");
                }

                projectionCol += " ELSE NULL END)";

                result.setProjection(new CbQLCriterion(projectionCol));

            } else {
                if (DatabaseProviderFactory.isMySqlProvider()) {
                    result.setProjection(new CbQLCriterion(DatabaseProviderFactory.getProvider()
                            .stringConcat(
                                    "cust_field_ref_" + fieldId + ".to_type_id", "'-'",
                                    "cust_field_ref_" + fieldId + ".to_id")));
                } else {
                    result.setProjection(new CbQLCriterion(DatabaseProviderFactory.getProvider()
                            .stringConcat(
                                    "TRIM(CAST (cust_field_ref_" + fieldId + ".to_type_id AS CHAR(11)))", "'-'",
                                    "TRIM(CAST (cust_field_ref_" + fieldId + ".to_id AS CHAR(11)))")));
                }
            }
        } else if (field.isChoiceField()) {
            // Choice fields accept no grouping function.
            if (!StringUtils.isBlank(groupingFunction)) {
                //choice fields support no grouping function
                throw new UnsupportedGroupingFunction(cbQLVariable, groupingFunction);
            }
            //just with the choice id!
            sb.append(" LEFT OUTER JOIN task_field_value cust_field_tfv_" + fieldId + " ON cust_field_tfv_" + fieldId + ".task_id = TASK.id AND ");
            sb.append(" cust_field_tfv_" + fieldId + ".label_id = ").append(fieldId);
            // The projection is the raw choice id, which resolveGroupValue maps back to its
            // option.
            result.setProjection(new CbQLCriterion(" cust_field_tfv_" + fieldId + ".choice_id "));
        } else {
            // Only numeric, duration and date fields accept a grouping function. Numeric and
            // duration fields need a CbQLGroupingFunction, and date fields need a date-part or
            // date-truncate function known to the date resolver.
            if (!StringUtils.isBlank(groupingFunction)) {
                //just number, duration and date fields support the grouping functions
                if (!(field.isNumericField() || field.isDateField() || field.isDurationField())) {
                    throw new UnsupportedGroupingFunction(cbQLVariable, groupingFunction);
                } else if (field.isNumericField() || field.isDurationField()) {
                    if (CbQLGroupingFunction.safeValueOf(groupingFunction) == null) {
                        throw new UnsupportedGroupingFunction(cbQLVariable, groupingFunction);
                    }
                } else {
                    //it is date field
                    if (CbQLTrackerItemAbstractSimpleDateFieldResolver.DatePartEnum.findDateFunction(groupingFunction) == null
                            && CbQLTrackerItemAbstractSimpleDateFieldResolver.DateTruncateFunction.findDateFunction(groupingFunction) == null) {
                        throw new UnsupportedGroupingFunction(cbQLVariable, groupingFunction);
                    }
                }
            }
            sb.append(" LEFT OUTER JOIN task_field_value cust_field_tfv_" + tableNameSuffix + " ON cust_field_tfv_" + tableNameSuffix + ".task_id = TASK.id AND ");
            sb.append(" cust_field_tfv_" + tableNameSuffix + ".label_id = ").append(fieldId);

            if (field.isNumericField() || field.isDurationField()) {
                // With a grouping function, missing values are wrapped in COALESCE(...,0) so they
                // count as 0; without one, a missing value stays NULL.
                String prefix = groupingFunction == null ? "" : "COALESCE(";
                String postFix = groupingFunction == null ? "" : ",0)";
                if (field.getInputType() == 2) {
                    result.setProjection(new CbQLCriterion(prefix
                            + DatabaseProviderFactory.getProvider().getDecimalCastClause(
                                    getTaskFieldValueExpression("cust_field_tfv_" + tableNameSuffix + ".field_value", false))
                            + postFix));
                } else {

                    result.setProjection(new CbQLCriterion(prefix
                            + DatabaseProviderFactory.getProvider().getIntegerCastClause(
                                    getTaskFieldValueExpression("cust_field_tfv_" + tableNameSuffix + ".field_value", true))
                            + postFix));
                }
            } else if (field.isDateField()) {

                // Date projections are built by the shared date resolver from a date cast of the
                // value, so date-part and truncation functions behave as they do for built-in date
                // fields.
                CbQLTrackerItemAbstractSimpleDateFieldResolver.setDateFieldProjection(
                        groupingFunction,
                        result,
                        DatabaseProviderFactory.getProvider().getDateCastClause(
                                getTaskFieldValueExpression("cust_field_tfv_" + tableNameSuffix + ".field_value", false)));

            } else {
                // Other fields project the stored text as the database expression returns it.
                result.setProjection(new CbQLCriterion(CbQLStringUtil.trimToNull(getTaskFieldValueExpression("cust_field_tfv_"
                        + tableNameSuffix + ".field_value", false))));
            }
        }

        // The join is returned to the caller to add to the FROM part; projection and selection
        // were set on the wrapper above.
        result.setJoinCriterion(new CbQLCriterion(sb.toString()));

        return result;
    }

    /**
     * Uses the tfv alias of the EXISTS subqueries built in resolve.
     */
    private String getTaskFieldValueExpression(boolean isInt) {
        return getTaskFieldValueExpression("tfv.field_value", isInt);
    }

    /**
     * Adapts a field_value expression to the database. Oracle reads its first 1000 characters with
     * DBMS_LOB.SUBSTR, and Derby cuts it to a VARCHAR of up to 4000 characters. With isInt, Derby
     * turns NULL into '0' and keeps only the text before the first '.', so "12.5" becomes "12".
     * Other databases use the expression unchanged.
     */
    private String getTaskFieldValueExpression(String fieldExpression, boolean isInt) {
        if (DatabaseProviderFactory.isOracleProvider()) {
            return "DBMS_LOB.SUBSTR( " + fieldExpression + ", 1000, 1 )";
        } else if (DatabaseProviderFactory.isDerbyProvider()) {
            StringBuilder sql;
            if (isInt) {
                sql = new StringBuilder("(CASE WHEN ");
                sql.append(fieldExpression);
                sql.append(" IS NULL THEN '0' ");
                sql.append(" ELSE ");
                sql.append("(CASE WHEN ");
                sql.append(" LOCATE('.'," + fieldExpression + ") = 0 THEN ");
                //For derby the value is cut to 4000 characters
                sql.append(" CAST(SUBSTR(" + fieldExpression + ", 1, 4000) AS VARCHAR(4000)) ");
                sql.append(" ELSE ");
                //the part before the decimal point, cut to 4000 characters
                sql.append(" CAST(SUBSTR(" + fieldExpression + ", 1, LOCATE('.'," + fieldExpression + ") - 1) AS VARCHAR(4000))");
                sql.append(" END )");
                sql.append(" END ) ");
            } else {
                //For derby the value is cut to 4000 characters
                sql = new StringBuilder("CAST(SUBSTR(" + fieldExpression + ", 1, 4000) AS VARCHAR(4000))");
            }
            return sql.toString();
        } else {
            return fieldExpression;
        }
    }

    /**
     * Describes a custom field for query building. It gives canonical attribute names such as
     * "12.customField[3]" or "12.choiceList[1]", a type code and type name, and whether the field
     * can be grouped or ordered. Returns null when the layout, tracker or field cannot be found.
     */
    @Override
    public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable, Integer fieldId,
            QueryContext queryContext) {
        CbQLTrackerLayoutLabelDto ret = null;
        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance((UserDto)queryContext.getParameter(QueryContext.PARAM_TYPE.USER));
        TrackerLayoutDto layout = resolver.getBasicLayout(trackerId);

        // A given variable takes precedence over fieldId. If no layout exists for trackerId, the
        // tracker id is read from the variable's prefix instead.
        if (StringUtils.isNotBlank(cbQLVariable)) {
            cbQLVariable = CbQLStringUtil.trimLiteral(cbQLVariable);
            if (layout == null) {
                trackerId = Common.tryToCreateInteger(cbQLVariable.substring(0, cbQLVariable.indexOf(".")));
                layout = resolver.getBasicLayout(trackerId);
            }

            fieldId = getFieldId(cbQLVariable.substring(cbQLVariable.indexOf(".") + 1), layout);
        }

        if (fieldId != null && layout != null) {
            TrackerDto tracker = trackerDao.findById((UserDto)queryContext.getParameter(QueryContext.PARAM_TYPE.USER), trackerId);
            TrackerLayoutLabelDto field = layout.getField(fieldId);

            if (tracker != null && field != null) {

                // The parent fills the base label; the attributes below must be set after this
                // call, as the existing comment notes, so they are not overwritten.
                TrackerLayoutLabelDto layoutLabel = super.getTrackerField(trackerId, queryContext, fieldId.intValue(), "Custom field");
                ret = new CbQLTrackerLayoutLabelDto(layoutLabel);
                //Set custom attributes - please do not move it, it is intentionally after super call.
                cbQLVariable = field.isChoiceField()
                        ? CHOICE_LIST + "[" + TrackerLayoutLabelDto.getChoiceFieldIndex(field.getId().intValue()) + "]" : CUSTOM_FIELD
                                + "[" + TrackerLayoutLabelDto.getCustomFieldIndex(field.getId().intValue()) + "]";

                cbQLVariable = trackerId + "." + cbQLVariable;
                ret.setCbQLAttributeName(cbQLVariable);
                ret.setCbQLOrderByAttributeName(cbQLVariable);
                ret.setCbQLGroupByAttributeName(cbQLVariable);

                ret.setCustomField(true);

                Integer referenceType = field.getReferenceType();
                if (referenceType == null && field.isMemberChoice()) {
                    referenceType = EntityCache.USER_TYPE;
                }
                // User references, including member choice fields, are reported with custom field
                // type 5 and get an extra roleList attribute name with the same choice index.
                if (referenceType != null && EntityCache.USER_TYPE.equals(referenceType)) {
                    ret.setCustomFieldType(5);
                    ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(5));
                    ret.setCbQLRoleAttributeName(new StringBuilder().append(trackerId).append(".").append(ROLE_LIST).append("[")
                            .append(TrackerLayoutLabelDto.getChoiceFieldIndex(field.getId().intValue())).append("]").toString());
                } else {
                    // Other fields report their layout input type and the matching name from
                    // QueryConditionWidgetSupport.fieldTypeMap.
                    ret.setCustomFieldType(field.getInputType());
                    ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(field.getInputType()));
                }

                ret.setTrackerId(tracker.getId());
                ret.setProjectId(tracker.getProject().getId());

                ret.setDedicatedReferenceField(false);

                ret.setGroupByAble(true);
                ret.setOrderByAble(true);

                // Wiki text fields turn off both grouping and ordering, which were enabled just
                // above.
                if (field.isWikiTextField()) {
                    //rich text fields can be neither grouped nor ordered by
                    ret.setGroupByAble(false);
                    ret.setOrderByAble(false);
                }
            }
        }

        return ret;
    }

    /**
     * Builds a HAVING condition over a grouped alias. Only AVG, MIN and MAX are accepted,
     * otherwise UnsupportedGroupingFunction. Numeric fields give " FUNC(alias) <op><value>", so
     * AVG with ">" and "5" gives " AVG(alias) >5". Date fields convert the value as resolve does,
     * and all other fields throw UnsupportedHavingExpression.
     */
    @Override
    public CbQLCriterion buildHavingClause(QueryContext queryContext, String alias, String originalCbQLVariable, String cbQLOperator, List<String> cbQLValues,
            CbQLFunctionDto function) {
        String expression;

        if (function != null && !StringUtils.isBlank(function.getFunctionName())
                && (CbQLGroupingFunction.safeValueOf(function.getFunctionName()) == CbQLGroupingFunction.AVG
                        || CbQLGroupingFunction.safeValueOf(function.getFunctionName()) == CbQLGroupingFunction.MIN
                        || CbQLGroupingFunction.safeValueOf(function.getFunctionName()) == CbQLGroupingFunction.MAX)) {
            UserDto user = (UserDto)queryContext.getParameter(QueryContext.PARAM_TYPE.USER);

            TrackerLevelField resolved = resolveVariable(CbQLStringUtil.trimLiteral(originalCbQLVariable), user);

            TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
            TrackerLayoutDto layout = resolver.getBasicLayout(resolved.getTrackerDto().getId());
            Integer fieldId = getFieldId(resolved.getField(), layout);

            if (fieldId == null || (layout.getField(fieldId) == null)) {
                throw new WrongFieldNameException(originalCbQLVariable);
            }

            TrackerLayoutLabelDto field = layout.getField(fieldId);
            if (field.isNumericField()) {
                // Only the first value is used, and the function name is appended exactly as the
                // caller wrote it.
                expression = " " + function.getFunctionName() + "(" + alias + ") " + cbQLOperator + cbQLValues.get(0);
            } else if (field.isDateField()) {
                StringBuilder sb = new StringBuilder(" ");

                sb.append(function.getFunctionName()).append("(").append(alias).append(")");

                String dateValue = cbQLValues.get(0);
                // As in resolve, the value is already a literal when RESOLVED_DATE is true;
                // otherwise it is trimmed, parsed and rendered, and a parse failure throws
                // WrongDateException.
                if (queryContext.getParameter(QueryContext.PARAM_TYPE.RESOLVED_DATE) == null
                        || !((Boolean)queryContext.getParameter(QueryContext.PARAM_TYPE.RESOLVED_DATE)).booleanValue()) {
                    try {
                        dateValue = DatabaseProviderFactory.getProvider().databaseString(
                                CbQLDateUtil.parse(CbQLStringUtil.trimLiteral(dateValue)));
                    } catch (ParseException e) {
                        throw new WrongDateException(dateValue);
                    }
                }

                sb.append(cbQLOperator).append(dateValue);
                expression = sb.toString();
            } else {
                throw new UnsupportedHavingExpression(originalCbQLVariable, function.getFunctionName());
            }
        } else {
            throw new UnsupportedGroupingFunction(originalCbQLVariable, function == null ? null : function.getFunctionName());
        }
        return new CbQLCriterion(expression);
    }

    /**
     * Reports whether the variable names a date field, after checking the tracker and project
     * status. An unknown field throws WrongFieldNameException rather than returning false.
     */
    @Override
    public boolean isDateField(String cbQLVariable, QueryContext context) {
        Integer trackerId = Integer.valueOf(cbQLVariable.substring(0, cbQLVariable.indexOf(".")));
        UserDto user = (UserDto)context.getParameter(QueryContext.PARAM_TYPE.USER);
        checkTrackerAndProjectStatusAndResolveTracker(trackerId, user);

        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
        TrackerLayoutDto layout = resolver.getBasicLayout(trackerId);
        String fieldname = cbQLVariable.substring(cbQLVariable.indexOf(".") + 1);
        Integer fieldId = getFieldId(fieldname, layout);
        TrackerLayoutLabelDto field;
        if (fieldId == null || (field = layout.getField(fieldId)) == null) {
            throw new WrongFieldNameException(cbQLVariable);
        }
        return field.isDateField();
    }

    @Override
    public CbQLPredefinedComparator getGroupPredefinedComparator(CbQLProjectionWrapper cbQLVariable, QueryContext queryContext, String groupAlias, Set<CbQLOrderbyResolver.SPECIAL_ORDER_BY_FILTER> specialOrderByFields) {
        Integer trackerId = Integer.valueOf(cbQLVariable.getField().substring(0, cbQLVariable.getField().indexOf(".")));
        UserDto user = (UserDto)queryContext.getParameter(QueryContext.PARAM_TYPE.USER);
        checkTrackerAndProjectStatusAndResolveTracker(trackerId, user);

        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
        TrackerLayoutDto layout = resolver.getBasicLayout(trackerId);
        Integer fieldId = getFieldId(cbQLVariable.getField().substring(cbQLVariable.getField().indexOf(".") + 1), layout);
        // Predefined orders are keyed by the field id as text; a null id gives the key "null".
        Object predefinedOrderData = queryContext.getPredefinedOrder(String.valueOf(fieldId));
        // A reference comparator is returned only when the stored order data is a Collection;
        // otherwise this returns null.
        if (predefinedOrderData != null && (predefinedOrderData instanceof Collection)) {
            return getDefaultReferenceComparator(queryContext, cbQLVariable, groupAlias, (Collection)predefinedOrderData);
        }
        return null;
    }

    /**
     * Reduces the resolved group value to text: its id when present, otherwise its name. Returns
     * null when resolveGroupValue finds nothing.
     */
    @Override
    protected String getGroupValueFromResult(QueryContext queryContext, CbQLProjectionWrapper wrapper, Serializable groupValue) {
        NamedDto customFieldGroupValue = resolveGroupValue(queryContext, wrapper, groupValue);
        if (customFieldGroupValue == null) {
            return null;
        }
        if (customFieldGroupValue.getId() != null) {
            return customFieldGroupValue.getId().toString();
        }
        return customFieldGroupValue.getName();
    }
}
