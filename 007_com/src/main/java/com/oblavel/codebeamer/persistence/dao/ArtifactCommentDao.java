/*
 * Declares a deprecated DAO contract that only narrows ReferableDao to ArtifactDto.
 */
package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;

@Deprecated
public interface ArtifactCommentDao extends ReferableDao<ArtifactDto> {
}
