package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

/**
 * The common base of the "most critical method" chart rows, which rank methods by length, nesting depth,
 * arguments or statements.
 */
public abstract class ChartAbstractMostCriticalMethodDto implements BaseDto {
}
