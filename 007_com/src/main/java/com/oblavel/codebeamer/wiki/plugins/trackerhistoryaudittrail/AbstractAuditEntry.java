/*
 * Base class for one audit-trail entry. The constructor takes who changed an artifact, when, its
 * id, version and generic reference id from the newer DTO, and subclasses fill the list of
 * configuration changes. The three find helpers compare an old and a new value and return a
 * ConfigurationChange only when the two differ, and null otherwise, so callers can collect the
 * results and drop the nulls. Entries sort by date through compareTo.
 */
package com.oblavel.codebeamer.wiki.plugins.trackerhistoryaudittrail;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.AbstractCommentDto;
import com.oblavel.codebeamer.wiki.plugins.trackerhistoryaudittrail.ConfigurationChange.ChangeAction;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.BooleanUtils;

public abstract class AbstractAuditEntry implements Comparable<AbstractAuditEntry>, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Filled by subclasses through the setter; null until then.
	 */
	private List<ConfigurationChange> configurationChanges;

	private Date date;

	/**
	 * user and version have no setter, so the constructor is their only writer.
	 */
	private UserDto user;

	private Integer version;

	private Integer id;

	private Integer genericId;

	private boolean baselineEntry;

	private String baselineName;

	private boolean inheritedEntry;

	public List<ConfigurationChange> getConfigurationChanges() {
		return configurationChanges;
	}

	public void setConfigurationChanges(List<ConfigurationChange> configurationChanges) {
		this.configurationChanges = configurationChanges;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public UserDto getUser() {
		return user;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getGenericId() {
		return genericId;
	}

	public void setGenericId(Integer genericId) {
		this.genericId = genericId;
	}

	public Integer getVersion() {
		return version;
	}

	public boolean isBaselineEntry() {
		return baselineEntry;
	}

	public void setBaselineEntry(boolean baselineEntry) {
		this.baselineEntry = baselineEntry;
	}

	public String getBaselineName() {
		return baselineName;
	}

	public void setBaselineName(String baselineName) {
		this.baselineName = baselineName;
	}

	public boolean isInheritedEntry() {
		return inheritedEntry;
	}

	public void setInheritedEntry(boolean inheritedEntry) {
		this.inheritedEntry = inheritedEntry;
	}

	@Override
	public int compareTo(AbstractAuditEntry o) {
		// Ordering uses only the date, and the comparison is delegated to the comment DTO helper.
		return AbstractCommentDto.compareDates(date, o.date);
	}

	/**
	 * newDto must not be null, since it is dereferenced at once.
	 */
	public AbstractAuditEntry(ArtifactDto newDto) {
		this.user = newDto.getLastModifiedBy();
		this.date = newDto.getLastModifiedAt();
		this.id = newDto.getId();
		this.version = newDto.getVersion();
		this.genericId = newDto.getGenericReferenceId();
	}

	public ConfigurationChange findIntegerChange(ChangeAction action, Integer oldValue, Integer newValue) {
		ConfigurationChange result = null;
		// A change is either two present values with different int values, or exactly one side
		// null (the XOR); e.g. old 5, new null gives "5" -> "", while both null gives null.
		if ((newValue != null && oldValue != null && newValue.intValue() != oldValue.intValue()) || ((newValue == null) ^ (oldValue == null))) {
			String newValueString = newValue == null ? "" : newValue.toString();
			String oldValueString = oldValue == null ? "" : oldValue.toString();
			result = new ConfigurationChange(action, oldValueString, newValueString, null);
		}
		return result;
	}

	public ConfigurationChange findStringChange(ChangeAction action, String oldValue, String newValue) {
		ConfigurationChange result = null;
		// Null and the empty string differ here, so old null, new "" is reported, and the raw
		// values are kept.
		if (!Objects.equals(newValue, oldValue)) {
			result = new ConfigurationChange(action, oldValue, newValue, null);
		}
		return result;
	}

	public ConfigurationChange findBooleanChange(ChangeAction action, Boolean oldValue, Boolean newValue) {
		ConfigurationChange result = null;
		// Null counts as false, so old null, new false is no change; values are stored as "true"
		// or "false".
		if (BooleanUtils.toBoolean(newValue) != BooleanUtils.toBoolean(oldValue)) {
			result = new ConfigurationChange(action, Boolean.toString(BooleanUtils.toBoolean(oldValue)), Boolean.toString(BooleanUtils.toBoolean(newValue)), null);
		}
		return result;
	}
}
