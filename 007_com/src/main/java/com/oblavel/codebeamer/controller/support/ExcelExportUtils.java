/*
 * Static helpers for spreadsheet exports built with Apache POI. They build absolute links from the
 * configured server location, create date, link, bold and colored cell styles, and give
 * blank-named items a placeholder name. Each style method creates new styles and fonts in the
 * given workbook on every call.
 */
package com.oblavel.codebeamer.controller.support;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.LocationURL;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.text.excel.POIExcelUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;

public class ExcelExportUtils {

	public static String getFullUrl(String itemUrl) {
		StringBuilder url = new StringBuilder();
		LocationURL locationURL = Config.getLocationURL();
		url.append(locationURL.getScheme()).append("://").append(locationURL.getHostName());
		int port = locationURL.getServerPort();
		if (port != 80 && port != 443) {
			url.append(":").append(port);
		}

		url.append(itemUrl);
		return url.toString();
	}

	public static CellStyle createDateCellStyle(final Workbook workbook) {
		CellStyle dateCellStyle = workbook.createCellStyle();
		// built-in date-time format
		dateCellStyle.setDataFormat((short) 22);

		return dateCellStyle;
	}

	public static CellStyle createLinkStyle(final Workbook workbook) {
		CellStyle hyperlinkCenterCellStyle = workbook.createCellStyle();
		Font hyperlinkFont = workbook.createFont();
		hyperlinkFont.setColor(IndexedColors.BLUE.getIndex());
		hyperlinkCenterCellStyle.setFont(hyperlinkFont);
		hyperlinkCenterCellStyle.setVerticalAlignment(VerticalAlignment.TOP);
		hyperlinkCenterCellStyle.setAlignment(HorizontalAlignment.CENTER);
		return hyperlinkCenterCellStyle;
	}

	public static CellStyle createColoredCellStyleForStatus(Workbook workbook, String bgColor, Map<String, String> paletteColors) {
		// Creates two new fonts per call; callers that style many cells can use the overload below
		// with fonts created once.
		Font boldFont = ExcelExportUtils.createBoldFont(workbook);
		Font boldWhiteFont = ExcelExportUtils.createBoldFont(workbook);
		boldWhiteFont.setColor(HSSFColor.HSSFColorPredefined.WHITE.getIndex());
		return createColoredCellStyleForStatus(workbook, bgColor, paletteColors, boldFont, boldWhiteFont);
	}

	public static CellStyle createColoredCellStyleForStatus(Workbook workbook, String bgColor, Map<String, String> paletteColors, Font boldFont, Font boldWhiteFont) {

		CellStyle cellStyle = createColoredCellStyle(workbook, bgColor);

		// paletteColors maps a background color to its text color. Only the value "white" picks
		// the white font; a missing entry or any other value gives the plain bold font.
		String foregroundColor = paletteColors.get(bgColor);
		if(foregroundColor == null){
			cellStyle.setFont(boldFont);
		} else {
			cellStyle.setFont(foregroundColor.equals("white")?boldWhiteFont:boldFont);
		}
		return cellStyle;
	}

	public static CellStyle createColoredCellStyle(Workbook workbook, String bgColor) {
		// The white font set here is replaced by the status overload.
		Font boldWhiteFont = ExcelExportUtils.createBoldFont(workbook);
		boldWhiteFont.setColor(HSSFColor.HSSFColorPredefined.WHITE.getIndex());

		CellStyle cellStyle = workbook.createCellStyle();
		cellStyle.setVerticalAlignment(VerticalAlignment.TOP);
		cellStyle.setAlignment(HorizontalAlignment.CENTER);
		cellStyle.setFont(boldWhiteFont);

		XSSFColor _bgColor = POIExcelUtils.createColor(bgColor);
		// When createColor returns null, the fill color stays unset. The cast requires a workbook
		// whose styles are XSSFCellStyle.
		if(_bgColor != null){
			((XSSFCellStyle)cellStyle).setFillForegroundColor(_bgColor);
		}

		// The solid pattern makes the foreground color fill the whole cell.
		cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

		return cellStyle;
	}

	public static CellStyle createBoldCellStyle(Workbook workbook) {
		CellStyle boldCellStyle = workbook.createCellStyle();
		boldCellStyle.setFont(createBoldFont(workbook));

		return boldCellStyle;
	}

	public static Font createBoldFont(Workbook workbook) {
		Font boldFont = workbook.createFont();
		boldFont.setBold(true);
		return boldFont;
	}

	/**
	 * Items with a blank name are replaced by copies named with the localized "No Summary" text.
	 */
	public static List<TrackerItemDto> resolveEmptyNames(Collection<? extends TrackerItemDto> list, HttpServletRequest request) {
		// Null or empty input gives an immutable empty list.
		if (CollectionUtils.isEmpty(list)) {
			return Collections.emptyList();
		}

		List<TrackerItemDto> result = new ArrayList<>();
		final String noSummary = SimpleMessageResolver.getInstance(request).getMessage("tracker.view.layout.document.no.summary");
		for (TrackerItemDto item : list) {
			// Null, empty and whitespace-only names count as blank. Such items are copied with the
			// copy constructor, so the originals keep their names, and the result keeps the input
			// order.
			if (StringUtils.isNotBlank(item.getName())) {
				result.add(item);
				continue;
			}

			TrackerItemDto clone = new TrackerItemDto(item);
			clone.setName(noSummary);
			result.add(clone);
		}

		return result;
	}
}
