/*
 * Builds SQL fragments about references between tracker items for CbQL queries. The two
 * createExpression overloads each return a correlated (NOT) EXISTS subquery over object_reference
 * that expects the enclosing query to expose the current item as TASK. The first overload matches
 * references by item id, item name, tracker id or tracker type, in either direction. The second
 * only tests whether any reference, or any suspected one, exists. Both read the CbQL function on
 * top of the QueryContext stack to decide whether to add a join on suspected association
 * revisions. createJoinToProjection instead returns outer joins, a projection column and a
 * selection clause that list a reference field's targets as a result column.
 */
package com.oblavel.codebeamer.search.query.antlr.impl;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldValueException;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLFunctionDto;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CbQLTrackerItemReferencesCriterion extends Criterion {

    /**
     * Each constant states whether its values must be numeric ids. The HAS_ constants are meant
     * for the value-less constructor, the others for the value-matching one.
     */
    public enum ReferenceType {
        OUTGOING_ITEM_ID(true),
        OUTGOING_ITEM_NAME(false),
        OUTGOING_TRACKER_TYPE(true),
        OUTGOING_TRACKER_ID(true),
        INCOMING_TRACKER_TYPE(true),
        INCOMING_TRACKER_ID(true),
        HAS_OUTGOING(false),
        HAS_INCOMING(false),
        HAS_OUTGOING_SUSPECTED(false),
        HAS_INCOMING_SUSPECTED(false),
        HAS_SUSPECTED(false),
        INCOMING_ITEM_ID(true),
        INCOMING_ITEM_NAME(false);

        private boolean isIdValidation;

        private ReferenceType(boolean isIdValidation) {
            this.isIdValidation = isIdValidation;
        }

        /**
         * For id-based types, every value must pass StringUtils.isNumeric, so "12" passes while
         * "-5" or "1.0" fails and stops the loop early. Name-based and HAS_ types accept anything.
         */
        public boolean validateValues(List<String> referedItem) {
            boolean result = true;
            if (this.isIdValidation) {
                for (String currentParamtere : referedItem) {
                    if (!StringUtils.isNumeric(currentParamtere)) {
                        result = false;
                        break;
                    }
                }
            }
            return result;
        }

        public boolean isIdValidation() {
            return this.isIdValidation;
        }
    }

    /**
     * Initialize a reference criterion matching the given referred values
     * @param fieldName
     */
    public CbQLTrackerItemReferencesCriterion(final String fieldName, boolean exists, ReferenceType type, List<String> referedItem, Integer fieldId, QueryContext queryContext) {
            super(createExpression(fieldName, exists, type, referedItem, fieldId, queryContext));
    }

    /**
     * Initialize a reference criterion checking whether any reference exists
     * @param fieldName
     */
    public CbQLTrackerItemReferencesCriterion(final String fieldName, boolean exists, ReferenceType type, QueryContext queryContext, boolean includeAssociations) {
            super(createExpression(exists, type, queryContext, includeAssociations));
    }


    /**
     * Generates an (NOT) EXISTS SQL expression from the given attributes
     * @param fieldName - the internal name of the field
     * @param referedItem - the referred values, escaped and upper-cased in place
     * @return the SQL expression
     */
    public static String createExpression(String fieldName, boolean exists, ReferenceType type, List<String> referedItem, Integer fieldId, QueryContext queryContext) {
        // Values are validated before they are escaped. A null or empty list skips both steps and
        // counts as valid.
        boolean isValidValues = true;
        if (referedItem != null && !referedItem.isEmpty()) {
            isValidValues = type.validateValues(referedItem);
            // The caller's list is rewritten in place with escaped, upper-cased values, which is
            // why the name filters compare against UPPER(summary).
            for (int i = 0; i < referedItem.size(); ++i) {
                referedItem.set(i, CbQLStringUtil.dbEscapeLiteral(referedItem.get(i)).toUpperCase());
            }
        }

        // The exception message lists the already escaped and upper-cased values, joined the same
        // way as the name IN list.
        if (!isValidValues) {
            throw new WrongFieldValueException(fieldName, StringUtils.join(referedItem, "' , '"));
        }

        // Only the function on top of the context stack is checked, without removing it.
        // isSuspected keeps rows whose bit check equals the Suspected bit, isNotSuspected keeps
        // rows where it equals 0, and any other function or none clears the buffer so no revision
        // join is added.
        CbQLFunctionDto cbQLFunction = queryContext.peekCbQLFunction();
        StringBuilder functionSql = new StringBuilder(" INNER JOIN object_revision OAREV ON OAREV.object_id = OA.id ");
        functionSql.append(" AND OAREV.revision = OA.revision AND ");
        functionSql.append(DatabaseProviderFactory.getProvider().getCheckBitsClause("COALESCE(OAREV.status_id, 0)", AssociationDto.Flag.Suspected.bit()));
        if (cbQLFunction != null) {
            if ("isSuspected".equalsIgnoreCase(cbQLFunction.getFunctionName())) {
                functionSql.append(" = ").append(AssociationDto.Flag.Suspected.bit());
            } else if ("isNotSuspected".equalsIgnoreCase(cbQLFunction.getFunctionName())) {
                functionSql.append(" = 0 ");
            } else {
                functionSql.setLength(0);
            }
        } else {
            functionSql.setLength(0);
        }

        StringBuilder sb = new StringBuilder();
        if (!exists) {
            sb.append("NOT ");
        }
        sb.append("EXISTS (SELECT ");
        if ((ReferenceType.OUTGOING_TRACKER_TYPE.equals(type) || ReferenceType.OUTGOING_TRACKER_ID.equals(type) || ReferenceType.OUTGOING_ITEM_ID.equals(type)) && !DatabaseProviderFactory.isOracleProvider()) {
        }
        sb.append(" 1 ");
        sb.append("FROM object_reference REF ");
        // MySQL gets an index hint only for the two outgoing tracker types, which join through the
        // referenced task to its tracker.
        if ((ReferenceType.OUTGOING_TRACKER_TYPE.equals(type) || ReferenceType.OUTGOING_TRACKER_ID.equals(type)) && DatabaseProviderFactory.isMySqlProvider()) {
            sb.append(" USE INDEX(object_reference_from) ");
        }
        // Association objects marked deleted are joined away, so their references never satisfy
        // the EXISTS.
        sb.append(" INNER JOIN object OA ON OA.id = REF.assoc_id AND OA.deleted = 0 ");
        sb.append(functionSql.toString());
        // Outgoing types reach the referenced item through to_id as RFR, and tracker-based
        // outgoing types go one step further to its tracker as RTR. Incoming types instead join
        // the referring item through from_id as INTASK and its tracker as INTT.
        if (ReferenceType.OUTGOING_TRACKER_TYPE.equals(type) || ReferenceType.OUTGOING_TRACKER_ID.equals(type) || ReferenceType.OUTGOING_ITEM_NAME.equals(type)) {
            sb.append(" INNER JOIN task RFR ON RFR.id = REF.to_id ");
        }
        if (ReferenceType.OUTGOING_TRACKER_TYPE.equals(type) || ReferenceType.OUTGOING_TRACKER_ID.equals(type)) {
            sb.append(" INNER JOIN task_type RTR ON RTR.id = RFR.type_id ");
        }

        if (ReferenceType.INCOMING_TRACKER_TYPE.equals(type) || ReferenceType.INCOMING_TRACKER_ID.equals(type) || ReferenceType.INCOMING_ITEM_NAME.equals(type) || ReferenceType.INCOMING_ITEM_ID.equals(type)) {
            sb.append(" INNER JOIN task INTASK ON INTASK.id = REF.from_id AND check_bits(INTASK.flags, 1) = 0");
            sb.append(" INNER JOIN task_type INTT ON INTT.id = INTASK.type_id ");
        }

        sb.append(" WHERE ");
        String referenceInFilter = null;
        // Each branch correlates the subquery with the outer TASK row on the side that matches the
        // direction and chooses the column the values are compared with. A HAS_ type passed here
        // gets neither, leaving referenceInFilter null.
        if (ReferenceType.OUTGOING_ITEM_ID.equals(type)) {
            sb.append(" REF.from_id = TASK.id AND REF.from_type_id = 9");
            referenceInFilter = " AND REF.to_id IN (";
        }
        else if(ReferenceType.OUTGOING_ITEM_NAME.equals(type)) {
            sb.append(" REF.from_id = TASK.id AND REF.from_type_id = 9");
            referenceInFilter = " AND UPPER(RFR.summary) IN ( '";
        } else if (ReferenceType.OUTGOING_TRACKER_TYPE.equals(type)) {
            sb.append(" REF.from_id = TASK.id AND REF.from_type_id = 9");
            referenceInFilter = " AND RTR.desc_id IN ( ";
        } else if(ReferenceType.OUTGOING_TRACKER_ID.equals(type)) {
            sb.append(" REF.from_id = TASK.id AND REF.from_type_id = 9");
            referenceInFilter = " AND RTR.id IN ( ";
        } else if (ReferenceType.INCOMING_TRACKER_TYPE.equals(type)) {
            sb.append(" REF.to_id = TASK.id AND REF.to_type_id = 9");
            referenceInFilter = " AND INTT.desc_id IN ( ";
        } else if(ReferenceType.INCOMING_TRACKER_ID.equals(type)) {
            sb.append(" REF.to_id = TASK.id AND REF.to_type_id = 9");
            referenceInFilter = " AND INTT.id IN ( ";
        } else if (ReferenceType.INCOMING_ITEM_ID.equals(type)) {
            sb.append(" REF.to_id = TASK.id AND REF.to_type_id = 9");
            referenceInFilter = " AND REF.from_id IN ( ";
        } else if (ReferenceType.INCOMING_ITEM_NAME.equals(type)) {
            sb.append(" REF.to_id = TASK.id AND REF.to_type_id = 9");
            referenceInFilter = " AND UPPER(INTASK.summary) IN ( '";
        }

        // A given fieldId limits matches to references stored in that one field.
        if (null != fieldId) {
            sb.append(" AND REF.field_id = ").append(fieldId).append(" ");
        } else {
            // without a field, exclude the fields 0, 80 and 99
            sb.append(" AND REF.field_id NOT IN (0, 80, 99) ");
        }
        sb.append(" AND REF.from_type_id = 9 ");
        sb.append(" AND REF.to_type_id = 9 ");

        // The IN list is appended only when values exist, so an empty list never yields "IN ()".
        // In that case the subquery matches any reference in the chosen direction and field.
        if (StringUtils.isNotBlank(referenceInFilter) && referedItem != null && !referedItem.isEmpty()) {
            sb.append(referenceInFilter);
            // Ids are joined bare, so OUTGOING_ITEM_ID with 12 and 34 gives " AND REF.to_id IN
            // (12,34) ". Names are quoted, so FOO and BAR give " AND UPPER(RFR.summary) IN ( 'FOO'
            // , 'BAR') ".
            if (!ReferenceType.OUTGOING_ITEM_NAME.equals(type) && !ReferenceType.INCOMING_ITEM_NAME.equals(type)) {
                sb.append(StringUtils.join(referedItem, ","));
                sb.append(") ");
            } else {
                sb.append(StringUtils.join(referedItem, "' , '"));
                sb.append("') ");
            }
        }

        // Closes the parenthesis opened after EXISTS.
        sb.append(" ) ");

        return sb.toString();
    }

    /**
     * The three suspected HAS_ types replace the peeked function with isSuspected, so they filter
     * on the Suspected bit whatever function is active. HAS_OUTGOING and HAS_INCOMING follow the
     * peeked function like the other overload.
     */
    private static String createExpression(boolean exists, ReferenceType type, QueryContext queryContext, boolean includeAssociations) {
        CbQLFunctionDto cbQLFunction = queryContext.peekCbQLFunction();

        if (ReferenceType.HAS_OUTGOING_SUSPECTED.equals(type) || ReferenceType.HAS_INCOMING_SUSPECTED.equals(type) || ReferenceType.HAS_SUSPECTED.equals(type)) {
            // suspected reference types always filter on suspected associations
            cbQLFunction = new CbQLFunctionDto("isSuspected");
        }

        StringBuilder functionSql = new StringBuilder(" INNER JOIN object_revision OAREV ON OAREV.object_id = OA.id ");
        functionSql.append(" AND OAREV.revision = OA.revision AND ");
        functionSql.append(DatabaseProviderFactory.getProvider().getCheckBitsClause("COALESCE(OAREV.status_id, 0)", AssociationDto.Flag.Suspected.bit()));
        if (cbQLFunction != null) {
            if ("isSuspected".equalsIgnoreCase(cbQLFunction.getFunctionName())) {
                functionSql.append(" = ").append(AssociationDto.Flag.Suspected.bit());
            } else if ("isNotSuspected".equalsIgnoreCase(cbQLFunction.getFunctionName())) {
                functionSql.append(" = 0 ");
            } else {
                functionSql.setLength(0);
            }
        } else {
            functionSql.setLength(0);
        }

        StringBuilder sb = new StringBuilder();
        if (!exists) {
            sb.append("NOT ");
        }
        sb.append("EXISTS (SELECT 1 FROM object_reference REF");
        // The referenced item is always joined through to_id, whatever the direction, and the
        // revision of the association is joined as OAR on top of the optional OAREV join.
        sb.append(" INNER JOIN task RFR ON RFR.id = REF.to_id AND check_bits(RFR.flags, 1) = 0");
        sb.append(" INNER JOIN object OA ON OA.id = REF.assoc_id AND OA.deleted = 0 ");
        sb.append(" INNER JOIN object_revision OAR ON OAR.object_id = OA.id AND OAR.revision = OA.revision ");
        sb.append(functionSql.toString());
        sb.append(" WHERE REF.from_type_id = 9 ");
        sb.append(" AND REF.to_type_id = 9 ");

        // exclude field 0 unless associations are requested
        if (!includeAssociations) {
            sb.append(" AND REF.field_id NOT IN (0) ");
        }

        // HAS_SUSPECTED accepts the outer item on either end of the reference, while the
        // directional types bind it to one end.
        if (ReferenceType.HAS_OUTGOING.equals(type) || ReferenceType.HAS_OUTGOING_SUSPECTED.equals(type)) {
            sb.append(" AND REF.from_id = TASK.id ");
        } else if (ReferenceType.HAS_INCOMING.equals(type) || ReferenceType.HAS_INCOMING_SUSPECTED.equals(type)) {
            sb.append(" AND REF.to_id = TASK.id ");
        } else if (ReferenceType.HAS_SUSPECTED.equals(type)) {
            sb.append(" AND (REF.from_id = TASK.id OR REF.to_id = TASK.id) ");
        }

        sb.append(" ) ");

        return sb.toString();
    }

    /**
     * Each join, alias and projection is prefixed with the given alias, so several reference
     * fields can be projected in one query without name clashes. fieldId and referredType must be
     * non-null because both are dereferenced.
     */
    public static CbQLProjectionWrapper createJoinToProjection(final Integer referredType, final String alias, final Integer fieldId) {
        String projectionCol = null;
        StringBuilder sb = new StringBuilder();
        // LEFT OUTER joins keep items that have no reference in this field, and their projection
        // then comes out NULL.
        sb.append(" LEFT OUTER JOIN object_reference ").append(alias);
        sb.append(" ON TASK.id = ").append(alias).append(".from_id ");
        sb.append(" AND ").append(alias).append(".from_type_id=9 ");
        sb.append(" AND ").append(alias).append(".to_type_id=").append(referredType);
        sb.append(" AND ").append(alias).append(".field_id=").append(fieldId);
        sb.append(" LEFT OUTER JOIN object ").append(alias).append("_ASSOCO ON ").append(alias).append(".assoc_id = ").append(alias).append("_ASSOCO.id ");
        // Tracker item targets must not have flag bit 1 set and must come through a live
        // association. Their projection renders as "summary-id", so with alias R1 it concatenates
        // R1_RET.summary, '-' and R1_RET.id when R1_RET.id is not null, and otherwise NULL.
        if (referredType.intValue() == EntityCache.TRACKER_ITEM_TYPE.intValue()) {
            sb.append(" AND ").append(alias).append("_ASSOCO.deleted = 0 ");
            sb.append(" LEFT OUTER JOIN ");
            sb.append(" task ").append(alias).append("_RET ").append(" ON ");
            sb.append(alias).append(".to_id=").append(alias).append("_RET").append(".id");
            sb.append(" AND ").append(alias).append("_ASSOCO.deleted = 0 ");
            sb.append(" AND check_bits(").append(alias).append("_RET").append(".flags, 1)").append(" = 0");
            projectionCol = "(CASE WHEN " + alias + "_RET.id IS NOT NULL THEN ";
            // MySQL concatenates the numeric id directly, while other providers first cast it to
            // CHAR(11).
            if (DatabaseProviderFactory.isMySqlProvider()) {
                projectionCol += DatabaseProviderFactory.getProvider().stringConcat(alias + "_RET.summary", "'-'", alias + "_RET.id");
            } else {
                projectionCol += DatabaseProviderFactory.getProvider().stringConcat(alias + "_RET.summary", "'-'", "(CAST (" + alias + "_RET.id AS CHAR(11)))");
            }
            projectionCol += " ELSE NULL END)";
        } else if (referredType.intValue() == EntityCache.USER_TYPE.intValue()) {
            sb.append(" LEFT OUTER JOIN ");
            sb.append(" users ").append(alias).append("_RET ").append(" ON ");
            sb.append(alias).append(".to_id=").append(alias).append("_RET").append(".id");
            projectionCol = alias + "_RET.id";
        } else if (referredType.intValue() == EntityCache.TRACKER_TYPE.intValue()) {
            sb.append(" LEFT OUTER JOIN ");
            sb.append(" task_type ").append(alias).append("_TTY ON ");
            sb.append(alias).append(".to_id=").append(alias).append("_TTY").append(".id");
            sb.append(" LEFT OUTER JOIN object ").append(alias).append("_O ON ");
            sb.append(alias).append("_TTY.id = ").append(alias).append("_O.id ");
            sb.append(" LEFT OUTER JOIN object_revision ").append(alias).append("_OREF ON ");
            sb.append(alias).append("_O.id = ").append(alias).append("_OREF.object_id AND ");
            sb.append(alias).append("_O.revision = ").append(alias).append("_OREF.revision ");
            projectionCol = alias + "_OREF.object_id";
        }
        CbQLProjectionWrapper ret = new CbQLProjectionWrapper(fieldId.toString());
        ret.setJoinCriterion(new CbQLCriterion(sb.toString()));
        ret.setProjection(new CbQLCriterion(projectionCol));
        // For tracker items, a row is kept when it has no reference, when its association is not
        // deleted, or when the association is missing and no live association reference exists for
        // the same source, type ids and field.
        if (referredType.intValue() == EntityCache.TRACKER_ITEM_TYPE.intValue()) {
            StringBuilder selectionSb = new StringBuilder();
            selectionSb.append(" AND (");
            selectionSb.append(alias).append(".from_id IS NULL ");
            selectionSb.append(" OR ( ");
            selectionSb.append(alias).append("_ASSOCO.deleted = 0 OR (");
            selectionSb.append(alias).append("_ASSOCO.deleted IS NULL AND NOT EXISTS ( SELECT 1 FROM ");
            selectionSb.append(" object_reference re INNER JOIN object reo ON reo.id = re.assoc_id ");
            selectionSb.append(" WHERE re.from_id = ").append(alias).append(".from_id AND reo.deleted = 0 ");
            selectionSb.append(" AND ").append(alias).append(".from_type_id = re.from_type_id ");
            selectionSb.append(" AND ").append(alias).append(".to_type_id = re.from_type_id ");
            selectionSb.append(" AND ").append(alias).append(".field_id = re.field_id ");
            selectionSb.append("))))");
            ret.setSelection(new CbQLCriterion(selectionSb.toString()));

        } else {
            // Derby uses a CASE expression while other providers use COALESCE. Both treat a
            // missing association as not deleted, so items without references survive the outer
            // join.
            if (DatabaseProviderFactory.isDerbyProvider()) {
                ret.setSelection(new CbQLCriterion(" AND (CASE WHEN " + alias + "_ASSOCO.deleted IS NULL THEN 0 ELSE " + alias + "_ASSOCO.deleted END) = 0 "));
            } else {
                ret.setSelection(new CbQLCriterion(" AND COALESCE(" + alias + "_ASSOCO.deleted,0) = 0 "));
            }
        }
        return ret;
    }

}
