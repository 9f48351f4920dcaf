/*
 * Holds one stored artifact of any kind, whose integer type id decides how it is classified, which
 * URL, interwiki link and icon it gets, and how it sorts. The display path is built lazily from
 * scope name and name and cached; the setters of those two clear the cache. The copy constructor
 * and clone give the copy its own additionalInfo, and getVersion fills a missing revision with 1
 * on first read. Ordering comes from compareTo with static null-aware helpers, plus a path
 * comparator and a newest-first comparator.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.AbstractCommentDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.WriteControlledDto;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ArtifactDto extends AttributedDto implements ProjectAwareDto, VersionedReferableDto, WriteControlledDto {

	public static final String INTERWIKI_LINK_TYPE_DIR = "DIR";
	public static final String INTERWIKI_LINK_TYPE_DOC = "DOC";
	public static final String INTERWIKI_LINK_TYPE_TAG = "TAG";
	public static final String INTERWIKI_LINK_TYPE_NOTE = "NOTE";
	public static final String INTERWIKI_LINK_TYPE_REPORT = "REPORT";
	@Deprecated
	public static final String INTERWIKI_LINK_TYPE_NOTES = "NOTES";
	public static final String INTERWIKI_LINK_TYPE_PROJECT_WIKIPAGE = "WIKIPAGE";
	public static final String INTERWIKI_LINK_TYPE_QUERY = "QUERY";
	public static final String INTERWIKI_LINK_TYPE_DASHBOARD = "DASHBOARD";
	/**
	 * Attribute key whose value setAttribute accepts only as a 32-character string after trimming.
	 */
	public static final String FILE_MD5 = "fileMD5";

	public static final String DIRECTORY_RESOURCE_PREFIX = "/dir/";
	public static final String DOCUMENT_RESOURCE_PREFIX = "/doc/";
	public static final String WIKIPAGE_RESOURCE_PREFIX = "/wiki/";
	public static final String QUERY_RESOURCE_PREFIX = "/query/";
	public static final String BASELINE_RESOURCE_PREFIX = "/proj/wiki/displayWikiPageRevision.spr";

	public static final String URL_LINK_DOC = "/proj/doc.do?doc_id=";
	public static final String URL_LINK_FILE = "/proj/doc/details.do?doc_id=";
	public static final String URL_LINK_NOTE = "/proj/doc/displayWikiDocument.do?doc_id=";
	public static final String URL_LINK_REPORT = "/report/";

	/**
	 * Drives isA and the switches in the link and icon methods; a null type id is switched on as
	 * -1 and so takes the default branch.
	 */
	private Integer typeId;
	private ProjectDto project;
	private ArtifactDto parent;
	private String scopeName;
	private Date createdAt;
	private UserDto owner;
	private Integer headRevision;
	private Integer headProjectId;
	private Integer headParentId;
	/**
	 * Stays null until it is set or until getVersion first runs, which stores 1.
	 */
	private Integer revision;
	private Date lastModifiedAt;
	private UserDto lastModifiedBy;
	/**
	 * Optional primary key of the {@link GenericReferenceDto} object
	 * which is associated to this object.
	 */
	private Integer genericReferenceId;
	private ArtifactStatusDto status;
	private String mimeType;
	private Long fileSize;
	private String comment;
	private Integer notification;
	/**
	 * Any value above zero counts as deleted in isDeleted.
	 */
	private int deletedLevel;
	private boolean readable;
	private boolean writable;
	/**
	 * Cached result of getPath. It is transient, so Java serialization skips it and the next
	 * getPath call rebuilds it.
	 */
	private transient String path;

	private ArtifactAdditionalInfoDto additionalInfo;

	public ArtifactDto() {
		super();
	}

	protected ArtifactDto(final Integer typeId) {
		super();
		this.typeId = typeId;
	}

	public ArtifactDto(final Integer typeId, final Integer id, final String name) {
		super(id, name, null, null);
		this.typeId = typeId;
	}

	protected ArtifactDto(final Integer typeId, final Integer id, final String name, Map<String, Object> attributes) {
		super(id, name, null, null, attributes);
		this.typeId = typeId;
	}

	public ArtifactDto(final Integer id, final String name) {
		super(id, name, null, null);
	}

	public ArtifactDto(ArtifactDto artifact) {
		this(artifact, null, null);
	}

	public ArtifactDto(ArtifactDto artifact, ArtifactAdditionalInfoDto additional) {
		this(artifact, additional, null);
	}

	/**
	 * Copies every own field of the source, while the superclass constructor handles the inherited
	 * ones with the given attributes. The revision is read through getVersion, so a source without
	 * a revision gets 1 stored in it, and the copy gets 1 too. An explicit additional info always
	 * wins, even when the source is null. Otherwise the source's info is cloned so the two objects
	 * do not share it.
	 */
	public ArtifactDto(ArtifactDto artifact, ArtifactAdditionalInfoDto additional, Map<String, Object> attributes) {
		super(artifact, attributes);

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
			this.headProjectId = artifact.getHeadProjectId();
			this.headParentId = artifact.getHeadParentId();
			this.revision = artifact.getVersion();
			this.status = artifact.getStatus();
			this.comment = artifact.getComment();
			this.mimeType = artifact.getMimeType();
			this.fileSize = artifact.getFileSize();
			this.notification = artifact.getNotification();
			this.deletedLevel = artifact.getDeletedLevel();
			this.readable = artifact.isReadable();
			this.writable = artifact.isWritable();
			this.path = artifact.getPath();
			if (additional == null && artifact.getAdditionalInfo() != null) {
				this.additionalInfo = (ArtifactAdditionalInfoDto) artifact.getAdditionalInfo().clone();
			}
		}
		if (additional != null) {
			this.additionalInfo = additional;
		}
	}

	@Override
	public ArtifactDto clone() {
		// Whatever the superclass clone copies, additionalInfo gets its own clone, so changing it
		// on the copy leaves the original untouched.
		ArtifactDto copy = (ArtifactDto) super.clone();
		if (additionalInfo != null) {
			copy.additionalInfo = (ArtifactAdditionalInfoDto) additionalInfo.clone();
		}
		return copy;
	}

	public ArtifactDto getParent() {
		return parent;
	}

	public void setParent(ArtifactDto parent) {
		this.parent = parent;
	}

	public Integer getTypeId() {
		return typeId;
	}

	public void setTypeId(Integer typeId) {
		this.typeId = typeId;
	}

	@Override
	public ProjectDto getProject() {
		return project;
	}

	public void setProject(ProjectDto project) {
		this.project = project;
	}

	@Override
	public void setName(String name) {
		// The cached path contains the name, so it is cleared here and rebuilt on the next
		// getPath.
		super.setName(name);
		this.path = null;
	}

	public void setScopeName(String scopeName) {
		this.scopeName = scopeName;
		this.path = null;
	}

	public String getScopeName() {
		return scopeName;
	}

	/**
	 * Builds and caches scope + '/' + name, or the name alone when the scope is blank; scope
	 * "docs" and name "a.txt" give "docs/a.txt". With a blank name nothing is built, and null is
	 * returned until a name is set.
	 */
	public String getPath() {
		String name = null;
		if(this.path == null && StringUtils.isNotBlank(name = getName())) {
			String scope= getScopeName();
			if(StringUtils.isBlank(scope)) {
				this.path = name;
			} else {
				this.path = scope + '/' + name;
			}
		}

		return this.path;
	}

	@Override
	public String getShortDescription() {
		return getPath();
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public UserDto getOwner() {
		return owner;
	}

	public void setOwner(UserDto owner) {
		this.owner = owner;
	}

	@Override
	public Integer getVersion() {
		// Lazily defaults a missing revision to 1 and stores it, so this getter changes state and
		// never returns null.
		if (this.revision == null) {
			this.revision = 1;
		}
		return this.revision;
	}

	public void setVersion(Integer revision) {
		this.revision = revision;
	}

	public Integer getHeadRevision() {
		return headRevision;
	}

	@Deprecated
	public void setHeadRevision(Integer revision) {
		this.headRevision = revision;
	}

	/**
	 * ID of the project in the head document
	 */
	public Integer getHeadProjectId() {
		return headProjectId;
	}

	@Deprecated
	public void setHeadProjectId(Integer headProjectId) {
		this.headProjectId = headProjectId;
	}

	/**
	 * ID of the parent in the head document
	 */
	public Integer getHeadParentId() {
		return headParentId;
	}

	@Deprecated
	public void setHeadParentId(Integer headParentId) {
		this.headParentId = headParentId;
	}

	public ArtifactStatusDto getStatus() {
		return status;
	}

	public void setStatus(ArtifactStatusDto status) {
		this.status = status;
	}

	public Date getLastModifiedAt() {
		// Falls back to the creation time when no modification time is set, so this returns null
		// only when both are missing.
		return lastModifiedAt == null ? createdAt : lastModifiedAt;
	}

	public void setLastModifiedAt(Date lastModifiedAt) {
		this.lastModifiedAt = lastModifiedAt;
	}

	public UserDto getLastModifiedBy() {
		return lastModifiedBy;
	}

	public void setLastModifiedBy(UserDto lastModifiedByUser) {
		this.lastModifiedBy = lastModifiedByUser;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long size) {
		this.fileSize = size;
	}

	public String getFileMD5() {
		return getString(FILE_MD5);
	}

	/**
	 * Additionally validates "fileMD5" attribute.
	 */
	@Override
	public Object setAttribute(String name, Object value) {
		// Only a non-null fileMD5 value is checked: a non-string, a blank string or a trimmed
		// length other than 32 throws IllegalArgumentException. The value is reassigned to its
		// trimmed form, so a padded 32-character digest is stored without its spaces. Other
		// attributes, and a null value, pass straight to the superclass.
		if(FILE_MD5.equals(name)
				&& value != null) {
			if(!(value instanceof String)
					||(value = StringUtils.trimToNull((String)value)) == null
					|| ((String)value).length() != 32) {
				throw new IllegalArgumentException("Invalid MD5 digest: " + value);
			}
		}

		return super.setAttribute(name, value);
	}

	/**
	 * Returns {@code true} if the document was marked deleted, {@code false} otherwise.
	 */
	public boolean isDeleted() {
		return deletedLevel > 0;
	}

	public void setDeletedLevel(int deletedLevel) {
		this.deletedLevel = deletedLevel;
	}

	public int getDeletedLevel() {
		return deletedLevel;
	}

	/**
	 * Returns {@code true} if the object is readable otherwise {@code false}.
	 */
	public boolean isReadable() {
		return readable;
	}

	/**
	 * Sets if the current user can read the object.
	 */
	public void setReadable(boolean readable) {
		this.readable = readable;
	}

	/**
	 * Returns {@code true} if the object is writable otherwise {@code false}.
	 */
	@Override
	public boolean isWritable() {
		return writable;
	}

	/**
	 * Sets that the current user can edit the object.
	 */
	@Override
	public void setWritable(boolean writable) {
		this.writable = writable;
	}

	/**
	 * Returns {@code true} if the object is deletable otherwise {@code false}.
	 */
	public boolean isDeletable() {
		return isWritable();
	}

	public ArtifactAdditionalInfoDto getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(ArtifactAdditionalInfoDto additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	/**
	 * Matches the type id against the given list; a null type id or a null or empty list gives
	 * false. For type id 5, isA(1, 5) is true and isA() is false.
	 */
	public boolean isA(int... types) {
		Integer tid = getTypeId();
		if(tid != null
				&& types != null && types.length > 0) {
			for(int type : types) {
				if(tid == type) {
					return true;
				}
			}
		}

		return false;
	}

	public boolean isFile() {
		return isA(1, 5, 6, 7, 11, 8, 13, 15, 16, 31, 30, 32);
	}

	public boolean isDirectory() {
		return isA(DIR_TYPE, TAG_TYPE);
	}

	public boolean isWikiNotes() {
		// Needs type 1 and a name ending in ".wki" in any letter case, such as "Notes.WKI".
		return isA(1) && StringUtils.endsWithIgnoreCase(getName(), ".wki");
	}

	public boolean isWikiPage() {
		return isA(8, 6, 7, 11) || isWikiNotes();
	}

	public boolean isDashboard() {
		return isA(32, 31, 30);
	}

	public boolean isImage() {
		// Checks the cached path, not the name, and the suffixes are case-sensitive: type 1 with
		// "photo.png" is an image, and "photo.PNG" is not.
		boolean result = false;
		String artifactPath = getPath();
		if(isA(1)
				&& artifactPath != null) {
			if(artifactPath.endsWith(".jpg") || artifactPath.endsWith(".png") || artifactPath.endsWith(".gif")) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Returns {@code true} if a document can be approved otherwise {@code false}.
	 */
	public boolean isApprovalSupported() {
		return isA(1);
	}

	public Integer getNotification() {
		return notification;
	}

	public void setNotification(Integer notification) {
		this.notification = notification;
	}

	public boolean isSubscribed() {
		// Any notification value, including 0, counts as subscribed; only null does not.
		return null != this.notification;
	}

	public Integer getGenericReferenceId() {
		return genericReferenceId;
	}

	public void setGenericReferenceId(Integer genericReferenceId) {
		this.genericReferenceId = genericReferenceId;
	}

	/**
	 * Returns the age of the Document.
	 * <ul>
	 * <li>If {@link #getLastModifiedAt()} is not null, that will be taken
	 *     as the mark time.</li>
	 * <li>If previous fails, the {@link #getCreatedAt()} will be taken
	 *     as the mark time.</li>
	 * <li>If no time exists, method returns with <em>-1</em>.</li>
	 * </ul>
	 */
	public long getAge() {
		// Measures from the modification time, or from the creation time when that is unset. An
		// artifact modified 5000 ms ago gives 5000, and one with neither time gives -1.
		final Date lastModified = getLastModifiedAt() != null ? getLastModifiedAt() : getCreatedAt() ;
		return lastModified != null ? (System.currentTimeMillis() - lastModified.getTime()) : -1l ;
	}

	public String getUrlLinkLowLevel() {
		String url = null;
		switch(typeId == null ? -1 : typeId) {
			case 1: {
				// Type 1 links to the wiki note view for ".wki" names and to the file details page
				// otherwise; both URLs keep doc_id, which getUrlLink rewrites.
				url = (isWikiNotes() ? URL_LINK_NOTE : URL_LINK_FILE) + getId();
				break;
			}
			case 5: {
				url = URL_LINK_REPORT + getId();
				break;
			}
			case 12: {
				// Links to the project's wiki home page at the revision given by this artifact's
				// own id, so the project must be set. With id 7 and home page 3 the result is
				// "/proj/wiki/displayWikiPageRevision.spr?doc_id=3&revision=7"; without an id the
				// revision parameter is left out.
				final Integer wikiHomePageId = getProject().getWikiHomepageId();
				final String baselineId = getId() != null ? getId().toString() : StringUtils.EMPTY ;
				url = BASELINE_RESOURCE_PREFIX + "?doc_id=" + wikiHomePageId + (StringUtils.isNotEmpty(baselineId) ? "&revision=" + baselineId : StringUtils.EMPTY);
				break;
			}
			case 13:
			case 14:
			case 15:{
				url = URL_LINK_FILE + getId();
				break;
			}
			case 18: {
				url = "/sysadmin/editGroup.spr?groupId=" + getId();
				break;
			}
			case 19:{
				// Uses the generic reference id as the role id; a missing project leaves proj_id
				// empty.
				url = "/proj/admin/editRole.spr?proj_id=" + (project != null ? project.getId() : StringUtils.EMPTY) + "&role_id=" + getGenericReferenceId();
				break;
			}
			default: {
				// Wiki page types get the "/wiki/" prefix and every other type the doc.do URL,
				// which getUrlLink may rewrite later.
				url = (isWikiPage() ? WIKIPAGE_RESOURCE_PREFIX : URL_LINK_DOC) + getId();
				break;
			}
		}
		return url;
	}

	@Override
	/**
	 * An artifacts URL is typically only the low level URL or REST endpoint in many
	 * cases, e.g when it's impossible to specify additional parameters like the version
	 * for e.g Documents.
	 *
	 * This method will return RESTful URLs for the subtypes available.
	 */
	public String getUrlLink() {
		// Rewrites only URLs that contain doc_id, and only for type 1, DIR_TYPE and type 29. Type
		// 1 is always rewritten, since both of its low-level URLs carry doc_id, so id 42 gives
		// "/doc/42". DIR_TYPE and 29 reach the default doc.do URL and become "/dir/42" and
		// "/query/42". All other types keep the low-level URL.
		final String url = getUrlLinkLowLevel();

		final boolean nonRestful = StringUtils.contains(url, "doc_id");
		if(nonRestful && typeId != null) {
			final int type = typeId;
			if(type == 1) {
				return DOCUMENT_RESOURCE_PREFIX + getId();
			}
			else if(type == DIR_TYPE) {
				return DIRECTORY_RESOURCE_PREFIX + getId();
			}
			else if(type == 29) {
				return QUERY_RESOURCE_PREFIX + getId();
			}
		}
		return url;
	}

	@Override
	public String getUrlLinkBaselined(Integer version) {
		String url = getUrlLinkLowLevel();
		// Appends a revision parameter unless one is already there, as in the type 12 URL. The
		// separator depends on an existing query string, so with version 3 "/report/42" becomes
		// "/report/42?revision=3" and "/proj/doc.do?doc_id=42" gets "&revision=3". A null or
		// non-positive version leaves the URL unchanged.
		if(version != null && version > 0 && ! url.matches(".*[\\?&]revision=.*")) {
			url += (url.contains("?") ? "&" : "?") + "revision=" + version;
		}
		return url;
	}

	@Override
	public String getUrlLinkVersioned() {
		String url = getUrlLinkLowLevel();
		// Unlike the baselined form, this adds a version even when none was set, because
		// getVersion then yields 1.
		if (!url.matches(".*[\\?&]version=.*")) {
			url = url + (url.contains("?") ? "&" : "?") + "version=" + getVersion();
		}
		return url;
	}

	@Override
	public String getInterwikiLink() {
		String referenceType = null;
		// Maps type ids to interwiki prefixes, with unlisted and null types using DOC; type 2 with
		// id 42 yields "[DIR:42]".
		switch(typeId == null ? -1 : typeId) {
			case 5: {
				referenceType = INTERWIKI_LINK_TYPE_REPORT;
				break;
			}
			case 6: {
				referenceType = INTERWIKI_LINK_TYPE_PROJECT_WIKIPAGE;
				break;
			}
			case 2: {
				referenceType = INTERWIKI_LINK_TYPE_DIR;
				break;
			}
			case 12: {
				referenceType = INTERWIKI_LINK_TYPE_TAG;
				break;
			}
			case 29: {
				referenceType = INTERWIKI_LINK_TYPE_QUERY;
				break;
			}
			case 30:
			case 31:
			case 32: {
				referenceType = INTERWIKI_LINK_TYPE_DASHBOARD;
				break;
			}
			default: {
				referenceType = INTERWIKI_LINK_TYPE_DOC;
				break;
			}
		}
		return "[" + referenceType + ":" + getId() + "]";
	}

	@Override
	public String getInterwikiLinkVersioned(Integer version) {
		// Inserts the version after the id, e.g. "[DOC:42]" with version 3 becomes "[DOC:42/3]"; an
		// artifact not stored yet (no id, e.g. a page rendered for an export alone) has no version.
		return version != null && version > 0 && getId() != null ?
				StringUtils.replace(getInterwikiLink(), getId().toString(), getId() + "/" + version)
				: getInterwikiLink();
	}

	@Override
	public String getIconUrl() {
		switch(typeId == null ? -1 : typeId) {
			case 2: {
				return "/images/entity/directory.gif";
			}
			case 5: {
				return "/images/entity/report.gif";
			}
			case 12: {
				return "/images/baseline.gif";
			}
			case 13: {
				return "/images/entity/artifactcomment.gif";
			}
			case 19:
			case 21: {
				return "/images/entity/role.gif";
			}
			case 18: {
				return "/images/group.gif";
			}
			case 24: {
				return "/images/Filter.gif";
			}
			default: {
				// Unlisted types, including a null type id, get the wiki note icon for type 1
				// ".wki" names and the document icon otherwise.
				return isWikiNotes() ? "/images/entity/wikinote.gif" : "/images/entity/document.gif";
			}
		}
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == this) {
			return true;
		} else if(obj instanceof ArtifactDto) {
			// Both equals and hashCode delegate to inherited static helpers of the same names, so
			// any change to what counts as equal belongs in both.
			return equals(this, (ArtifactDto)obj);
		}

		return false;
	}

	@Override
	public int hashCode() {
		return hashCode(this);
	}

	@Override
	public String toString() {
		// Prints the id, scope and name and uses an empty scope when it is null, e.g. "[42]
		// docs/a.txt" or "[42] /a.txt".
		return "[" + getId() + "] " + (scopeName == null ? "" : scopeName) + "/" + getName();
	}

	@Override
	public final int compareTo(Object obj) {
		int result = -1;
		if(obj == this) {
			result = 0;
		} else if(obj instanceof ArtifactDto) {
			ArtifactDto other = ((ArtifactDto)obj);
			// Sorts by compareNames on the projects, then scope ignoring case, parent id, type
			// rank (TAG_TYPE, then DIR_TYPE, then the rest), compareStringIgnoreCase on names,
			// status and finally id. Each step is reached only when the earlier ones tie.
			if((result = compareNames(getProject(), other.getProject()))==0
					&& (result = compareScope(getScopeName(), other.getScopeName()))==0
					&& (result = compareParent(getParent(), other.getParent()))==0
					&& (result = compareType(getTypeId(), other.getTypeId()))==0
					&& (result = compareStringIgnoreCase(getName(), other.getName()))==0
					&& (result = compare(getStatus(), other.getStatus()))==0) {
				result = compareInteger(getId(), other.getId());
			}
		} else  if(obj instanceof ReferableDto){
			ReferableDto other = (ReferableDto)obj;
			result = compareStringIgnoreCase(getShortDescription(), other.getShortDescription());
		} else {
			result = super.compareTo(obj);
		}

		return result;
	}

	public static int compareArtifacts(ArtifactDto t1, ArtifactDto t2) {
		// A null artifact sorts after a non-null one, and two nulls are equal.
		return t1 != null?(t2 != null?t1.compareTo(t2):-1):(t2 != null?1:0);
	}

	public static int compareType(Integer t1, Integer t2) {
		return compareInteger(getCompareType(t1), getCompareType(t2));
	}

	public static int compareParent(ArtifactDto p1, ArtifactDto p2) {
		// Compares parent ids only. A parent with an id sorts after a missing parent or one
		// without an id, the reverse of how compareArtifacts places nulls.
		return p1 != null && p1.getId() != null ? (p2 != null && p2.getId() != null ? p1.getId().compareTo(p2.getId()) : 1) : (p2 != null && p2.getId() != null ? -1 : 0);
	}

	public static int compareScope(String s1, String s2) {
		// Ignores case and sorts a null scope before any non-null one.
		return s1 != null ? (s2 != null ? s1.compareToIgnoreCase(s2) : 1) : (s2 != null ? -1 : 0);
	}

	private static final Integer TAG_TYPE = 12;
	private static final Integer DIR_TYPE = 2;
	/**
	 * Rank values returned by getCompareType, lowest sorting first.
	 */
	private static final Integer COMP_TAG = 0;
	private static final Integer COMP_DIR = 1;
	private static final Integer COMP_AUX = 2;

	public static Integer getCompareType(Integer typeId) {
		// Type 12 maps to 0, type 2 to 1, and any other id, null included, to 2, so type 12 sorts
		// before type 2 and both sort before type 5.
		return TAG_TYPE.equals(typeId)?COMP_TAG:(DIR_TYPE.equals(typeId)?COMP_DIR:COMP_AUX);
	}

	public static class PathComparator implements Comparator<ArtifactDto> {

		@Override
		public int compare(ArtifactDto a1, ArtifactDto a2) {
			int result = -1;
			if(a1 == a2) {
				result = 0;
			} else if(a1 != null) {
				// Orders by path through compareScope, so case is ignored and a null path comes
				// first; a null artifact sorts after any non-null one.
				result = a2 != null ? compareScope(a1.getPath(), a2.getPath()) : -1;
			} else if(a2 != null) {
				result = 1;
			}

			return result;
		}

	}

	public static final Comparator<ArtifactDto> ByLastModificationDescending = new Comparator<ArtifactDto>() {
		@Override
		public int compare(ArtifactDto a1, ArtifactDto a2) {
			// The arguments are swapped so the most recently modified artifact comes first, and
			// ties fall back to IdentifiableDto.compare, also swapped. Because getLastModifiedAt
			// falls back to createdAt, an artifact never modified is dated by its creation time.
			int result = AbstractCommentDto.compareDates(getModifiedAt(a2), getModifiedAt(a1));
			if(result == 0) {
				result = IdentifiableDto.compare(a2, a1);
			}

			return result;
		}
		protected Date getModifiedAt(ArtifactDto artifact) {
			return artifact != null ? artifact.getLastModifiedAt() : null;
		}
	};
}
