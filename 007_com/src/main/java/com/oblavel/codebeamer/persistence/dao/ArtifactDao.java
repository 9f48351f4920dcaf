package com.oblavel.codebeamer.persistence.dao;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.oblavel.codebeamer.persistence.dao.impl.CacheEntryHandler;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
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
import com.oblavel.codebeamer.persistence.dto.ReadOnlyArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldAccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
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
import com.oblavel.codebeamer.persistence.util.Order;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.transaction.TransactionStatus;

/**
 * DAO interface for working with artifacts
 */
public interface ArtifactDao extends BaseDao<ArtifactDto>, VersionedReferableDao<ArtifactDto, ArtifactRevision<ArtifactDto>>, CriteriaDao<ArtifactDto>, IndexedDao<ArtifactDto> {

	/**
	 * Per-type plug-in for artifact persistence, registered through registerExtension and keyed by
	 * getArtifactType. It also receives cache entries and delete notifications, so one extension
	 * covers create, update, removal and cache eviction for its type.
	 */
	public static interface Extension<T extends ArtifactDto> extends ReferableDao<T>, CacheEntryHandler<T>, DeleteListener {
		int getArtifactType();

		/**
		 * Extensions form a chain towards more general artifact types; the bound "? super T" keeps
		 * the parent able to handle T while working only with fields of its own type.
		 */
		Extension<? super T> getSuperExtension();

		/**
		 * Called before create or copy so the extension can set type-specific fields on the DTO;
		 * copyMode tells it the DTO is a copy and not a new artifact.
		 */
		void prepare(T dto, BinaryStreamDto content, boolean copyMode);

		/**
		 * Reads type-specific attributes from a JSON object into the DTO, mirroring addAttributes.
		 */
		void bind(T dto, ObjectNode attributes);

		/**
		 * Writes type-specific values into the attribute map, the reverse of bind.
		 */
		void addAttributes(T artifact, Map<String, Object> attributes);

		/**
		 * @param txStatus
		 * @param dto
		 * @param content
		 */
		void create(TransactionStatus txStatus, T dto, BinaryStreamDto content) throws Exception;

		/**
		 * Runs in the caller's transaction; the source is a versioned reference, so a specific
		 * revision can be copied into target.
		 */
		void copy(TransactionStatus txStatus, VersionReferenceDto<? extends T> source, T target) throws Exception;

		/**
		 * @param oldDto
		 * @param dto
		 * @param changedAttributes
		 */
		void needsNewRevision(T oldDto, T dto, List<String> changedAttributes);

		/**
		 * @param txStatus
		 * @param oldDto
		 * @param dto
		 * @param content
		 */
		void update(TransactionStatus txStatus, T oldDto, T dto, BinaryStreamDto content) throws Exception;

		/**
		 * Soft removal, reversed by restore with the same ids, whereas delete in this interface
		 * removes for good.
		 */
		void remove(TransactionStatus txStatus, Collection<Integer> ids) throws Exception;

		/**
		 * Reverses remove for the given ids inside the caller's transaction.
		 */
		void restore(TransactionStatus txStatus, Collection<Integer> ids) throws Exception;

		/**
		 * Redeclared from DeleteListener so an extension is told when its artifacts are deleted
		 * for good.
		 */
		@Override
		void delete(TransactionStatus txStatus, Collection<Integer> ids) throws Exception;

		/**
		 * Removes only the cache entry; the stored artifact is untouched.
		 */
		void removeFromCache(Integer id);

		/**
		 * Builds the permission list for an artifact when new roles appear; the returned list is
		 * used in place of the one passed in.
		 */
		List<AccessPermissionDto> prepareAccessPermissions(Integer artifactId, List<AccessPermissionDto> permissions, Set<Integer> newRoleIds);

		/**
		 * Fills the map passed in instead of returning one: artifact id to role id to permissions,
		 * the same shape setAccessPermissions takes.
		 */
		void getAccessPermissions(Set<Integer> artifactIds, Map<Integer, Map<Integer, List<AccessPermissionDto>>> permissions);
	}

