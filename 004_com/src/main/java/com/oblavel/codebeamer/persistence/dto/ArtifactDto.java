/*
 * Holds one stored artifact of a project: its type code, parent, scope, owner, revision counters,
 * status, file metadata, per-user read and write rights and optional extra info. It also derives
 * display values from these fields. The type code drives most of that output, since file and
 * directory checks, link URLs, inter-wiki markup and icon paths all switch on it. The "scope/name"
 * path is built lazily and cached, and the cache is cleared whenever the name or scope changes.
 * Natural ordering groups by project, scope, a type rank (tag type 12, then directory type 2, then
 * the rest) and name, while the nested comparators sort by path or by newest modification.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.AbstractCommentDto;
import com.oblavel.codebeamer.persistence.dto.base.AccessControlledDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.WriteControlledDto;

import java.util.Comparator;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Document Data Transfer Object.
 */
public class ArtifactDto extends AccessControlledDto implements ProjectAwareDto, VersionedReferableDto, WriteControlledDto {

	public static final String INTERWIKI_LINK_TYPE_DIR = "DIR";
	public static final String INTERWIKI_LINK_TYPE_DOC = "DOC";
	public static final String INTERWIKI_LINK_TYPE_TAG = "TAG";
	public static final String INTERWIKI_LINK_TYPE_NOTE = "NOTE";
	public static final String INTERWIKI_LINK_TYPE_REPORT = "REPORT";
	public static final String INTERWIKI_LINK_TYPE_NOTES = "NOTES";
	public static final String INTERWIKI_LINK_TYPE_PROJECT_WIKIPAGE = "WIKIPAGE";
	
	public static final String DIRECTORY_RESOURCE_PREFIX = "/dir/";
	public static final String DOCUMENT_RESOURCE_PREFIX = "/doc/";
	public static final String WIKIPAGE_RESOURCE_PREFIX = "/wiki/";
	public static final String URL_LINK_DOC = "/proj/doc.do?doc_id=";

	public static final String URL_LINK_FILE = "/proj/doc/details.do?doc_id=";
	public static final String URL_LINK_NOTE = "/proj/doc/displayWikiDocument.do?doc_id=";
	public static final String URL_LINK_REPORT = "/report/";

	/**
	 * Type codes matched by getCompareType, which maps them to the COMP_ ranks: rank 0 (type 12)
	 * sorts before rank 1 (type 2), and every other type, including null, gets rank 2.
	 */
	private static final Integer TAG_TYPE = Integer.valueOf(12);
	private static final Integer DIR_TYPE = Integer.valueOf(2);
	private static final Integer COMP_TAG = Integer.valueOf(0); // TAG
	private static final Integer COMP_DIR = Integer.valueOf(1); // DIRECTORY
	private static final Integer COMP_AUX = Integer.valueOf(2); // The rest

	private Integer typeId;
	private ProjectDto project;

	private ArtifactDto parent;

	private String scopeName;
	private Date createdAt;
	private UserDto owner;
	
	private Integer headRevision;
	private Integer revision;
	private Date lastModifiedAt;
	private UserDto lastModifiedBy;
	private Integer genericReferenceId;

	private ArtifactStatusDto status;
	private String mimeType;
	private Long fileSize;
	private String comment;
	private Integer notification;
	/**
	 * Kept as an int rather than a flag, and only values above zero mean deleted, so both 0 and
	 * negative values read as present.
	 */
	private int deleted;
	
	private boolean readable;
	private boolean writable;

	private ArtifactAdditionalInfoDto additionalInfo;
	
	/**
	 * Cache for getPath. It is transient, so it is not serialized and is rebuilt from scope and
	 * name on first use after deserialization; setName and setScopeName null it to keep it in
	 * step.
	 */
	private transient String path;

	public ArtifactDto() {
		// nothing to do
	}
	
