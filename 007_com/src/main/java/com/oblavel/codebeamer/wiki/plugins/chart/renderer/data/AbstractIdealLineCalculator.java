/*
 * Base for ideal line calculators: subclasses supply calculateIdealLine, and this class decides
 * whether a line can be computed at all.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.renderer.data;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.Validate;

/**
 * Abstract class for calculating ideal line
 */
public abstract class AbstractIdealLineCalculator implements IdealLineCalculator {
    
    protected static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

    @Override
    public abstract List<Number[]> calculateIdealLine(IdealLineCalculationContext idealLineCalculationContext);

    @Override
    public boolean isIdealLineComputable(IdealLineCalculationContext idealLineCalculationContext) {
        // A null context fails here with the formatted message.
        Validate.notNull(idealLineCalculationContext, NULL_MESSAGE_FORMAT, "idealLineCalculationContext");
        
        // Needs both release start and end dates plus at least one remaining value; a null or
        // empty list returns false.
        return idealLineCalculationContext.getRelease().getStartDate() != null && idealLineCalculationContext.getRelease().getEndDate() != null
                && CollectionUtils.isNotEmpty(idealLineCalculationContext.getRemainingValues());
    }

}
