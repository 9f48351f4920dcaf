/*
 * Registers, as a Spring component, an artifact list context menu builder that uses new-skin
 * images for the properties and delete icons. It does this by installing its nested icon provider.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import org.springframework.stereotype.Component;

@Component
public class NewSkinArtifactListContextActionMenuBuilder extends ArtifactListContextActionMenuBuilder {
	public NewSkinArtifactListContextActionMenuBuilder() {
		// The provider is installed in the constructor, so every instance uses the new-skin icons.
		setArtifactIconProvider(new NewSkinArtifactIconProvider());
	}

	public static class NewSkinArtifactIconProvider extends ArtifactIconProvider {
		public String getPropertiesIconName() {
			return "/images/newskin/action/properties-s.png";
		}

		@Override
		public String getDeleteIconName() {
			return "/images/newskin/action/delete-s.png";
		}
	}
}