	/**
	 * Callback run when artifacts are deleted from the repository, inside the same transaction.
	 */
	public static interface DeleteListener {
		/**
		 * Method called when an artifact is removed from the repository
		 *
		 * @param txStatus
		 * @param ids
		 */
		void delete(TransactionStatus txStatus, Collection<Integer> ids) throws Exception;
	}

	/**
	 * Registered per artifact type through addDependencyDeleteExtension; names further artifacts
	 * that depend on the given ids, so they can be handled together when these are deleted.
	 */
	public static interface DependencyDeleteExtension {
		/**
		 * Takes and returns artifact ids; an empty list means nothing depends on them.
		 */
		List<Integer> getDependentIds(List<Integer> ids);
	}

	/**
	 * Upper bound on the length of an artifact name.
	 */
	static final int NAME_MAX_LENGTH = 255;

	/**
	 * Keys for the optional attribute map passed to the remove overloads.
	 */
	enum ArtifactRemoveAttribute {
		/**
		 * Id of the issue an attachment belongs to, given when removing attachments.
		 */
		ATTACHMENT_ISSUE_ID
	}


	/**
	 * Attribute key for the artifact description.
	 */
	static final String DESCRIPTION = "description";

	/**
	 * Register the connector for the specific artifact type
	 *
	 * @param artifactType
	 * @param connector
	 */
	void addDependencyDeleteExtension(Integer artifactType, DependencyDeleteExtension connector);

	/**
	 * Create new artifact.
	 *
	 * @param dto    artifact meta data
	 */
	public void create(ArtifactDto dto);

	/**
	 * Create new artifact.
	 *
	 * @param dto            artifact meta data
	 * @param binaryStreamDto artifact content
	 */
	public void create(ArtifactDto dto, BinaryStreamDto binaryStreamDto);

	/**
	 * Batch create in an existing transaction; every DTO must be of artifactType, since that type
	 * decides which extension handles them.
	 */
	public void create(TransactionStatus status, int artifactType, Collection<? extends ArtifactDto> dtos) throws Exception;

	/**
	 * Copies a given revision of the source into target; attachments are copied only when
	 * copyAttachments is true.
	 */
	public void copy(VersionReferenceDto<? extends ArtifactDto> source, ArtifactDto target, boolean copyAttachments);

	/**
	 * Updates an existing artifact.
	 *
	 * @param dto    artifact meta data
	 */
	public void update(ArtifactDto dto);

	/**
	 * Updates an existing artifact.
	 *
	 * @param dto    artifact meta data
	 * @param binaryStreamDto artifact content
	 */
	public void update(ArtifactDto dto, BinaryStreamDto binaryStreamDto);

	/**
	 * Updates multiple artifacts.
	 *
	 * @param dtos    multiple artifact meta data
	 */
	public void update(Collection<? extends ArtifactDto> dtos);

	/**
	 * Second pass after copying: each copied DTO is updated together with its content, inside the
	 * transaction of the copy.
	 */
	public void updateAfterCopying(TransactionStatus txStatus, Map<? extends ArtifactDto, BinaryStreamDto> idToContentDto) throws IOException;

	/**
	 * Updates an existing artifact additional info.
	 *
	 * @param additionalInfo	additional info
	 * @return true if header field changed, false otherwise
	 */
	public boolean updateAdditionalInfo(ArtifactAdditionalInfoDto additionalInfo);

	/**
	 * Removes an existing artifact.  If the artifact is a baseline, then it is removed physically.
	 *
	 * @param user    owner
	 * @param artifact    artifact meta data
	 */
	public void remove(UserDto user, ArtifactDto artifact);

	/**
	 * Soft removal of many artifacts; the elements may be DTOs or ids, and the returned set holds
	 * the ids removed.
	 */
	public Set<Integer> remove(UserDto user, Collection<?> artifacts);

	/**
	 * Same as remove, but stamps the removal with removalDate in place of a date chosen inside.
	 */
	public Set<Integer> remove(UserDto user, Date removalDate, Collection<?> artifacts);

	/**
	 * removeAttributes carries extra data keyed by ArtifactRemoveAttribute, such as the owning
	 * issue id of an attachment.
	 */
	public Set<Integer> remove(UserDto userDto, Collection<?> artifacts,
			Map<ArtifactRemoveAttribute, Object> removeAttributes);

