package com.oblavel.codebeamer.excelimport.service;

import java.util.Collection;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.CollectionUtils;

public class ClientAnchorDataUtils {
	private static final Logger logger = LogManager.getLogger();

	/** Remap col1, col2 of the image-anchors (if the column indices not correspond to the columns to be loaded). */
	public static void remapImageColumnsToLoadedData (Collection<? extends ClientAnchorData> anchors, Collection<Integer> columnsLoaded) {
		if (anchors == null || CollectionUtils.isEmpty(anchors))
			return;

		// Sorted set allows ceiling and floor lookups and fixes the order data columns are
		// numbered in.
		TreeSet<Integer> columnsLoadedSorted = new TreeSet<>(columnsLoaded); 
		logger.debug("Remapping columns loaded {} in image-anchors: {}", columnsLoadedSorted, anchors);

		// if loaded columns numbers are remapped, we will probably need to remap the X-coordinates of the images (col1, col2)
		final Map<Integer, Integer> columnInExcelToColumnInData = columnsLoadedSorted.stream().collect(Collectors.toMap(col -> col
																												, new Function<Integer, Integer>() {
																													int columnIndexInData = 0;
																													@Override
																													public Integer apply(Integer columnInExcel) {
																														return columnIndexInData++;
																													}
																												}));
		logger.debug("Excel column->data-column mapping is: {}", columnInExcelToColumnInData);

		anchors.removeIf(anchor -> {
			final Integer col1 = (int)anchor.getCol1();
			final Integer col2 = (int)anchor.getCol2();

			// select, note: one image might span multiple columns
			final Integer start = columnsLoadedSorted.ceiling(col1);
			final Integer end = columnsLoadedSorted.floor(col2);
			// An image lying entirely between loaded columns still gets both ends (start after
			// end), so it is removed as well.
			final boolean remove = start == null || end == null || start > end;
			if (remove) {
				logger.debug("Removing image-anchor as it is not on the columns to be loaded, anchor: {}, columns:{}", anchor, columnsLoadedSorted);

			} else {
				Function<Integer, Integer> remap = col -> {
					Integer newCol = columnInExcelToColumnInData.get(col);
					logger.debug("Remapping image column from {} to {}", col, newCol);
					// Unreachable in practice because start and end come from the same set as the
					// map keys; the original column is kept as a fallback.
					if (newCol ==  null) {
						logger.warn("Algorithm error? can not remap column " + col + " in columns " + columnsLoadedSorted);
						newCol = col;
					}
					return newCol;
				};
				anchor.setCol1(remap.apply(start));
				anchor.setCol2(remap.apply(end));
			}
			return remove;
		});
	}

}
