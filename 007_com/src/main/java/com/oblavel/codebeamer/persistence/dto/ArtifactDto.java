package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.AbstractCommentDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.WriteControlledDto;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Artifact Describeable DTO object.
 */
public class ArtifactDto extends DescribeableDto implements ProjectAwareDto, VersionedReferableDto, WriteControlledDto {
	/** DIR interwiki link type. */
	public static final String INTERWIKI_LINK_TYPE_DIR = "DIR";

	/** DOC interwiki link type. */
	public static final String INTERWIKI_LINK_TYPE_DOC = "DOC";

	/** TAG interwiki link type. */
	public static final String INTERWIKI_LINK_TYPE_TAG = "TAG";

    /** Directory resource prefix. */
    public static final String DIRECTORY_RESOURCE_PREFIX = "/dir/";

    /** Document resource prefix. */
    public static final String DOCUMENT_RESOURCE_PREFIX = "/doc/";

    /**
     * Document URL link (with document id in request parameter). Used for backward compatibility only
     */
    public static final String URL_LINK_DOC = "/proj/doc.do?doc_id=";

    /**
     * Actual file URL link (attachment). Used for backward compatibility only
     */
    public static final String URL_LINK_FILE = "/proj/doc/details.do?doc_id=";

	/** NOTE interwiki link type. */
	public static final String INTERWIKI_LINK_TYPE_NOTE = "NOTE";

	/** Report type interwiki link type. */
	public static final String INTERWIKI_LINK_TYPE_REPORT = "REPORT";

    /**
     * Document URL link for a wiki note (with document id in request parameter). Used for backward compatibility only
     */
    public static final String URL_LINK_NOTE = "/proj/doc/displayWikiDocument.do?doc_id=";

    /**
     * Document URL link for a report (with report id in request parameter). Used for backward compatibility only
     */
    public static final String URL_LINK_REPORT = "/report/";

	/** Wikinotes interwiki link type. */
	public static final String INTERWIKI_LINK_TYPE_NOTES = "NOTES";

    /** Wiki page resource prefix. */
    public static final String WIKIPAGE_RESOURCE_PREFIX = "/wiki/";

	/** Project wiki page interwiki link type. */
	public static final String INTERWIKI_LINK_TYPE_PROJECT_WIKIPAGE = "WIKIPAGE";

	/** TAG type id. */
    private static final Integer TAG_TYPE = Integer.valueOf(12);

    /** DIR type id. */
    private static final Integer DIR_TYPE = Integer.valueOf(2);

    /** TAG comparison type. */
    private static final Integer COMP_TAG = Integer.valueOf(0);

    /** DIR comparison type. */
    private static final Integer COMP_DIR = Integer.valueOf(1);

    /** Comparison type (TAGs first, DIRs second, others last)*/
    private static final Integer COMP_AUX = Integer.valueOf(2);

    /**
     * Id of the artifact type.
     */
	private Integer typeId;

	/** Project this artifact is within. */
	private ProjectDto project;

	/** Parent of the artifact. */
    private ArtifactDto parent;

    /** The name of the scope the artifact belongs to. */
	private String scopeName;

    /** Timestamp when artifact was created. */
	private Date createdAt;

	/** Owner of this document. */
    private UserDto owner;

    /** Current HEAD revision. */
	private Integer headRevision;

	/** Version number of this revision. */
	private Integer revision;

	/** Timestamp when the artifact was modified the last time. */
	private Date lastModifiedAt;

    /** User, who has modified this artifact at the last time. */
	private UserDto lastModifiedBy;

	/** Primary key of the referred entity, if any. */
	private Integer genericReferenceId;

	/** ArtifactStatus of this revision. @see com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto */
	private ArtifactStatusDto status;

    /** Mime type of latest version of this artifact (e.g. image/gif). */
	private String mimeType;

	/** Size of the latest document revision in bytes. */
    private Long fileSize;

    /** Comment by the last user who modified the artifact. */
	private String comment;

    /** Notification settings. */
	private Integer notification;

    /**
     * Is this artifact deleted or not?
     */
	private int deleted;

    /** Is this document readable for the current user or not? */
	private boolean readable;

    /** Is this document writable for the current user or not? */
	private boolean writable;

	/** Cache of path. */
	private transient String path;

	/** Custom attributes of this artifact, keyed by attribute name. */
	private Map<String,Object> attributes;

	/** Additional properties of this artifact. */
	private ArtifactAdditionalInfoDto additionalInfo;

    /** Default constructor. */
    public ArtifactDto() {
	}

	/**
	 * Constructor.
	 *
	 * @param typeId type id of the artifact
	 */
	protected ArtifactDto(final Integer typeId) {
		this.typeId = typeId;
	}

	/**
	 * Constructor.
	 *
	 * @param typeId type id of the artifact
	 * @param id id of the artifact
	 * @param name name of the artifact
	 */
	protected ArtifactDto(final Integer typeId, final Integer id, final String name) {
		super(id, name, null, null);
		this.typeId = typeId;
	}