	/**
	 * Fullest overload: explicit removal date plus remove attributes.
	 */
	public Set<Integer> remove(UserDto userDto, Date removalDate, Collection<?> artifacts,
			Map<ArtifactRemoveAttribute, Object> removeAttributes);

	/**
	 * Restores an artifact previously removed (technically it does remove/restore all necessary associations).
	 *
	 * @param user    owner
	 * @param artifact    artifact
	 */
	public Set<Integer> restore(UserDto user, ArtifactDto artifact);

	/**
	 * Restores multiple removed artifacts (technically it does remove/restore all necessary associations).
	 * Basically it updates the 'removed/removedBy' fields in the DB and calls remove/restore on every association
	 * connected to the artifacts.
	 *
	 * @param user    owner
	 * @param artifacts    artifacts
	 */
	public Set<Integer> restore(UserDto user, Collection<? extends ArtifactDto> artifacts);


	/**
	 * Deletes all previously removed artifact of a particular project
	 * @param user
	 * @param projectId	target project
	 * @param deleteListeners
	 * @return deleted items
	 */
	public Set<Integer> delete(UserDto user, Integer projectId, DeleteListener... deleteListeners);

	/**
	 * Deletes all previously removed artifacts.
	 *
	 * @param user
	 * @param ids	the IDs of the removed artifacts
	 * @param deleteListeners
	 * @return deleted items
	 */
	public Set<Integer> delete(UserDto user, Collection<?> ids, DeleteListener... deleteListeners);

	/**
	 * Deletes for good only the artifacts of the project that were already removed.
	 */
	public Set<Integer> deleteRemovedByProject(UserDto user, Integer projectId, DeleteListener... deleteListeners);

	/**
	 * Deletes for good all artifacts of the project, whether removed or not.
	 */
	public Set<Integer> deleteByProject(UserDto user, Integer projectId, DeleteListener... deleteListeners);

	/**
	 * Returns the number of rows updated.
	 */
	int updateGenericReferenceIds(Collection<? extends ArtifactDto> dtos);

	/**
	 * Returns file content of the most recent artifact revision.
	 *
	 * @param user    owner
	 * @param id      artifact Id
	 * @return file content stream
	 */
	BinaryStreamDto getFileContent(UserDto user, Integer id);

	/**
	 * Returns file content of the artifact revision.
	 *
	 * @param user    owner
	 * @param revisionReference      artifact revision
	 * @return file content stream
	 */
	BinaryStreamDto getFileContent(UserDto user, VersionReferenceDto<? extends ArtifactDto> revisionReference);

	/**
	 * Reads content for the revision held in the DTO, with no user given for an access check.
	 */
	BinaryStreamDto getFileContent(ArtifactDto dto);

	/**
	 * Returns all revisions for given artifacts.
	 *
	 * @param ids      artifact IDs
	 * @return listings
	 */
	public Map<Integer, List<ArtifactDto>> findRevisionHistory(Collection<?> ids);


	/**
	 * Returns all revisions for given artifact.
	 *
	 * @param user    owner
	 * @param id      artifact Id
	 * @return listing
	 */
	public PaginatedDtoList<ArtifactDto> getRevisionHistory(UserDto user, Integer id, Integer limit, PaginatedDtoList<?> paginationInfo);

	/**
	 * Find a non removed artifact revision of trackerItem/branch with given name .
	 * The result should not have removed parent and itself. (even executed on baseline)
	 * @param parentId
	 * @param project
	 * @param name
	 * @param removed
	 * @return One non removed revision of artifact, cannot belong to removed parent.
	 */
	public ArtifactDto findByScopeAndName(Integer parentId, Integer project, String name, Boolean removed);

	/**
	 * Find a non removed artifact revision of trackerItem/branch with given name. For access check uses the user.
	 * The result can belong to an removed parent.
	 * @param user
	 * @param parentId
	 * @param project
	 * @param name
	 * @param removed
	 * @return One non removed revision of artifact, even in removed parent..
	 */
	public ArtifactDto findByScopeAndName(UserDto user, Integer parentId, Integer project, String name, Boolean removed);

