package com.oblavel.codebeamer.persistence.dto.base;

/**
 * A referable DTO that exists in several versions (revisions).
 */
public interface VersionedReferableDto extends ReferableDto {

    /**
     * The version that stands for the current (head) revision: no explicit version.
     */
    Integer HEAD_VERSION = null;

    /**
     * Null means the head version, as HEAD_VERSION.
     */
    Integer getVersion();

    String getUrlLinkBaselined(Integer version);

    String getUrlLinkVersioned();

    String getInterwikiLinkVersioned(Integer version);
}
