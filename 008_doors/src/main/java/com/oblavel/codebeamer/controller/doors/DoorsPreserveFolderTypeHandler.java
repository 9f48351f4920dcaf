/*
 * Creates, per DOORS import into a tracker, an extension that turns imported items of DOORS type 2
 * into folders by giving them the tracker's folder type as their only category and setting the
 * Folder flag. The folder type is looked up once per import, and the create, update and delete
 * callbacks all apply the same marking.
 */
package com.oblavel.codebeamer.controller.doors;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.reqif.DoorsTableManager;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;

import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Sets the folder type defined in the tracker.
 *
 */
@Component("doorsPreserveFolderTypeHandler")
public class DoorsPreserveFolderTypeHandler implements DoorsImportExtensionFactory {

	public static final Logger logger = LogManager.getLogger(DoorsPreserveFolderTypeHandler.class);

	@Autowired
	private TrackerManager trackerManager;


	@Override
	public DoorsImportExtension createDoorsImportExtension(DoorsImportController.ImportContext doorsImport, JsonNode content) {
		// get the folder type of the tracker
		TrackerChoiceOptionDto folderType = trackerManager.getForderType(doorsImport.getUser(), doorsImport.getTracker());

		// An option with no id counts as missing, the same as a null result.
		if (folderType != null && folderType.getId() != null) {
			// One immutable list is built per import and shared by every item the extension marks.
			final List<TrackerChoiceOptionDto> folderCategory = Collections.singletonList(folderType);

			logger.info("Instrumenting DOORS Import into " + doorsImport.getTracker() + " with folder type " + folderType);

			return new DoorsImportExtension() {

				@Override
				public boolean onCreate(JsonNode object, TrackerItemDto item) {
					return markFolder(item, null);
				}

				@Override
				public boolean onUpdate(JsonNode object, TrackerItemDto item, TrackerItemDto orig) {
					return markFolder(item, orig);
				}

				@Override
				public boolean onDelete(JsonNode object, TrackerItemDto item, TrackerItemDto orig) {
					return markFolder(item, orig);
				}

				protected boolean markFolder(TrackerItemDto item, TrackerItemDto orig) {
					int doorsType = DoorsTableManager.getDoorsType(item);

					// Items of any other DOORS type pass through unchanged.
					if (doorsType == 2) {
						item.setCategories(folderCategory);
						TrackerItemFlagHandler.setFlag(item, TrackerItemDto.Flag.Folder);
					}

					// The result is true whether or not the item was marked.
					return true;
				}

			};
		} else {
			logger.warn("Cannot instrument DOORS Import into " + doorsImport.getTracker() + ", because no Folder Type defined");
			// Returns null instead of an extension when the tracker has no usable folder type.
			return null;
		}
	}

}