	/**
	 * Find a non removed artifact revision of trackerItem/branch with given name. For access check uses the user.
	 * @param user
	 * @param parentId
	 * @param project
	 * @param name
	 * @param removed
	 * @param excludeRemovedParent	specifies whether the result can belong to an removed parent.
	 * @return One non removed revision of artifact, even in removed parent..
	 */
	public ArtifactDto findByScopeAndName(UserDto user, Integer parentId, Integer project, String name, Boolean removed, boolean excludeRemovedParent);

	/**
	 * Returns every match, not a single one; types narrows the artifact types, and includeRemoved
	 * is separate from the removed filter. Unlike the single-result variants, the project comes
	 * before the parent (as all callers pass them).
	 */
	public List<ArtifactDto> findByScopeAndName(UserDto user, Integer projectId, Integer parentId, String name, Boolean removed, boolean includeRemoved,
			Collection<Integer> types);

	/**
	 * Finds a revision by repository name and path inside the project.
	 */
	public ArtifactRevision<ArtifactDto> findRevision(UserDto user, Integer projectId, String repository, String path, Collection<Integer> types);

	/**
	 * verifiedNames narrows the children by name; pagination is passed through paginationInfo.
	 */
	public List<ArtifactRevision<ArtifactDto>> getChildRevisions(UserDto user, ArtifactRevision<ArtifactDto> parentRevision, List<Integer> types,
		List<String> verifiedNames, PaginatedDtoList<?> paginationInfo);

	/**
	 * The parent may be given in more than one form, hence Object; excludedNames are the names to leave out.
	 */
	public List<ArtifactRevision<ArtifactDto>> findChildRevisions(UserDto user, Integer projectId, Object parent, List<Integer> types, List<String> excludedNames);

	/**
	 * The same, paginated.
	 */
	public PaginatedDtoList<ArtifactRevision<ArtifactDto>> findChildRevisions(UserDto user, Integer projectId, Object parent, List<Integer> types,
			List<String> excludedNames, PaginatedDtoList<?> paginationInfo);

	/**
	 * Returns all children artifacts for the given reference including baselines that match the type criteria.
	 *
	 * @param user      user
	 * @param reference versioning information
	 * @param types     type criteria
	 * @return all or filtered children
	 */
	List<ArtifactRevision<ArtifactDto>> findAllRecursively(UserDto user, ReferenceDto<? extends ArtifactDto> reference, Set<Integer> types);

	/**
	 * Calculate the total number of non-removed files for repository
	 */
	int findCountAllNonRemovedFiles(Integer repositoryId);

	/**
	 * Calculate the total number of non-removed files for repository filtered by types Ids
	 */
	int findCountAllNonRemovedFiles(Integer repositoryId, List<Integer> types);

	/**
	 * Returns all removed artifacts of a particular repository filtered by type.
	 */
	public List<ArtifactDto> findAllRemoved(UserDto user, Integer repositoryId, List<String> types);

	/**
	 * Returns all child artifact revisions of a particular parent folder.
	 */
	public List<ArtifactDto> findByParent(UserDto user, Integer parentId);

	/**
	 * Like findByParent, but returns only children of the listed types.
	 */
	public List<ArtifactDto> findByParentAndType(UserDto user, Integer parentId,
												 Collection<Integer> types);

	/**
	 * Like findByParent, but leaves out removed children.
	 */
	public List<ArtifactDto> findNonRemovedByParent(UserDto user, Integer parentId);

	/**
	 * Also narrows by project and by types given as strings.
	 */
	public List<ArtifactDto> findNonRemovedByParent(UserDto user, Integer parentId, Integer projectId, List<String> types);

	/**
	 * Find child artifact ids for all artifacts
	 */
	List<Integer> findChildIds(Collection<?> dtoListOrIds, List<Integer> types);

	/**
	 * Returns all removed artifact revisions with the given ids.
	 */
	public List<ArtifactDto> findRemovedById(UserDto user, Collection<?> artifactIds);

	/**
	 * Elements may be DTOs or ids; the result is the id set.
	 */
	public Set<Integer> getObjectIds(Collection<?> dtoListOrIds);

	/**
	 * Drops ids whose artifact type is in excludedTypes.
	 */
	public Set<Integer> getObjectIds(Collection<?> dtoListOrIds, Collection<Integer> excludedTypes);

