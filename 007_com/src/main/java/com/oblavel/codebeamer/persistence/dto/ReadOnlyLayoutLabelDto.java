/*
 * Wraps an existing tracker layout label so it can be read but not changed. The constructor passes
 * the source label to the parent constructor, and each setter overridden here throws
 * UnsupportedOperationException instead of storing a value. Getters are inherited unchanged, so
 * reads behave as they do on the parent. Calling clone is the way back to an editable object,
 * because it returns a plain TrackerLayoutLabelDto built from this instance.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;

import java.util.Collection;
import java.util.List;

/**
 * Callers can recognise instances through the ReadOnlyDto marker interface. A write attempt fails
 * at run time, not at compile time, because the setter signatures match the parent's.
 */
public class ReadOnlyLayoutLabelDto extends TrackerLayoutLabelDto implements ReadOnlyDto {

	/**
	 * All state comes from the given label through the parent constructor, so however that
	 * constructor handles its argument, including null, applies here too.
	 */
	public ReadOnlyLayoutLabelDto(TrackerLayoutLabelDto field) {
		super(field);
	}

	/**
	 * The result is a TrackerLayoutLabelDto rather than this read-only type, so its setters are
	 * the parent's and accept changes. Code that needs to edit a read-only label should clone it
	 * and change the clone.
	 */
	@Override
	public TrackerLayoutLabelDto clone() {
		return new TrackerLayoutLabelDto(this);
	}

	@Override
	public void setBreakRow(Boolean value) {
		// Each message names its method, so a stack trace shows which field the caller tried to
		// change.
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
	public void setId(Integer id) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setId() not allowed");
	}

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
	public void setDescription(String title) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setDescription() not allowed");
	}

	@Override
	public void setFilter(String filter) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setFilter() not allowed");
	}

	@Override
	public void setFlags(Integer flags) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setFlags() not allowed");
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

	@Override
	public void setCompiledFormula(CompiledFormula compiledFormula) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setCompiledFormula() not allowed");
	}

	@Override
	public void setAccessCtrl(Integer accessCtrl) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setAccessCtrl() not allowed");
	}

	/**
	 * Collection-valued setters are blocked the same way. Whether the collections returned by the
	 * inherited getters can be modified depends on the parent and is not restricted here.
	 */
	@Override
	public void setAccessPermissions(Collection<? extends AccessPermissionDto> accessPermissions) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setAccessPermissions() not allowed");
	}

	@Override
	public void setReferenceFilters(Collection<? extends ReferenceFilterDto> referenceFilters) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setReferenceFilters() not allowed");
	}

	/**
	 * The embedded table columns cannot be replaced either; the list passed in is ignored.
	 */
	@Override
	public void setTableColumns(List<TrackerLayoutLabelDto> embeddedTableColumns) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setTableColumns() not allowed");
	}

	/**
	 * Any parent setter that is not overridden in this class stays writable on instances of it, so
	 * a new field needs a throwing override here as well.
	 */
	@Override
	public void setAdminInfo(ArtifactDto adminInfo) {
		throw new UnsupportedOperationException("ReadOnlyLayoutLabelDto.setAdminInfo() not allowed");
	}

}