	/**
	 * Constructor.
	 *
	 * @param id id of the artifact
	 * @param name name of the artifact
	 */
	public ArtifactDto(final Integer id, final String name) {
		super(id, name, null, null);
	}

	/**
	 * Constructor.
	 *
	 * @param artifact artifact object to copy, if not null
	 */
	public ArtifactDto(final ArtifactDto artifact) {
		this(artifact, null, null);
	}

	/**
	 * Constructor.
	 *
	 * @param artifact artifact object to copy, if not null
	 * @param additional object if <code>null</code>, it will be cloned
	 */
	public ArtifactDto(final ArtifactDto artifact, final ArtifactAdditionalInfoDto additional) {
		this(artifact, additional, null);
	}

	/**
	 * Constructor.
	 *
	 * @param artifact artifact object to copy, if not null
	 * @param additional object if <code>null</code>, it will be cloned
	 * @param attributes artifact DTO attributes, it will be referenced in this instance
	 */
	public ArtifactDto(final ArtifactDto artifact, final ArtifactAdditionalInfoDto additional, Map<String,Object> attributes) {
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
			this.revision = artifact.getVersion();
			this.status = artifact.getStatus();
			this.comment = artifact.getComment();
			this.mimeType = artifact.getMimeType();
			this.fileSize = artifact.getFileSize();
			this.notification = artifact.getNotification();
			this.deleted = artifact.getDeleted();
			this.readable = artifact.isReadable();
			this.writable = artifact.isWritable();
			// The path is copied as a cache snapshot. A later setName or setScopeName on this copy
			// resets it.
			this.path = artifact.getPath(); // snapshot of path (cache)

			// ArtifactAdditionalInfoDto is mutable
			if (additional == null && artifact.getAdditionalInfo() != null) {
				// The additional info is cloned only when the caller passes none. A passed-in
				// object is stored as given and is never cloned.
				this.additionalInfo = (ArtifactAdditionalInfoDto)artifact.getAdditionalInfo().clone();
			}

			if (attributes == null) {
				final Map<String,Object> otherAttributes = artifact.getAttributes();

				if (otherAttributes != null && otherAttributes.size() > 0) {
					// The attributes are copied into a new sorted map. This keeps the copy from
					// sharing the source's map through the unmodifiable view that getAttributes
					// returns. A caller-supplied map is kept by reference instead.
					attributes = new java.util.TreeMap(otherAttributes);
				}
			}
		}