	/**
	 * Returns all descendants + the given artifacts itself.
	 */
	public List<ArtifactDto> findAllRecursively(Collection<? extends ArtifactDto> dtos);

	/**
	 * includeParent keeps the given folders in the result; removed set to null applies no removed
	 * filter.
	 */
	public List<ArtifactDto> findAllRecursively(UserDto user, Collection<? extends ArtifactDto> folders, Set<Integer> types, boolean includeParent, Boolean removed);

	/**
	 * Walks upward from each DTO, the counterpart of findAllRecursively.
	 */
	public List<ArtifactDto> findAllAncestors(Collection<? extends ArtifactDto> dtos);

	/**
	 * Find non-Removed up-link: artifact, repositoryFolder, repositories and projects recursively, by artifactDto input.
	 * @param artifactDto
	 */
	public List<ArtifactDto> findAllAncestors(ArtifactDto artifactDto);

	/**
	 * Only top-level artifacts of the type, not nested ones.
	 */
	public List<ArtifactDto> findTopByProjectAndType(UserDto user, Integer projectId, Integer typeId);

	/**
	 * All artifacts of the type in the project, at any depth.
	 */
	public List<ArtifactDto> findByProjectAndType(UserDto user, Integer projectId, Integer typeId);

	/**
	 * Same, for several types at once.
	 */
	public List<ArtifactDto> findByProjectAndType(UserDto user, Integer projectId, List<Integer> types);

	/**
	 * Same as findByProjectAndType but returns only ids and takes no user.
	 */
	public List<Integer> findIdsByProjectAndType(Integer projectId, List<Integer> types);

	/**
	 * Matches any of the names, for a single type.
	 */
	public List<ArtifactDto> findByProjectAndNameAndType(UserDto user, Integer projectId, Collection<String> names, Integer typeId);

	/**
	 * Matches any of the names across several types.
	 */
	public List<ArtifactDto> findByProjectAndNameAndType(UserDto user, Integer projectId, Collection<String> names, List<Integer> typeIds);

	/**
	 * Also narrowed by owner, for a single type.
	 */
	public List<ArtifactDto> findByOwnerAndProjectAndNameAndType(UserDto user, Integer ownerId, Integer projectId, Collection<String> names, Integer typeId);

	/**
	 * Here the list holds types to leave out, not types to include.
	 */
	public List<ArtifactDto> findByOwnerAndProjectAndNameAndType(UserDto user, Integer ownerId, Integer projectId, Collection<String> names, List<Integer> excludedTypes);

	/**
	 * includeChildren also returns the children of the matches.
	 */
	public List<ArtifactDto> findByCriteria(UserDto user, Criteria criteria, boolean includeRemoved, boolean includeChildren);

	/**
	 * restriction is one more condition applied on top of criteria.
	 */
	public List<ArtifactDto> findByCriteria(UserDto user, Criterion restriction, Criteria criteria, boolean includeRemoved, boolean includeChildren);

	/**
	 *
	 * @param user
	 * @param projectId
	 * @param criteria
	 * @param paginationInfo
	 * @return with size 0 iff the artifact does not exist
	 */
	public PaginatedDtoList<ArtifactDto> findByCriteria(UserDto user, Integer projectId, Criteria criteria, PaginatedDtoList<?> paginationInfo);

	/**
	 * Returns a single match for the criteria.
	 */
	public ArtifactDto findArtifactByCriteria(UserDto user, Criteria criteria);

	/**
	 * numberToShow limits the size of the list; userDto is the viewer, userId the user whose
	 * recent artifacts are listed.
	 */
	public List<ArtifactDto> findRecentArtifacts(UserDto userDto, Integer userId, Integer numberToShow);

	/**
	 * Changes after lastUpdate, at most limit entries.
	 */
	public List<ArtifactDto> findRecentlyModifiedArtifacts(UserDto userDto, ProjectDto projectDto, List<Integer> types, Date lastUpdate, int limit);

	/**
	 * Artifacts among the given ids whose attachments need indexing.
	 */
	public List<ArtifactDto> findAttachmentsToIndex(Collection<?> artifactIds);

