/*
 * Represents a pointer to another referable object by a type id and an item id, and can also carry
 * the referenced object itself. The type id comes from GroupTypeClassUtils, either from a class
 * or, in setDto, from the object, while the item id lives in the inherited id field. Identity,
 * ordering and hashing use only the type id and the id. So a loaded reference and an unloaded
 * reference to the same item are equal and collapse into one in the sets built by setOf. The
 * descriptive getters delegate to the held object and give null until one is set.
 */
package com.oblavel.codebeamer.persistence.dto.base;

import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

public class ReferenceDto<T extends ReferableDto> extends NamedDto implements ReferableDto {

    private Integer typeId;

    /**
     * Held object; when null, only typeId and the id describe the target.
     */
    private T dto;

    public ReferenceDto() {
    }

    public ReferenceDto(Integer typeId, Integer itemId) {
        super(itemId);
        this.setTypeId(typeId);
    }

    public ReferenceDto(Integer typeId, Integer itemId, String name) {
        this(typeId, itemId);
        setName(name);
    }

    /**
     * Derives the type id from the class through GroupTypeClassUtils; no object is held, so the
     * reference starts unresolved.
     */
    public ReferenceDto(Class<? extends NamedDto> type, Integer itemId) {
        super(itemId);
        this.typeId = GroupTypeClassUtils.classToGroupType(type);
    }

    @SuppressWarnings("unchecked")
    public ReferenceDto(T dto) {
        // Goes through setDto so the type id and id follow the object; a null or non-identifiable
        // object leaves both null.
        this.setDto(dto);
    }

    @SuppressWarnings("unchecked")
    public ReferenceDto(ReferenceDto<? extends T> reference) {
        // The held object is shared with the source reference rather than copied, and a null
        // source leaves the type id and object null.
        super(reference);
        if (reference != null) {
            this.typeId = reference.getTypeId();
            this.dto = reference.getDto();
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends ReferableDto> ReferenceDto<T> of(T dto) {
        // A dto that already is a ReferenceDto is returned as is, not wrapped, so of never nests
        // references; null gives null.
        return dto != null ? (dto instanceof ReferenceDto ? (ReferenceDto<T>)dto : new ReferenceDto<>(dto)) : null;
    }

    /**
     * References to the given objects, in their order or, if sorted, in reference order; null
     * objects are skipped and a null collection gives null.
     */
    @SuppressWarnings("unchecked")
    public static <R extends ReferenceDto<?>> Set<R> setOf(Collection<? extends ReferableDto> dtos, boolean sorted) {
        Set<R> result = null;
        if (dtos != null) {
            // The TreeSet orders by compareTo (type id, then id) and drops references that compare
            // equal; the LinkedHashSet drops duplicates by equals and hashCode, which use the same
            // two fields.
            result = sorted ? new TreeSet<R>() : new LinkedHashSet<R>(dtos.size());
            for (ReferableDto dto : dtos) {
                if (dto != null) {
                    // Elements that are already references are added themselves, so the set shares
                    // them with the input collection.
                    result.add((R) of(dto));
                }
            }
        }
        return result;
    }

    public Integer getTypeId() {
        return typeId;
    }

    public void setTypeId(Integer typeId) {
        this.typeId = typeId;
    }

    public T getDto() {
        return dto;
    }

    public void setDto(T dto) {
        this.dto = dto;
        // The type id and id are derived again on every call, so setting a null or
        // non-identifiable object clears both, even ones given to a constructor.
        if (dto instanceof IdentifiableDto) {
            this.typeId = GroupTypeClassUtils.objectToGroupType(dto);
            this.setId(((IdentifiableDto)dto).getId());
        } else {
            this.typeId = null;
            this.setId(null);
        }
    }

    /**
     * A reference is resolved when the referenced object has been loaded into it.
     */
    public boolean isResolved() {
        return dto != null;
    }

    @Override
    public String getName() {
        String name = super.getName();
        // An explicitly set name wins; otherwise the name of a held NamedDto is used, so an
        // unresolved reference without a name gives null.
        return name != null ? name : (dto instanceof NamedDto ? ((NamedDto)dto).getName() : null);
    }

    @Override
    public String getIconUrl() {
        return dto != null ? dto.getIconUrl() : null;
    }

    @Override
    public String getInterwikiLink() {
        return dto != null ? dto.getInterwikiLink() : null;
    }


    @Override
    public String getShortDescription() {
        return dto != null ? dto.getShortDescription() : null;
    }

    @Override
    public String getUrlLink() {
        return dto != null ? dto.getUrlLink() : null;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public int compareTo(Object obj) {
        // Objects that are not references sort after this one (-1); the held object and the name
        // play no part.
        int result = -1;

        if (obj == this) {
            result = 0;
        } else if (obj instanceof ReferenceDto) {
            ReferenceDto other = (ReferenceDto) obj;

            if ((result = compareInteger(this.typeId, other.getTypeId())) == 0) {
                result = compareInteger(this.getId(), other.getId());
            }
        }

        return result;
    }

    /**
     * Null-aware ordering: the same reference or two nulls give 0, a null r1 against a non-null r2
     * gives 1, and a non-null r1 against a null r2 stays -1, so nulls sort last.
     */
    public static int compare(ReferenceDto<?> r1, ReferenceDto<?> r2) {
        int result = -1;

        if (r1 == r2) {
            result = 0;
        } else if (r1 != null) {
            if (r2 != null && (result = compareInteger(r1.getTypeId(), r2.getTypeId())) == 0) {
                result = compareInteger(r1.getId(), r2.getId());
            }
        } else if (r2 != null) {
            result = 1;
        }

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof ReferenceDto) {
            ReferenceDto<?> other = (ReferenceDto<?>) obj;

            // Only the type id and id count, so references to the same item with different names
            // or held objects are equal, in line with compareTo and hashCode.
            return compareInteger(this.typeId, other.getTypeId()) == 0 && compareInteger(this.getId(), other.getId()) == 0;
        } else {
            return false;
        }
    }

    public static boolean equals(ReferenceDto<?> r1, ReferenceDto<?> r2) {
        return compare(r1, r2) == 0;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, so equal references hash alike.
        return (this.typeId != null ? this.typeId.hashCode() : 91) ^ (this.getId() != null ? this.getId().hashCode() : 0);
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(20);
        // Prints the type id and id joined by a dash, for example 3-42; a null part prints as
        // null.
        buf.append(this.typeId).append("-").append(this.getId());
        return buf.toString();
    }
}
