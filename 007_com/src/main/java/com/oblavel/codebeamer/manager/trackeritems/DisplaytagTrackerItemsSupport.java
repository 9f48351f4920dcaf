/*
 * Derives table layout data from a list of tracker layout labels that may contain null entries.
 * getTreeTableIndicatorColumnIndex picks the column of label id 3, else label id 0, else the first
 * column, and shifts it by one when label id 7 comes before it. getPercentagesOfColumns either
 * splits 100 evenly across the non-null columns, giving ids 3 and 80 triple width, or rescales the
 * widths saved on the user's report through calculatePercentagesOfColumns.
 */
package com.oblavel.codebeamer.manager.trackeritems;

import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DisplaytagTrackerItemsSupport {

	/**
	 * Returns the index of the column which should have the tree indicator (the little triangle
	 * controlling the collapse and expand states).
	 */
	public static int getTreeTableIndicatorColumnIndex(List<TrackerLayoutLabelDto> layoutList) {
		// A null or empty layout gives column 0 without any scan.
		if (layoutList != null && !layoutList.isEmpty()) {
			int childrenIndicatorColumnIndex = getChildrenIndicatorColumnIndex(layoutList);

			// For example, label 3 at index 2 and label 7 at index 0 give 2 + 1 = 3.
			return childrenIndicatorColumnIndex + getColumnIndexOffset(layoutList, childrenIndicatorColumnIndex);
		}

		return 0;
	}

	private static int getChildrenIndicatorColumnIndex(List<TrackerLayoutLabelDto> layoutList) {
		Integer nameFieldIndex = getFieldIndexInLayoutList(layoutList, 3);
		if (nameFieldIndex != null) {

			return nameFieldIndex;
		}
		Integer idFieldIndex = getFieldIndexInLayoutList(layoutList, 0);
		if (idFieldIndex != null) {
			return idFieldIndex;
		}

		//fall back to the first column
		return 0;
	}

	@SuppressWarnings("ConstantConditions")
	private static int getColumnIndexOffset(List<TrackerLayoutLabelDto> layoutList, int childrenColumnIndex) {
		Integer statusFieldIndex = getFieldIndexInLayoutList(layoutList, 7);
		if (statusFieldIndex != null && statusFieldIndex < childrenColumnIndex ) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Null entries still count as positions, so the result is the index in layoutList itself.
	 * Returns null when no entry has the label id, and an entry with a null id never matches.
	 */
	public static Integer getFieldIndexInLayoutList(List<TrackerLayoutLabelDto> layoutList, int labelId) {
		int index = 0;

		for (TrackerLayoutLabelDto field : layoutList) {
			if (field != null && Integer.valueOf(labelId).equals(field.getId())) {
				return index;
			}

			index++;
		}

		return null;
	}

	public static List<Float> getPercentagesOfColumns(UserDto user, Integer reportId, List<TrackerLayoutLabelDto> layoutList, boolean isDocumentExtendedView) {
		Map<Integer, Double> fieldWidths = null;
		// Saved widths are looked up only when both user and report id are given. A missing report
		// leaves fieldWidths null, so the default split is used.
		if (user != null && reportId != null) {
			CbQLDto report = CbQLManager.getInstance().findById(user, reportId);
			fieldWidths = report != null ? report.getFieldWidths() : null;
		}
		int nullCount = 0;
		for (TrackerLayoutLabelDto field : layoutList) {
			if (field == null) {
				++nullCount;
			}
		}
		// layoutList must be non-null. The + 2 reserves two extra shares so that one triple-width
		// column still fits: three columns, one of id 3, give 20, 20 and 60.
		int size = layoutList.size() - nullCount;
		float defaultPercentage = (100f / (size + 2));
		List<Float> result = new ArrayList<Float>();

		if (fieldWidths != null && !fieldWidths.isEmpty()) {
			return calculatePercentagesOfColumns(fieldWidths, layoutList, isDocumentExtendedView);
		} else {
			for (TrackerLayoutLabelDto field : layoutList) {
				if (field != null) {
					if (!field.getId().equals(3)
							&& !field.getId().equals(80)) {
						result.add(defaultPercentage);
					}else {
						//3 times wider column for these fields
						result.add(defaultPercentage * 3);
					}
				}
			}
		}
		return result;
	}

	private static List<Float> calculatePercentagesOfColumns(Map<Integer, Double> fieldWidths, List<TrackerLayoutLabelDto> layoutList, boolean isDocumentExtendedView) {
		// The map is keyed by field id, so duplicate ids collapse into one entry and the result
		// can be shorter than the number of non-null columns. Insertion order keeps the column
		// order.
		LinkedHashMap<Integer, Double> existingFieldWidths = new LinkedHashMap<Integer, Double>();
		for (TrackerLayoutLabelDto field : layoutList) {
			if (field == null) {
				continue;
			}
			Integer fieldId = field.getId();

			// in the document extended view the widths of fields 3 and 80 are swapped
			if (isDocumentExtendedView && fieldId.equals(80)) {
				fieldId = 3;
			} else if (isDocumentExtendedView && fieldId.equals(3)) {
				fieldId = 80;
			}
			existingFieldWidths.put(fieldId, fieldWidths.get(fieldId));
		}
		
		int numberOfMissingWidths = 0;
		for (Map.Entry<Integer, Double> entry : existingFieldWidths.entrySet()) {
			if (entry.getValue() == null) {
				++numberOfMissingWidths;
			}
		}

		double allWidths = 0.0;
		for (Map.Entry<Integer, Double> entry : existingFieldWidths.entrySet()) {
			if (entry.getValue() != null) {
				allWidths += entry.getValue();
			}
		}

		// For example, one width of 30 and one missing width over two columns: the share is 50,
		// the total is 80 and the factor is 1.25, giving 37.5 and 62.5.
		if (numberOfMissingWidths > 0) {
			// give the missing columns an equal share, then scale all to 100
			double missingPercentage = 100.0 / existingFieldWidths.size();
			double allWidthsWithMissing = allWidths + numberOfMissingWidths * missingPercentage;

			double toMultiple = 100.0 / allWidthsWithMissing;
			for (Map.Entry<Integer, Double> entry : existingFieldWidths.entrySet()) {
				existingFieldWidths.put(entry.getKey(),
						entry.getValue() == null ? (missingPercentage * toMultiple) : (entry.getValue() * toMultiple));
			}
		} else {
			// pad each column equally
			double missing = 100.0 - allWidths;
			// This is skipped when the widths sum to zero or less, including an empty map, so
			// there is no division by zero. Otherwise 60 over three columns adds 13.33 to each,
			// and a sum over 100 shrinks each column.
			if (missing < 100.0) {
				double toAdd = missing / existingFieldWidths.size();
				for (Map.Entry<Integer, Double> entry : existingFieldWidths.entrySet()) {
					existingFieldWidths.put(entry.getKey(), entry.getValue() + toAdd);
				}
			}
		}
		
		List<Float> result = new ArrayList<Float>();
		for (Map.Entry<Integer, Double> entry : existingFieldWidths.entrySet()) {
			result.add(Float.valueOf(entry.getValue().toString()));
		}
		return result;
	}

}
