package com.oblavel.codebeamer.persistence.dao.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.ArtifactFileDao;
import com.oblavel.codebeamer.persistence.dao.BinaryContentDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactAccessLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactAccessStatsDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactNotificationConfigDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactTypeCountDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactsStatsDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.DirectoryDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldAccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.Directories;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.persistence.util.DirectoryDiff;
import com.oblavel.codebeamer.persistence.util.DirectoryDiff.ArtifactDiff;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.remoting.ArtifactType;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.cache.CacheKey;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

/**
 * MyBatis implementation of the {@link ArtifactDao}. The type specific parts of an artifact are handled by the
 * {@link ArtifactDao.Extension}s registered for its type; the content of files goes to the {@link ArtifactFileDao},
 * or into the database if {@link Config#isDocumentStoredIntoDB()}.
 */
public class ArtifactDaoImpl extends AbstractVersionedReferableDaoImpl<ArtifactDto, ArtifactRevision<ArtifactDto>> implements ArtifactDao {
	private static final Logger logger = Logger.getLogger(ArtifactDaoImpl.class);

	/**
	 * Reads and writes the extended attributes kept as JSON in the description of an artifact.
	 */
	public static final ObjectMapper jsonMapper = new ObjectMapper();

	/**
	 * Artifact types of the project documents: files and folders.
	 */
	public static final List<Integer> PROJECT_FILES = Collections.unmodifiableList(Arrays.asList(Integer.valueOf(ArtifactType.FILE), Integer.valueOf(ArtifactType.DIR)));

	/**
	 * Artifact types of the user wiki pages.
	 */
	public static final List<Integer> USER_WIKIS = Collections.singletonList(Integer.valueOf(ArtifactType.USER_WIKIPAGE));

	/**
	 * Storage of the file contents in the database: table, file name, length, blob, id and revision column.
	 */
	private static final BlobQueryParams CONTENT_BLOB = new BlobQueryParams("object_revision", "name", "file_size", "file_content", "object_id", "revision");

	private static final ArtifactDaoImpl instance = new ArtifactDaoImpl();

	private final Map<Integer, Extension<? extends ArtifactDto>> extensions = new ConcurrentHashMap<Integer, Extension<? extends ArtifactDto>>();

	private final Map<Integer, List<DependencyDeleteExtension>> dependencyDeleteExtensions = new ConcurrentHashMap<Integer, List<DependencyDeleteExtension>>();

	private ArtifactFileDao artifactFileDao;

	private BinaryContentDao binaryContentDao;

	private TrackerItemDao trackerItemDao;

	public static ArtifactDaoImpl getInstance() {
		return instance;
	}

	protected ArtifactDaoImpl() {
		super(EntityCache.ARTIFACT_TYPE, ArtifactDto.class);
	}

	public ArtifactFileDao getArtifactFileDao() {
		return artifactFileDao != null ? artifactFileDao : ArtifactFileDaoImpl.getInstance();
	}

	public void setArtifactFileDao(ArtifactFileDao artifactFileDao) {
		this.artifactFileDao = artifactFileDao;
	}

	public BinaryContentDao getBinaryContentDao() {
		return binaryContentDao != null ? binaryContentDao : BinaryContentDaoImpl.getInstance();
	}

	public void setBinaryContentDao(BinaryContentDao binaryContentDao) {
		this.binaryContentDao = binaryContentDao;
	}

	public TrackerItemDao getTrackerItemDao() {
		return trackerItemDao != null ? trackerItemDao : TrackerItemDaoImpl.getInstance();
	}

