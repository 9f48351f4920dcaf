/*
 * Two artifact kinds, each carrying a fixed readable label returned by getDisplayName.
 */
package com.oblavel.codebeamer.wiki.plugins.command.enums;

public enum ArtifactType {

    DOCUMENT("Document"), WIKIPAGE("Wiki Page");

    private String displayName;

    ArtifactType(String displayName) {
	this.displayName = displayName;
    }

    public String getDisplayName() {
	return displayName;
    }

}
