/*
 * Presents a TrackerLayoutLabelDto whose values can be read but not changed. The constructor hands
 * the source label to the parent copy constructor, and each setter overridden here throws
 * UnsupportedOperationException instead of storing its argument. Because it still extends
 * TrackerLayoutLabelDto, an instance can be passed anywhere a label is expected. Code holding it
 * then fails at its first blocked write instead of altering shared data. clone() is the way back
 * to a writable object: it returns a plain TrackerLayoutLabelDto built from this one.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

/**
 * A read-only tracker layout label data object. All data modification request will throw
 * UnsupportedOperationException.
 * 
 */
public class ReadOnlyLayoutLabelDto extends TrackerLayoutLabelDto implements ReadOnlyDto {

	/**
	 * All state comes from the parent copy constructor. Nothing here marks the object read-only;
	 * that behaviour lives only in the overrides below.
	 */
	public ReadOnlyLayoutLabelDto(TrackerLayoutLabelDto field) {
		super(field);
	}
	
	/**
	 * Returns a plain TrackerLayoutLabelDto rather than a ReadOnlyLayoutLabelDto, so the copy
	 * accepts setter calls. super.clone() is not used, so the parent clone behaviour is bypassed.
	 */
	@Override
	public Object clone() {
		return new TrackerLayoutLabelDto(this);
	}
	
	/**
	 * Each overridden setter throws whatever the argument, null included, and never changes state.
	 * The message names the blocked method, so the offending call can be found from the exception
	 * alone.
	 */
	@Override
	public void setAssocTypeId(Integer assocTypeId) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setsetAssocTypeId() not allowed");
	}

	@Override
	public void setBreakRow(Boolean value) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setBreakRow() not allowed");
	}

	@Override
	public void setCols(Integer cols) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setCols() not allowed");
	}

	@Override
	public void setColspan(Integer colspan) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setColspan() not allowed");
	}

	@Override
	public void setDefaultValue(String defaultValue) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setDefaultValue() not allowed");
	}

	@Override
	public void setEditable(Boolean value) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setEditable() not allowed");
	}

	@Override
	public void setId(Integer id) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setId() not allowed");
	}

	/**
	 * Takes a primitive int, unlike most setters here, so a null input type cannot reach this
	 * override at all.
	 */
	@Override
	public void setInputType(int inputType) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setInputType() not allowed");
	}

	@Override
	public void setValueType(Integer type) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setValueType() not allowed");
	}

	@Override
	public void setListable(Boolean listable) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setListable() not allowed");
	}

	@Override
	public void setLabel(String label) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setLabel() not allowed");
	}

	@Override
	public void setTitle(String title) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setTitle() not allowed");
	}

	@Override
	public void setMaxValue(String value) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setMaxValue() not allowed");
	}

	@Override
	public void setMinValue(String value) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setMinValue() not allowed");
	}

	@Override
	public void setMultipleSelection(Boolean multipleSelection) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setMultipleSelection() not allowed");
	}

	@Override
	public void setOffset(Integer offset) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setOffset() not allowed");
	}

	@Override
	public void setRequired(Boolean value) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setRequired() not allowed");
	}

	@Override
	public void setRoleId(Integer roleId) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setRoleId() not allowed");
	}

	@Override
	public void setRows(Integer rows) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setRows() not allowed");
	}

	@Override
	public void setSelectionSize(Number selectionSize) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setSelectionSize() not allowed");
	}

	@Override
	public void setTracker(TrackerDto tracker) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setTracker() not allowed");
	}

	@Override
	public void setVisible(Boolean value) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setVisible() not allowed");
	}

	@Override
	public void setStatusId(Integer statusId) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setStatusId() not allowed");
	}

	@Override
	public void setAggregationRuleId(Integer aggregationRuleId) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setAggregationRuleId() not allowed");
	}

	@Override
	public void setDistributionRuleId(Integer distributionRuleId) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setDistributionRuleId() not allowed");
	}

	@Override
	public void setFormula(String formula) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setFormula() not allowed");
	}

	/**
	 * setFormula is also blocked, so neither the formula text nor its compiled form can be changed
	 * through this object, and one cannot be changed apart from the other.
	 */
	@Override
	public void setCompiledFormula(CompiledFormula compiledFormula) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setCompiledFormula() not allowed");
	}

}
