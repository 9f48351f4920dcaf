/*
 * Builds and applies a filter that accepts a tracker item change when at least one criterion of an
 * issue-changes view matches it. The factory loads the layout of the view's parent tracker and
 * lets TrackerItemChangeExpression.parse feed each criterion into a PredicateBuilder. The builder
 * compiles the old-value and new-value conditions into boolean EL expressions, and the factory
 * wraps the resulting FieldChangePredicate list in a TrackerItemChangePredicate. evaluate then
 * tests an update dto against each field predicate and returns true on the first match.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerItemUpdateDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.el.ELContext;
import javax.el.ValueExpression;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.binding.expression.el.DefaultELContext;

/**
 * Predicate that accepts a tracker item change dto iff the changes 
 * match the filter expression. This predicate checks if any of the changes 
 * cite a field (that got changed by the change) with the old value matching 
 * a certain criteria and the new value matching another one. The change criteria
 * pertain to the field and are logically in disjunction over the changed fields.
 */
public class TrackerItemChangePredicate implements Predicate, Serializable {

    private static final Logger log = Logger.getLogger( TrackerItemChangePredicate.class );

    private static final TrackerLayoutDao layoutDao = TrackerLayoutDaoImpl.getInstance();

    /**
     * Condition on one field: the field must be among the changed field ids, and each non-null
     * expression must hold against the item state before or after the change respectively. A null
     * expression places no constraint on its side.
     */
    static class FieldChangePredicate {
        private Integer fieldId;
        private ValueExpression oldValueExpr;
        private ValueExpression newValueExpr;

        public FieldChangePredicate(Integer fieldId, 
                ValueExpression oldValueExpr, ValueExpression newValueExpr) {
            this.fieldId = fieldId;
            this.oldValueExpr = oldValueExpr;
            this.newValueExpr = newValueExpr;
        }

        public boolean evaluate(TrackerItemUpdateDto changes) {
            return 
            changes != null  &&
            changes.getChangedFieldIds().contains(fieldId)  &&
            (oldValueExpr == null  ||  TrackerItemFilterEL.evaluate(changes.getLayout(), changes.getBefore(), oldValueExpr))  &&
            (newValueExpr == null  ||  TrackerItemFilterEL.evaluate(changes.getLayout(), changes.getAfter(), newValueExpr));
        }
    }

    static class PredicateBuilder implements TrackerItemChangeExpression.ParseHandler {
        private ELContext context;
        private List<FieldChangePredicate> fieldChanges;

        /**
         * All expressions built by one builder share this EL context, whose resolver reads field
         * values of the given layout.
         */
        public PredicateBuilder(TrackerLayoutDto layout) {
            this.context = new DefaultELContext(
                    new TrackerItemFilterEL.FieldValueResolver(layout, null),
                    null,
                    TrackerItemFilterEL.functionMapper);
            this.fieldChanges = new ArrayList<FieldChangePredicate>();
        }

        /**
         * Called by parse once per decoded criterion; criteria are kept in expression order.
         */
        public void addCondition(TrackerLayoutLabelDto field,
                boolean oldNot, String oldOp, String oldVal,
                boolean newNot, String newOp, String newVal) {
            fieldChanges.add(
                    new FieldChangePredicate( 
                            field.getId(),
                            compile(field, oldNot, oldOp, oldVal),
                            compile(field, newNot, newOp, newVal)));
        }

        public List<FieldChangePredicate> getFieldChanges() {
            return fieldChanges;
        }

        /**
         * Returns null when the operator or the value is blank, which FieldChangePredicate treats
         * as no condition; e.g. a criterion "5,in,,in,3" constrains only the new value. Otherwise
         * a Converter turns the condition into EL text, which is compiled as a Boolean expression.
         */
        private ValueExpression compile(TrackerLayoutLabelDto field, 
                boolean isNot, String operator, String value) {
            ValueExpression result = null;
            if (StringUtils.isNotBlank(operator)  &&
                    StringUtils.isNotBlank(value)) {
                final TrackerItemFilterEL.Converter converter = new TrackerItemFilterEL.Converter();
                converter.addCondition(null, field, isNot, operator, value);
                result = TrackerItemFilterEL.expressionFactory.createValueExpression(
                        context, converter.getExpression(), Boolean.class);
            }
            return result;
        }
    }


    private static final TrackerViewDto.PredicateFactory factory = new TrackerViewDto.PredicateFactory() {

        public Predicate createPredicate(TrackerViewDto view) {
            Predicate result = null;
            // Only views of the issue-changes type that have a parent tracker get a predicate; for
            // any other view the result is null.
            if (view != null  &&  
                    TrackerViewDto.ISSUE_CHANGES_FILTER.equals(view.getViewTypeId())  &&
                    view.getParent() != null) {
                try {
                    final TrackerLayoutDto tracker = layoutDao.getBasicLayout(view.getParent().getId());
                    final PredicateBuilder builder = new PredicateBuilder(tracker);
                    TrackerItemChangeExpression.parse(tracker, view.getRawCriteria(), builder);
                    result = new TrackerItemChangePredicate(builder.getFieldChanges());
                } catch (Throwable ex) {
                    log.warn("Parsing "+view+" failed", ex);
                }
            }
            return result;
        }

    };


    /**
     * @return a factory that yields predicates for the change filter views.
     */
    public static TrackerViewDto.PredicateFactory getFactory() {
        return factory;
    }


    private List<FieldChangePredicate> fieldChanges;


    public TrackerItemChangePredicate(List<FieldChangePredicate> fieldChanges) {
        this.fieldChanges = fieldChanges;
    }


    /** {@inheritDoc} */
    @Override
    public boolean evaluate(Object object) {
        if( object instanceof TrackerItemUpdateDto ) {
            final TrackerItemUpdateDto changes = (TrackerItemUpdateDto) object;
            // No criteria means no constraint: every update dto is accepted, including one built
            // from a view whose criteria were all skipped during parsing.
            if (fieldChanges == null  ||  fieldChanges.size() <= 0) return true;
            // Criteria are ORed, so the first matching field predicate decides.
            for (FieldChangePredicate fieldChange : fieldChanges) {
                if (fieldChange.evaluate(changes)) return true;
            }
        }
        // Objects that are not update dtos are always rejected.
        return false;
    }

}