		if (additional != null) {
			this.additionalInfo = additional;
		}
		if (attributes != null) {
			this.attributes = attributes;
		}
	}

	/**
	 * Makes a deep copy.
	 *
	 * @see java.lang.Object#clone()
	 */
	@Override
    public ArtifactDto clone() {
		final ArtifactDto copy = (ArtifactDto)super.clone();

		// ArtifactAdditionalInfoDto is mutable
		if (this.additionalInfo != null) {
			copy.additionalInfo = (ArtifactAdditionalInfoDto)this.additionalInfo.clone();
		}

		if (this.attributes != null) {
			copy.attributes = new java.util.TreeMap(this.attributes);
		}

		return copy;
	}

	/**
	 * Returns the parent node for this object.
	 *
	 * @return The model object of the parent
	 */
	public ArtifactDto getParent() {
		return this.parent;
	}

	/**
	 * Sets the parent of this object.
	 *
	 * @param parent The instance to be set
	 */
	public void setParent(final ArtifactDto parent) {
		this.parent = parent;
	}

	/**
	 * Returns type id of the artifact.
	 *
	 * @return type id of the artifact
	 */
	public Integer getTypeId() {
		return this.typeId;
	}

	/**
	 * Sets type id of the artifact.
	 *
	 * @param typeId
	 *            type id of the artifact
	 */
	public void setTypeId(final Integer typeId) {
		this.typeId = typeId;
	}

	/**
	 * Returns project of the artifact.
	 *
	 * @return project of the artifact
	 */
	public ProjectDto getProject() {
		return this.project;
	}

    /**
     * Sets project of the artifact.
     *
     * @param project
     *            project of the artifact
     */
	public void setProject(final ProjectDto project) {
		this.project = project;
	}

	/*
	 * Business Methods.
	 */
	/**
	 * Sets name of this artifact.
	 *
	 * @param name name of this artifact, it can be <code>null</code>.
	 */
	@Override
    public void setName(final String name) {
		super.setName(name);

		this.path = null; // resets the path
	}

	/**
	 * Sets the name of the scope (parent path) within the project.
	 *
	 * @param scopeName can be <code>null</code> in case of the root node.
	 */
	public void setScopeName(final String scopeName) {
		this.scopeName = scopeName;

		this.path = null; // resets the path
	}

	/**
	 * Returns the name of the scope within the project.
	 *
	 * @return can be <code>null</code> in case of the root node
	 */
	public String getScopeName() {
		return this.scopeName;
	}

    /**
     * Returns the path of this concrete artifact (scope name together with name).
     *
     * @return the path of this concrete artifact
     */
	public String getPath() {
		// The path is built lazily and cached. It stays null while the name is blank, so it is
		// recomputed on every call until a name is set. setName and setScopeName clear the cache.
		if (this.path == null && StringUtils.isNotBlank(this.getName())) {
			if (StringUtils.isBlank(this.getScopeName())) {
				this.path = this.getName();
			} else {
				// Example: scope "a/b" and name "x.txt" give "a/b/x.txt". A blank scope yields the
				// bare name.
				this.path = this.getScopeName() + '/' + this.getName();
			}
		}

		return this.path;
	}

    /**
     * Get the artifact short description.
     */
    public String getShortDescription() {
        return this.getPath();
    }

	/**
	 * Returns the creation date of the artifact.
	 *
	 * @return creation date of the artifact
	 */
	public Date getCreatedAt() {
		return this.createdAt;
	}

	/**
	 * Sets the creation date of the artifact.
	 *
	 * @param createdAt creation date of the artifact
	 */
	public void setCreatedAt(final Date createdAt) {
		this.createdAt = createdAt;
	}

	/**
	 * Returns owner of the artifact.
	 *
	 * @return owner of the artifact
	 */
	public UserDto getOwner() {
		return this.owner;
	}

	/**
	 * Sets owner of the artifact.
	 *
	 * @param owner
	 *            owner of the artifact
	 */
	public void setOwner(final UserDto owner) {
		this.owner = owner;
	}

	/**
	 * Returns the version number of this revision, 1 if not set.
	 *
	 * @return the version number
	 */
	public Integer getVersion() {
		// The getter stores the default 1 into the field. From then on, copies and clones see 1
		// rather than null.
		if (this.revision == null) {
			this.revision = Integer.valueOf(1);
		}

		return this.revision;
	}

	/**
	 * Sets the version number of this revision.
	 *
	 * @param revision
	 */
	public void setVersion(final Integer revision) {
		this.revision = revision;
	}

	/**
	 * Returns the HEAD revision of this artifact.
	 *
	 * @return the HEAD revision of this artifact
	 */
	public Integer getHeadRevision() {
		return this.headRevision;
	}

	/**
	 * Sets the HEAD revision of this artifact.
	 *
	 * @param revision revision of this artifact
	 */
	public void setHeadRevision(final Integer revision) {
		this.headRevision = revision;
	}

	/**
	 * Returns the status of this artifact revision.
	 *
	 * @return status of this artifact revision
	 */
	public ArtifactStatusDto getStatus() {
		return this.status;
	}

	/**
	 * Sets the status of this artifact revision.
	 *
	 * @param status
	 *            status of this artifact revision
	 */
	public void setStatus(final ArtifactStatusDto status) {
		this.status = status;
	}

	/**
	 * Returns timestamp when node was modified the last time.
	 *
	 * @return Timestamp when node was modified the last time.
	 */
	public Date getLastModifiedAt() {
		// Falls back to the creation time when no modification time is set. This fallback also
		// drives getAge and the descending-by-modification comparator.
		return ((this.lastModifiedAt == null) ?
						this.createdAt :
						this.lastModifiedAt);
	}

	/**
	 * Sets timestamp when node was modified the last time.
	 *
	 * @param lastModifiedAt
	 *            timestamp when node was modified the last time
	 */
	public void setLastModifiedAt(final Date lastModifiedAt) {
		this.lastModifiedAt = lastModifiedAt;
	}

    /**
     * The user who has modified this artifact at the last time.
     *
     * @return user who has modified this artifact at the last time
     */
	public UserDto getLastModifiedBy() {
		return this.lastModifiedBy;
	}

	/**
	 * Sets user who has modified this artifact at the last time.
	 *
	 * @param lastModifiedByUser user who has modified this artifact at the last time.
	 */
	public void setLastModifiedBy(final UserDto lastModifiedByUser) {
        this.lastModifiedBy = lastModifiedByUser;
	}

	/**
	 * Returns a comment by the last user to modify the document.
	 *
	 * @return a comment by the last user to modify the artifact
	 */
	public String getComment() {
		return this.comment;
	}

	/**
	 * Sets comment by the last user to modify the node.
	 *
	 * @param comment comment by the last user to modify the node.
	 */
	public void setComment(final String comment) {
		this.comment = comment;
	}

	/**
	 * Returns mime type of this artifact version.
	 *
	 * @return mime type of this artifact version
	 */
	public String getMimeType() {
		return this.mimeType;
	}

	/**
	 * Sets mime type of this artifact revision.
	 *
	 * @param mimeType mime type of this artifact revision
	 */
	public void setMimeType(final String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * Returns size of this artifact version in bytes.
	 *
	 * @return size of this artifact version in bytes
	 */
	public Long getFileSize() {
		return this.fileSize;
	}

	/**
	 * Sets size of this artifact revision in bytes.
	 *
	 * @param size
	 *            size of this artifact in bytes
	 */
	public void setFileSize(final Long size) {
		this.fileSize = size;
	}

	/**
	 * Returns whether the artifact id deleted or not.
	 *
	 * @return true or false
	 */
	public boolean isDeleted() {
		// Any positive value counts as deleted. Zero and negative values count as not deleted.
		return (this.deleted > 0);
	}

    /**
     * Sets whether the artifact is deleted or not.
     *
     * @param deleted
     */
	public void setDeleted(final int deleted) {
		this.deleted = deleted;
	}

    /**
     * Returns the deleted flag of the artifact.
     *
     * @return the deleted flag, greater than zero if deleted
     */
	public int getDeleted() {
		return this.deleted;
	}

	/**
	 * Returns whether the artifact is readable by the user.
	 *
	 * @return whether the artifact is readable or not
	 */
	public boolean isReadable() {
		return this.readable;
	}

	/**
	 * Sets whether artifact is readable by user or not.
	 *
	 * @param readable whether artifact is readable by user or not.
	 */
	public void setReadable(final boolean readable) {
		this.readable = readable;
	}

    /**
     * Returns the status on write protection.
     *
     * @return whether the artifact is writable or not
     */
    public boolean isWritable() {
        return this.writable;
    }

    /**
     * Sets whether artifact is writable by user or not.
     *
     * @param writable
     */
    public void setWritable(final boolean writable) {
        this.writable = writable;
    }

    /**
     * Whether this artifact can be deleted by the user.
     *
     * @return true or false.
     */
    public boolean isDeletable() {
        return this.isWritable();
    }

	/**
	 * Returns the artifact additional information.
	 *
	 * @return the artifact additional information
	 */
	public ArtifactAdditionalInfoDto getAdditionalInfo() {
		return this.additionalInfo;
	}

	/**
	 * Sets the additional information of the artifact.
	 *
	 * @param additionalInfo additional information of the artifact
	 */
	public void setAdditionalInfo(final ArtifactAdditionalInfoDto additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	/**
	 * Retruns an unmodifiable map of attributes or an empty map.
	 *
	 * @return attributes
	 */
	public Map<String,Object> getAttributes() {
		// Callers always get a non-null map that they cannot modify. All changes must go through
		// setAttribute.
		return (this.attributes == null) ? java.util.Collections.EMPTY_MAP : java.util.Collections.unmodifiableMap(this.attributes);
	}

	/**
	 * Returns an attribute or null, if not supported.
	 *
	 * @param name attribute name or null
	 * @return value or null, if not supported
	 */
	public Object getAttribute(final String name) {
		return (this.attributes == null) ? null : this.attributes.get(name);
	}

	/**
	 * Sets an attribute and return its previous value.
	 *
	 * @param name non-blank attribute name (trimmed before optional storing in this DTO)
	 * @param value value to be set, or null to clear the attribute
	 * @return previous value or null, if not present
	 */
	public Object setAttribute(String name, final Object value) {
		Object result = null;

		// A blank or null name is ignored and null is returned, so no attribute is ever stored
		// under a blank key.
		if ((name = StringUtils.trimToNull(name)) != null) {
			if (value != null) {
				// set
				if (this.attributes == null) {
					// The map is created only on the first non-null value. A sorted map keeps
					// attributes in name order.
					this.attributes = new java.util.TreeMap();
				}

				// dates are stored in their encoded string form
				result = this.attributes.put(name, (value instanceof java.util.Date) ?
													TrackerLayoutLabelDto.encodeString(value) :
													value);
			} else if (this.attributes != null && this.attributes.size() > 0) {
				// clear
				result = this.attributes.remove(name);
			}
		}

		return result;
	}

	/**
	 * Clears an attribute and return its previous value.
	 *
	 * @param name non-blank attribute name (trimmed before optional storing in this DTO)
	 * @return previous value or null, if not present or not supported
	 */
	public Object clearAttribute(final String name) {
		return this.setAttribute(name, null);
	}

	/**
	 * Returns a string attribute or null, if not supported.
	 *
	 * @param name attribute name
	 * @return value or null, if not supported
	 */
	public String getString(final String name) {
		final Object value = this.getAttribute(name);
		return (value == null) ? null : String.valueOf(value);
	}

	/**
	 * Sets a string attribute (trimmed, blank clears it) and return its previous value.
	 *
	 * @param name attribute name
	 * @param value value to be set or null, if deleted
	 * @return previous value as string or null, if not present
	 */
	public String setString(final String name, final String value) {
		// Trimming turns a blank value into null, so setting a blank string removes the attribute
		// instead of storing "".
		final Object oldval = this.setAttribute(name, StringUtils.trimToNull(value));
		return (oldval == null) ? null : String.valueOf(oldval);
	}

	/**
	 * Returns a boolean attribute or null, if not supported.
	 *
	 * @param name attribute name
	 * @return value or null, if not supported
	 */
	public Boolean getBoolean(final String name) {
		final Object value = this.getAttribute(name);
		return (value == null) ? null : (value instanceof Boolean) ?
							(Boolean)value : Boolean.valueOf(value.toString());
	}

	/**
	 * Sets an attribute and return its previous value.
	 *
	 * @param name attribute name
	 * @param value value to be set or null, if deleted
	 * @return previous value converted to its natural type or null, if deleted
	 */
	public Boolean setBoolean(final String name, final Boolean value) {
		final Object oldval = this.setAttribute(name, value);
		return (oldval == null) ? null : (oldval instanceof Boolean) ?
							(Boolean)oldval : Boolean.valueOf(oldval.toString());
	}

	/**
	 * Returns an integer attribute or null, if not supported.
	 *
	 * @param name attribute name
	 * @return value or null, if not supported
	 * @throws NumberFormatException in case the value is not a number or not a text
	 */
	public Integer getInteger(final String name) throws NumberFormatException {
		final Object value = this.getAttribute(name);
		// Values stored as text or as another number type are converted. A non-integer such as 2.7
		// or "2.7" is truncated to 2. Non-numeric text throws NumberFormatException.
		return (value == null) ? null :
				(value instanceof Integer) ? (Integer)value :
				(value instanceof Number) ? // e.g. java.lang.Double
				Integer.valueOf(((Number)value).intValue()) :
				Integer.valueOf(Double.valueOf(value.toString()).intValue());
	}

	/**
	 * Sets an attribute and return its previous value.
	 *
	 * @param name attribute name
	 * @param value value to be set or null, if deleted
	 * @return previous value converted to its natural type or null, if deleted
	 * @throws NumberFormatException in case the previous value is not a number or not a text
	 */
	public Integer setInteger(final String name, final Integer value) {
		final Object oldval = this.setAttribute(name, value);
		// The previous value is converted the same way as in getInteger. The new value has already
		// been stored even if this conversion throws.
		return (oldval == null) ? null :
				(oldval instanceof Integer) ? (Integer)oldval :
				(oldval instanceof Number) ? // e.g. java.lang.Double
				Integer.valueOf(((Number)oldval).intValue()) :
				Integer.valueOf(Double.valueOf(oldval.toString()).intValue());
	}

	/**
	 * Returns a double attribute or null, if not supported.
	 *
	 * @param name attribute name
	 * @return value or null, if not supported
	 * @throws NumberFormatException in case the value is not a number or not a text
	 */
	public Double getDouble(final String name) throws NumberFormatException {
		final Object value = this.getAttribute(name);
		return (value == null) ? null :
				(value instanceof Double) ? (Double)value :
				(value instanceof Number) ? Double.valueOf(((Number)value).doubleValue()) :
				Double.valueOf(value.toString()); // java.lang.Double
	}

	/**
	 * Sets an attribute and return its previous value.
	 *
	 * @param name attribute name
	 * @param value value to be set or null, if deleted
	 * @return previous value converted to its natural type or null, if deleted
	 * @throws NumberFormatException in case the previous value is not a number or not a text
	 */
	public Double setDouble(final String name, final Double value) {
		final Object oldval = this.setAttribute(name, value);
		// The previous value is converted after the new value is stored. A NumberFormatException
		// here does not undo the set.
		return (oldval == null) ? null :
				(oldval instanceof Double) ? (Double)oldval :
				(oldval instanceof Number) ? Double.valueOf(((Number)oldval).doubleValue()) :
				Double.valueOf(oldval.toString()); // java.lang.Double
	}

	/**
	 * Returns a date attribute or null, if not supported.
	 *
	 * @param name attribute name
	 * @return value or null, if not set
	 * @throws ParseException in case the value is not a valid Date
	 */
	public java.util.Date getDate(final String name) throws ParseException {
		final Object value = this.getAttribute(name);
		// Dates are stored as encoded strings by setAttribute, so they are usually decoded here.
		// Numbers are read as epoch milliseconds.
		return (value == null) ? null :
				(value instanceof Date) ? (Date)value :
				(value instanceof Number) ? new Date(((Number)value).longValue()) :
				(Date)TrackerLayoutLabelDto.decodeString(null, value.toString(), 3);
	}

	/**
	 * Sets an attribute and return its previous value.
	 *
	 * @param name attribute name
	 * @param value value to be set or null, if deleted
	 * @return previous value converted to its natural type or null, if deleted
	 * @throws ParseException in case the previous value is not a valid Date
	 */
	public Date setDate(final String name, final Date value) throws ParseException {
		final Object oldval = this.setAttribute(name, value);
		// The previous value is decoded after the new value is stored. A ParseException does not
		// undo the set.
		return (oldval == null) ? null :
				(oldval instanceof Date) ? (Date)oldval :
				(oldval instanceof Number) ? new Date(((Number)oldval).longValue()) :
				(Date)TrackerLayoutLabelDto.decodeString(null, oldval.toString(), 3);
	}

	/**
     * Returns an attribute of a type or null, if not supported.
     *
     * Supported types are 0 (string), 1 (integer), 2 (double), 3 (date) and 4 (boolean);
     * for any other type the raw attribute value is returned.
	 *
	 * @param name attribute name
     * @param type
	 * @return value or null, if not supported
	 * @throws NumberFormatException in case the value is not a number or not a text
     * @throws ParseException in case the value is not a valid Date
	 */
	public Object getAttributeAs(final String name, final int type) throws NumberFormatException, ParseException {
        // Type codes match the switch below: 0 is string, 1 integer, 2 double, 3 date and 4
        // boolean. Any other code returns the raw stored value.
        Object value = null;
        switch (type) {
            case 0:
                value = this.getString(name);
                break;
            case 1:
                value = this.getInteger(name);
                break;
            case 2:
                value = this.getDouble(name);
                break;
            case 3:
                value = this.getDate(name);
                break;
            case 4:
                value = this.getBoolean(name);
                break;
            default:
                value = this.getAttribute(name);
                break;
        }
		return value;
	}

    /**
     * Tells whether the given type is assignable to this instance's type.
     *
     * @param types
     * @return false, if no occurrence in "types"
     */
    public boolean isA(final int... types) {
        final Integer tid = this.getTypeId();
        boolean result = false;

        // A null type id, or an empty or null list of types, always yields false.
        if (tid != null && types != null && types.length > 0) {
            for (int type : types) {
                if (tid.intValue() == type) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Tells whether this instance is a concrete file.
     *
     * @return true or false
     */
    public boolean isFile() {
        // A null type id maps to -1, which is treated as not a file.
        switch (this.typeId == null ? -1 : this.typeId.intValue()) {
            case 1:
            case 5:
            case 6:
            case 7:
            case 8:
            case 11:
            case 13:
            case 15:
            case 16:
                return true;
            default:
                return false;
        }
    }

	/**
     * Tells whether this instance is a directory.
     *
	 * @return true or false
	 */
	public boolean isDirectory() {
        // folder or baseline
        return this.isA(2, 12);
	}

	/**
     * Tells whether this instance is a wiki notes file ('.wki' suffix).
     *
	 * @return true or false
	 */
	public boolean isWikiNotes() {
        return this.isA(1) &&
                StringUtils.isNotBlank(this.getName()) &&
                this.getName().toLowerCase().endsWith(".wki");
	}

    /**
     * Returns true if this artifact is a wiki page or a wiki notes file.
     *
     * @return true or false
     */
    public boolean isWikiPage() {
        return this.isA(8, 6, 7, 11) || this.isWikiNotes();
    }

    /**
	 * Returns whether electronic signatures are supported by the artifact or not.
	 */
	public boolean isApprovalSupported() {
		return this.isA(1);
	}

	/**
	 * Returns the state of artifact notification (whether the user has subscribed the node for changes or not).
	 *
	 * @return value of the artifact ordinal (state)
	 */
	public Integer getNotification() {
		return this.notification;
	}

	/**
	 * Sets state of user artifact subscription.
	 *
	 * @param notification value of the artifact ordinal (state)
	 */
	public void setNotification(final Integer notification) {
		this.notification = notification;
	}

    /**
     * Returns true, if this artifact is subscribed for notification, else returns false.
     *
     * @return true, if this artifact is subscribed for notification, else returns false
     */
	public boolean isSubscribed() {
		return this.notification != null;
	}

	/**
	 * Returns a reference id of the referred entity.
	 *
	 * @return a reference id or NULL
	 */
	public Integer getGenericReferenceId() {
		return this.genericReferenceId;
	}

	/**
	 * Sets a reference id of the referred entity.
	 *
	 * @param genericReferenceId primary key: a reference id of the referred entity or null
	 */
	public void setGenericReferenceId(final Integer genericReferenceId) {
		this.genericReferenceId = genericReferenceId;
	}

	/**
	 * Returns the time in milliseconds from now until the artifact was modified.
	 *
	 * @return Milliseconds from now to last modification of the artifact,
	 * 		   or -1 if there is no modification time.
	 */
	public long getAge() {
		// getLastModifiedAt already falls back to createdAt, so -1 is returned only when both
		// dates are null.
		final Date lastModifiedAt_ = (this.getLastModifiedAt() != null) ? this.getLastModifiedAt() : this.getCreatedAt();
		// The result is elapsed milliseconds since the last change. It can be negative if the
		// stored date lies in the future.
		return (lastModifiedAt_ != null) ? (System.currentTimeMillis() - lastModifiedAt_.getTime()) : -1l;
	}

	/**
	 * Returns a URL path of this artifact without the context path.
	 *
	 * <p>This method exist for backward compatibility/contrast to {@link #getUrlLink()}.
	 *
	 * @return link URL for the current artifact, e.g. {@link #URL_LINK_DOC} + id if the artifact is not directory
	 */
	public String getUrlLinkLowLevel() {
		String url = null;
		switch (this.typeId == null ? -1 : this.typeId.intValue()) {
            case 1:
                // Type 1 items whose names end in ".wki" get the wiki note link. Other type 1
                // items get the file link.
                url = (this.isWikiNotes() ? URL_LINK_NOTE : URL_LINK_FILE) + this.getId();
                break;
            case 13:
            case 14:
                url = URL_LINK_FILE + this.getId();
                break;
            case 5:
                url = URL_LINK_REPORT + this.getId();
                break;
			case 19:
                // The role link uses the generic reference id, not the artifact id. The project id
                // is left empty when no project is set.
                url = "/proj/admin/editRole.spr?proj_id=" + (this.project != null ? this.project.getId() : "") + "&role_id=" + this.getGenericReferenceId();
                break;
			case 18:
                url = "/sysadmin/editGroup.spr?groupId=" + this.getId();
                break;
			default:
				// Wiki pages use the "/wiki/" prefix. Every other remaining type falls back to the
				// document link with a "doc_id" parameter.
				url = (this.isWikiPage() ? WIKIPAGE_RESOURCE_PREFIX : URL_LINK_DOC) + this.getId();
				break;
		}

		return url;
	}

    /**
     * Returns a URL path of this artifact without the context path.
     *
     * @return link URL for the current artifact, e.g. {@link #DOCUMENT_RESOURCE_PREFIX}+id if the artifact is not directory,
     */
	public String getUrlLink() {
		String url = this.getUrlLinkLowLevel();

		// Only links built from URL_LINK_DOC, URL_LINK_FILE or URL_LINK_NOTE contain "doc_id". For
		// type 1 or 2 such a link is replaced by the resource form, e.g. "/doc/42" or "/dir/42".
		// Every other type, and every link without "doc_id", is returned unchanged.
		if (StringUtils.contains(url, "doc_id") && this.typeId != null) { // REST-less
			switch (this.typeId.intValue()) {
			case 1:
				url = DOCUMENT_RESOURCE_PREFIX + this.getId();
				break;
			case 2:
				url = DIRECTORY_RESOURCE_PREFIX + this.getId();
				break;
			default:
				break;
			}
		}

		return url;
	}

	/**
	 * Returns a URL path of this artifact without the context path, with the revision as request parameter.
	 *
	 * @param version version number to display, if greater than 0
	 * @return link URL for the current artifact
	 */
	public String getUrlLinkVersioned(final Integer version) {
		String url = this.getUrlLinkLowLevel();

		if (version != null && version.intValue() > 0) {
			// The revision is appended with '&' when the link already has a query, otherwise with
			// '?'. Example: "/report/5" with version 3 becomes "/report/5?revision=3".
			url += ((url.indexOf('?') == -1) ? '?' : '&') + "revision=" + version;
		}

		return url;
	}

	/**
	 * Returns a interwiki link of the document in <code>[DOC:1]</code> format
	 *
	 * @return interwiki notation for the document
	 */
	public String getInterwikiLink() {
        String referenceType = null;

        switch (this.typeId == null ? -1 : this.typeId.intValue()) {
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

        return "[" + referenceType + ":" + this.getId() + "]";
	}

	/**
	 * Returns a interwiki link of the document version in <code>[DOC:1/3]</code> format or the unversioned form if the given version is not positive.
	 *
	 * @param version a revision to display, if greater than 0
	 * @return interwiki notation for the document
	 */
	public String getInterwikiLinkVersioned(final Integer version) {
		// The id text is replaced wherever it occurs in the link. With id 1 and version 3,
		// "[DOC:1]" becomes "[DOC:1/3]". A link type containing the id's digits would also be
		// altered, but none of the current link types contain digits.
		return (version != null && version.intValue() > 0) ?
							StringUtils.replace(this.getInterwikiLink(), this.getId().toString(), this.getId() + "/" + version) :
							this.getInterwikiLink();
	}

	/**
	 * Returns a property URL path (e.g. <code>/images/icon.gif</code>).
	 *
	 * @return icon URL for the current artifact
	 */
	public String getIconUrl() {
		String url = null;

		switch (this.typeId == null ? -1 : this.typeId.intValue()) {
            case 24:
				url = "/images/Filter.gif";
				break;
			case 19:
            case 21:
				url = "/images/entity/role.gif";
				break;
			case 18:
				url = "/images/group.gif";
				break;
			case 12:
				url = "/images/baseline.gif";
				break;
            case 5:
                url = "/images/entity/report.gif";
                break;
            case 13:
                url = "/images/entity/artifactcomment.gif";
                break;
			case 2:
				url = "/images/entity/directory.gif";
				break;
			default:
				url = this.isWikiNotes() ? "/images/entity/wikinote.gif" : "/images/entity/document.gif";
		}

		return url;
	}

	/**
	 * Tells whether the ID, the type and the name of this object is same as the specified one.
	 *
	 * @param	obj		The object to be compared with
	 * @return	<code>true</code>, if this object has the same id, type and name as the specified one, <code>false</code> otherwise
	 */
	@Override
    public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}

		if (!(obj instanceof ArtifactDto)) {
			return false;
		}

		final ArtifactDto other = (ArtifactDto)obj;

		// Two artifacts are equal only when id, type id and name all match. Scope and project are
		// not compared.
		return new EqualsBuilder()
				.append(this.getId(), other.getId())
				.append(this.typeId, other.getTypeId())
				.append(this.getName(), other.getName())
				.isEquals();
	}

	/**
	 * Returns the hash code of this object.
	 *
	 * @return The hash code for this object
	 */
	@Override
	public int hashCode() {
		// Only the super hash (seeded with 47) and the type id feed the hash, while equals also
		// compares id and name. This stays consistent only while the super hash is built from
		// fields that equals also checks. Any field added to the hash must also be compared in
		// equals.
		return new HashCodeBuilder(61, 83)
				.appendSuper(47)
				.append(this.typeId)
				.toHashCode();
	}

	/**
	 * Returns the string representation of this object. The returned string looks like: <code>[id] scopeName/nodeName</code>.
	 *
	 * @return The string representation of this object
	 */
	@Override
	public String toString() {
		return "[" + this.getId() + "] " + ((this.scopeName == null) ? "" : this.scopeName) + '/' + this.getName();
	}

    /**
     * Compares based on project, scope, type, name and id.
     *
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
	@Override
	public int compareTo(final Object obj) {
		// The -1 default is overwritten on every branch, so it is never returned as is.
		int result = -1;

		if (obj == this) {
			result = 0;
		} else if (obj instanceof ArtifactDto) {
			final ArtifactDto other = (ArtifactDto)obj;

			// The order of keys is: project, then scope, then type (tags, then folders, then
			// others), then name ignoring case, then id. Each key is used only when all earlier
			// keys are equal.
			if ((result = compareNames(this.getProject(), other.getProject())) == 0 &&
							(result = compareScope(this.getScopeName(), other.getScopeName())) == 0 &&
                            (result = compareType(this.getTypeId(), other.getTypeId())) == 0 &&
							(result = compareStringIgnoreCase(this.getName(), other.getName())) == 0) {
				result = compareInteger(this.getId(), other.getId());
			}
		} else if (obj instanceof ReferableDto) {
			final ReferableDto other = (ReferableDto)obj;

            // For other referable objects, the comparison uses the short description, which here
            // is the path.
            result = compareStringIgnoreCase(this.getShortDescription(), other.getShortDescription());
		} else {
            result = super.compareTo(obj);
		}

		return result;
	}

	/**
	 * Compares two artifact objects.
	 *
	 * @param arti1 first artifact
	 * @param arti2 second artifact
	 * @return less then zero, if first is less then second, or zero, if they are the same,
	 *         or greater then zero, if first is greater then second. Null artifacts are greater ones.
	 */
	public static int compareArtifacts(final ArtifactDto arti1, final ArtifactDto arti2) {
		// Null artifacts sort after non-null ones, and two nulls compare as equal.
		return (arti1 != null) ? (arti2 != null) ? arti1.compareTo(arti2) : -1 : (arti2 != null) ? 1 : 0;
	}

    /**
     * Compares two artifact types (TAGs first, DIRs second, others last).
     *
     * @param t1
     * @param t2
     * @return comparison result of the two types
     */
	public static int compareType(final Integer t1, final Integer t2) {
        return compareInteger(getCompareType(t1), getCompareType(t2));
	}

	/**
	 * Compares two scope names.
	 *
	 * @param s1 first (necessary)
	 * @param s2 second (necessary)
	 * @return less then zero, if first is less then second, or zero, if they are the same,
	 *         or greater then zero, if first is greater then second
	 */
	public static int compareScope(final String s1, final String s2) {
		// Unlike compareArtifacts, a null scope sorts before a non-null one here.
		return (s1 != null) ? (s2 != null) ? s1.compareToIgnoreCase(s2) : 1 : (s2 != null) ? -1 : 0;
	}

	/**
	 * Maps type 12 to 0, type 2 to 1 and every other type, including null, to 2. This ordering
	 * puts tags first and folders second.
	 */
	public static Integer getCompareType(final Integer artiTypeId) {
		return (TAG_TYPE.equals(artiTypeId)) ? COMP_TAG : (DIR_TYPE.equals(artiTypeId)) ? COMP_DIR : COMP_AUX;
	}

	/**
	 * Compares two artifacts based on its path.
	 */
	public static class PathComparator implements java.util.Comparator<ArtifactDto> {
        public PathComparator() {
        }

        public int compare(final ArtifactDto a1, final ArtifactDto a2) {
			int result = -1;

			if (a1 == a2) {
				result = 0;
			} else if (a1 != null) {
				// Paths are compared ignoring case. A null path sorts before a non-null one.
				result = (a2 != null) ? compareScope(a1.getPath(), a2.getPath()) : -1;
			} else if (a2 != null) {
				result = 1;
			}

			return result;
		}
	}

    /**
     * Compares two artifacts by last modification date.
     */
    public static final java.util.Comparator<ArtifactDto> ByLastModificationDescending = new java.util.Comparator<ArtifactDto>() {

        public int compare(final ArtifactDto a1, final ArtifactDto a2) {
            //descending order of modification dates
            int result = AbstractCommentDto.compareDates(this.getModifiedAt(a2), this.getModifiedAt(a1));

            if (result == 0) {
                // Ties on date fall back to identity in reverse order, which keeps the descending
                // direction.
                result =  IdentifiableDto.compare(a2, a1);
            }

            return result;
        }

        protected java.util.Date getModifiedAt(ArtifactDto artifact) {
            return (artifact != null) ? artifact.getLastModifiedAt() : null;
        }
    };
}
