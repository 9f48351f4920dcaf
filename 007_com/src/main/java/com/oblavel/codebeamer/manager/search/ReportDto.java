/*
 * Typed wrapper that marks an ArtifactDto as a report, built through the parent constructor.
 */
package com.oblavel.codebeamer.manager.search;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;

public class ReportDto extends ArtifactDto {

    public ReportDto(ArtifactDto report) {
        super(report);
    }

}
