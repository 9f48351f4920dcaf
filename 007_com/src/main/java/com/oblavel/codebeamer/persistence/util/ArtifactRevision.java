package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Subclass of a regular reference. It can be used for referencing objects
 * of the same type in different revisions, by either naming a distinct version
 * or a baseline tag.
 *
 */
public class ArtifactRevision<T extends ArtifactDto> extends VersionReferenceDto<T> implements ProjectAwareDto {

    /**
     * Constant Id type reference.
     */
    public static final Integer TYPE_ID = Integer.valueOf(5);

    /**
     * Optional baseline; if set, the revision is bound to the baseline;
     * otherwise the reference's <code>version</code> is its revision number.
     */
    private transient Baseline baseline;

    /**
     * Constructor.
     */
    public ArtifactRevision() {
        super(TYPE_ID, null, null);
    }

    /**
     * Constructor.
     * @param id artifact artifactId
     * @param revision optional revision info; <code>null</code> zero means latest version.
     * @param baseline optional baseline info
     */
    public ArtifactRevision(Integer id, Integer revision, Baseline baseline) {
        super(TYPE_ID, id, revision);
        this.baseline = baseline;
    }

    /**
     * Constructor.
     * @param artifact artifact object
     * @param revision optional revision info; <code>null</code> zero means latest version.
     * @param baseline optional baseline info
     */
    public ArtifactRevision(T artifact, Integer revision, Baseline baseline) {
        super(artifact, revision);
        this.baseline = baseline;
    }

    /**
     * Constructor.
     * @param info
     */
    public ArtifactRevision(ArtifactRevision<? extends T> info) {
        super(info);
        if(info != null) {
            this.baseline = info.getBaseline();
        }
    }

    /**
     * Get the functional baseline; can be <code>null</code>, in that case
     * the same information may be coded into the version info.
     * @return functional baseline; can be <code>null</code>
     */
    public Baseline getBaseline() {
        return baseline;
    }

    /**
     * Set the functional baseline; can be <code>null</code>, in that case
     * the same information may be coded into the version info.
     * @param baseline functional baseline; can be <code>null</code>
     */
    public void setBaseline(Baseline baseline) {
        this.baseline = baseline;
    }

    /**
     * Return the project of {@link ReferenceDto#getDto() referred DTO}.
     */
    @Override
    public ProjectDto getProject() {
        T artifact = getDto();
        return artifact != null ? artifact.getProject() : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == this) {
            return true;
        } else if(obj instanceof ArtifactRevision<?>) {
            ArtifactRevision<?> other = (ArtifactRevision<?>) obj;
            // Two revisions are equal only when the base reference matches and both baselines are
            // null or equal.
            return super.equals(other) &&
                ((baseline == other.getBaseline()) || (baseline != null && baseline.equals(other.getBaseline())));
        } else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // A null baseline mixes in the fixed 13, so references that differ only by having no
        // baseline still hash consistently with equals.
        return super.hashCode() ^ (baseline != null ? baseline.hashCode() : 13);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getInterwikiLink() {
        // A baseline takes the place of the version number in the link.
        return baseline != null ?
            getInterwikiLinkVersioned(baseline.getId()) : super.getInterwikiLink();
    }

