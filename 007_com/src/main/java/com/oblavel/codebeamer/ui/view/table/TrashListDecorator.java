package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;

public class TrashListDecorator extends DocumentListDecorator {
	@Override
	public String getPath() {
		ArtifactDto item = this.getCurrentItem();
		if (item != null && item.getName() != null) {
			// display the full path for these artifact types, only the name otherwise
			switch (item.getTypeId()) {
				case 1:
				case 6:
				case 7:
				case 8:
					// A leading "/" is prepended to the path from artifactManager.
					return "/" + artifactManager.getPath(item);
				default:
					return item.getName();
			}
		}
		// Null items and items without a name give emptyString(), whatever their type.
		return emptyString();
	}
}