	/**
	 * inheritFrom names the artifact whose notification settings are passed on.
	 */
	public List<ArtifactNotificationConfigDto> findArtifactNotifications(Integer inheritFrom,
			Integer projectId, Collection<?> userDtoList, Collection<?> userRoleList);

	/**
	 * Result is keyed by artifact id.
	 */
	public Map<Integer, List<ArtifactNotificationConfigDto>> findArtifactNotificationConfig(Collection<?> artifactIds,
			Collection<?> userDtoList, Collection<?> userRoleList);

	/**
	 * Notification settings of single users for the artifact.
	 */
	public List<ArtifactNotificationConfigDto> findNotificationConfigByArtifact(ArtifactDto artifact, Collection<?> userDtoList);

	/**
	 * Notification settings of roles for the artifact.
	 */
	public List<ArtifactNotificationConfigDto> findNotificationRoleConfigByArtifact(ArtifactDto artifact, Collection<?> userDtoList);

	/**
	 * includeRemoved also returns settings of removed subscriptions.
	 */
	public List<ArtifactNotificationConfigDto> findNotificationConfigByArtifact(ArtifactDto artifact, boolean includeRemoved);

	/**
	 * Returns the number of rows written.
	 */
	public int setNotificationConfig(List<ArtifactNotificationConfigDto> artifactNotificationConfigDtos);

	/**
	 * Returns the number of rows deleted.
	 */
	public int deleteNotificationConfigs(List<ArtifactNotificationConfigDto> artifactNotificationConfigDtos);

	/**
	 * Writes one access log entry.
	 */
	public void createAccessLogEntry(ArtifactAccessLogEntryDto logEntry);

	/**
	 * Batch form of createAccessLogEntry.
	 */
	public void createAccessLogEntries(Collection<? extends ArtifactAccessLogEntryDto> logEntries);

	/**
	 * Purges log entries older than startdate; returns the number removed.
	 */
	int removeAccessLogEntriesBefore(Date startdate);

	/**
	 * users, start and end narrow the log; the result is paginated.
	 */
	public PaginatedDtoList<ArtifactAccessLogEntryDto> getAccessLog(UserDto user, ArtifactDto artifact,
			Collection<?> users, Date start, Date end, PaginatedDtoList<?> paginationInfo);

	/**
	 * Access statistics for one artifact.
	 */
	public ArtifactAccessStatsDto findAccessStatsByArtifact(ArtifactDto artifactDto);

	/**
	 * Statistics for the project as of the given date.
	 */
	ArtifactsStatsDto findStatsByProject(Integer projectId, Date date);

	/**
	 * Drops notification settings of users of the project who are not in userDtoList.
	 */
	public void deleteNotificationConfigByProjectIdAndUsersNotIn(Integer projectId, Collection<?> userDtoList);

	/**
	 * Returns the artifact status for the given project/status combination.
	 *
	 * @param cache  entity cache
	 * @param projectId project ID
	 * @param statusId status ID
	 * @return artifact status or <code>null</code>
	 */
	ReadOnlyArtifactStatusDto getArtifactStatus(EntityCache cache, Integer projectId, Integer statusId);

	/**
	 * Returns the artifact status for the given project/status combination.
	 *
	 * @param cache  entity cache
	 * @param projectDto project DTO
	 * @param artifactStatusDto artifact status
	 * @return artifact status or <code>null</code>
	 */
	ReadOnlyArtifactStatusDto getArtifactStatus(EntityCache cache, ProjectDto projectDto, ArtifactStatusDto artifactStatusDto);

	/**
	 * Returns the artifact status of the given artifact.
	 *
	 * @param cache entity cache
	 * @param artifactDto artifact
	 * @return artifact status or <code>null</code>
	 */
	ReadOnlyArtifactStatusDto getArtifactStatus(EntityCache cache, ArtifactDto artifactDto);

	/**
	 * Returns all artifact statuses applicable for the given project.
	 *
	 * @param cache        entity cache
	 * @param projectDto project DTO
	 * @return all statuses
	 */
	Map<Object, ReadOnlyArtifactStatusDto> getArtifactStatusOptions(EntityCache cache, ProjectDto projectDto);