    /**
     * @return the interwiki link of the artifact itself, without version or baseline
     */
    public String getInterwikiLinkWithoutVersion() {
        return getDto() != null ? getDto().getInterwikiLink() : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUrlLink() {
        return baseline != null ? getUrlLinkBaselined(baseline.getId()) : super.getUrlLink();
    }

    public String getPropertiesLink() {
        return getUrlLink(null, getDto() instanceof WikiPageDto ? 
                "/proj/wiki/displayWikiPageProperties.spr?doc_id="
                : "/proj/doc/details.do?doc_id=");
    }

    public String getSimplePropertiesLink() {
        StringBuilder builder = new StringBuilder(getDto() instanceof WikiPageDto ?
                "/proj/wiki/displayWikiPageProperties.spr?doc_id=" : "/proj/doc/details.do?doc_id=");

        builder.append(getId());

        return builder.toString();
    }

    public String getNodeId(){
        String nodeId = null;

        if(getId() != null) {
            ArtifactDto dto = getDto();
            final StringBuilder builder = new StringBuilder(24);
            if (baseline != null) {
                // With a baseline, the node id is the baseline root id, a slash, then the artifact
                // id.
                builder.append(baseline.getRoot().getId()).append("/").append(getId());
            } else if (dto != null && dto.isA(12)){
                builder.append(getId()).append("/");
                if (dto.getGenericReferenceId() != null) {
                    builder.append(dto.getGenericReferenceId());
                }
            } else {
                builder.append(getId());
            }

            nodeId = builder.toString();
        }

        return nodeId;
    }

    /**
     * Returns null when baseUrl is null; otherwise it is the context path, baseUrl and id, then
     * the revision or version query, then each non-null param appended unchanged.
     */
    public String getUrlLink(String contextPath, String baseUrl, String... params) {
        String link = null;

        if(baseUrl != null) {
            StringBuilder urlBuilder = new StringBuilder((contextPath != null ? contextPath.length() : 0) + baseUrl.length() + 36);

            if(contextPath != null) {
                urlBuilder.append(contextPath);
            }

            if(baseUrl != null) {
                urlBuilder.append(baseUrl).append(getId());
            }

            // The separator is "&" when baseUrl already carries a query string; params get no
            // separator added.
            String urlSeparator = (baseUrl.indexOf('?') == -1 ? "?" : "&");

            // The baseline revision wins over the version; a version of zero or below is treated
            // as latest and left out.
            if(baseline != null && baseline.getId() != null) {
                urlBuilder.append(urlSeparator);
                urlBuilder.append("revision=").append(baseline.getId());
            } else if(getVersion() != null && getVersion() > 0) {
                urlBuilder.append(urlSeparator);
                urlBuilder.append("version=").append(getVersion());
            }

            if(params != null) {
                for(String param : params) {
                    if(param != null) {
                        urlBuilder.append(param);
                    }
                }
            }

            link = urlBuilder.toString();
        }

        return link;
    }

    /**
     * Wrap a collection of {@link ArtifactDto} instances into {@link ArtifactRevision} instances.
     * @param artifacts collection of {@link ArtifactDto} instances to wrap; can be <code>null</code>/empty
     * @return the wrapped collection - or an empty collection if the source is <code>null</code>/empty so the result is never <code>null</code>
     */
    public static <T extends ArtifactDto> List<ArtifactRevision<T>> wrap(Collection<T> artifacts) {
        // The empty list is immutable, so callers must not add to a result built from null or
        // empty input.
        List<ArtifactRevision<T>> result = Collections.<ArtifactRevision<T>> emptyList();

        if ((artifacts != null) && (artifacts.size() > 0)) {
            result = new ArrayList<ArtifactRevision<T>>(artifacts.size());

            for (T artifact : artifacts) {
                result.add(new ArtifactRevision<T>(artifact, null, null));
            }
        }

        return result;
    }

    /**
     * Unwrap the content of {@link ArtifactRevision} instances.
     * @param references collection of {@link ArtifactRevision} instances to unwrap; can be <code>null</code>/empty
     * @return the content of the unwrapped references - or an empty collection if the source is <code>null</code>/empty so the result is never <code>null</code>
     */
    public static <T extends ArtifactDto> List<T> unwrap(Collection<? extends ReferenceDto<T>> references) {
        List<T> result = Collections.emptyList();

        if ((references != null) && (references.size() > 0)) {
            result = new ArrayList<T>(references.size());

            for (ReferenceDto<T> reference : references) {
                // References with no DTO are dropped, so the result can be shorter than the input.
                T dto = reference.getDto();

                if (dto != null) {
                    result.add(dto);
                }
            }
        }

        return result;
    }

    /**
     * Return the identity information behind the wrapped artifact reduced
     * into an {@link VersionReferenceDto itemRevision} object.
     * @return identity information behind the wrapped artifact; never <code>null</code>
     */
    public VersionReferenceDto<T> getVersionReference() {
        VersionReferenceDto<T> ref = new VersionReferenceDto<T>(this);
        if (baseline != null) {
            // With a baseline, the baseline id is stored as the version of the copy.
            ref.setVersion(baseline.getId());
        }
        return ref;
    }

}