	public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
		this.trackerItemDao = trackerItemDao;
	}

	/**
	 * Returns the artifacts ordered by their last modification (or creation) date, the newest first.
	 */
	public static <T extends ArtifactDto> List<T> sortDescendingByDate(List<T> artifacts) {
		if (artifacts != null && artifacts.size() > 1) {
			artifacts = new ArrayList<T>(artifacts);
			Collections.sort(artifacts, new Comparator<T>() {
				@Override
				public int compare(T a1, T a2) {
					Date d1 = getDate(a1), d2 = getDate(a2);
					if (d1 == null) {
						return d2 == null ? 0 : 1;
					}
					return d2 == null ? -1 : d2.compareTo(d1);
				}
			});
		}
		return artifacts;
	}

	private static Date getDate(ArtifactDto artifact) {
		return artifact.getLastModifiedAt() != null ? artifact.getLastModifiedAt() : artifact.getCreatedAt();
	}

	/**
	 * Returns the column expression to order artifacts by the given property.
	 */
	public static String getOrderByColumn(String property) {
		if ("path".equals(property)) {
			return "artifact.path";
		} else if ("lastModifiedAt".equals(property) || "modifiedAt".equals(property)) {
			return "artifact.last_modified_at";
		} else if ("createdAt".equals(property)) {
			return "artifact.created_at";
		} else if ("type".equals(property) || "typeId".equals(property)) {
			return "artifact.type_id";
		}
		return "artifact.name";
	}

	private static Map<String, Object> params(Object... keyValues) {
		Map<String, Object> params = new HashMap<String, Object>(Math.max(4, keyValues.length));
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			params.put((String) keyValues[i], keyValues[i + 1]);
		}
		return params;
	}

	/*
	 * Extensions ...
	 */

	@Override
	public void registerExtension(Extension<? extends ArtifactDto> extension) {
		if (extension != null) {
			extensions.put(Integer.valueOf(extension.getArtifactType()), extension);
		}
	}

	@Override
	public void addDependencyDeleteExtension(Integer artifactType, DependencyDeleteExtension connector) {
		if (artifactType != null && connector != null) {
			List<DependencyDeleteExtension> connectors = dependencyDeleteExtensions.get(artifactType);
			if (connectors == null) {
				dependencyDeleteExtensions.put(artifactType, connectors = new CopyOnWriteArrayList<DependencyDeleteExtension>());
			}
			connectors.add(connector);
		}
	}

	@SuppressWarnings("unchecked")
	protected <T extends ArtifactDto> Extension<T> getExtension(Integer typeId) {
		return typeId != null ? (Extension<T>) extensions.get(typeId) : null;
	}

	/**
	 * The extension of the artifact's type, if the artifact is of the extension's class: past revisions of the types
	 * with tables of their own (trackers, repositories) stay plain ArtifactDtos, which the extensions cannot handle.
	 */
	protected <T extends ArtifactDto> Extension<T> getExtension(ArtifactDto dto) {
		Extension<T> extension = dto != null ? this.<T>getExtension(dto.getTypeId()) : null;
		return extension != null && extension.getEntityClass() != null && extension.getEntityClass().isInstance(dto) ? extension : null;
	}

	/**
	 * Groups the ids of the artifacts by their type.
	 */
	protected Map<Integer, List<Integer>> groupIdsByType(Collection<? extends ArtifactDto> artifacts) {
		Map<Integer, List<Integer>> result = new LinkedHashMap<Integer, List<Integer>>();
		if (artifacts != null) {
			for (ArtifactDto artifact : artifacts) {
				if (artifact != null && artifact.getId() != null) {
					List<Integer> ids = result.get(artifact.getTypeId());
					if (ids == null) {
						result.put(artifact.getTypeId(), ids = new ArrayList<Integer>());
					}
					ids.add(artifact.getId());
				}
			}
		}
		return result;
	}

	/*
	 * Extended description: {"description": "...", <type specific attributes>} ...
	 */

	/**
	 * Decodes an extended description ("{...}") into the description and the attributes of the artifact; the
	 * type specific attributes are bound by the extension, if one is given, the rest become artifact attributes.
	 */
	public <T extends ArtifactDto> void setExtendedDescription(T dto, Extension<? super T> extension) {
		String description = dto != null ? dto.getDescription() : null;
		if (StringUtils.startsWith(description, "{") && StringUtils.endsWith(description, "}")) {
			try {
				ObjectNode attributes = (ObjectNode) jsonMapper.readTree(description);
				dto.setDescription(attributes.has(DESCRIPTION) ? attributes.remove(DESCRIPTION).textValue() : null);
				if (extension != null) {
					extension.bind(dto, attributes);
				}
				// what the extension did not take are the artifact's own attributes (e.g. the cbQL of a query)
				for (Iterator<Map.Entry<String, JsonNode>> it = attributes.fields(); it.hasNext();) {
					Map.Entry<String, JsonNode> attribute = it.next();
					dto.setAttribute(attribute.getKey(), jsonMapper.treeToValue(attribute.getValue(), Object.class));
				}
			} catch (Exception ex) {
				logger.warn("Could not decode the extended description of " + dto, ex);
			}
		} else if (dto != null && extension != null && extension.getEntityClass().isInstance(dto)) {
			// a plain description: the extension binds its configuration (e.g. of a choice option) without attributes
			extension.bind(dto, null);
		}
	}

	/**
	 * Encodes the description, the attributes of the artifact and the type specific ones (of the extension) into an
	 * extended description, if there are any; otherwise returns the plain description.
	 */
	protected <T extends ArtifactDto> String getExtendedDescription(T dto, Extension<? super T> extension) {
		String description = dto.getDescription();
		Map<String, Object> attributes = new LinkedHashMap<String, Object>(dto.getAttributes());
		if (extension != null) {
			extension.addAttributes(dto, attributes);
		}
		if (!attributes.isEmpty()) {
			Map<String, Object> encoded = new LinkedHashMap<String, Object>();
			encoded.put(DESCRIPTION, description);
			encoded.putAll(attributes);
			try {
				description = jsonMapper.writeValueAsString(encoded);
			} catch (IOException ex) {
				throw new IllegalStateException("Could not encode the attributes of " + dto, ex);
			}
		}
		return description;
	}

	/**
	 * Binds the extended description of each artifact with the extension of its type.
	 */
	public <T extends ArtifactDto> void bindAttributes(Collection<T> artifacts) {
		if (artifacts != null) {
			for (T artifact : artifacts) {
				if (artifact != null) {
					setExtendedDescription(artifact, this.<T>getExtension(artifact));
				}
			}
		}
	}

	/*
	 * Loading and caching ...
	 */

	@Override
	protected ArtifactRevision<ArtifactDto> createReference(Integer objectId, Integer version) {
		// as ProjectDaoImpl: a version that names a baseline tag is the artifact as it was in that baseline
		return new ArtifactRevision<ArtifactDto>(objectId, version, isBaseline(version) ? getBaseline(version) : null);
	}

	@Override
	protected List<ArtifactDto> findListByIds(UserDto user, Collection<Integer> objIds) {
		List<ArtifactDto> result = typed(user, findListByIds("findArtifactsByIds", objIds));
		bindAttributes(result);
		return result;
	}

	/**
	 * The artifacts as the DTOs of their types, which the extensions and the callers take: the result map makes those
	 * of the types kept in the artifact tables alone (fields, options, views, ...); those of a type with tables of its
	 * own (trackers, repositories, branches, chat channels) are loaded by the type's extension.
	 */
	@SuppressWarnings("rawtypes")
	protected List<ArtifactDto> typed(UserDto user, List<ArtifactDto> found) {
		Map<Integer, List<Integer>> byType = new LinkedHashMap<Integer, List<Integer>>();
		for (ArtifactDto artifact : found) {
			Extension<ArtifactDto> extension = getExtension(artifact.getTypeId());
			if (extension instanceof AbstractReferableDaoImpl && !extension.getEntityClass().isInstance(artifact)) {
				List<Integer> ids = byType.get(artifact.getTypeId());
				if (ids == null) {
					byType.put(artifact.getTypeId(), ids = new ArrayList<Integer>());
				}
				ids.add(artifact.getId());
			}
		}
		if (byType.isEmpty()) {
			return found;
		}
		Map<Integer, ArtifactDto> loaded = new HashMap<Integer, ArtifactDto>();
		for (Map.Entry<Integer, List<Integer>> entry : byType.entrySet()) {
			for (Object dto : ((AbstractReferableDaoImpl) getExtension(entry.getKey())).findListByIds(user, entry.getValue())) {
				loaded.put(((ArtifactDto) dto).getId(), (ArtifactDto) dto);
			}
		}
		List<ArtifactDto> result = new ArrayList<ArtifactDto>(found.size());
		for (ArtifactDto artifact : found) {
			ArtifactDto dto = loaded.containsKey(artifact.getId()) ? loaded.get(artifact.getId()) : artifact;
			// the lock and approval of the artifact's row, which the type's own tables do not hold (e.g. a locked tracker)
			if (dto.getAdditionalInfo() == null) {
				dto.setAdditionalInfo(artifact.getAdditionalInfo());
			}
			result.add(dto);
		}
		return result;
	}

	@Override
	protected ArtifactDto loadObjectRevision(UserDto user, ArtifactRevision<ArtifactDto> reference) {
		loadObjectRevisions(user, Collections.singletonList(reference));
		return reference.getDto();
	}

	@Override
	protected void loadObjectRevisions(UserDto user, List<ArtifactRevision<ArtifactDto>> references) {
		if (references != null && references.size() > 0) {
			List<VersionReferenceDto<ArtifactDto>> revisions = new ArrayList<VersionReferenceDto<ArtifactDto>>(references.size());
			for (ArtifactRevision<ArtifactDto> reference : references) {
				revisions.add(new VersionReferenceDto<ArtifactDto>(reference, revisionOf(reference)));
			}
			List<ArtifactDto> found = findList("findArtifactRevisions", params("revisions", revisions));
			bindAttributes(found);
			Map<String, ArtifactDto> byRevision = new HashMap<String, ArtifactDto>(found.size());
			for (ArtifactDto dto : found) {
				byRevision.put(dto.getId() + "/" + dto.getVersion(), dto);
			}
			for (ArtifactRevision<ArtifactDto> reference : references) {
				ArtifactDto dto = byRevision.get(reference.getId() + "/" + revisionOf(reference));
				if (dto != null) {
					Integer version = reference.getVersion();
					reference.setDto(dto);
					reference.setVersion(version);
				}
			}
		}
	}

	/** The revision of the referenced artifact: the one it had in the reference's baseline, else the reference's version */
	private static Integer revisionOf(ArtifactRevision<ArtifactDto> reference) {
		return reference.getBaseline() != null ? reference.getBaseline().getItemRevision(reference.getId()) : reference.getVersion();
	}

	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<ArtifactDto> found) {
		if (cache != null && found != null && found.size() > 0) {
			// no dispatch to the extensions of the types: theirs call this one for the common preparation
			Set<Integer> ids = new HashSet<Integer>(found.size());
			for (ArtifactDto artifact : found) {
				if (artifact != null && artifact.getId() != null) {
					ids.add(artifact.getId());
				}
			}
			if (cache.getUser() != null && ids.size() > 0) {
				cache.getAclCache().getObjectAccessPermissions(ids);
			}
		}
	}

	@Override
	public ArtifactDto checkPermissions(EntityCache cache, ArtifactDto artifact) {
		if (artifact == null) {
			return null;
		}
		Extension<ArtifactDto> extension = getExtension(artifact);
		if (extension != null) {
			return extension.checkPermissions(cache, artifact);
		}
		// Readable and writable tell the callers (edit, approve, download) what the user may do: without a user, or as
		// system administrator, everything; with an access control list, its grants; else the owner and those who may
		// add documents to the project may write.
		if (cache == null || cache.getUser() == null || cache.isSystemAdmin()) {
			artifact.setReadable(true);
			artifact.setWritable(true);
			return artifact;
		}
		List<AccessPermissionDto> permissions = needsPermissions(artifact) ? cache.getAclCache().getObjectAccessPermissions(artifact.getId(), null) : null;
		if (permissions == null || permissions.isEmpty()) {
			artifact.setReadable(true);
			artifact.setWritable(IdentifiableDto.equals(cache.getUser(), artifact.getOwner())
					|| (artifact.getProject() != null && cache.hasPermission(artifact.getProject(), ProjectPermission.document_add)));
			return artifact;
		}
		int access = cache.getAclCache().getAccess(cache.getUser(), artifact);
		artifact.setReadable((access & AccessPermissionDto.READ) != 0);
		artifact.setWritable((access & AccessPermissionDto.WRITE) != 0);
		return access > 0 ? artifact : null;
	}

	@Override
	public ArtifactDto createCacheEntry(EntityCache cache, ArtifactDto artifact) {
		Extension<ArtifactDto> extension = getExtension(artifact);
		if (extension != null) {
			return extension.createCacheEntry(cache, artifact);
		}
		ProjectDto project = cache != null && artifact != null ? cache.getProject(artifact.getProject()) : null;
		if (project != null) {
			artifact.setProject(project);
		}
		return artifact;
	}

	@Override
	public Set<Integer> getTypeAlias(ArtifactDto artifact) {
		Extension<ArtifactDto> extension = getExtension(artifact);
		return extension != null ? extension.getTypeAlias(artifact) : Collections.<Integer>emptySet();
	}

	/**
	 * Artifacts with an own access control list: documents, folders, reports, project and tracker wiki pages, trackers
	 * and repositories. The others (attachments, associations, tags, ...) are guarded by their parent.
	 */
	public boolean needsPermissions(ArtifactDto artifact) {
		return artifact != null && artifact.isA(ArtifactType.FILE, ArtifactType.DIR, ArtifactType.REPORT, ArtifactType.PROJECT_WIKIPAGE,
				ArtifactType.TRACKER_WIKIPAGE, ArtifactType.TRACKER, ArtifactType.SCM_REPOSITORY);
	}

	/**
	 * Returns the readable ones of the found artifacts, through the entity cache of the user.
	 */
	protected List<ArtifactDto> checkAccess(UserDto user, List<ArtifactDto> found) {
		if (found == null || found.isEmpty()) {
			return found != null ? found : Collections.<ArtifactDto>emptyList();
		}
		found = typed(user, found);
		bindAttributes(found);
		return EntityCache.getInstance(user).put(EntityCache.ARTIFACT_TYPE, found);
	}

	protected ArtifactDto checkAccess(UserDto user, ArtifactDto found) {
		List<ArtifactDto> result = found != null ? checkAccess(user, PersistenceUtils.createSingleItemList(found)) : null;
		return result != null && result.size() > 0 ? result.get(0) : null;
	}

	/**
	 * Returns the readable ones of the found artifact revisions; unlike {@link #checkAccess(UserDto, List)} it does not
	 * cache them, because a revision must not stand in for the head of the artifact.
	 */
	protected List<ArtifactDto> checkRevisionAccess(UserDto user, List<ArtifactDto> found) {
		List<ArtifactDto> result = new ArrayList<ArtifactDto>(found.size());
		if (found.size() > 0) {
			EntityCache cache = EntityCache.getInstance(user);
			bindAttributes(found);
			preparePermissionCheck(cache, found);
			for (ArtifactDto revision : found) {
				ArtifactDto checked = checkPermissions(cache, revision);
				if (checked != null) {
					result.add(createCacheEntry(cache, checked));
				}
			}
		}
		return result;
	}

	protected List<ArtifactRevision<ArtifactDto>> wrap(List<ArtifactDto> artifacts) {
		List<ArtifactRevision<ArtifactDto>> result = new ArrayList<ArtifactRevision<ArtifactDto>>(artifacts.size());
		for (ArtifactDto artifact : artifacts) {
			result.add(new ArtifactRevision<ArtifactDto>(artifact, artifact.getVersion(), null));
		}
		return result;
	}

	@Override
	public List<ArtifactDto> findAll() {
		return findAll(null);
	}

	@Override
	public List<ArtifactDto> findAll(UserDto user) {
		return checkAccess(user, this.<ArtifactDto>findList("findAllArtifacts"));
	}

	@Override
	public List<ArtifactDto> findByCriteria(Criteria criteria) {
		return findByCriteria(null, criteria);
	}

	@Override
	public List<ArtifactDto> findByCriteria(UserDto user, Criteria criteria) {
		return checkAccess(user, this.<ArtifactDto>findListByCriteria("findArtifactsByCriteria", criteria));
	}

	@Override
	public List<ArtifactDto> findByCriteria(UserDto user, Criteria criteria, boolean includeRemoved, boolean includeChildren) {
		return findByCriteria(user, null, criteria, includeRemoved, includeChildren);
	}

	@Override
	public List<ArtifactDto> findByCriteria(UserDto user, Criterion restriction, Criteria criteria, boolean includeRemoved, boolean includeChildren) {
		Map<String, Object> params = params("criteria", criteria, "restriction", restriction, "includeRemoved", Boolean.valueOf(includeRemoved),
				"includeChildren", Boolean.valueOf(includeChildren));
		return checkAccess(user, this.<ArtifactDto>findList("findArtifactsByCriteriaAndRestriction", params));
	}

	@Override
	public PaginatedDtoList<ArtifactDto> findByCriteria(UserDto user, Integer projectId, Criteria criteria, PaginatedDtoList<?> paginationInfo) {
		List<ArtifactDto> found = findList("findArtifactsByProjectAndCriteria", params("projectId", projectId, "criteria", criteria));
		return PaginatedDtoList.getPage(checkAccess(user, found), paginationInfo);
	}

	@Override
	public ArtifactDto findArtifactByCriteria(UserDto user, Criteria criteria) {
		List<ArtifactDto> found = findByCriteria(user, criteria);
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public List<ArtifactDto> findNotIndexed(boolean onlyDeleted, Date startDate, Date endDate, int count, Criteria criteria) {
		Map<String, Object> params = params("onlyDeleted", Boolean.valueOf(onlyDeleted), "startDate", startDate, "endDate", endDate, "criteria", criteria);
		List<ArtifactDto> result = findList("findNotIndexedArtifacts", params, count, MAX_ENTRIES);
		bindAttributes(result);
		return result;
	}

	/*
	 * Create, copy, update ...
	 */

	@Override
	public void create(ArtifactDto dto) {
		create(dto, null);
	}

	@Override
	public void create(final ArtifactDto dto, final BinaryStreamDto binaryStreamDto) {
		doInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(TransactionStatus txStatus) throws Exception {
				create(txStatus, dto.getTypeId(), Collections.singletonList(dto), binaryStreamDto);
				return null;
			}
		});
	}

	@Override
	public void create(TransactionStatus status, int artifactType, Collection<? extends ArtifactDto> dtos) throws Exception {
		create(status, Integer.valueOf(artifactType), dtos, null);
	}

	protected void create(TransactionStatus txStatus, Integer artifactType, Collection<? extends ArtifactDto> dtos, BinaryStreamDto content) throws Exception {
		Extension<ArtifactDto> extension = getExtension(artifactType);
		Date now = new Date();
		for (ArtifactDto dto : dtos) {
			if (dto.getTypeId() == null) {
				dto.setTypeId(artifactType);
			}
			if (dto.getCreatedAt() == null) {
				dto.setCreatedAt(now);
			}
			if (dto.getLastModifiedAt() == null) {
				dto.setLastModifiedAt(dto.getCreatedAt());
			}
			if (dto.getLastModifiedBy() == null) {
				dto.setLastModifiedBy(dto.getOwner());
			}
			if (dto.getVersion() == null) {
				dto.setVersion(Integer.valueOf(1));
			}
			if (dto.getProject() == null && dto.getParent() != null) {
				// e.g. a comment (type 13) made with its document only: it is in its document's project
				dto.setProject(dto.getParent().getProject());
			}
			if (extension != null) {
				extension.prepare(dto, content, false);
			}
			takeFileSize(dto, content);
			String description = dto.getDescription();
			dto.setDescription(getExtendedDescription(dto, extension));
			try {
				create("createArtifact", dto);
				create("createArtifactRevision", dto);
			} finally {
				dto.setDescription(description);
			}
			if (extension != null) {
				extension.create(txStatus, dto, content);
			}
			storeContent(dto, content);
		}
	}

	/**
	 * Creates a new revision of the artifact, dated at the given time (now if null).
	 */
	public void createRevisionAt(final ArtifactDto dto, final BinaryStreamDto content, final Date at) {
		doInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(TransactionStatus txStatus) throws Exception {
				ArtifactDto head = findById(dto.getId());
				dto.setVersion(Integer.valueOf((head != null && head.getVersion() != null ? head.getVersion().intValue() : 0) + 1));
				dto.setLastModifiedAt(at != null ? at : new Date());
				takeFileSize(dto, content);
				String description = dto.getDescription();
				dto.setDescription(getExtendedDescription(dto, ArtifactDaoImpl.this.<ArtifactDto>getExtension(dto)));
				try {
					update("updateArtifact", dto);
					create("createArtifactRevision", dto);
				} finally {
					dto.setDescription(description);
				}
				storeContent(dto, content);
				removeFromCache(dto.getId());
				return null;
			}
		});
	}

	@Override
	public void copy(final VersionReferenceDto<? extends ArtifactDto> source, final ArtifactDto target, final boolean copyAttachments) {
		doInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(TransactionStatus txStatus) throws Exception {
				Extension<ArtifactDto> extension = getExtension(target);
				BinaryStreamDto content = getFileContent(null, source);
				if (extension != null) {
					extension.prepare(target, content, true);
				}
				create(txStatus, target.getTypeId(), Collections.singletonList(target), content);
				if (extension != null) {
					extension.copy(txStatus, source, target);
				}
				if (copyAttachments) {
					execute("copyArtifactAttachments", params("sourceId", source.getId(), "targetId", target.getId()));
				}
				copyAccessPermissions(source.getId(), target);
				return null;
			}
		});
	}

	@Override
	public void update(ArtifactDto dto) {
		update(dto, null);
	}

	@Override
	public void update(final ArtifactDto dto, final BinaryStreamDto binaryStreamDto) {
		doInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(TransactionStatus txStatus) throws Exception {
				update(txStatus, dto, binaryStreamDto);
				return null;
			}
		});
	}

	protected void update(TransactionStatus txStatus, ArtifactDto dto, BinaryStreamDto content) throws Exception {
		update(txStatus, findObjectById(null, dto.getId()), dto, content);
	}

	/**
	 * Updates the artifact, whose stored state is oldDto; a new revision is written if the content, the name or a type
	 * specific attribute changed.
	 */
	protected void update(TransactionStatus txStatus, ArtifactDto oldDto, ArtifactDto dto, BinaryStreamDto content) throws Exception {
		Extension<ArtifactDto> extension = getExtension(dto);
		if (extension != null) {
			// the type specific columns (e.g. name and status of a field from its configuration), as on create
			extension.prepare(dto, content, true);
		}
		List<String> changedAttributes = new ArrayList<String>();
		if (content != null) {
			changedAttributes.add("content");
		}
		if (oldDto != null && !StringUtils.equals(oldDto.getName(), dto.getName())) {
			changedAttributes.add("name");
		}
		if (oldDto != null && extension != null) {
			extension.needsNewRevision(oldDto, dto, changedAttributes);
		}
		if (dto.getLastModifiedAt() == null || changedAttributes.size() > 0) {
			dto.setLastModifiedAt(new Date());
		}
		boolean newRevision = changedAttributes.size() > 0;
		if (newRevision) {
			Integer version = oldDto != null ? oldDto.getVersion() : dto.getVersion();
			dto.setVersion(Integer.valueOf((version != null ? version.intValue() : 0) + 1));
		}
		takeFileSize(dto, content);
		String description = dto.getDescription();
		dto.setDescription(getExtendedDescription(dto, extension));
		try {
			update("updateArtifact", dto);
			if (newRevision) {
				create("createArtifactRevision", dto);
			} else {
				update("updateArtifactRevision", dto);
			}
		} finally {
			dto.setDescription(description);
		}
		if (extension != null) {
			extension.update(txStatus, oldDto, dto, content);
		}
		if (content != null) {
			storeContent(dto, content);
		}
		removeFromCache(dto.getId());
		if (!newRevision && getCache() != null) {
			// the revision was written over in place, so its cached copy (read by a versioned reference) goes too
			getCache().removeObject(getCacheKey((UserDto) null, new ArtifactRevision<ArtifactDto>(dto.getId(), dto.getVersion(), null)));
		}
	}

	@Override
	public void update(final Collection<? extends ArtifactDto> dtos) {
		if (dtos != null && dtos.size() > 0) {
			doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(TransactionStatus txStatus) throws Exception {
					for (ArtifactDto dto : dtos) {
						update(txStatus, dto, null);
					}
					return null;
				}
			});
		}
	}

	/**
	 * Updates multiple artifacts whose stored states (heads) are given by id; artifacts without a head are loaded.
	 */
	public void update(final Collection<? extends ArtifactDto> dtos, final Map<Integer, ? extends ArtifactDto> heads) {
		if (dtos != null && dtos.size() > 0) {
			doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(TransactionStatus txStatus) throws Exception {
					for (ArtifactDto dto : dtos) {
						ArtifactDto head = heads != null ? heads.get(dto.getId()) : null;
						update(txStatus, head != null ? head : findObjectById(null, dto.getId()), dto, null);
					}
					return null;
				}
			});
		}
	}

	@Override
	public void updateAfterCopying(TransactionStatus txStatus, Map<? extends ArtifactDto, BinaryStreamDto> idToContentDto) throws IOException {
		if (idToContentDto != null) {
			for (Map.Entry<? extends ArtifactDto, BinaryStreamDto> entry : idToContentDto.entrySet()) {
				ArtifactDto dto = entry.getKey();
				String description = dto.getDescription();
				dto.setDescription(getExtendedDescription(dto, this.<ArtifactDto>getExtension(dto)));
				try {
					update("updateArtifact", dto);
					update("updateArtifactRevision", dto);
				} finally {
					dto.setDescription(description);
				}
				if (entry.getValue() != null) {
					storeContent(dto, entry.getValue());
				}
				removeFromCache(dto.getId());
			}
		}
	}

	@Override
	public boolean updateAdditionalInfo(ArtifactAdditionalInfoDto additionalInfo) {
		boolean updated = additionalInfo != null && update("updateArtifactAdditionalInfo", additionalInfo) > 0;
		if (updated) {
			removeFromCache(additionalInfo.getId());
		}
		return updated;
	}

	@Override
	public int updateGenericReferenceIds(Collection<? extends ArtifactDto> dtos) {
		return batch(UPDATE, "updateArtifactGenericReferenceId", dtos);
	}

	/**
	 * Drops the artifact from the caches, after it was written.
	 */
	public void removeFromCache(Integer id) {
		Cache cache = getCache();
		if (cache != null && id != null) {
			cache.removeObject(getCacheKey((UserDto) null, id));
		}
		Extension<ArtifactDto> extension = null;
		ArtifactDto cached = id != null ? EntityCache.getInstance(null).getArtifact(id) : null;
		if (cached != null && (extension = getExtension(cached.getTypeId())) != null) {
			extension.removeFromCache(id);
		}
	}

	/*
	 * Content ...
	 */

	/**
	 * The revision row takes the size of the new content, if known (the indexers read only documents with a size), and
	 * its MD5 digest (the attribute {@link ArtifactDto#FILE_MD5}, by which the REST API v2 knows attachments).
	 */
	protected void takeFileSize(ArtifactDto dto, BinaryStreamDto content) {
		if (content != null) {
			dto.setAttribute(ArtifactDto.FILE_MD5, BinaryContentDaoImpl.determineContentLengthAndMD5(content));
		}
		if (content != null && content.getLength() != null) {
			dto.setFileSize(content.getLength());
		}
	}

	protected void storeContent(ArtifactDto dto, BinaryStreamDto content) throws IOException {
		if (content != null) {
			if (Config.isDocumentStoredIntoDB()) {
				content.setId(dto.getId());
				content.setVersion(dto.getVersion());
				getBinaryContentDao().saveBlob(CONTENT_BLOB, content);
			} else {
				getArtifactFileDao().put(dto, content);
			}
		}
	}

	@Override
	public BinaryStreamDto getFileContent(UserDto user, Integer id) {
		ArtifactDto dto = findById(user, id);
		return dto != null ? getFileContent(dto) : null;
	}

	@Override
	public BinaryStreamDto getFileContent(UserDto user, VersionReferenceDto<? extends ArtifactDto> revisionReference) {
		ArtifactRevision<ArtifactDto> revision = revisionReference != null ? findRevision(user, (Object) revisionReference) : null;
		return revision != null ? getFileContent(revision.getDto()) : null;
	}

	@Override
	public BinaryStreamDto getFileContent(ArtifactDto dto) {
		if (dto == null) {
			return null;
		}
		try {
			if (Config.isDocumentStoredIntoDB()) {
				return getBinaryContentDao().loadBlob(CONTENT_BLOB, dto.getId(), dto.getVersion());
			}
			return getArtifactFileDao().get(dto);
		} catch (IOException ex) {
			throw new IllegalStateException("Could not read the content of " + dto, ex);
		}
	}

	/**
	 * Copies the contents of all file revisions from the file repository into the database.
	 */
	public void loadDocumentsIntoDatabase() {
		List<ArtifactDto> revisions = findList("findAllFileRevisions", params("types", PROJECT_FILES));
		for (ArtifactDto revision : revisions) {
			try {
				BinaryStreamDto content = getArtifactFileDao().get(revision);
				if (content != null) {
					try {
						content.setId(revision.getId());
						content.setVersion(revision.getVersion());
						getBinaryContentDao().saveBlob(CONTENT_BLOB, content);
					} finally {
						content.getInputStream().close();
					}
				}
			} catch (IOException ex) {
				logger.warn("Could not load the content of " + revision + " into the database", ex);
			}
		}
	}

	/*
	 * Remove, restore, delete ...
	 */

	@Override
	public void remove(UserDto user, ArtifactDto artifact) {
		if (artifact != null) {
			if (artifact.isA(ArtifactType.BASELINE_TAG)) {
				delete(user, Collections.singletonList(artifact.getId()));
			} else {
				remove(user, Collections.singletonList(artifact));
			}
		}
	}

	@Override
	public Set<Integer> remove(UserDto user, Collection<?> artifacts) {
		return remove(user, new Date(), artifacts, null);
	}

	/**
	 * Removes the artifacts within the given (running) transaction; with delete, they are deleted for good instead.
	 */
	public Set<Integer> remove(TransactionStatus transaction, UserDto user, Collection<?> artifacts, boolean delete) {
		return delete ? delete(user, artifacts) : remove(user, artifacts);
	}

	@Override
	public Set<Integer> remove(UserDto user, Date removalDate, Collection<?> artifacts) {
		return remove(user, removalDate, artifacts, null);
	}

	@Override
	public Set<Integer> remove(UserDto userDto, Collection<?> artifacts, Map<ArtifactRemoveAttribute, Object> removeAttributes) {
		return remove(userDto, new Date(), artifacts, removeAttributes);
	}

	@Override
	public Set<Integer> remove(final UserDto userDto, final Date removalDate, Collection<?> artifacts, final Map<ArtifactRemoveAttribute, Object> removeAttributes) {
		final Set<Integer> ids = getObjectIds(artifacts);
		if (ids.isEmpty()) {
			return ids;
		}
		return doInTransaction(new TransactionCallback<Set<Integer>>() {
			@Override
			public Set<Integer> doInTransaction(TransactionStatus txStatus) throws Exception {
				Map<String, Object> params = params("ids", new ArrayList<Integer>(ids), "removedBy", userDto != null ? userDto.getId() : null,
						"removedAt", removalDate != null ? removalDate : new Date(),
						"issueId", removeAttributes != null ? removeAttributes.get(ArtifactRemoveAttribute.ATTACHMENT_ISSUE_ID) : null);
				execute("removeArtifacts", params);
				for (Map.Entry<Integer, List<Integer>> entry : groupIdsByType(findListByIds(userDto, ids)).entrySet()) {
					Extension<ArtifactDto> extension = getExtension(entry.getKey());
					if (extension != null) {
						extension.remove(txStatus, entry.getValue());
					}
				}
				for (Integer id : ids) {
					removeFromCache(id);
				}
				return ids;
			}
		});
	}

	@Override
	public Set<Integer> restore(UserDto user, ArtifactDto artifact) {
		return artifact != null ? restore(user, Collections.singletonList(artifact)) : Collections.<Integer>emptySet();
	}

	@Override
	public Set<Integer> restore(final UserDto user, final Collection<? extends ArtifactDto> artifacts) {
		final Set<Integer> ids = getObjectIds(artifacts);
		if (ids.isEmpty()) {
			return ids;
		}
		return doInTransaction(new TransactionCallback<Set<Integer>>() {
			@Override
			public Set<Integer> doInTransaction(TransactionStatus txStatus) throws Exception {
				execute("restoreArtifacts", params("ids", new ArrayList<Integer>(ids)));
				for (Map.Entry<Integer, List<Integer>> entry : groupIdsByType(findListByIds(user, ids)).entrySet()) {
					Extension<ArtifactDto> extension = getExtension(entry.getKey());
					if (extension != null) {
						extension.restore(txStatus, entry.getValue());
					}
				}
				for (Integer id : ids) {
					removeFromCache(id);
				}
				return ids;
			}
		});
	}

	@Override
	public Set<Integer> delete(UserDto user, Integer projectId, DeleteListener... deleteListeners) {
		return deleteRemovedByProject(user, projectId, deleteListeners);
	}

	@Override
	public Set<Integer> deleteRemovedByProject(UserDto user, Integer projectId, DeleteListener... deleteListeners) {
		List<Integer> ids = findList("findRemovedArtifactIdsByProject", params("projectId", projectId));
		return delete(user, ids, deleteListeners);
	}

	@Override
	public Set<Integer> deleteByProject(UserDto user, Integer projectId, DeleteListener... deleteListeners) {
		List<Integer> ids = findList("findArtifactIdsByProject", params("projectId", projectId));
		return delete(user, ids, deleteListeners);
	}

	@Override
	public Set<Integer> delete(final UserDto user, Collection<?> artifactIds, final DeleteListener... deleteListeners) {
		final Set<Integer> ids = getObjectIds(artifactIds);
		if (ids.isEmpty()) {
			return ids;
		}
		return doInTransaction(new TransactionCallback<Set<Integer>>() {
			@Override
			public Set<Integer> doInTransaction(TransactionStatus txStatus) throws Exception {
				List<ArtifactDto> artifacts = findListByIds(user, ids);
				Map<Integer, List<Integer>> byType = groupIdsByType(artifacts);
				// Artifacts that depend on the deleted ones go with them
				for (Map.Entry<Integer, List<Integer>> entry : new ArrayList<Map.Entry<Integer, List<Integer>>>(byType.entrySet())) {
					List<DependencyDeleteExtension> connectors = dependencyDeleteExtensions.get(entry.getKey());
					if (connectors != null) {
						for (DependencyDeleteExtension connector : connectors) {
							List<Integer> dependentIds = connector.getDependentIds(entry.getValue());
							if (dependentIds != null && dependentIds.size() > 0) {
								ids.addAll(dependentIds);
							}
						}
					}
				}
				if (ids.size() > artifacts.size()) {
					byType = groupIdsByType(artifacts = findListByIds(user, ids));
				}
				if (deleteListeners != null) {
					for (DeleteListener listener : deleteListeners) {
						if (listener != null) {
							listener.delete(txStatus, ids);
						}
					}
				}
				for (Map.Entry<Integer, List<Integer>> entry : byType.entrySet()) {
					Extension<ArtifactDto> extension = getExtension(entry.getKey());
					if (extension != null) {
						extension.delete(txStatus, entry.getValue());
					}
				}
				for (ArtifactDto artifact : artifacts) {
					removeFromCache(artifact.getId());
				}
				List<Integer> idList = new ArrayList<Integer>(ids);
				delete("deleteArtifactAccessPermissions", params("ids", idList));
				delete("deleteArtifactNotificationConfigs", params("ids", idList));
				delete("deleteArtifactRevisions", params("ids", idList));
				delete("deleteArtifacts", params("ids", idList));
				if (!Config.isDocumentStoredIntoDB()) {
					for (ArtifactDto artifact : artifacts) {
						if (artifact.isA(ArtifactType.FILE)) {
							getArtifactFileDao().remove(artifact);
						}
					}
				}
				return ids;
			}
		});
	}

	/*
	 * Revisions ...
	 */

	@Override
	public Map<Integer, List<ArtifactDto>> findRevisionHistory(Collection<?> ids) {
		Map<Integer, List<ArtifactDto>> result = new LinkedHashMap<Integer, List<ArtifactDto>>();
		List<Integer> idList = PersistenceUtils.grabIds(ids);
		if (idList != null && idList.size() > 0) {
			List<ArtifactDto> revisions = findList("findArtifactRevisionHistory", params("ids", idList));
			for (ArtifactDto revision : revisions) {
				// the tracker of a field's or a transition's revision (their configuration names it) as a tracker
				if (revision.getParent() != null && revision.getParent().isA(ArtifactType.TRACKER)) {
					revision.setParent(new TrackerDto(revision.getParent().getId(), revision.getParent().getName()));
				}
			}
			bindAttributes(revisions);
			for (ArtifactDto revision : revisions) {
				List<ArtifactDto> history = result.get(revision.getId());
				if (history == null) {
					result.put(revision.getId(), history = new ArrayList<ArtifactDto>());
				}
				history.add(revision);
			}
		}
		return result;
	}

	@Override
	public PaginatedDtoList<ArtifactDto> getRevisionHistory(UserDto user, Integer id, Integer limit, PaginatedDtoList<?> paginationInfo) {
		List<ArtifactDto> history = Collections.emptyList();
		if (findById(user, id) != null) {
			history = findRevisionHistory(Collections.singletonList(id)).get(id);
			if (history == null) {
				history = Collections.emptyList();
			} else if (limit != null && limit.intValue() >= 0 && history.size() > limit.intValue()) {
				history = new ArrayList<ArtifactDto>(history.subList(0, limit.intValue()));
			}
		}
		return PaginatedDtoList.getPage(history, paginationInfo);
	}

	@Override
	public ArtifactRevision<ArtifactDto> findRevision(UserDto user, Integer projectId, String repository, String path, Collection<Integer> types) {
		ArtifactDto found = checkAccess(user, this.<ArtifactDto>findFirstObject("findArtifactByPath",
				params("projectId", projectId, "repository", repository, "path", path, "types", types != null ? new ArrayList<Integer>(types) : null)));
		return found != null ? new ArtifactRevision<ArtifactDto>(found, null, null) : null;
	}

	@Override
	public List<ArtifactRevision<ArtifactDto>> getChildRevisions(UserDto user, ArtifactRevision<ArtifactDto> parentRevision, List<Integer> types,
			List<String> verifiedNames, PaginatedDtoList<?> paginationInfo) {
		if (parentRevision == null) {
			return Collections.emptyList();
		}
		Integer baselineId = parentRevision.getBaseline() != null ? parentRevision.getBaseline().getId() : null;
		// the callers pass the names to leave out (e.g. ArtifactConstants.DOCUMENT_NAMES_TO_IGNORE)
		List<ArtifactDto> found = findList("findChildArtifactRevisions", params("parentId", parentRevision.getId(), "baselineId", baselineId,
				"types", types, "typeNames", verifiedNames));
		return PaginatedDtoList.getPage(wrap(checkRevisionAccess(user, found)), paginationInfo).getList();
	}

	/**
	 * The children of the parent (a folder revision, a baseline tag or a revision in a baseline: as they were then;
	 * null: the top level) in the project, of the types, without those with the excluded names (as the callers pass them).
	 */
	@Override
	public List<ArtifactRevision<ArtifactDto>> findChildRevisions(UserDto user, Integer projectId, Object parent, List<Integer> types, List<String> excludedNames) {
		ArtifactRevision<ArtifactDto> root = getRevisionInfo(parent);
		Baseline baseline = parent instanceof ArtifactRevision ? ((ArtifactRevision<?>) parent).getBaseline() : null;
		Integer baselineId = baseline != null ? baseline.getId() : root != null && isBaseline(root.getId()) ? root.getId() : null;
		Integer parentId = root != null && !root.getId().equals(baselineId) ? root.getId() : null;
		List<ArtifactDto> found = findList("findChildArtifactRevisions", params("repositoryId", projectId, "parentId", parentId,
				"baselineId", baselineId, "types", types, "typeNames", excludedNames));
		return wrap(checkRevisionAccess(user, found));
	}

	@Override
	public PaginatedDtoList<ArtifactRevision<ArtifactDto>> findChildRevisions(UserDto user, Integer projectId, Object parent, List<Integer> types,
			List<String> excludedNames, PaginatedDtoList<?> paginationInfo) {
		return PaginatedDtoList.getPage(findChildRevisions(user, projectId, parent, types, excludedNames), paginationInfo);
	}

	@Override
	public List<ArtifactRevision<ArtifactDto>> findAllRecursively(UserDto user, ReferenceDto<? extends ArtifactDto> reference, Set<Integer> types) {
		if (reference == null || reference.getId() == null) {
			return Collections.emptyList();
		}
		Integer baselineId = reference instanceof ArtifactRevision && ((ArtifactRevision<?>) reference).getBaseline() != null
				? ((ArtifactRevision<?>) reference).getBaseline().getId() : null;
		List<ArtifactDto> found = findList("findArtifactDescendantRevisions", params("rootIds", Collections.singletonList(reference.getId()), "baselineId", baselineId,
				"types", types != null ? new ArrayList<Integer>(types) : null));
		return wrap(checkRevisionAccess(user, found));
	}

	@Override
	public List<ArtifactDto> findAllRecursively(Collection<? extends ArtifactDto> dtos) {
		return findAllRecursively(null, dtos, null, true, null);
	}

	@Override
	public List<ArtifactDto> findAllRecursively(UserDto user, Collection<? extends ArtifactDto> folders, Set<Integer> types, boolean includeParent, Boolean removed) {
		List<Integer> rootIds = PersistenceUtils.grabIds(folders);
		if (rootIds == null || rootIds.isEmpty()) {
			return Collections.emptyList();
		}
		List<ArtifactDto> found = findList("findArtifactDescendants", params("rootIds", rootIds, "types", types != null ? new ArrayList<Integer>(types) : null,
				"includeParent", Boolean.valueOf(includeParent), "removed", removed));
		return checkAccess(user, found);
	}

	@Override
	public List<ArtifactDto> findAllAncestors(Collection<? extends ArtifactDto> dtos) {
		List<Integer> ids = PersistenceUtils.grabIds(dtos);
		if (ids == null || ids.isEmpty()) {
			return Collections.emptyList();
		}
		return checkAccess(null, this.<ArtifactDto>findList("findArtifactAncestors", params("ids", ids)));
	}

	@Override
	public List<ArtifactDto> findAllAncestors(ArtifactDto artifactDto) {
		return artifactDto != null ? findAllAncestors(Collections.singletonList(artifactDto)) : Collections.<ArtifactDto>emptyList();
	}

	@Override
	public int findCountAllNonRemovedFiles(Integer repositoryId) {
		return findCountAllNonRemovedFiles(repositoryId, null);
	}

	@Override
	public int findCountAllNonRemovedFiles(Integer repositoryId, List<Integer> types) {
		Number count = findObject("countNonRemovedArtifactsByRepository", params("repositoryId", repositoryId, "types", types));
		return count != null ? count.intValue() : 0;
	}

	/*
	 * Finders by scope, name, type, parent ...
	 */

	@Override
	public ArtifactDto findByScopeAndName(Integer parentId, Integer project, String name, Boolean removed) {
		return findByScopeAndName(null, parentId, project, name, removed, true);
	}

	@Override
	public ArtifactDto findByScopeAndName(UserDto user, Integer parentId, Integer project, String name, Boolean removed) {
		return findByScopeAndName(user, parentId, project, name, removed, false);
	}

	@Override
	public ArtifactDto findByScopeAndName(UserDto user, Integer parentId, Integer project, String name, Boolean removed, boolean excludeRemovedParent) {
		Map<String, Object> params = params("parentId", parentId, "projectId", project, "name", name, "removed", removed,
				"excludeRemovedParent", Boolean.valueOf(excludeRemovedParent));
		return checkAccess(user, this.<ArtifactDto>findFirstObject("findArtifactsByScopeAndName", params));
	}

	@Override
	public List<ArtifactDto> findByScopeAndName(UserDto user, Integer projectId, Integer parentId, String name, Boolean removed, boolean includeRemoved,
			Collection<Integer> types) {
		Map<String, Object> params = params("parentId", parentId, "projectId", projectId, "name", name, "removed", removed,
				"includeRemoved", Boolean.valueOf(includeRemoved), "types", types != null ? new ArrayList<Integer>(types) : null);
		return checkAccess(user, this.<ArtifactDto>findList("findArtifactsByScopeAndName", params));
	}

	@Override
	public List<ArtifactDto> findAllRemoved(UserDto user, Integer repositoryId, List<String> types) {
		return checkAccess(user, this.<ArtifactDto>findList("findRemovedArtifactsByRepository", params("repositoryId", repositoryId, "typeNames", types)));
	}

	@Override
	public List<ArtifactDto> findByParent(UserDto user, Integer parentId) {
		return findByParentAndType(user, parentId, null);
	}

	@Override
	public List<ArtifactDto> findByParentAndType(UserDto user, Integer parentId, Collection<Integer> types) {
		Map<String, Object> params = params("parentId", parentId, "types", types != null ? new ArrayList<Integer>(types) : null);
		return checkAccess(user, this.<ArtifactDto>findList("findArtifactsByParent", params));
	}

	@Override
	public List<ArtifactDto> findNonRemovedByParent(UserDto user, Integer parentId) {
		return findNonRemovedByParent(user, parentId, null, null);
	}

	@Override
	public List<ArtifactDto> findNonRemovedByParent(UserDto user, Integer parentId, Integer projectId, List<String> types) {
		Map<String, Object> params = params("parentId", parentId, "projectId", projectId, "typeNames", types, "removed", Boolean.FALSE);
		return checkAccess(user, this.<ArtifactDto>findList("findArtifactsByParent", params));
	}

	@Override
	public List<Integer> findChildIds(Collection<?> dtoListOrIds, List<Integer> types) {
		List<Integer> ids = PersistenceUtils.grabIds(dtoListOrIds);
		if (ids == null || ids.isEmpty()) {
			return Collections.emptyList();
		}
		return findList("findChildArtifactIds", params("ids", ids, "types", types));
	}

	@Override
	public List<ArtifactDto> findRemovedById(UserDto user, Collection<?> artifactIds) {
		List<Integer> ids = PersistenceUtils.grabIds(artifactIds);
		if (ids == null || ids.isEmpty()) {
			return Collections.emptyList();
		}
		return checkAccess(user, this.<ArtifactDto>findList("findRemovedArtifactsByIds", params("ids", ids)));
	}

	@Override
	public Set<Integer> getObjectIds(Collection<?> dtoListOrIds) {
		Set<Integer> ids = PersistenceUtils.grabIdSet(true, dtoListOrIds);
		return ids != null ? new LinkedHashSet<Integer>(ids) : new LinkedHashSet<Integer>();
	}

	@Override
	public Set<Integer> getObjectIds(Collection<?> dtoListOrIds, Collection<Integer> excludedTypes) {
		Set<Integer> ids = getObjectIds(dtoListOrIds);
		if (excludedTypes != null && excludedTypes.size() > 0 && ids.size() > 0) {
			for (ArtifactDto artifact : findById(ids)) {
				if (artifact != null && excludedTypes.contains(artifact.getTypeId())) {
					ids.remove(artifact.getId());
				}
			}
		}
		return ids;
	}

	@Override
	public List<ArtifactDto> findTopByProjectAndType(UserDto user, Integer projectId, Integer typeId) {
		Map<String, Object> params = params("projectId", projectId, "types", Collections.singletonList(typeId), "topLevel", Boolean.TRUE);
		return checkAccess(user, this.<ArtifactDto>findList("findArtifactsByProjectAndType", params));
	}

	@Override
	public List<ArtifactDto> findByProjectAndType(UserDto user, Integer projectId, Integer typeId) {
		return findByProjectAndType(user, projectId, Collections.singletonList(typeId));
	}

	@Override
	public List<ArtifactDto> findByProjectAndType(UserDto user, Integer projectId, List<Integer> types) {
		return checkAccess(user, this.<ArtifactDto>findList("findArtifactsByProjectAndType", params("projectId", projectId, "types", types)));
	}

	@Override
	public List<Integer> findIdsByProjectAndType(Integer projectId, List<Integer> types) {
		return findList("findArtifactIdsByProjectAndType", params("projectId", projectId, "types", types));
	}

	@Override
	public List<ArtifactDto> findByProjectAndNameAndType(UserDto user, Integer projectId, Collection<String> names, Integer typeId) {
		return findByProjectAndNameAndType(user, projectId, names, Collections.singletonList(typeId));
	}

	@Override
	public List<ArtifactDto> findByProjectAndNameAndType(UserDto user, Integer projectId, Collection<String> names, List<Integer> typeIds) {
		Map<String, Object> params = params("projectId", projectId, "names", names != null ? new ArrayList<String>(names) : null, "types", typeIds);
		return checkAccess(user, this.<ArtifactDto>findList("findArtifactsByProjectAndNameAndType", params));
	}

	@Override
	public List<ArtifactDto> findByOwnerAndProjectAndNameAndType(UserDto user, Integer ownerId, Integer projectId, Collection<String> names, Integer typeId) {
		Map<String, Object> params = params("ownerId", ownerId, "projectId", projectId, "names", names != null ? new ArrayList<String>(names) : null,
				"types", Collections.singletonList(typeId));
		return checkAccess(user, this.<ArtifactDto>findList("findArtifactsByOwnerAndProjectAndNameAndType", params));
	}

	@Override
	public List<ArtifactDto> findByOwnerAndProjectAndNameAndType(UserDto user, Integer ownerId, Integer projectId, Collection<String> names, List<Integer> excludedTypes) {
		Map<String, Object> params = params("ownerId", ownerId, "projectId", projectId, "names", names != null ? new ArrayList<String>(names) : null,
				"excludedTypes", excludedTypes);
		return checkAccess(user, this.<ArtifactDto>findList("findArtifactsByOwnerAndProjectAndNameAndType", params));
	}

	@Override
	public PaginatedDtoList<ArtifactDto> findByTypeAndName(UserDto user, Integer typeId, String name, List<Integer> projectIds, Criteria restrictions, Order order,
			boolean own, boolean shared, int page, int maxItems) {
		Map<String, Object> params = params("typeId", typeId, "name", name, "projectIds", projectIds, "criteria", restrictions, "order", order,
				"userId", user != null ? user.getId() : null, "own", Boolean.valueOf(own), "shared", Boolean.valueOf(shared));
		List<ArtifactDto> found = checkAccess(user, this.<ArtifactDto>findList("findArtifactsByTypeAndName", params));
		int from = Math.min(found.size(), Math.max(0, page - 1) * Math.max(0, maxItems));
		int to = maxItems > 0 ? Math.min(found.size(), from + maxItems) : found.size();
		return new PaginatedDtoList<ArtifactDto>(page, maxItems, new ArrayList<ArtifactDto>(found.subList(from, to)), found.size());
	}

	@Override
	public List<ArtifactDto> findRecentArtifacts(UserDto userDto, Integer userId, Integer numberToShow) {
		List<ArtifactDto> found = findList("findRecentArtifactsOfUser", params("userId", userId), 0, numberToShow != null ? numberToShow.intValue() : -1);
		return checkAccess(userDto, found);
	}

	@Override
	public List<ArtifactDto> findRecentlyModifiedArtifacts(UserDto userDto, ProjectDto projectDto, List<Integer> types, Date lastUpdate, int limit) {
		Map<String, Object> params = params("projectId", projectDto != null ? projectDto.getId() : null, "types", types, "lastUpdate", lastUpdate);
		return checkAccess(userDto, this.<ArtifactDto>findList("findRecentlyModifiedArtifacts", params, 0, limit));
	}

	@Override
	public List<ArtifactDto> findAttachmentsToIndex(Collection<?> artifactIds) {
		List<Integer> ids = PersistenceUtils.grabIds(artifactIds);
		if (ids == null || ids.isEmpty()) {
			return Collections.emptyList();
		}
		List<ArtifactDto> result = findList("findArtifactAttachmentsToIndex", params("ids", ids));
		bindAttributes(result);
		return result;
	}

	@Override
	public List<ArtifactDto> findSubscribedBy(UserDto user, UserDto loggedUser, Integer max) {
		List<ArtifactDto> found = findList("findArtifactsSubscribedBy", params("userId", user != null ? user.getId() : null), 0, max != null ? max.intValue() : -1);
		return checkAccess(loggedUser, found);
	}

	@Override
	public Map<Integer, Integer> findSubscribedCount(UserDto observer) {
		Map<Integer, Integer> result = new LinkedHashMap<Integer, Integer>();
		List<Map<String, Object>> rows = findList("findArtifactSubscribedCount", params("userId", observer != null ? observer.getId() : null));
		for (Map<String, Object> row : rows) {
			result.put(toInteger(row.get("typeId")), toInteger(row.get("count")));
		}
		return result;
	}

	private static Integer toInteger(Object value) {
		return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : null;
	}

	/*
	 * Scope and path ...
	 */

	/**
	 * Sets the scope (the path of the parent) of the artifact and returns it.
	 */
	public <T extends ArtifactDto> T setScope(T artifact) {
		if (artifact != null) {
			artifact.setScopeName(getScope(artifact));
		}
		return artifact;
	}

	/**
	 * Sets the scope of the artifact revision; the baseline of the revision gives the scope, if there is one.
	 */
	public <T extends ArtifactDto> ArtifactRevision<T> setScope(ArtifactRevision<T> revision) {
		if (revision != null && revision.getDto() != null) {
			revision.getDto().setScopeName(getScope(revision));
		}
		return revision;
	}

	@Override
	public List<ReferenceDto<ArtifactDto>> getParents(ArtifactDto dtoRevision) {
		List<ReferenceDto<ArtifactDto>> result = new ArrayList<ReferenceDto<ArtifactDto>>();
		for (ArtifactDto parent = dtoRevision != null ? dtoRevision.getParent() : null; parent != null && parent.getId() != null; ) {
			ArtifactDto loaded = findById(parent.getId());
			if (loaded == null) {
				break;
			}
			result.add(0, new ReferenceDto<ArtifactDto>(loaded));
			parent = loaded.getParent();
		}
		return result;
	}

	@Override
	public List<ArtifactRevision<ArtifactDto>> getParentRevisions(ArtifactRevision<? extends ArtifactDto> action) {
		List<ArtifactRevision<ArtifactDto>> result = new ArrayList<ArtifactRevision<ArtifactDto>>();
		if (action != null && action.getDto() != null) {
			Baseline baseline = action.getBaseline();
			for (ReferenceDto<ArtifactDto> parent : getParents(action.getDto())) {
				result.add(new ArtifactRevision<ArtifactDto>(parent.getId(), baseline != null ? baseline.getId() : null, baseline));
			}
			List<ArtifactRevision<ArtifactDto>> found = findRevisions(result);
			for (int i = 0; i < result.size() && i < found.size(); i++) {
				result.get(i).setDto(found.get(i).getDto());
			}
		}
		return result;
	}

	@Override
	public String getScope(ArtifactDto dto) {
		List<ReferenceDto<ArtifactDto>> parents = getParents(dto);
		StringBuilder scope = new StringBuilder();
		for (ReferenceDto<ArtifactDto> parent : parents) {
			scope.append('/').append(parent.getDto().getName());
		}
		return scope.toString();
	}

	@Override
	public String getScope(ArtifactRevision<? extends ArtifactDto> rev) {
		if (rev != null && rev.getBaseline() != null && rev.getDto() != null) {
			Directory.Node node = rev.getBaseline().getNode(rev.getId());
			if (node != null && node.getParent() != null) {
				return node.getParent().getPath();
			}
		}
		return rev != null ? getScope(rev.getDto()) : null;
	}

	@Override
	public String getPath(ArtifactDto dto) {
		return dto != null ? getScope(dto) + "/" + dto.getName() : null;
	}

	@Override
	public String getPath(ArtifactRevision<? extends ArtifactDto> rev) {
		return rev != null && rev.getDto() != null ? getScope(rev) + "/" + rev.getDto().getName() : null;
	}

	@Override
	public List<Integer> getPathTypes(ArtifactDto dto) {
		List<Integer> result = new ArrayList<Integer>();
		for (ReferenceDto<ArtifactDto> parent : getParents(dto)) {
			Integer typeId = parent.getDto().getTypeId();
			if (typeId != null && typeId.intValue() != ArtifactType.SCM_REPOSITORY) {
				result.add(typeId);
			}
		}
		return result;
	}

	@Override
	public List<ArtifactRevision<ArtifactDto>> parsePath(UserDto user, Integer project, String scope, String path, Collection<Integer> types) throws ParseException {
		List<ArtifactRevision<ArtifactDto>> result = new ArrayList<ArtifactRevision<ArtifactDto>>();
		String fullPath = StringUtils.defaultString(scope) + "/" + StringUtils.defaultString(path);
		Integer parentId = null;
		int offset = 0;
		for (String name : StringUtils.split(fullPath, '/')) {
			ArtifactDto found = findByScopeAndName(user, parentId, project, name, Boolean.FALSE);
			if (found == null) {
				throw new ParseException("No artifact named '" + name + "' in " + fullPath, offset);
			}
			result.add(new ArtifactRevision<ArtifactDto>(found, null, null));
			parentId = found.getId();
			offset += name.length() + 1;
		}
		if (types != null && types.size() > 0 && result.size() > 0 && !types.contains(result.get(result.size() - 1).getDto().getTypeId())) {
			throw new ParseException("'" + fullPath + "' is not of the types " + types, offset);
		}
		return result;
	}

	@Override
	public Map<Integer, List<ArtifactDto>> getOverallListing() {
		Map<Integer, List<ArtifactDto>> result = new LinkedHashMap<Integer, List<ArtifactDto>>();
		List<ArtifactDto> found = findList("findArtifactsOfRepositoriesWithChildFolders", params("types", PROJECT_FILES));
		bindAttributes(found);
		for (ArtifactDto artifact : found) {
			Integer key = artifact.getParent() != null ? artifact.getParent().getId() : artifact.getId();
			List<ArtifactDto> listing = result.get(key);
			if (listing == null) {
				result.put(key, listing = new ArrayList<ArtifactDto>());
			}
			listing.add(artifact);
		}
		return result;
	}

	/*
	 * Directories and baselines ...
	 */

	@Override
	public List<DirectoryDto> findAllDirectories(Integer projectId) {
		return findList("findAllDirectories", params("projectIds", Collections.singletonList(projectId)));
	}

	@Override
	public Map<Integer, List<DirectoryDto>> findAllDirectoriesPerProject(Set<Integer> projectIds) {
		Map<Integer, List<DirectoryDto>> result = new HashMap<Integer, List<DirectoryDto>>();
		if (projectIds != null && projectIds.size() > 0) {
			List<DirectoryDto> dirs = findList("findAllDirectories", params("projectIds", new ArrayList<Integer>(projectIds)));
			for (DirectoryDto dir : dirs) {
				List<DirectoryDto> ofProject = result.get(dir.getProjectId());
				if (ofProject == null) {
					result.put(dir.getProjectId(), ofProject = new ArrayList<DirectoryDto>());
				}
				ofProject.add(dir);
			}
		}
		return result;
	}

	@Override
	public Directory getDirectory(Object key) {
		if (key instanceof ArtifactRevision && ((ArtifactRevision<?>) key).getBaseline() != null) {
			return ((ArtifactRevision<?>) key).getBaseline();
		}
		if (key instanceof ArtifactDto && isBaseline(((ArtifactDto) key).getId())) {
			return getBaseline(((ArtifactDto) key).getId());
		}
		// a number is a project id, a project or an artifact stands for its project (as the Directories cache keys it)
		Integer projectId = Directories.IDPredicate.getId(key instanceof Number ? Integer.valueOf(((Number) key).intValue()) : key);
		return projectId != null ? new Directory(projectId, findAllDirectories(projectId)) : null;
	}

	@Override
	public Directories getDirectories(Collection<Integer> ids) {
		Directories result = new Directories(this);
		if (ids != null) {
			for (Integer id : ids) {
				Directory directory = getDirectory(id);
				if (directory != null) {
					result.put(id, directory);
				}
			}
		}
		return result;
	}

	@Override
	public DirectoryDto resolve(Integer projectId, String path) {
		Directory directory = projectId != null ? new Directory(projectId, findAllDirectories(projectId)) : null;
		return directory != null ? directory.getRoot().resolve(path, Boolean.FALSE) : null;
	}

	@Override
	public boolean isBaseline(Integer baselineId) {
		ArtifactDto artifact = baselineId != null ? findById(baselineId) : null;
		return artifact != null && artifact.isA(ArtifactType.BASELINE_TAG);
	}

	@Override
	public Baseline getBaseline(Integer baselineId) {
		ArtifactDto tag = baselineId != null ? findById(baselineId) : null;
		// a review baseline (type 34, ReviewBaselineDto) holds the reviewed items as they were at its creation
		if (tag == null || !tag.isA(ArtifactType.BASELINE_TAG, 34)) {
			return null;
		}
		final CacheKey key = getCacheKey("getBaseline", baselineId);
		final ArtifactDto baselineTag = tag;
		return getOrBuildCacheEntry(getCache(), key, new CacheEntryBuilder<Baseline>() {
			@Override
			public Baseline build() {
				List<DirectoryDto> dirs = findArtifactNodesInBaseline(baselineTag.getId(), PROJECT_FILES);
				List<VersionReferenceDto<?>> items = findList("findBaselineItemRevisions", params("baselineId", baselineTag.getId()));
				Baseline baseline = new Baseline(baselineTag, dirs, items, getTrackerItemDao(), ArtifactDaoImpl.this);
				baseline.init();
				return baseline;
			}
		});
	}

	/**
	 * Returns the tag that stands for the current head of the scope (a project).
	 */
	public ArtifactDto getHeadTag(NamedDto scope) {
		ArtifactDto head = new ArtifactDto(Integer.valueOf(ArtifactType.BASELINE_TAG), scope != null ? scope.getId() : null, scope != null ? scope.getName() : null);
		if (scope instanceof ProjectDto) {
			head.setProject((ProjectDto) scope);
		}
		head.setCreatedAt(new Date());
		return head;
	}

	@Override
	public Baseline getHeadBaseline(NamedDto projectDto) {
		ArtifactDto head = getHeadTag(projectDto);
		List<DirectoryDto> dirs = projectDto != null ? findAllDirectories(projectDto.getId()) : Collections.<DirectoryDto>emptyList();
		return new Baseline(head, dirs, Collections.<VersionReferenceDto<?>>emptyList(), getTrackerItemDao(), this);
	}

	@Override
	public List<ArtifactDto> findBaselineTags(UserDto user, ProjectDto projectDto, ArtifactDto artifactDto) {
		Map<String, Object> params = params("projectId", projectDto != null ? projectDto.getId() : null, "artifactId", artifactDto != null ? artifactDto.getId() : null,
				"types", Collections.singletonList(Integer.valueOf(ArtifactType.BASELINE_TAG)));
		return sortDescendingByDate(checkAccess(user, this.<ArtifactDto>findList("findBaselineTags", params)));
	}

	@Override
	public List<ArtifactDto> findBaselinesContainingArtifactRevision(UserDto user, VersionReferenceDto<?> revisionReference) {
		if (revisionReference == null) {
			return Collections.emptyList();
		}
		Map<String, Object> params = params("artifactId", revisionReference.getId(), "revision", revisionReference.getVersion());
		return sortDescendingByDate(checkAccess(user, this.<ArtifactDto>findList("findBaselinesContainingArtifactRevision", params)));
	}

	@Override
	public <T extends ArtifactDto> List<ArtifactRevision<T>> findArtifactBaselines(UserDto user, T dto) {
		return findArtifactBaselines(user, dto, false);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends ArtifactDto> List<ArtifactRevision<T>> findArtifactBaselines(UserDto user, T dto, boolean onlyArtifactsOfTheSameProject) {
		List<ArtifactRevision<T>> result = new ArrayList<ArtifactRevision<T>>();
		if (dto != null && dto.getId() != null) {
			Map<String, Object> params = params("artifactId", dto.getId(), "projectId",
					onlyArtifactsOfTheSameProject && dto.getProject() != null ? dto.getProject().getId() : null);
			List<VersionReferenceDto<?>> revisions = findList("findArtifactBaselineRevisions", params);
			for (VersionReferenceDto<?> revision : revisions) {
				Baseline baseline = getBaseline(revision.getVersion());
				if (baseline != null) {
					ArtifactRevision<ArtifactDto> found = findRevision(user, revision.getId(), baseline.getItemRevision(revision.getId()));
					if (found != null) {
						found.setBaseline(baseline);
						result.add((ArtifactRevision<T>) (ArtifactRevision<?>) found);
					}
				}
			}
		}
		return result;
	}

	@Override
	public DirectoryDiff compareBaselines(Object id, Object otherId) {
		ArtifactRevision<ArtifactDto> first = getRevisionInfo(id), second = getRevisionInfo(otherId);
		Baseline firstBaseline = first != null ? getBaseline(first.getId()) : null;
		Baseline secondBaseline = second != null ? getBaseline(second.getId()) : null;
		List<ArtifactDiff<? extends ArtifactDto>> diffs = new ArrayList<ArtifactDiff<? extends ArtifactDto>>();
		if (firstBaseline != null && secondBaseline != null) {
			// the two baselines named (by their tags)
			setReferableDto(first, findById(first.getId()));
			setReferableDto(second, findById(second.getId()));
			// a baseline loads its nodes lazily (its getNodeIds refuses): both are loaded whole
			Set<Integer> nodeIds = new LinkedHashSet<Integer>();
			for (Directory.Node node : firstBaseline.getProjectNodes()) {
				nodeIds.add(node.getId());
			}
			for (Directory.Node node : secondBaseline.getProjectNodes()) {
				nodeIds.add(node.getId());
			}
			for (Integer nodeId : nodeIds) {
				Directory.Node oldNode = firstBaseline.getNode(nodeId), newNode = secondBaseline.getNode(nodeId);
				Integer oldRev = firstBaseline.getItemRevision(nodeId), newRev = secondBaseline.getItemRevision(nodeId);
				ArtifactDiff.Type type = null;
				if (oldNode == null && newNode != null) {
					type = ArtifactDiff.Type.Added;
				} else if (oldNode != null && newNode == null) {
					type = ArtifactDiff.Type.Removed;
				} else if (oldNode != null && (!StringUtils.equals(oldNode.getPath(), newNode.getPath()) || (oldRev == null ? newRev != null : !oldRev.equals(newRev)))) {
					type = ArtifactDiff.Type.Modified;
				}
				if (type != null) {
					Directory.Node node = newNode != null ? newNode : oldNode;
					ArtifactDiff<ArtifactDto> oldRevision = oldNode != null
							? new ArtifactDiff<ArtifactDto>(type, oldNode.getPath(), nodeId, oldRev, firstBaseline, null) : null;
					diffs.add(new ArtifactDiff<ArtifactDto>(type, node.getPath(), nodeId, newNode != null ? newRev : oldRev,
							newNode != null ? secondBaseline : firstBaseline, oldRevision));
				}
			}
		}
		return new DirectoryDiff(first, second, diffs);
	}

	@Override
	public List<DirectoryDto> findArtifactNodesInBaseline(Integer baseLineId, List<Integer> types) {
		return findList("findArtifactNodesInBaseline", params("baselineId", baseLineId, "types", types));
	}

	@Override
	public List<DirectoryDto> findArtifactNodeInBaselineWithChildrenAndParent(Integer nodeId, Integer baseLineId) {
		return findList("findArtifactNodeInBaselineWithChildrenAndParent", params("nodeId", nodeId, "baselineId", baseLineId));
	}

	@Override
	public List<DirectoryDto> findArtifactNodeInBaselineByTypeId(Integer nodeId, List<Integer> types) {
		return findList("findArtifactNodeInBaselineByTypeId", params("nodeId", nodeId, "types", types));
	}

	/*
	 * Notifications ...
	 */

	@Override
	public List<ArtifactNotificationConfigDto> findArtifactNotifications(Integer inheritFrom, Integer projectId, Collection<?> userDtoList, Collection<?> userRoleList) {
		Map<String, Object> params = params("inheritFrom", inheritFrom, "projectId", projectId, "userIds", PersistenceUtils.grabIds(userDtoList),
				"roleIds", PersistenceUtils.grabIds(userRoleList));
		return findList("findArtifactNotifications", params);
	}

	@Override
	public Map<Integer, List<ArtifactNotificationConfigDto>> findArtifactNotificationConfig(Collection<?> artifactIds, Collection<?> userDtoList, Collection<?> userRoleList) {
		Map<Integer, List<ArtifactNotificationConfigDto>> result = new LinkedHashMap<Integer, List<ArtifactNotificationConfigDto>>();
		List<Integer> ids = PersistenceUtils.grabIds(artifactIds);
		if (ids != null && ids.size() > 0) {
			Map<String, Object> params = params("artifactIds", ids, "userIds", PersistenceUtils.grabIds(userDtoList), "roleIds", PersistenceUtils.grabIds(userRoleList));
			List<ArtifactNotificationConfigDto> configs = findList("findArtifactNotificationConfigs", params);
			for (ArtifactNotificationConfigDto config : configs) {
				Integer artifactId = config.getArtifact() != null ? config.getArtifact().getId() : null;
				List<ArtifactNotificationConfigDto> ofArtifact = result.get(artifactId);
				if (ofArtifact == null) {
					result.put(artifactId, ofArtifact = new ArrayList<ArtifactNotificationConfigDto>());
				}
				ofArtifact.add(config);
			}
		}
		return result;
	}

	@Override
	public List<ArtifactNotificationConfigDto> findNotificationConfigByArtifact(ArtifactDto artifact, Collection<?> userDtoList) {
		Map<String, Object> params = params("artifactIds", PersistenceUtils.grabIds(Collections.singletonList(artifact)), "userIds", PersistenceUtils.grabIds(userDtoList),
				"users", Boolean.TRUE);
		return findList("findArtifactNotificationConfigs", params);
	}

	@Override
	public List<ArtifactNotificationConfigDto> findNotificationRoleConfigByArtifact(ArtifactDto artifact, Collection<?> userDtoList) {
		Map<String, Object> params = params("artifactIds", PersistenceUtils.grabIds(Collections.singletonList(artifact)), "userIds", PersistenceUtils.grabIds(userDtoList),
				"roles", Boolean.TRUE);
		return findList("findArtifactNotificationConfigs", params);
	}

	@Override
	public List<ArtifactNotificationConfigDto> findNotificationConfigByArtifact(ArtifactDto artifact, boolean includeRemoved) {
		Map<String, Object> params = params("artifactIds", PersistenceUtils.grabIds(Collections.singletonList(artifact)), "includeRemoved", Boolean.valueOf(includeRemoved));
		return findList("findArtifactNotificationConfigs", params);
	}

	@Override
	public int setNotificationConfig(List<ArtifactNotificationConfigDto> artifactNotificationConfigDtos) {
		if (artifactNotificationConfigDtos == null || artifactNotificationConfigDtos.isEmpty()) {
			return 0;
		}
		deleteNotificationConfigs(artifactNotificationConfigDtos);
		List<ArtifactNotificationConfigDto> subscribed = new ArrayList<ArtifactNotificationConfigDto>(artifactNotificationConfigDtos.size());
		for (ArtifactNotificationConfigDto config : artifactNotificationConfigDtos) {
			if (config.getEventMask() != 0) {
				subscribed.add(config);
			}
		}
		return batch(INSERT, "createArtifactNotificationConfig", subscribed);
	}

	/**
	 * Replaces the notification settings of the artifacts with the given ones.
	 */
	public int setArtifactNotificationConfig(final Collection<? extends ArtifactDto> artifacts, final List<ArtifactNotificationConfigDto> notifications) {
		return doInTransaction(new TransactionCallback<Integer>() {
			@Override
			public Integer doInTransaction(TransactionStatus txStatus) throws Exception {
				List<Integer> ids = PersistenceUtils.grabIds(artifacts);
				if (ids != null && ids.size() > 0) {
					delete("deleteArtifactNotificationConfigs", params("ids", ids));
				}
				return Integer.valueOf(notifications != null ? batch(txStatus, INSERT, 100, "createArtifactNotificationConfig", notifications) : 0);
			}
		}).intValue();
	}

	@Override
	public int deleteNotificationConfigs(List<ArtifactNotificationConfigDto> artifactNotificationConfigDtos) {
		return batch(DELETE, "deleteArtifactNotificationConfig", artifactNotificationConfigDtos);
	}

	@Override
	public void deleteNotificationConfigByProjectIdAndUsersNotIn(Integer projectId, Collection<?> userDtoList) {
		delete("deleteArtifactNotificationConfigsByProjectAndUsersNotIn", params("projectId", projectId, "userIds", PersistenceUtils.grabIds(userDtoList)));
	}

	/*
	 * Access log and statistics ...
	 */

	@Override
	public void createAccessLogEntry(ArtifactAccessLogEntryDto logEntry) {
		if (logEntry != null) {
			create("createArtifactAccessLogEntry", logEntry);
		}
	}

	@Override
	public void createAccessLogEntries(Collection<? extends ArtifactAccessLogEntryDto> logEntries) {
		batch(INSERT, "createArtifactAccessLogEntry", logEntries);
	}

	@Override
	public int removeAccessLogEntriesBefore(Date startdate) {
		return delete("deleteArtifactAccessLogEntriesBefore", params("before", startdate));
	}

	@Override
	public PaginatedDtoList<ArtifactAccessLogEntryDto> getAccessLog(UserDto user, ArtifactDto artifact, Collection<?> users, Date start, Date end, PaginatedDtoList<?> paginationInfo) {
		List<ArtifactAccessLogEntryDto> entries = Collections.emptyList();
		if (artifact != null && findById(user, artifact.getId()) != null) {
			Map<String, Object> params = params("artifactId", artifact.getId(), "userIds", PersistenceUtils.grabIds(users), "start", start, "end", end);
			entries = findList("findArtifactAccessLog", params);
		}
		return PaginatedDtoList.getPage(entries, paginationInfo);
	}

	@Override
	public ArtifactAccessStatsDto findAccessStatsByArtifact(ArtifactDto artifactDto) {
		return artifactDto != null ? (ArtifactAccessStatsDto) findObject("findArtifactAccessStats", params("artifactId", artifactDto.getId(),
				"today", PersistenceUtils.getToday(0), "weekAgo", PersistenceUtils.getToday(-7), "monthAgo", PersistenceUtils.getToday(-30))) : null;
	}

	@Override
	public ArtifactsStatsDto findStatsByProject(Integer projectId, Date date) {
		return findObject("findArtifactsStatsByProject", params("projectId", projectId, "date", date));
	}

	@Override
	public int getArtifactCount() {
		Number count = findObject("countArtifacts", params());
		return count != null ? count.intValue() : 0;
	}

	@Override
	public List<ArtifactTypeCountDto> getArtifactCount(List<Integer> projectIds) {
		return findList("countArtifactsByType", params("projectIds", projectIds));
	}

	/*
	 * Artifact statuses ...
	 */

	@Override
	public ReadOnlyArtifactStatusDto getArtifactStatus(EntityCache cache, Integer projectId, Integer statusId) {
		return ChoiceOptionDaoImpl.getInstance().getArtifactStatus(projectId, statusId);
	}

	@Override
	public ReadOnlyArtifactStatusDto getArtifactStatus(EntityCache cache, ProjectDto projectDto, ArtifactStatusDto artifactStatusDto) {
		return artifactStatusDto != null ? getArtifactStatus(cache, projectDto != null ? projectDto.getId() : null, artifactStatusDto.getId()) : null;
	}

	@Override
	public ReadOnlyArtifactStatusDto getArtifactStatus(EntityCache cache, ArtifactDto artifactDto) {
		return artifactDto != null ? getArtifactStatus(cache, artifactDto.getProject(), artifactDto.getStatus()) : null;
	}

	@Override
	public Map<Object, ReadOnlyArtifactStatusDto> getArtifactStatusOptions(EntityCache cache, ProjectDto projectDto) {
		return getArtifactStatusOptions(cache, projectDto != null ? projectDto.getId() : null);
	}

	@Override
	public Map<Object, ReadOnlyArtifactStatusDto> getArtifactStatusOptions(EntityCache cache, Integer projectId) {
		Map<Object, ReadOnlyArtifactStatusDto> result = ChoiceOptionDaoImpl.getInstance().getArtifactStatusOptions(projectId);
		return result != null ? result : Collections.<Object, ReadOnlyArtifactStatusDto>emptyMap();
	}

	@Override
	public List<ArtifactStatusDto> getArtifactStatusOptions(UserDto user, ProjectDto project) {
		List<ArtifactStatusDto> result = new ArrayList<ArtifactStatusDto>();
		for (ReadOnlyArtifactStatusDto status : new LinkedHashSet<ReadOnlyArtifactStatusDto>(getArtifactStatusOptions((EntityCache) null, project).values())) {
			result.add(status.clone());
		}
		return result;
	}

	@Override
	public void setArtifactStatusOptions(UserDto user, ProjectDto project, List<ArtifactStatusDto> artifactStatuses) {
		ChoiceOptionDaoImpl.getInstance().setArtifactStatusOptions(user, project, artifactStatuses);
	}

	/*
	 * Access permissions ...
	 */

	@Override
	public void setAccessPermissions(Integer artifactId, Integer ownerId, List<AccessPermissionDto> permissions) {
		Map<Integer, List<AccessPermissionDto>> ofArtifact = new HashMap<Integer, List<AccessPermissionDto>>();
		ofArtifact.put(ownerId, permissions);
		setAccessPermissions(Collections.singletonMap(artifactId, ofArtifact));
	}

	@Override
	public void setAccessPermissions(final Map<Integer, Map<Integer, List<AccessPermissionDto>>> artifactsRoleToPermissions) {
		if (artifactsRoleToPermissions == null || artifactsRoleToPermissions.isEmpty()) {
			return;
		}
		doInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(TransactionStatus txStatus) throws Exception {
				setAccessPermissions(txStatus, artifactsRoleToPermissions, null);
				return null;
			}
		});
	}

	/**
	 * Replaces the permissions of the artifacts (artifact id to owner id to permissions) in the given transaction. For
	 * new roles (newRoleIds) the extension of the artifact type prepares the permissions.
	 */
	public void setAccessPermissions(TransactionStatus txStatus, Map<Integer, Map<Integer, List<AccessPermissionDto>>> artifactsRoleToPermissions,
			Set<Integer> newRoleIds) {
		if (artifactsRoleToPermissions == null || artifactsRoleToPermissions.isEmpty()) {
			return;
		}
		Map<Integer, ArtifactDto> artifacts = newRoleIds != null && newRoleIds.size() > 0
				? PersistenceUtils.createLookupMap(findById(artifactsRoleToPermissions.keySet())) : Collections.<Integer, ArtifactDto>emptyMap();
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map.Entry<Integer, Map<Integer, List<AccessPermissionDto>>> artifact : artifactsRoleToPermissions.entrySet()) {
			Extension<ArtifactDto> extension = artifacts.containsKey(artifact.getKey()) ? this.<ArtifactDto>getExtension(artifacts.get(artifact.getKey()).getTypeId()) : null;
			for (Map.Entry<Integer, List<AccessPermissionDto>> owner : artifact.getValue().entrySet()) {
				List<AccessPermissionDto> permissions = owner.getValue();
				if (extension != null) {
					permissions = extension.prepareAccessPermissions(artifact.getKey(), permissions, newRoleIds);
				}
				delete("deleteArtifactAccessPermissionsOfOwner", params("artifactId", artifact.getKey(), "ownerId", owner.getKey()));
				if (permissions != null) {
					for (AccessPermissionDto permission : permissions) {
						rows.add(params("artifactId", artifact.getKey(), "ownerId", owner.getKey(), "roleId", permission.getRoleId(),
								"fieldId", permission.getFieldId(), "access", Integer.valueOf(permission.getAccess()), "projectId", permission.getProjectId()));
					}
				}
			}
		}
		batch(txStatus, INSERT, 100, "createArtifactAccessPermission", rows);
	}

	/**
	 * Returns the ids of the artifacts that the user may read, restricted to the given projects (if any).
	 */
	public Collection<Integer> checkAccessPermissions(UserDto user, Collection<Integer> artifactIds, Set<Integer> projectIds) {
		List<Integer> result = new ArrayList<Integer>();
		for (ArtifactDto artifact : findById(user, artifactIds)) {
			if (artifact != null && (projectIds == null || (artifact.getProject() != null && projectIds.contains(artifact.getProject().getId())))) {
				result.add(artifact.getId());
			}
		}
		return result;
	}

	@Override
	public List<AccessPermissionDto> getAccessPermissions(Integer artifactId, Integer ownerId) {
		Map<Integer, List<AccessPermissionDto>> ofArtifact = getAccessPermissions(Collections.singletonList(artifactId)).get(artifactId);
		List<AccessPermissionDto> result = ofArtifact != null ? ofArtifact.get(ownerId) : null;
		return result != null ? result : Collections.<AccessPermissionDto>emptyList();
	}

	@Override
	public Map<Integer, Map<Integer, List<AccessPermissionDto>>> getAccessPermissions(Collection<?> dtoListOrIds) {
		Map<Integer, Map<Integer, List<AccessPermissionDto>>> result = new HashMap<Integer, Map<Integer, List<AccessPermissionDto>>>();
		List<Integer> ids = PersistenceUtils.grabIds(dtoListOrIds);
		if (ids != null && ids.size() > 0) {
			// The statement is shared with the tracker DAO: id = artifact, fieldId = owner (item), value = the permission
			List<TrackerFieldAccessPermissionDto> rows = findList("findArtifactAccessPermissions", params("ids", ids));
			for (TrackerFieldAccessPermissionDto row : rows) {
				Integer artifactId = row.getId();
				Integer ownerId = row.getFieldId();
				AccessPermissionDto permission = row.getGranted();
				Map<Integer, List<AccessPermissionDto>> ofArtifact = result.get(artifactId);
				if (ofArtifact == null) {
					result.put(artifactId, ofArtifact = new HashMap<Integer, List<AccessPermissionDto>>());
				}
				List<AccessPermissionDto> ofOwner = ofArtifact.get(ownerId);
				if (ofOwner == null) {
					ofArtifact.put(ownerId, ofOwner = new ArrayList<AccessPermissionDto>());
				}
				ofOwner.add(permission);
			}
			// the types straight from the database: findById would put them into the entity cache, whose permission
			// check (e.g. of repositories) asks for these access permissions again, without end
			for (Map.Entry<Integer, List<Integer>> entry : groupIdsByType(findListByIds((UserDto) null, ids)).entrySet()) {
				Extension<ArtifactDto> extension = getExtension(entry.getKey());
				if (extension != null) {
					extension.getAccessPermissions(new HashSet<Integer>(entry.getValue()), result);
				}
			}
		}
		return result;
	}

	@Override
	public void removeAccessPermissions(ArtifactDto artifact, Integer ownerId) {
		if (artifact != null) {
			delete("deleteArtifactAccessPermissionsOfOwner", params("artifactId", artifact.getId(), "ownerId", ownerId));
		}
	}

	/**
	 * Gives the artifact the access permissions of the template artifact.
	 */
	public void copyAccessPermissions(Integer templateId, ArtifactDto artifact) {
		if (templateId != null && artifact != null && artifact.getId() != null) {
			Map<Integer, List<AccessPermissionDto>> permissions = getAccessPermissions(Collections.singletonList(templateId)).get(templateId);
			if (permissions != null && permissions.size() > 0) {
				setAccessPermissions(Collections.singletonMap(artifact.getId(), permissions));
			}
		}
	}

	/**
	 * Grants the given access to the project roles that own the artifact (the roles with administrator rights in its
	 * project), in addition to the permissions the artifact has.
	 */
	public void setOwnerPermissions(ArtifactDto artifact, int access) {
		if (artifact != null && artifact.getId() != null && artifact.getProject() != null) {
			List<Integer> roleIds = findList("findProjectOwnerRoleIds", params("projectId", artifact.getProject().getId()));
			List<AccessPermissionDto> permissions = new ArrayList<AccessPermissionDto>(getAccessPermissions(artifact.getId(), null));
			for (Integer roleId : roleIds) {
				AccessPermissionDto permission = null;
				for (AccessPermissionDto existing : permissions) {
					if (roleId.equals(existing.getRoleId()) && existing.getFieldId() == null) {
						permission = existing;
					}
				}
				if (permission == null) {
					permissions.add(permission = new AccessPermissionDto(roleId, null, 0));
				}
				permission.grant(access);
			}
			setAccessPermissions(artifact.getId(), null, permissions);
		}
	}

	@Override
	public List<TrackerFieldAccessPermissionDto> findNewRoleArtifactAccessPermissionsByProjectIdAndRoleId(Map<String, Object> parameterMap) {
		return findList("findNewRoleArtifactAccessPermissionsByProjectIdAndRoleId", parameterMap);
	}

	@Override
	public List<TrackerFieldAccessPermissionDto> findArtifactAccessPermissionsByProjectIdAndReadPerm(Map<String, Object> parameterMap) {
		return findList("findArtifactAccessPermissionsByProjectIdAndReadPerm", parameterMap);
	}

	@Override
	public List<TrackerFieldAccessPermissionDto> findAccessPermissionsByIds(Collection<Integer> trackerFieldPermissionIds) {
		return findListByIds("findAccessPermissionsByIds", trackerFieldPermissionIds);
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}
}