	/**
	 * Returns all artifact statuses applicable for the given project.
	 *
	 * @param cache      entity cache
	 * @param projectId project ID
	 * @return all statuses
	 */
	Map<Object, ReadOnlyArtifactStatusDto> getArtifactStatusOptions(EntityCache cache, Integer projectId);

	/**
	 * Return all artifact status options available for the given project and user.
	 *
	 * @param user     user
	 * @param project  project or template project
	 * @return list of artifact status options
	 */
	List<ArtifactStatusDto> getArtifactStatusOptions(UserDto user, ProjectDto project);

	/**
	 * Sets all artifact statuses options at once.
	 *
	 * @param user    user
	 * @param project project
	 * @param artifactStatuses all artifact statuses
	 */
	void setArtifactStatusOptions(UserDto user, ProjectDto project, List<ArtifactStatusDto> artifactStatuses);

	/**
	 * Finds all directories for the given project.
	 *
	 * @param projectId project ID
	 * @return all directories including metadata of all versions
	 */
	List<DirectoryDto> findAllDirectories(Integer projectId);

	/**
	 * Finds all directories for the given projects.
	 *
	 * @param projectIds project IDs
	 * @return all directories including metadata of all versions mapped to their corresponding project ID
	 */
	Map<Integer, List<DirectoryDto>> findAllDirectoriesPerProject(Set<Integer> projectIds);

	/**
	 * Finds this Directory.
	 *
	 * @param key unique key
	 * @return directory or <code>null</code> if not found
	 */
	Directory getDirectory(Object key);

	/**
	 * Finds directories.
	 *
	 * @param ids revision IDs
	 * @return directories or <code>null</code> if not found
	 */
	Directories getDirectories(Collection<Integer> ids);

	/**
	 * Finds a directory revision in the given project for the given path.
	 *
	 * @param projectId project
	 * @param path file system path
	 * @return a directory or <code>null</code> if not found
	 */
	DirectoryDto resolve(Integer projectId, String path);

	/**
	 * Returns the parents of the parameter.
	 *
	 * @param dtoRevision revision
	 * @return all parents
	 */
	List<ReferenceDto<ArtifactDto>> getParents(ArtifactDto dtoRevision);

	/**
	 * Returns the parents of the parameter.
	 * 
	 * @param action revision
	 * @return all parents
	 */
	List<ArtifactRevision<ArtifactDto>> getParentRevisions(ArtifactRevision<? extends ArtifactDto> action);

	/**
	 * Scope string of the artifact, a part of the path handed to parsePath.
	 */
	String getScope(ArtifactDto dto);

	/**
	 * Same, for a given revision.
	 */
	String getScope(ArtifactRevision<? extends ArtifactDto> rev);

	/**
	 * Path string of the artifact; parsePath takes it back.
	 */
	String getPath(ArtifactDto dto);

	/**
	 * Same, for a given revision.
	 */
	String getPath(ArtifactRevision<? extends ArtifactDto> rev);

	/**
	 * Returns the artifact types along the path of the parameter. The returned list does not contain the to argument's
	 * type or repository type.
	 */
	List<Integer> getPathTypes(ArtifactDto dto);

	/**
	 * Interpret path string as entity. There must be a REPOSITORY type element at the beginning of the list. Example:
	 * [REPOSITORY, FOLDER1, BRANCH2, DOCUMENT3]
	 */
	List<ArtifactRevision<ArtifactDto>> parsePath(UserDto user, Integer project, String scope, String path,
			Collection<Integer> types) throws ParseException;

	/**
	 * Returns all artifacts of all repositories with the direct child folders.
	 * The document folder may not be existing in the persistence, a virtual child folder
	 * may be returned if the folder name doesn't contain any '/' separator.
	 */
	public Map<Integer, List<ArtifactDto>> getOverallListing();

	/**
	 * Result maps to counts of subscriptions of the observer.
	 */
	Map<Integer, Integer> findSubscribedCount(UserDto observer);

	/**
	 * max caps the list; loggedUser is the viewer for access checks.
	 */
	List<ArtifactDto> findSubscribedBy(UserDto user, UserDto loggedUser, Integer max);

	/**
	 * Tells whether the id belongs to a baseline.
	 */
	boolean isBaseline(Integer baselineId);

