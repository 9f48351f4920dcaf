package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;

import java.util.Collection;
import java.util.List;

/**
 * A field layout label linked to a template field: the values set on this label win, the template
 * supplies every value this label has not set.
 */
public class LinkedLayoutLabelDto extends TrackerLayoutLabelDto {

	/**
	 * The id that marks a rule (e.g. a guard or a field reference) as explicitly removed, so that
	 * the template's rule is not inherited.
	 */
	public static final Integer NULL_RULE = Integer.valueOf(-1);

	private TrackerLayoutLabelDto overrides;
	private TrackerLayoutLabelDto template;

	public LinkedLayoutLabelDto(TrackerLayoutLabelDto overrides, TrackerLayoutLabelDto template) {
		super(overrides);
		this.overrides = overrides;
		this.template = template;
	}

	/**
	 * @return the label whose values override the template
	 */
	public TrackerLayoutLabelDto getOverrides() {
		return overrides;
	}

	/**
	 * On serialization the template link is dropped: a read-only copy is written, holding the
	 * values this label resolves.
	 */
	protected Object writeReplace() {
		return new ReadOnlyLayoutLabelDto(this);
	}

	@Override
	public ArtifactDto getAdminInfo() {
		ArtifactDto result = super.getAdminInfo();
		return result != null || template == null ? result : template.getAdminInfo();
	}

	@Override
	public List<TrackerLayoutLabelDto> getTableColumns() {
		List<TrackerLayoutLabelDto> result = super.getTableColumns();
		return result != null || template == null ? result : template.getTableColumns();
	}

	@Override
	public Integer getAccessCtrl() {
		Integer result = super.getAccessCtrl();
		return result != null || template == null ? result : template.getAccessCtrl();
	}

	@Override
	public Collection<? extends AccessPermissionDto> getAccessPermissions() {
		Collection<? extends AccessPermissionDto> result = super.getAccessPermissions();
		return result != null || template == null ? result : template.getAccessPermissions();
	}

	@Override
	public Collection<? extends ReferenceFilterDto> getReferenceFilters() {
		Collection<? extends ReferenceFilterDto> result = super.getReferenceFilters();
		return result != null || template == null ? result : template.getReferenceFilters();
	}

	@Override
	public Integer getAggregationRuleId() {
		Integer result = super.getAggregationRuleId();
		if (NULL_RULE.equals(result)) {
			return null;
		}
		return result != null || template == null ? result : template.getAggregationRuleId();
	}

	@Override
	public Integer getDistributionRuleId() {
		Integer result = super.getDistributionRuleId();
		if (NULL_RULE.equals(result)) {
			return null;
		}
		return result != null || template == null ? result : template.getDistributionRuleId();
	}

	@Override
	public TrackerDto getTracker() {
		TrackerDto result = super.getTracker();
		return result != null || template == null ? result : template.getTracker();
	}

	@Override
	public Boolean getBreakRow() {
		Boolean result = super.getBreakRow();
		return result != null || template == null ? result : template.getBreakRow();
	}

	@Override
	public Integer getCols() {
		Integer result = super.getCols();
		return result != null || template == null ? result : template.getCols();
	}

	@Override
	public Integer getColspan() {
		Integer result = super.getColspan();
		return result != null || template == null ? result : template.getColspan();
	}

	@Override
	public String getDefaultValue() {
		String result = super.getDefaultValue();
		return result != null || template == null ? result : template.getDefaultValue();
	}

	@Override
	public String getFormula() {
		String result = super.getFormula();
		return result != null || template == null ? result : template.getFormula();
	}

	@Override
	public CompiledFormula getCompiledFormula() {
		CompiledFormula result = super.getCompiledFormula();
		return result != null || template == null ? result : template.getCompiledFormula();
	}

	@Override
	public Integer getValueType() {
		Integer result = super.getValueType();
		return result != null || template == null ? result : template.getValueType();
	}

	@Override
	public Boolean getListable() {
		Boolean result = super.getListable();
		return result != null || template == null ? result : template.getListable();
	}

	@Override
	public String getMaxValue() {
		String result = super.getMaxValue();
		return result != null || template == null ? result : template.getMaxValue();
	}

	@Override
	public String getMinValue() {
		String result = super.getMinValue();
		return result != null || template == null ? result : template.getMinValue();
	}

	@Override
	public Boolean getMultipleSelection() {
		Boolean result = super.getMultipleSelection();
		return result != null || template == null ? result : template.getMultipleSelection();
	}

	@Override
	public Integer getOffset() {
		Integer result = super.getOffset();
		return result != null || template == null ? result : template.getOffset();
	}

	@Override
	public Boolean getRequired() {
		Boolean result = super.getRequired();
		return result != null || template == null ? result : template.getRequired();
	}

	@Override
	public Integer getRows() {
		Integer result = super.getRows();
		return result != null || template == null ? result : template.getRows();
	}

	@Override
	public Number getSelectionSize() {
		Number result = super.getSelectionSize();
		return result != null || template == null ? result : template.getSelectionSize();
	}

	@Override
	public String getTitle() {
		String result = super.getTitle();
		return result != null || template == null ? result : template.getTitle();
	}

	@Override
	public Integer getStatusId() {
		Integer result = super.getStatusId();
		return result != null || template == null ? result : template.getStatusId();
	}

	@Override
	public String getFilter() {
		String result = super.getFilter();
		return result != null || template == null ? result : template.getFilter();
	}

	@Override
	public Integer getFlags() {
		Integer result = super.getFlags();
		return result != null || template == null ? result : template.getFlags();
	}

	@Override
	public Boolean getHidden() {
		Boolean result = super.getHidden();
		return result != null || template == null ? result : template.getHidden();
	}

	@Override
	public Boolean getPropagateSuspected() {
		Boolean result = super.getPropagateSuspected();
		return result != null || template == null ? result : template.getPropagateSuspected();
	}

	@Override
	public Boolean getReversedSuspect() {
		Boolean result = super.getReversedSuspect();
		return result != null || template == null ? result : template.getReversedSuspect();
	}

	@Override
	public Boolean getBidirectionalSuspect() {
		Boolean result = super.getBidirectionalSuspect();
		return result != null || template == null ? result : template.getBidirectionalSuspect();
	}

	@Override
	public Boolean getPropagateDependencies() {
		Boolean result = super.getPropagateDependencies();
		return result != null || template == null ? result : template.getPropagateDependencies();
	}

	@Override
	public DefaultReferenceVersionType getDefaultReferenceVersionType() {
		DefaultReferenceVersionType result = super.getDefaultReferenceVersionType();
		return result != null || template == null ? result : template.getDefaultReferenceVersionType();
	}

	@Override
	public Boolean getOmitSuspectedChange() {
		Boolean result = super.getOmitSuspectedChange();
		return result != null || template == null ? result : template.getOmitSuspectedChange();
	}

	@Override
	public Boolean getOmitMerge() {
		Boolean result = super.getOmitMerge();
		return result != null || template == null ? result : template.getOmitMerge();
	}

	@Override
	public Integer getId() {
		Integer result = super.getId();
		return result != null || template == null ? result : template.getId();
	}

	@Override
	public String getName() {
		String result = super.getName();
		return result != null || template == null ? result : template.getName();
	}

	@Override
	public String getDescription() {
		String result = super.getDescription();
		return result != null || template == null ? result : template.getDescription();
	}

	@Override
	public String getDescriptionFormat() {
		String result = super.getDescriptionFormat();
		return result != null || template == null ? result : template.getDescriptionFormat();
	}
}
