package com.oblavel.codebeamer.flow.form;

import com.google.common.base.MoreObjects;
import com.oblavel.codebeamer.flow.importer.ImportField;

import java.io.Serializable;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds details of the conversion of one field that contains value and mete data of the conversion steps.
 */
public class ConversionResult<Field extends ImportField> implements Serializable {

    /**
     * The transient values are lost on serialization; only the error, flags, field and row
     * metadata survive it.
     */
    private transient Object originalValue;

    /**
     * The value after conversion
     */
    private transient Object convertedValue;

    /**
     * The error occurred during the conversion
     */
    private String conversionError;

    /**
     * Marks this field's data as not allowed to overwrite the value already in the issue.
     */
    private boolean notUpdateableData = false;

    /**
     * The field of originalValue
     */
    private Field field;

    /**
     * Field value was changed during an update of imported issue as a result of merging with imported field value
     */
    private boolean dataChanged = false;

    /**
     * When there is a field update in-process the value before the update.
     */
    private transient Object originalIssueValue;

    private transient Supplier<Object> modifiedIssueValueSupplier;

    /**
     * When there is a field update in-process the value after the update i.e. the original merged with the imported.
     * <p>
     * The value is fetched on demand from the supplier.
     */
    private transient Object modifiedIssueValue;

    /**
     * Each result registers itself with its row at construction, so a RowMeta always knows all
     * results created for it.
     */
    private RowMeta<?> rowMeta;

    public ConversionResult(RowMeta<?> rowMeta) {
        setRowMeta(rowMeta);
    }

    private void setRowMeta(RowMeta<?> rowMeta) {
        this.rowMeta = rowMeta;

        // Registration needs a non-null rowMeta; a null one throws here.
        this.rowMeta.addConversionResult(this);
    }

    public RowMeta<?> getRowMeta() {
        return rowMeta;
    }

    /**
     * The result is registered with the row before the values are set, so the row can see it while
     * it is still incomplete.
     */
    public ConversionResult(RowMeta<?> rowMeta, Object originalValue, Object convertedValue) {
        setRowMeta(rowMeta);

        this.originalValue = originalValue;
        this.convertedValue = convertedValue;
    }

    public Object getOriginalValue() {
        return originalValue;
    }

    public void setOriginalValue(Object originalValue) {
        this.originalValue = originalValue;
    }

    public Object getConvertedValue() {
        return convertedValue;
    }

    public ConversionResult setConvertedValue(Object convertedValue) {
        this.convertedValue = convertedValue;
        return this;
    }

    public boolean isNotUpdateableData() {
        return notUpdateableData;
    }

    public ConversionResult<Field> setNotUpdateableData(boolean notUpdateableData) {
        this.notUpdateableData = notUpdateableData;
        return this;
    }

    /**
     * A whitespace-only error text does not count as an error.
     */
    public boolean hasConversionError() {
        return !StringUtils.isBlank(conversionError);
    }

    public String getConversionError() {
        return conversionError;
    }

    public ConversionResult setConversionError(String conversionError) {
        this.conversionError = conversionError;
        return this;
    }

    public Field getField() {
        return field;
    }

    public ConversionResult<Field> setField(Field field) {
        this.field = field;
        return this;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    public ConversionResult setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
        return this;
    }

    public Object getOriginalIssueValue() {
        return originalIssueValue;
    }

    public ConversionResult<Field> setOriginalIssueValue(Object originalIssueValue) {
        this.originalIssueValue = originalIssueValue;
        return this;
    }

    /**
     * The supplier is called at most once after it returns a non-null value, because that value is
     * cached; a null result means it is called again on the next access.
     */
    public Object getModifiedIssueValue() {
        if (modifiedIssueValue == null && modifiedIssueValueSupplier != null) {
            modifiedIssueValue = modifiedIssueValueSupplier.get();
        }

        return modifiedIssueValue;
    }

    /**
     * Setting a new supplier does not clear a value that was already cached.
     */
    public ConversionResult<Field> setModifiedIssueValueSupplier(Supplier<Object> modifiedIssueValueSupplier) {
        this.modifiedIssueValueSupplier = modifiedIssueValueSupplier;
        return this;
    }

    @Override
    public String toString() {
        // Only the field, the change flag and the original value are printed, so this never
        // triggers the lazy supplier.
        return MoreObjects.toStringHelper(this)
                .add("field", field)
                .add("dataChanged", dataChanged)
                .add("originalValue", originalValue)
                .toString();
    }

}
