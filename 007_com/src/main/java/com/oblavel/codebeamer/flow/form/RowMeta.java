package com.oblavel.codebeamer.flow.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Metadata about one entity from an import row.
 */
public class RowMeta<Entity> implements Serializable {

	/** When true, then we've updated the row, false indicates creation. */
	private boolean updateRow = false;

	/** Target Entity to be created/updated in an import. */
	private Entity target;

	/** True if the entity or any of its children has changes. */
	private boolean dataChanged = false;

	/** Conversion errors if any. */
	private List<ConversionResult> conversionResults = new ArrayList<ConversionResult>(20);

	/** If not null, then we were uanable to create/update the entity. */
	private String failedWithError = null;

	/**
	 * Starts empty and is returned as the live list by getAttachmentPaths, so callers fill it in
	 * place.
	 */
	private List<String> attachmentPaths = new ArrayList<String>();

	public boolean isUpdateRow() {
		return updateRow;
	}

	/**
	 * Returns the raw type rather than RowMeta<Entity>, so chaining after this call loses the
	 * entity type.
	 */
	public RowMeta setUpdateRow(boolean updateRow) {
		this.updateRow = updateRow;
		return this;
	}

	public Entity getTarget() {
		return target;
	}

	public RowMeta<Entity> setTarget(Entity target) {
		this.target = target;
		return this;
	}

	public boolean isDataChanged() {
		return dataChanged;
	}

	public RowMeta<Entity> setDataChanged(boolean dataChanged) {
		this.dataChanged = dataChanged;
		return this;
	}

	/**
	 * Null is accepted and stored, and isWithConversionError would then throw when it reaches that
	 * element.
	 */
	public void addConversionResult(ConversionResult<?> conversionResult) {
		conversionResults.add(conversionResult);
	}

	public List<ConversionResult> getConversionResults() {
		return conversionResults;
	}

	/** True if any of the conversion results has a conversion error. */
	public boolean isWithConversionError() {
		// Stops at the first result with an error; an empty list yields false.
		for (ConversionResult result : conversionResults) {
			if (result.hasConversionError()) {
				return true;
			}
		}
		return false;
	}

	public String getFailedWithError() {
		return failedWithError;
	}

	public RowMeta<Entity> setFailedWithError(String failedWithError) {
		this.failedWithError = failedWithError;
		return this;
	}

	/**
	 * Keeps the message text, or the exception's string form when it has no message.
	 */
	public RowMeta<Entity> setFailedWithError(Throwable error) {
		this.failedWithError = error == null ? null
				: (error.getMessage() != null ? error.getMessage() : error.toString());
		return this;
	}

	@Override
	public String toString() {
		// Prints every field reflectively, including the target entity and all conversion results.
		return ReflectionToStringBuilder.toString(this);
	}

	/**
	 * Cached attachment paths of the entity.
	 */
	public List<String> getAttachmentPaths() {
		return attachmentPaths;
	}

}