	/**
	 * Lets subclasses fix the type code up front, while every other field keeps its default.
	 */
	protected ArtifactDto(Integer type) {
		this.typeId = type;
	}

	/**
	 * @param id
	 * @param name
	 */
	public ArtifactDto(Integer id, String name) {
		super(id, name, null, null);
	}

	/**
	 * Initializes from base values.
	 * @param artifact 
	 */
	public ArtifactDto(ArtifactDto artifact) {
		this(artifact, null);
	}
	
	/**
	 * Initializes from base values.
	 * @param artifact 
	 * @param additionalInfo 
	 */
	public ArtifactDto(ArtifactDto artifact, ArtifactAdditionalInfoDto additionalInfo) {
		// Copies field by field, and references such as parent, project, owner and status are
		// shared with the source rather than copied. A null source leaves every field at its
		// default except the given additionalInfo.
		super(artifact);
		if (artifact != null) {
			this.typeId = artifact.getTypeId();
			this.parent = artifact.getParent();
			this.project = artifact.getProject();
			this.scopeName = artifact.getScopeName();
			this.createdAt = artifact.getCreatedAt();
			this.owner = artifact.getOwner();
			this.lastModifiedAt = artifact.getLastModifiedAt();
			this.lastModifiedBy = artifact.getLastModifiedBy();
			this.genericReferenceId = artifact.getGenericReferenceId();
			
			this.headRevision = artifact.getHeadRevision();
			// Reads through getVersion, so a source with no revision yields 1 here, and the source
			// itself is set to 1 as a side effect.
			this.revision = artifact.getVersion();
			this.status = artifact.getStatus();
			this.comment = artifact.getComment();
			this.mimeType = artifact.getMimeType();
			this.fileSize = artifact.getFileSize();
			this.notification = artifact.getNotification();
			this.deleted = artifact.getDeleted();

			this.readable = artifact.isReadable();
			this.writable = artifact.isWritable();
			
			this.path = artifact.getPath();
			
			// When no additionalInfo is passed, the source's is cloned so the two DTOs never share
			// it. A passed one is used as-is and wins over the source's.
			if (additionalInfo==null && artifact.getAdditionalInfo()!=null){
				this.additionalInfo = (ArtifactAdditionalInfoDto) artifact.getAdditionalInfo().clone();
			}
		}
		if (additionalInfo!=null){
			this.additionalInfo = additionalInfo;
		}
	}
	
	/**
	 * Returns a clone of this object.
	 * @see java.lang.Object#clone()
	 */
	@Override
	public ArtifactDto clone() {
		// super.clone copies fields shallowly, so additionalInfo is cloned again to keep edits to
		// the copy's extra info from reaching the original.
		ArtifactDto copy = (ArtifactDto)super.clone();
		if (this.additionalInfo!=null){
			copy.additionalInfo = (ArtifactAdditionalInfoDto) this.additionalInfo.clone();
		}
		return copy;
	}
	
	public ArtifactDto getParent() {
		return this.parent;
	}

	public void setParent(ArtifactDto parent) {
		this.parent = parent;
	}
	
	public Integer getTypeId() {
		return this.typeId;
	}

	public void setTypeId(Integer typeId) {
		this.typeId = typeId;
	}

	public ProjectDto getProject() {
		return this.project;
	}

	public void setProject(ProjectDto project) {
		this.project = project;
	}
	
	@Override
	public void setName(String name) {
		super.setName(name);
		// Clearing the cached path makes the next getPath rebuild it with the new name.
		this.path = null;
	}

	public void setScopeName(String scopeName) {
		this.scopeName = scopeName;
		this.path = null;
	}

	public String getScopeName() {
		return this.scopeName;
	}
	
	@Override
	public String getPath() {
		// The path is built only when the cache is empty and the name is not blank; with a blank
		// name this returns null and retries on every call. Example: scope "specs/v2" and name
		// "api.txt" give "specs/v2/api.txt", and a blank scope gives just "api.txt".
		if (this.path == null && StringUtils.isNotBlank(getName())) {
			if (StringUtils.isBlank(getScopeName())) {
				this.path = getName();
			} else {
				this.path = getScopeName() + '/' + getName();
			}
		}
		return this.path;
	}

