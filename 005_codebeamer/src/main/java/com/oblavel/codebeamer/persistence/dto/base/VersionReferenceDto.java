package com.oblavel.codebeamer.persistence.dto.base;

/**
 * A reference to a specific version of a referable object; a null version means the head.
 */
public class VersionReferenceDto<T extends ReferableDto> extends ReferenceDto<T> implements VersionedReferableDto {

    /**
     * Null stands for the head, as HEAD_VERSION.
     */
    private Integer version;

    public VersionReferenceDto() {
    }

    public VersionReferenceDto(Integer typeId, Integer id, Integer version) {
        super(typeId, id);
        this.version = version;
    }

    public VersionReferenceDto(Class<? extends NamedDto> type, Integer id, Integer version) {
        super(type, id);
        this.version = version;
    }

    /**
     * The version is taken from the object, if it is versioned.
     */
    public VersionReferenceDto(T dto) {
        super(dto);
    }

    @SuppressWarnings("unchecked")
    public VersionReferenceDto(ReferableDto dto, Integer version) {
        // The cast is unchecked. A dto that is not a T only fails later, with a
        // ClassCastException, where it is used as T.
        super((T) dto);
        this.version = version;
    }

    public VersionReferenceDto(ReferenceDto<? extends T> reference, Integer version) {
        super(reference);
        this.version = version;
    }

    public VersionReferenceDto(VersionReferenceDto<? extends T> reference) {
        super(reference);
        if (reference != null) {
            // The version is copied only from a non-null source; otherwise it stays null, which
            // means the head.
            this.version = reference.getVersion();
        }
    }

    /**
     * An argument that is already a version reference is returned as it is; another object is
     * wrapped with its own version.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ReferableDto> VersionReferenceDto<T> of(T dto) {
        // No copy is made of a version reference, so changing the result also changes the
        // argument.
        return dto != null ? (dto instanceof VersionReferenceDto ? (VersionReferenceDto<T>) dto : new VersionReferenceDto<T>(dto)) : null;
    }

    /**
     * A reference that is already a version reference is returned as it is; another one is copied
     * into a head version reference.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ReferableDto> VersionReferenceDto<T> cast(ReferenceDto<? extends T> reference) {
        return reference != null ? (reference instanceof VersionReferenceDto ? (VersionReferenceDto<T>) reference : new VersionReferenceDto<T>(reference, null)) : null;
    }

    @Override
    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    /**
     * Also takes over the version of a versioned object.
     */
    @Override
    public void setDto(T dto) {
        super.setDto(dto);
        // A non-versioned DTO, or null, resets the version to the head and drops any version set
        // before.
        this.version = (dto instanceof VersionedReferableDto) ? ((VersionedReferableDto) dto).getVersion() : null;
    }

    @Override
    public String getUrlLink() {
        // A set version leads to the baselined link; the head uses the plain link.
        return version != null ? getUrlLinkBaselined(version) : super.getUrlLink();
    }

    @Override
    public String getInterwikiLink() {
        return version != null ? getInterwikiLinkVersioned(version) : super.getInterwikiLink();
    }

    @Override
    public String getUrlLinkBaselined(Integer version) {
        T dto = getDto();
        // A non-versioned DTO has no baselined link, so the version is ignored and the plain link
        // is returned.
        return (dto instanceof VersionedReferableDto) ? ((VersionedReferableDto) dto).getUrlLinkBaselined(version) : super.getUrlLink();
    }

    @Override
    public String getUrlLinkVersioned() {
        return getUrlLinkBaselined(version);
    }

    @Override
    public String getInterwikiLinkVersioned(Integer version) {
        T dto = getDto();
        return (dto instanceof VersionedReferableDto) ? ((VersionedReferableDto) dto).getInterwikiLinkVersioned(version) : super.getInterwikiLink();
    }

    @Override
    public int compareTo(Object obj) {
        int result = super.compareTo(obj);
        if (result == 0 && obj instanceof VersionReferenceDto) {
            // When type and id are equal, the head (null version) sorts after any numbered
            // version.
            result = compareInteger(version, ((VersionReferenceDto<?>) obj).getVersion());
        }
        return result;
    }

    /**
     * Equal when type, id and version are equal; a plain reference only equals a head version
     * reference.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (super.equals(obj)) {
            Integer otherVersion = (obj instanceof VersionReferenceDto) ? ((VersionReferenceDto<?>) obj).getVersion() : null;
            return compareInteger(version, otherVersion) == 0;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The head adds 0, so a head reference hashes like the plain reference it equals.
        return super.hashCode() ^ (version != null ? version.hashCode() : 0);
    }

    /**
     * Renders as "type-id" for the head, else "type-id/version", for example "3-42/5".
     */
    @Override
    public String toString() {
        return version != null ? super.toString() + "/" + version : super.toString();
    }
}
