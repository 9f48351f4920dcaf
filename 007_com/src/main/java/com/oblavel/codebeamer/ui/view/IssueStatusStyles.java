/*
 * Holds the configured colour and CSS settings for item statuses and resolves them into a Style,
 * which can render a status badge as a span. The maps are status name to CSS class, CSS class to
 * background colour, and status meaning to CSS class; a palette maps background colours to
 * foreground colours. getStyle picks a class from the resolved or closed flags or the status name,
 * then a background, then a foreground from the palette. getPaletteJson serializes the palette for
 * a colour picker, optionally in column-major order cached in rotatedPaletteColors until
 * setPaletteColors replaces the palette.
 */
package com.oblavel.codebeamer.ui.view;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class IssueStatusStyles {
	private Map<String, String> statusNamesToCSSClassMap = new HashMap<String, String>();
	private Map<String, String> statusCssClassToColorMap = new HashMap<String, String>();
	private String defaultBackgroundColor = null;
	private String defaultForegroundColor = null;

	/**
	 * Keys are background colours and values the matching foreground colours, both lowercased by
	 * setPaletteColors. Insertion order matters, both for the rotation and for the index-based
	 * lookup in LetterIconRenderer.
	 */
	private Map<String, String> paletteColors = new LinkedHashMap<>();
	/**
	 * Lazily built cache of the palette in rotated order. It is null until first needed and reset
	 * to null by setPaletteColors.
	 */
	private Map<String, String> rotatedPaletteColors;
	private boolean rotatePaletteColorsForColorPicker= true;

	/**
	 * Looked up only with the keys "resolved" and "closed" to get the CSS class for those status
	 * meanings.
	 */
	private Map<String, String> statusMeaningCssClassToColorMap = new HashMap<>();

	/**
	 * These colors are not allowed for selection by users.
	 */
	private List<String> reservedColors;

	private IssueStatusStyles() {
	}

	public Map<String, String> getStatusMeaningCssClassToColorMap() {
		return statusMeaningCssClassToColorMap;
	}

	public void setStatusMeaningCssClassToColorMap(Map<String, String> statusMeaningCssClassToColorMap) {
		this.statusMeaningCssClassToColorMap = statusMeaningCssClassToColorMap;
	}

	public void setStatusNamesToCSSClassMap(Map<String, String> statusNamesToCSSClassMap) {
		this.statusNamesToCSSClassMap = statusNamesToCSSClassMap;
	}

	public Map<String, String> getStatusNamesToCSSClassMap() {
		return statusNamesToCSSClassMap;
	}

	public Map<String, String> getStatusCssClassToColorMap() {
		return statusCssClassToColorMap;
	}

	public void setStatusCssClassToColorMap(Map<String, String> statusCssClassToColorMap) {
		this.statusCssClassToColorMap = statusCssClassToColorMap;
	}

	public String getDefaultBackgroundColor() {
		return defaultBackgroundColor;
	}

	public void setDefaultBackgroundColor(String defaultBackgroundColor) {
		this.defaultBackgroundColor = defaultBackgroundColor;
	}

	public String getDefaultForegroundColor() {
		return defaultForegroundColor;
	}

	public void setDefaultForegroundColor(String defaultForegroundColor) {
		this.defaultForegroundColor = defaultForegroundColor;
	}

	public Map<String, String> getPaletteColors() {
		return paletteColors;
	}

	/**
	 * Copies the entries into a new insertion-ordered map, lowercasing both colours, so later
	 * lookups with a lowercased background match regardless of the configured case. A null key or
	 * value in the input would fail on toLowerCase.
	 */
	public void setPaletteColors(Map<String, String> newPaletteColors) {
		rotatedPaletteColors = null;
		paletteColors = new LinkedHashMap<>(newPaletteColors.size());
		for (Map.Entry<String, String> entry : newPaletteColors.entrySet()) {
			String backgroundColor = entry.getKey();
			String color = entry.getValue();
			paletteColors.put(backgroundColor.toLowerCase(), color.toLowerCase());
		}
	}

	/**
	 * Returns the first entry, in map iteration order, whose key equals the name ignoring case. A
	 * null or empty name and an unmatched name both give the empty string.
	 */
	public String getCSSClassforStatusName(String statusName) {
		if (StringUtils.isEmpty(statusName)) {
			return "";
		}
		for (Map.Entry<String, String> entry : statusNamesToCSSClassMap.entrySet()) {
			String key = entry.getKey();
			if (statusName.equalsIgnoreCase(key)) {
				return entry.getValue();
			}
		}
		return "";
	}

	/**
	 * Plain holder for one status's CSS class, background and foreground colours; the fields are
	 * public and filled in directly by getStyle.
	 */
	public static class Style {
		public String cssClass;
		public String backgroundColor;
		public String color;

		public final String getCssClass() {
			return cssClass;
		}

		public final String getBackgroundColor() {
			return backgroundColor;
		}

		public final String getColor() {
			return color;
		}

		@Override
		public String toString() {
			return "Style[cssClass='" + cssClass + "'" +
				", backgroundColor='" + backgroundColor + "'" +
				", color='" + color + "']";
		}

		/**
		 * The style attribute is emitted only when a background is set, and the foreground only
		 * together with a background. Colours and non-blank status text are HTML-escaped, while
		 * the CSS class is appended as given.
		 */
		public String renderHtml(String status) {
			StringBuilder buf = new StringBuilder(64);
			buf.append("<span class=\"issueStatus ").append(cssClass).append("\"");
			if (backgroundColor != null) {
				buf.append(" style=\"background: ").append(StringEscapeUtils.escapeHtml(backgroundColor)).append(";");
				if (color != null) {
					buf.append(" color: ").append(StringEscapeUtils.escapeHtml(color)).append(";");
				}
				buf.append("\" ");
			}
			buf.append(">");
			if (StringUtils.isNotBlank(status)) {
				buf.append(StringEscapeUtils.escapeHtml(status));
			}
			buf.append("</span>");
			return buf.toString();
		}
	}

	public Style getStyleForStatus(NamedDto state, boolean computeColors) {
		return getStyle(state, computeColors);
	}

	/**
	 * Status options carry their own resolved and closed flags; any other NamedDto is treated as
	 * neither resolved nor closed.
	 */
	public Style getStyle(NamedDto state, boolean computeColors) {
		boolean resolved = false;
		boolean closed = false;

		if (state instanceof TrackerChoiceOptionDto) {
			TrackerChoiceOptionDto option = (TrackerChoiceOptionDto) state;
			if (TrackerItemDto.Flag.Resolved.check(option.getFlags())) {
				resolved = true;
			}
			if (TrackerItemDto.Flag.Closed.check(option.getFlags())) {
				closed = true;
			}
		}

		return getStyle(state, resolved, closed, computeColors);
	}

	/**
	 * For a whole item, the resolved and closed flags come from the item itself rather than from
	 * its status option.
	 */
	public Style getStyle(TrackerItemDto issue, boolean computeColors) {
		return getStyle(issue.getStatus(), issue.isResolved(), issue.isClosed(), computeColors);
	}

	/**
	 * Precedence for the class: closed is checked after resolved, so an item that is both gets the
	 * closed class. The status-name lookup applies only while no class has been set.
	 */
	protected Style getStyle(NamedDto state, boolean resolved, boolean closed, boolean computeColors) {
		Style style = new Style();

		String statusNameForCssClass = StringUtils.defaultString(state != null ? state.getName() : null);

		if (resolved) {
			style.cssClass = StringUtils.trimToEmpty(statusMeaningCssClassToColorMap.get("resolved"));
		}

		if (closed) {
			style.cssClass = StringUtils.trimToEmpty(statusMeaningCssClassToColorMap.get("closed"));
		}

		if (style.cssClass == null) {
			style.cssClass = StringUtils.trimToEmpty(getCSSClassforStatusName(statusNameForCssClass));
		}

		boolean computeFontColor = true;
		// An explicit style on a status option becomes the background; trimToNull turns a blank
		// style into no background, so the fallbacks below can apply.
		if (state instanceof TrackerStatusOptionDto) {
			style.backgroundColor = StringUtils.trimToNull(((TrackerStatusOptionDto) state).getStyle());
		}
		// With computeColors, a missing background is taken from the CSS class colour map and then
		// from the default background. Without it, a status with no explicit style keeps a null
		// background.
		if (computeColors) {
			if (style.backgroundColor == null && style.cssClass != null) {
				style.backgroundColor = getStatusCssClassToColorMap().get(style.cssClass);
				computeFontColor = false;
			}
			if (style.backgroundColor == null) {
				style.backgroundColor = getDefaultBackgroundColor();
			}
		}
		// The foreground is looked up in the palette by the lowercased background. For example,
		// background #ABC finds the palette entry under #abc; with no entry, or no background, the
		// default foreground is used.
		if (computeColors || computeFontColor) {
			if (style.backgroundColor != null) {
				style.color = getPaletteColors().get(style.backgroundColor.toLowerCase());
			}
			if (style.color == null) {
				style.color = getDefaultForegroundColor();
			}
		}

		return style;
	}

	public String getPaletteJson() {
		return getPaletteJson(false);
	}

	/**
	 * The palette is copied first, so removing reserved colours touches neither the configured
	 * palette nor the rotated cache. Reserved colours are removed by exact key, and palette keys
	 * are lowercase, so a reserved entry matches only when written in lowercase.
	 */
	public String getPaletteJson(boolean removeReservedColors) {
		Map<String, String> paletteMap = rotatePaletteColorsForColorPicker ? getRotatedPaletteColors() : this.paletteColors;
		Map<String, String> result = new LinkedHashMap<>(paletteMap);
		if (removeReservedColors && CollectionUtils.isNotEmpty(reservedColors)) {
			for (String colorCode : reservedColors) {
				result.remove(colorCode);
			}
		}
		ObjectMapper jsonMapper = new ObjectMapper();
		try {
			return jsonMapper.writeValueAsString(result);
		} catch (Exception ex) {
			// Serialization failures are rethrown unchecked, so callers need no checked-exception
			// handling.
			throw new CodebeamerRuntimeException(ex);
		}
	}

	/**
	 * Lays the palette out in grids six columns wide and four rows high, filling each column top
	 * to bottom, then reads the grid row by row. With eight colours c0 to c7, positions 0,6,12,18
	 * get c0 to c3 and positions 1,7,13,19 get c4 to c7. The result order is then
	 * c0,c4,c1,c5,c2,c6,c3,c7.
	 */
	private Map<String, String> getRotatedPaletteColors() {
		if (rotatedPaletteColors != null) {
			return rotatedPaletteColors;
		}
		final int GRID_SIZE_X = 6;
		final int GRID_SIZE_Y = 4;
		// The array has 6 extra slots for the blank row. With more than 24 colors, further grids
		// follow the first one.
		int gridCount = (paletteColors.size() + GRID_SIZE_X*GRID_SIZE_Y - 1) / (GRID_SIZE_X*GRID_SIZE_Y);
		String[] rotatedColors = new String[gridCount*GRID_SIZE_X*GRID_SIZE_Y+6];  // color grid contains 1 blank row


		int x=0, y= 0;
		// sort palette according to columns/rows, instead of rows/columns
		for (String color : paletteColors.keySet()) {
			// x/6 selects the grid, each grid taking 24 slots, then y*6 picks the row and x%6 the
			// column. For example, the 25th colour has x=6 and y=0, so it lands at position 24,
			// the first slot of the second grid.
			int newpos = (x / GRID_SIZE_X) * GRID_SIZE_X * GRID_SIZE_Y + y*GRID_SIZE_X + x % GRID_SIZE_X;
			rotatedColors[newpos] = color;
			if (++y >= GRID_SIZE_Y) {
				y = 0;
				x++;
			}
		}

		// Empty slots are skipped, and each key keeps its palette value, so the result holds the
		// same entries in the new order.
		rotatedPaletteColors = new LinkedHashMap<>();
		for (String color : rotatedColors) {
			if (color != null) {
				String value = paletteColors.get(color);
				if (value != null) {
					rotatedPaletteColors.put(color, value);
				}
			}
		}

		return rotatedPaletteColors;
	}

	public void setRotatePaletteColorsForColorPicker(boolean rotatePaletteColorsForColorPicker) {
		this.rotatePaletteColorsForColorPicker = rotatePaletteColorsForColorPicker;
	}

	public boolean isRotatePaletteColorsForColorPicker() {
		return rotatePaletteColorsForColorPicker;
	}

	public List<String> getReservedColors() {
		return reservedColors;
	}

	public void setReservedColors(List<String> reservedColors) {
		this.reservedColors = reservedColors;
	}
}
