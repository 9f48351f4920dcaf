/*
 * Pairs an artifact with its binary content as a Map.Entry whose key is the artifact and whose
 * value is the content. The inherited id is taken from the artifact when the object is built, and
 * setArtifact keeps it in step afterwards. setValue and setContent both replace the content, and
 * only setValue returns the old content.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.util.Map;

public class ArtifactPlusContent extends IdentifiableDto implements Map.Entry<ArtifactDto, BinaryStreamDto> {

    private ArtifactDto artifact;

    private BinaryStreamDto content;

    public ArtifactPlusContent(ArtifactDto artifact, BinaryStreamDto content) {
        super(artifact);
        this.artifact = artifact;
        this.content = content;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArtifactDto getKey() {
        return artifact;
    }

    public ArtifactDto getArtifact() {
        return artifact;
    }

    public void setArtifact(ArtifactDto artifact) {
        // Updates the inherited id before the field so that the id matches the new artifact;
        // passing a null artifact clears the id as well.
        setId(artifact != null ? artifact.getId() : null);
        this.artifact = artifact;
    }

    public BinaryStreamDto getContent() {
        return content;
    }

    public void setContent(BinaryStreamDto content) {
        this.content = content;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BinaryStreamDto getValue() {
        return content;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BinaryStreamDto setValue(BinaryStreamDto value) {
        // The previous content is returned, as the Map.Entry.setValue contract requires.
        BinaryStreamDto oldValue = content;
        this.content = value;

        return oldValue;
    }

    @Override
    public String toString() {
        return "ArtifactPlusContent[artifact=" + artifact + ", blob=" + content + "]";
    }

}
