/*
 * Contract for turning a map of tracker items keyed by ReleaseId into another such map;
 * implementations may throw.
 */
package com.oblavel.codebeamer.ajax.tree.trackertree;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;

import java.util.Map;

public interface TreeParagraphFilter {
    Map<ReleaseId, TrackerItemDto> apply(final Map<ReleaseId, TrackerItemDto> source) throws Exception;

}