	@Override
	public String getShortDescription() {
		return getPath();
	}

	@Override
	public Date getCreatedAt() {
		return this.createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public UserDto getOwner() {
		return this.owner;
	}

	public void setOwner(UserDto owner) {
		this.owner = owner;
	}

	@Override
	public Integer getVersion() {
		// A null revision is replaced with 1 and stored, so this getter changes the object and
		// never returns null.
		if (this.revision == null) {
			this.revision = Integer.valueOf(1);
		}
		return this.revision;
	}

	/**
	 * @param revision The version number.
	 */
	public void setVersion(Integer revision) {
		this.revision = revision;
	}

	@Override
	public Integer getHeadRevision() {
		return this.headRevision;
	}

	/**
	 * @param revision The last version number.
	 */
	public void setHeadRevision(Integer revision) {
		this.headRevision = revision;
	}
	
	public ArtifactStatusDto getStatus() {
		return this.status;
	}

	public void setStatus(ArtifactStatusDto status) {
		this.status = status;
	}

	@Override
	public Date getLastModifiedAt() {
		// Falls back to createdAt, so an artifact that was never modified reports its creation
		// time; the result is null only when both dates are null.
		return (this.lastModifiedAt == null ? this.createdAt : this.lastModifiedAt);
	}

	public void setLastModifiedAt(Date lastModifiedAt) {
		this.lastModifiedAt = lastModifiedAt;
	}

	public UserDto getLastModifiedBy() {
		return this.lastModifiedBy;
	}

	/**
	 * User modified it last. Could be {@link #getOwner()} as well.
	 * @param lastModifiedByUser
	 */
	public void setLastModifiedBy(UserDto lastModifiedByUser) {
		this.lastModifiedBy = lastModifiedByUser;
	}

	public String getComment() {
		return this.comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getMimeType() {
		return this.mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public Long getFileSize() {
		return this.fileSize;
	}

	public void setFileSize(Long size) {
		this.fileSize = size;
	}

	public boolean isDeleted() {
		// For example, deleted = 2 reads as true, while 0 or -1 reads as false.
		return deleted > 0;
	}

	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}

	public int getDeleted() {
		return deleted;
	}

	/**
	 * @return the readRight
	 */
	public boolean isReadable() {
		return readable;
	}

	/**
	 * @param readRight the readRight to set
	 */
	public void setReadable(boolean readRight) {
		this.readable = readRight;
	}

	/**
	 * @return the writeRight
	 */
	public boolean isWritable() {
		return writable;
	}

	/**
	 * @param writeRight the writeRight to set
	 */
	public void setWritable(boolean writeRight) {
		this.writable = writeRight;
	}

	public boolean isDeletable() {
		// There is no separate delete right, so deleting is allowed exactly when writing is.
		return isWritable();
	}
	
	/**
	 * @return the additionalInfo
	 */
	public ArtifactAdditionalInfoDto getAdditionalInfo() {
		return this.additionalInfo;
	}

	/**
	 * @param additionalInfo the additionalInfo to set
	 */
	public void setAdditionalInfo(ArtifactAdditionalInfoDto additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	/**
	 * @param type The type.
	 * @return Does this DTO represent the given artifact entity?
	 */
	public boolean isA(int type) {
		Integer tid = this.getTypeId();
		// A null type code never matches, so isA returns false for every argument.
		return (tid != null && tid.intValue() == type);
	}

	/**
	 * @return Does this DTO represent an binary file?
	 */
	public boolean isFile() {
		// A null type is mapped to -1, which falls through to default and avoids an unboxing
		// NullPointerException.
		switch (this.typeId == null ? -1 : this.typeId) {
		case 1:
		case 5:
		case 6:
		case 7:
		case 8:
		case 11:
		case 13:
		case 15:
			return true;
		default:
			return false;
		}
	}

	/**
	 * @return Does this DTO represent a directory or a baseline or a tag (directory-like objects)?
	 */
	public boolean isDirectory() {
		// Types 2 and 12 count as directory-like; these are the same codes as DIR_TYPE and
		// TAG_TYPE.
		return (isA(2) || isA(12));
	}

	/**
	 * @return Does this artifact support approval?
	 */
	public boolean isApprovalSupported() {
		return isA(1);
	}

	/**
	 * @return The notification code.
	 */
	public Integer getNotification() {
		return this.notification;
	}

	/**
	 * @param notification The nitification code.
	 */
	public void setNotification(Integer notification) {
		this.notification = notification;
	}

	/**
	 * @return Is current user subscribed to this artifact?
	 */
	public boolean isSubscribed() {
		// Any non-null code counts as subscribed, whatever its value.
		return this.notification != null;
	}

	public Integer getGenericReferenceId() {
		return genericReferenceId;
	}

	public void setGenericReferenceId(Integer genericReferenceId) {
		this.genericReferenceId = genericReferenceId;
	}

	/**
	 * @return Returns the age of the last modification in ms.
	 */
	public long getAge() {
		Date lastModifiedAt_ = (getLastModifiedAt() != null ? getLastModifiedAt() : getCreatedAt());
		// Returns -1 when neither date is known; otherwise it returns milliseconds since the last
		// modification or creation, and a future date gives a negative age.
		return (lastModifiedAt_ != null ? (System.currentTimeMillis() - lastModifiedAt_.getTime()) : -1);
	}

	/**
	 * @return Is this artifact a wiki page?
	 */
	public boolean isWikiPage() {
		return (isA(8) || isA(6) || isA(7) || isA(11) || isWikiNotes());
	}

	/**
	 * @return Is this artifact a wiki notes file?
	 */
	public boolean isWikiNotes() {
		// Only type 1 qualifies, by a case-insensitive ".wki" suffix: "Notes.WKI" matches but
		// "notes.wiki" does not.
		return (isA(1) && StringUtils.isNotBlank(getName()) && getName().toLowerCase().endsWith(".wki"));
	}

	public String getUrlLinkLowLevel() {
		String url = null;

		// Builds the raw query-style link. With id 42: type 1 named "a.wki" gives
		// "/proj/doc/displayWikiDocument.do?doc_id=42", type 5 gives "/report/42", types 13 and 14
		// give the details link, and a type-6 wiki page gives "/wiki/42".
		switch (this.typeId == null ? -1 : this.typeId) {
		case 1:
			url = (isWikiNotes() ? URL_LINK_NOTE : URL_LINK_FILE) + this.getId();
			break;
		case 5:
			url = URL_LINK_REPORT + this.getId();
			break;
		case 13:
		case 14:
			url = URL_LINK_FILE + this.getId();
			break;
		default:
			url = (isWikiPage() ? WIKIPAGE_RESOURCE_PREFIX : URL_LINK_DOC) + this.getId();
			break;
		}
		return url;
	}

	/**
	 * @return The simplified URL to this artifact.
	 */
	public String getUrlLink() {
		String url = getUrlLinkLowLevel();
		// Only links containing "doc_id" are rewritten, and only for types 1 and 2. Type 1 with id
		// 42 becomes "/doc/42", and type 2, which takes the default "/proj/doc.do?doc_id=" branch,
		// becomes "/dir/42"; every other type keeps the raw link.
		boolean nonRestful = StringUtils.contains(url, "doc_id");
		if (nonRestful && this.typeId != null) {
			switch (this.typeId) {
			case 1:
				url = DOCUMENT_RESOURCE_PREFIX + this.getId();
				break;
			case 2:
				url = DIRECTORY_RESOURCE_PREFIX + this.getId();
				break;
			}
		}

		return url;
	}

	/**
	 * @param version 
	 * @return Returns the URL pointer to this artifact's given version.
	 */
	public String getUrlLinkVersioned(Integer version) {
		String url = getUrlLinkLowLevel();
		// A null, zero or negative version leaves the link unchanged. For example, version 3 on
		// the type 1 details link gives "...details.do?doc_id=42&revision=3".
		if (version != null && version.intValue() > 0) {
			url += "&revision=" + version;
		}
		return url;
	}

	/**
	 * @return Inter-wiki link for WIKI or WIKI-like artifacts.
	 */
	public String getInterwikiLink() {
		String referenceType = null;
		switch (this.typeId == null ? -1 : this.typeId) {
		case 2:
			referenceType = INTERWIKI_LINK_TYPE_DIR;
			break;
		case 5:
			referenceType = INTERWIKI_LINK_TYPE_REPORT;
			break;
		case 6:
			referenceType = INTERWIKI_LINK_TYPE_PROJECT_WIKIPAGE;
			break;
		case 12:
			referenceType = INTERWIKI_LINK_TYPE_TAG;
			break;
		default:
			referenceType = INTERWIKI_LINK_TYPE_DOC;
			break;
		}
		// Produces, for example, "[DIR:42]" for type 2; every type not listed, including null,
		// uses "DOC".
		return "[" + referenceType + ":" + this.getId() + "]";
	}

	/**
	 * @param version The version.
	 * @return Inter-wiki link for WIKI or WIKI-like artifacts.
	 */
	public String getInterwikiLinkVersioned(Integer version) {
		// Inserts the version after the id, so "[DOC:42]" with version 3 becomes "[DOC:42/3]". A
		// positive version requires a non-null id.
		return (version != null && version.intValue() > 0 ? StringUtils.replace(getInterwikiLink(), this.getId().toString(), this.getId() + "/" + version) : getInterwikiLink());
	}

	/**
	 * @return The URL of this artifact's corresponding icon.
	 */
	public String getIconUrl() {
		String iconUrl;
		Integer tid = this.getTypeId();
		switch (tid == null ? -1 : tid) {
		case 2:
			iconUrl = "/images/entity/directory.gif";
			break;
		case 5:
			iconUrl = "/images/entity/report.gif";
			break;
		case 12:
			iconUrl = "/images/baseline.gif";
			break;
		case 13:
			iconUrl = "/images/entity/artifactcomment.gif";
			break;
		default:
			// Wiki notes (type 1 with a ".wki" name) get their own icon, and every other unlisted
			// type shows the document icon.
			iconUrl = (isWikiNotes() ? "/images/entity/wikinote.gif" : "/images/entity/document.gif");
			break;
		}
		return iconUrl;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof ArtifactDto)) {
			return false;
		}

		ArtifactDto other = (ArtifactDto) obj;
		// Two artifacts are equal only when id, type code and name all match; scope, project and
		// revision are ignored.
		return new EqualsBuilder().append(this.getId(), other.getId()).append(this.typeId, other.getTypeId()).append(this.getName(), other.getName()).isEquals();
	}

	@Override
	public int hashCode() {
		// The hash depends only on the type code, so equal artifacts, which always share their
		// type, always hash alike.
		return new HashCodeBuilder(61, 83).appendSuper(47).append(this.typeId).toHashCode();
	}

	@Override
	public String toString() {
		// For example, id 42, scope "specs" and name "a.txt" give "[42] specs/a.txt"; a null scope
		// still leaves the leading slash.
		return "[" + this.getId() + "] " + (this.scopeName == null ? "" : this.scopeName) + "/" + getName();
	}
	
	@Override
	public int compareTo(final Object obj) {
		int result = -1;
		if (obj == this) {
			result = 0;
		} else if (obj instanceof ArtifactDto) {
			ArtifactDto other = (ArtifactDto) obj;
			// Each comparison is stored in result and checked for zero, so the first difference
			// decides. The order is project names, then scope (null first, case ignored), then
			// type rank, then name ignoring case.
			if ((result = compareNames(this.getProject(), other.getProject())) == 0 && (result = compareScope(this.getScopeName(), other.getScopeName())) == 0) {
				if ((result = compareType(this.getTypeId(), other.getTypeId())) == 0) {
					result = compareStringIgnoreCase(this.getName(), other.getName());
				}
			}
		} else if (obj instanceof ReferableDto) {
			// Against other referable objects, only the short descriptions are compared, ignoring
			// case; for an artifact the short description is its path.
			ReferableDto other = (ReferableDto) obj;
			result = compareStringIgnoreCase(this.getShortDescription(), other.getShortDescription());
		} else {
			result = super.compareTo(obj);
		}
		return result;
	}
	
	public static int compareArtifacts(ArtifactDto t1, ArtifactDto t2) {
		int result = 0;
		if (t1 != null) {
			// Null artifacts sort after non-null ones, and two nulls compare as equal.
			result = (t2 == null ? -1 : t1.compareTo(t2));
		} else {
			result = (t2 == null ? 0 : 1);
		}
		return result;
	}

	/**
	 * TAG, DIRECTORY, the rest.
	 * 
	 * @param t1
	 * @param t2
	 * @return t1 compared to t2
	 */
	public static int compareType(Integer t1, Integer t2) {
		return compareInteger(getCompareType(t1), getCompareType(t2));
	}

	/**
	 * Case-insensitive comparison, null first.
	 * @param s1 
	 * @param s2 
	 * @return s1 compared to s2
	 */
	public static int compareScope(String s1, String s2) {
		// For example, null against "a" gives -1, "B" against "a" gives a positive value, and "A"
		// against "a" gives 0.
		return (s1 != null ? (s2 != null ? s1.compareToIgnoreCase(s2) : 1) : (s2 != null ? -1 : 0));
	}

	/**
	 * @param typeId The type ID.
	 * @return The ordinal number of this type for comparison.
	 */
	public static Integer getCompareType(Integer typeId) {
		// Calling equals on the constants handles a null typeId, which then gets rank 2.
		return (TAG_TYPE.equals(typeId) ? COMP_TAG : (DIR_TYPE.equals(typeId) ? COMP_DIR : COMP_AUX));
	}

	/**
	 * Generic comparator to order DTOs by their path.
	 */
	public static class PathComparator implements Comparator<ArtifactDto> {

		@Override
		public int compare(ArtifactDto a1, ArtifactDto a2) {
			int result = -1;
			if (a1 == a2) {
				result = 0;
			} else if (a1 != null) {
				// Reuses compareScope on the full paths, so the order ignores case and puts a null
				// path first, while null DTOs sort last.
				result = (a2 != null ? compareScope(a1.getPath(), a2.getPath()) : -1);
			} else if (a2 != null) {
				result = 1;
			}
			return result;
		}
	}

	/**
	 * Artifacts most recently modified first.
	 */
	public static final Comparator<ArtifactDto> ByLastModificationDescending = new Comparator<ArtifactDto>() {

		@Override
		public int compare(final ArtifactDto a1, final ArtifactDto a2) {
			// The arguments are swapped so newer dates come first, and ties fall back to the
			// identity comparison, also reversed.
			int result = AbstractCommentDto.compareDates(getModifiedAt(a2), getModifiedAt(a1));
			if (result == 0) {
				result = IdentifiableDto.compare(a2, a1);
			}
			return result;
		}

		/**
		 * @param item The artifact DTO in question.
		 * @return The {@link Date} of the last modification.
		 */
		protected Date getModifiedAt(final ArtifactDto item) {
			// A null artifact yields a null date, which is passed on to compareDates.
			return (item != null ? item.getLastModifiedAt() : null);
		}
	};
}