	/**
	 * Baseline for the given id.
	 */
	Baseline getBaseline(Integer baselineId);

	/**
	 * Baseline that stands for the current head of the project.
	 */
	Baseline getHeadBaseline(NamedDto projectDto);

	/**
	 * Baselines tagged on the artifact.
	 */
	List<ArtifactDto> findBaselineTags(UserDto user, ProjectDto projectDto, ArtifactDto artifactDto);

	/**
	 * Baselines that hold the given revision.
	 */
	List<ArtifactDto> findBaselinesContainingArtifactRevision(UserDto user, VersionReferenceDto<?> revisionReference);

	<T extends ArtifactDto> List<ArtifactRevision<T>> findArtifactBaselines(UserDto user, T dto);

	<T extends ArtifactDto> List<ArtifactRevision<T>> findArtifactBaselines(UserDto user, T dto,
			boolean onlyArtifactsOfTheSameProject);

	/**
	 * Difference of the directory trees of two baselines.
	 */
	DirectoryDiff compareBaselines(Object id, Object otherId);

	/**
	 * Replaces the permissions of one artifact for the owner.
	 */
	void setAccessPermissions(Integer artifactId, Integer ownerId, List<AccessPermissionDto> permissions);

	/**
	 * Batch form: artifact id to role id to permissions.
	 */
	void setAccessPermissions(Map<Integer, Map<Integer, List<AccessPermissionDto>>> artifactsRoleToPermissions);

	/**
	 * Counterpart of the single-artifact setAccessPermissions.
	 */
	List<AccessPermissionDto> getAccessPermissions(Integer artifactId, Integer ownerId);

	/**
	 * Drops every permission of the owner on the artifact.
	 */
	void removeAccessPermissions(ArtifactDto artifact, Integer ownerId);

	/**
	 * Elements may be DTOs or ids; same map shape as the batch setter.
	 */
	Map<Integer, Map<Integer, List<AccessPermissionDto>>> getAccessPermissions(Collection<?> dtoListOrIds);

	/**
	 * Adds per-type handling; extensions are told apart by getArtifactType.
	 */
	public void registerExtension(Extension<? extends ArtifactDto> extension);

	/**
	 * Finds entries by type ID and name by case insensitive match (LIKE): the user's own ones and/or the shared
	 * (public) ones, of the projects if any are given (as CbQLManager passes them).
	 */
	PaginatedDtoList<ArtifactDto> findByTypeAndName(UserDto user, Integer typeId, String name,
													List<Integer> projectIds, Criteria restrictions, Order order,
													boolean own, boolean shared,
													int page, int maxItems);

	/**
	 * Nodes of the listed types held in the baseline.
	 */
	List<DirectoryDto> findArtifactNodesInBaseline(Integer baseLineId, List<Integer> types);

	/**
	 * One node of the baseline with its children and parent.
	 */
	List<DirectoryDto> findArtifactNodeInBaselineWithChildrenAndParent(Integer nodeId, Integer baseLineId);

	/**
	 * Node's descendants of the listed types.
	 */
	List<DirectoryDto> findArtifactNodeInBaselineByTypeId(Integer nodeId, List<Integer> types);

	/**
	 * Keys of parameterMap must match what the underlying query expects.
	 */
	List<TrackerFieldAccessPermissionDto> findNewRoleArtifactAccessPermissionsByProjectIdAndRoleId(Map<String,Object> parameterMap);

	/**
	 * Same parameter map style as the query above.
	 */
	List<TrackerFieldAccessPermissionDto> findArtifactAccessPermissionsByProjectIdAndReadPerm(Map<String,Object> parameterMap);

	/**
	 * Looks up permissions by their own ids.
	 */
	List<TrackerFieldAccessPermissionDto> findAccessPermissionsByIds(Collection<Integer> trackerFieldPermissionIds);

	/**
	 * Total count over all projects; the overload counts per type.
	 */
	int getArtifactCount();

	/**
	 * Get the artifact counts of the given projects
	 * @param projectIds
	 * @return artifact counts by type
	 */
	List<ArtifactTypeCountDto> getArtifactCount(List<Integer> projectIds);

}
