/*
 * Renders tracker items into Excel cells, following one fixed list of layout labels. The values
 * come from an ExcelExportTrackerLayoutDecorator, which is driven by this renderer's export
 * options. render first prepares the decorator for Excel output with the inherited request, and
 * optionally records the date-time format in the workbook. It then hands the actual cell filling
 * to the superclass. While filling, the superclass calls back into getProperty, getLayout,
 * getTracker and getSummaryRenderer.
 */
package com.oblavel.codebeamer.text.excel;

import com.oblavel.codebeamer.controller.importexport.ExcelExportOptions;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.poi.ss.usermodel.Cell;
import org.displaytag.properties.MediaTypeEnum;
import org.springframework.context.ApplicationContext;

/**
 * Renders the fields using the decorator.
 */
public class DecoratedTrackerLayoutRenderer extends AbstractTrackerLayoutedRenderer<TrackerItemDto> {

	private List<TrackerLayoutLabelDto> layout = new ArrayList<TrackerLayoutLabelDto>();
	private ExcelExportTrackerLayoutDecorator decorator = new ExcelExportTrackerLayoutDecorator();

	private ExcelExportOptions excelExportOptions = new ExcelExportOptions();

	public DecoratedTrackerLayoutRenderer(ApplicationContext context) {
		super(context);
	}

	public List<TrackerLayoutLabelDto> getLayout() {
		return layout;
	}

	public void setLayout(List<TrackerLayoutLabelDto> layout) {
		this.layout = layout;
	}

	public ExcelExportTrackerLayoutDecorator getDecorator() {
		return decorator;
	}

	public void setDecorator(ExcelExportTrackerLayoutDecorator decorator) {
		this.decorator = decorator;
	}

	@Override
	public void render(Cell targetLocation, List<TrackerItemDto> items) {

		// The options are pushed to the decorator on every render, so options or a decorator
		// replaced through the setters are joined here rather than when they are set.
		this.decorator.setExcelExportOptions(this.excelExportOptions);
		this.decorator.init(request, MediaTypeEnum.EXCEL);

		// add the format pattern as _hint_ to the workbook
		// this is data can be read after the workbook was save to a stream
		if (excelExportOptions.isExportDatesAsUserFormattedStrings()) {
			boolean ADD_QUOTES_TO_FORCE_STRING = false;
			// The inherited dateTimeFormat is used both for the decorator's date strings and for
			// the hint stored in the workbook, so both always agree.
			this.decorator.setDateTimeFomat(this.dateTimeFormat);
			POIExcelUtils.rememberExportDateFormat(targetLocation.getSheet().getWorkbook(), this.dateTimeFormat);
		}

		// The superclass runs only after the decorator is initialised, because it reads field
		// values through getProperty, which uses the decorator.
		super.render(targetLocation, items);
	}

	/**
	 * @return the excelExportOptions
	 */
	public ExcelExportOptions getExcelExportOptions() {
		return excelExportOptions;
	}

	/**
	 * @param excelExportOptions the excelExportOptions to set
	 */
	public void setExcelExportOptions(ExcelExportOptions excelExportOptions) {
		this.excelExportOptions = excelExportOptions;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	/**
	 * The items are ignored: every call returns the same layout list set through setLayout.
	 */
	@Override
	public List<TrackerLayoutLabelDto> getLayout(List<TrackerItemDto> item) {
		return layout;
	}

	@Override
	protected ICustomFieldRenderer getSummaryRenderer(final FieldMeta fieldMeta) {
		// The summary column shows the item's name, written through the inherited storeData with
		// the field taken from the given field meta.
		return new ICustomFieldRenderer<TrackerItemDto>() {
			@Override
			public void renderField(TrackerItemDto item, TrackerLayoutLabelDto label, Cell cell) {
				storeData(cell, item.getName(), item, fieldMeta.getField());
			}
		};
	}

	@Override
	public TrackerDto getTracker(TrackerItemDto item) {
		return item.getTracker();
	}

	@Override
	public Object getProperty(TrackerItemDto item, TrackerLayoutLabelDto label) throws Exception {
		// The decorator produces the raw value first; the two steps below only reshape it for
		// specific kinds of field.
		Object val = decorator.getProperty(item, label);
		if (label.isCountryField() || label.isLanguageField()) {
			val = decorator.renderCountryOrLanguageField(label, val);
		}

		// Only non-String values are formatted, so a duration the decorator already turned into
		// text is kept as it is.
		if (label.isDurationField() && !(val instanceof String)) {
			String formattedDuration = this.decorator.formatDuration(val);
			val = formattedDuration;
		}
		return val;
	}

}
