package com.oblavel.codebeamer.controller.importexport;

import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

/**
 * Gets links and endpoint of links (version pinned or not)
 */
public abstract class LinkProvider {

    /**
     * Check if requested version should be versioned or not
     */
    protected abstract boolean isLinksVersioned();

    /**
     * Check if links are versioned and the revision is set to some specific revision (number). If links are versioned and the revision points to TIP returns null (to generate non-version pinned-links).
     */
    protected abstract Integer getRevision();

    /**
     * Gets a link to workitems. The link type (pinned to a specific version or not) is determined by the method {@link #isLinksVersioned()}
     */
    public VersionReferenceDto getRef(ReferableDto entity) {
        // A version already carried by a version reference is kept unless one of the rules below
        // overrides it.
        Integer version = null;
        if (entity instanceof VersionReferenceDto) {
            version = ((VersionReferenceDto) entity).getVersion();
        }
        VersionReferenceDto ref = new VersionReferenceDto(entity, null);
        // Unversioned links always drop the version; versioned links take the exported revision
        // when there is one, otherwise keep the entity's own version.
        if (!isLinksVersioned()) {
            // Links are not versioned: always point to TIP
            version = null;
        } else {
            // By default set the link's version to the exported revision if it is not Head or baseline.
            Integer rev = getRevision();
            if (rev != null) {
                version = rev;
            }
        }
        ref.setVersion(version);
        return ref;
    }

    public String getUrlLink(ReferableDto entity) {
        // Null entities give a null link rather than an exception.
        if (entity == null) {
            return null;
        }
        return getRef(entity).getUrlLink();
    }

    public String getInterwikiLink(ReferableDto entity) {
        if (entity == null) {
            return null;
        }
        return getRef(entity).getInterwikiLink();
    }
}
