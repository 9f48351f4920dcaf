/*
 * Typed wrapper that marks an ArtifactDto as a baseline, built through the parent constructor.
 */
package com.oblavel.codebeamer.manager.search;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;

public class BaselineDto extends ArtifactDto {

    public BaselineDto(ArtifactDto baseline) {
        super(baseline);
    }

}
