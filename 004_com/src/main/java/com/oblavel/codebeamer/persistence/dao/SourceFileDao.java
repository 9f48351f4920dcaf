/*
 * Declares persistence for source files and their parsed symbol data. Files are written singly or
 * in lists, symbol definitions and cross-references are added through separate create methods, and
 * deleteSymbolData clears a file's symbol data. Readers cover lookups by repository, path, type
 * and name, statistics, symbol searches, and paged listings that have count counterparts.
 */
package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.SourceCodeStatsDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileSymbolDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileSymbolXrefDto;
import com.oblavel.codebeamer.persistence.dto.SourceFilesStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;
import java.util.List;

/**
 * {@link SourceFile} manipulation.
 */
public interface SourceFileDao extends BaseDao<SourceFileDto>, ReferableDao<SourceFileDto> {

    /**
     * Sort-key names for ordering file lists; interface fields are implicitly public, static and
     * final, so every implementation shares these constants.
     */
    static final String ORDER_BY_PARSED_AT = "orderByParsedAt";
    static final String ORDER_BY_LAST_MODIFIED_AT = "orderByLastModifiedAt";
    static final String ORDER_BY_SIZE = "orderBySize";
    static final String ORDER_BY_TOTAL_LINES = "orderByTotalLines";
    static final String ORDER_BY_DIR_NAME = "orderByDirName";
    static final String ORDER_BY_NAME = "orderByName";

    /**
     * Sort directions, spelled as the SQL ASC and DESC keywords.
     */
    static final String ORDER_ASC = "ASC";
    static final String ORDER_DESC = "DESC";

    public void create(SourceFileDto fileDto);

    public void create(List<SourceFileDto> fileDtos);

    /**
     * Definitions and references are stored through separate methods, each with a single and a
     * list form.
     */
    public void createDefinition(SourceFileSymbolDto symbolDto);

    public void createDefinition(List<SourceFileSymbolDto> symbolDtos);

    public void createReference(SourceFileSymbolXrefDto symbolXrefDto);

    public void createReference(List<SourceFileSymbolXrefDto> symbolXrefDtos);

    public void update(SourceFileDto fileDto);

    public void update(List<SourceFileDto> fileDto);

    public void delete(Integer id);

    void delete(Collection<?> ids);

    /**
     * Deletes all {@link SourceFileSymbol} and {@link SourceFileSymbolXref} objects associated to the given {@link SourceFile}.
     */
    public void deleteSymbolData(Integer sourceFileId);

    public List<SourceFileDto> findByRepositoryId(UserDto loggedInUser, Integer repositoryId);

    public List<SourceFileDto> findByRepositoryIdAndTypeId(UserDto loggedInUser, Integer repositoryId, String typeId);

    public SourceFileDto findByRepositoryIdAndPath(UserDto loggedInUser, Integer repositoryId, String path);

    public List<SourceFileDto> findByProjectIdsAndFileNameLike(UserDto loggedInUser, Collection<?> projectIds, String path);

    /**
     * Same search as the project-scoped form, but scoped by repository ids.
     */
    public List<SourceFileDto> findByRepositoryIdsAndFileNameLike(UserDto loggedInUser, Collection<?> repositoryIds, String path);

    public List<SourceFileSymbolDto> findByProjectIdsAndSymbolNameLike(UserDto loggedInUser, Collection<?> projectIds, String filePath, String symbolName);

    /**
     * Unlike the project-scoped symbol search, this takes no logged-in user.
     */
    public List<SourceFileSymbolDto> findByRepositoryIdsAndSymbolNameLike(Collection<?> repositoryIds, String filePath, String symbolName);

    public SourceFilesStatsDto findStatsByRepositoryId(Integer repositoryId);

    public List<SourceFilesStatsDto> findSourceFilesStatsByTypeId(List<Integer> repositoryTypes);

    public SourceCodeStatsDto findSourceFileSymbolStatsByRepositoryId(Integer repositoryId);

    public List<SourceFileSymbolDto> findSourceFileSymbolsByFileId(Integer fileId);

    public List<SourceFileSymbolDto> findSourceFileSymbolsByNameAndClass(Integer sourceFileId, Integer repositoryId, String symbolPackageName, String symbolClassName,
            String symbolName, String language, String languageVersion, String type);

    /**
     * Counts with the same filters as findSourceFileSymbolsByNameAndClass, plus a symbolCategory
     * that the finder does not take.
     */
    public int countSourceFileSymbolsByNameClassAndRepository(Integer sourceFileId, Integer repositoryId, String symbolPackageName, String symbolClassName,
            String symbolName, String language, String languageVersion, String type, String symbolCategory);

    public List<SourceFileDto> findByRepositoryIdAndTypeIdAndName(Integer repositoryId, String filePath, String langOrRepoType, String tabName, String searchString, int startIndex, int pageSize);

    public Integer findCount(Integer repositoryId);

    /**
     * The one-argument overload counts by repository; this one adds filePath and tabName.
     */
    public Integer findCount(Integer repositoryId, String filePath, String tabName);

    /**
     * Two listing forms: one sorted by sortColumn and unpaged, one paged by startIndex and
     * pageSize with testOrgName. countExecRetrieverDataEntries takes the paged form's filters
     * without the paging.
     */
    public List findExecRetrieverData(Integer repositoryId, String filePath, String langOrRepoType, boolean isTest, String searchString, String sortColumn);

    public List findExecRetrieverData(Integer repositoryId, String filePath, String langOrRepoType, boolean isTest, String testOrgName, String searchString, int startIndex, int pageSize);

    public int countExecRetrieverDataEntries(Integer repositoryId, String filePath, String langOrRepoType, boolean isTest, String testOrgName, String searchString);

    /**
     * Returns a raw List; symbol kind, language and language version are passed both as Strings
     * and as int codes, and countXrefs takes the identical parameter list.
     */
    public List findXrefs(boolean isTest, boolean isOutputFound, String type, Integer repositoryId, String tabName, String langOrRepoType,
            String symbolClassName, String language, String languageVersion, String symbolId, int symbolkindInt, int symbolLangInt, int symbolLangVersionInt,
            int startIndex, int pageSize);

    public int countXrefs(boolean isTest, boolean isOutputFound, String type, Integer repositoryId, String tabName, String langOrRepoType,
            String symbolClassName, String language, String languageVersion, String symbolId, int symbolkindInt, int symbolLangInt, int symbolLangVersionInt,
            int startIndex, int pageSize);
}
