/*
 * Stores and queries source files, their symbol definitions and symbol cross-references through
 * named statements run by the inherited batch, delete, findList and findObject helpers, and is
 * used as a single shared instance. Bulk writes shorten string fields, run one batch and clear the
 * caller's list in a finally block, so the list ends up empty whether the batch succeeds or
 * throws. Queries build a parameter map of optional filters, such as SQL IN-clauses from the
 * database provider and LIKE patterns, and file results are put into the EntityCache so they share
 * cached project objects. Updates and deletes that change rows evict the affected ids from the
 * SessionCache. Symbol lookups swap each symbol's file for the cached file and drop symbols that
 * end up without one, and permission checks hide a file whose project lacks the "source_view"
 * permission for the cache's user.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.SourceFileDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.SourceCodeStatsDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileSymbolDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileSymbolXrefDto;
import com.oblavel.codebeamer.persistence.dto.SourceFilesStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Implementation class for SourceFile related persistence.
 * <b>Notes:</b> The bulk create, update and delete methods of this class that take
 * a List of DTOs as an argument clear the passed-in list,
 * therefore, this operation <u>modifies</u> the content of the passed-in List and sets it as empty.
 */
public class SourceFileDaoImpl extends AbstractReferableDaoImpl<SourceFileDto> implements SourceFileDao {

	private final static Logger logger = Logger.getLogger(SourceFileDaoImpl.class);

	protected static final int CREATESOURCEFILE_FIELDS_COUNT = 12;
	protected static final int CREATESYMBOLDEFINITION_FIELDS_COUNT = 40;
	protected static final int CREATESYMBOLXREF_FIELDS_COUNT = 21;

	/** the singleton instance */
	private static SourceFileDao instance = new SourceFileDaoImpl();

	/**
	 * Upper bound for the short symbol text fields in createDefinition; StringUtils.left keeps at
	 * most this many leading characters and leaves null as null.
	 */
	private static final int MAX_SHORT_INFO_LENGTH = 63;
	/**
	 * Upper bound for the long symbol text fields, such as comment, argument lists and parameters.
	 */
	private static final int MAX_LONG_INFO_LENGTH = 1000;

	/**
	 * Provides the singleton instance.
	 */
	public static SourceFileDao getInstance() {
		return instance;
	}

	/** hidden for singleton */
	protected SourceFileDaoImpl() {
		super(SourceFileDto.class);
	}


    /**
     * {@inheritDoc}
     */
	public void create(SourceFileDto file) {
		// Only the one-element wrapper list is cleared by the bulk method; the DTO itself is
		// inserted and kept.
		create(PersistenceUtils.<SourceFileDto>createSingleItemList(file));
	}

    /**
     * {@inheritDoc}
     */
	public void create(List<SourceFileDto> files) {
		// check for null conditions
		if (files == null || files.isEmpty()) {
			return;
		}
		// cut length of short string fields
		for (SourceFileDto file : files) {
			// StringUtils.substring is null-safe and keeps at most three characters, so "abcd"
			// becomes "abc" and a shorter or null value is unchanged.
			file.setFileTypeId(StringUtils.substring(file.getFileTypeId(), 0, 3));
		}
		try {
			batch(1, "createSourceFile", files);
		} finally {
			// Runs even when batch throws, so callers must not expect to reuse the list after the
			// call.
			files.clear();
		}
	}

    /**
     * {@inheritDoc}
     */
	public void createDefinition(SourceFileSymbolDto symbol) {
		createDefinition(PersistenceUtils.<SourceFileSymbolDto>createSingleItemList(symbol));
	}


    /**
     * {@inheritDoc}
     */
	public void createDefinition(List<SourceFileSymbolDto> symbols) {
		// check for null conditions
		if (symbols == null || symbols.isEmpty()) {
			return;
		}
		// cut length of all the string fields
		for (SourceFileSymbolDto symbol : symbols) {
			// Class1 and Name1 hold the upper-cased first character, so a class name of "vector"
			// gives "V"; a null name gives null because both StringUtils calls pass null through.
			symbol.setClass1(StringUtils.upperCase(StringUtils.substring(symbol.getClassName(), 0, 1)));
			symbol.setName1(StringUtils.upperCase(StringUtils.substring(symbol.getName(), 0, 1)));
			// The symbol type keeps at most three characters.
			symbol.setType(StringUtils.left(symbol.getType(), 3));
			symbol.setArgumentNames(StringUtils.left(symbol.getArgumentNames(), MAX_LONG_INFO_LENGTH));
			symbol.setArgumentTypes(StringUtils.left(symbol.getArgumentTypes(), MAX_LONG_INFO_LENGTH));
			symbol.setAuthor(StringUtils.left(symbol.getAuthor(), MAX_SHORT_INFO_LENGTH));
			symbol.setClassName(StringUtils.left(symbol.getClassName(), MAX_SHORT_INFO_LENGTH));
			symbol.setComment(StringUtils.left(symbol.getComment(), MAX_LONG_INFO_LENGTH));
			symbol.setDeprecated(StringUtils.left(symbol.getDeprecated(), MAX_SHORT_INFO_LENGTH));
			symbol.setName(StringUtils.left(symbol.getName(), MAX_SHORT_INFO_LENGTH));
			symbol.setOriginalArguments(StringUtils.left(symbol.getOriginalArguments(), MAX_LONG_INFO_LENGTH));
			symbol.setPackageName(StringUtils.left(symbol.getPackageName(), MAX_SHORT_INFO_LENGTH));
			symbol.setPamaremeters(StringUtils.left(symbol.getPamaremeters(), MAX_LONG_INFO_LENGTH));
			symbol.setReturnType(StringUtils.left(symbol.getReturnType(), MAX_SHORT_INFO_LENGTH));
			symbol.setReturnValue(StringUtils.left(symbol.getReturnValue(), MAX_SHORT_INFO_LENGTH));
			symbol.setSee(StringUtils.left(symbol.getSee(), MAX_SHORT_INFO_LENGTH));
			symbol.setSerial(StringUtils.left(symbol.getSerial(), MAX_SHORT_INFO_LENGTH));
			symbol.setSerialData(StringUtils.left(symbol.getSerialData(), MAX_SHORT_INFO_LENGTH));
			symbol.setSerialField(StringUtils.left(symbol.getSerialField(), MAX_SHORT_INFO_LENGTH));
			symbol.setSince(StringUtils.left(symbol.getSince(), MAX_SHORT_INFO_LENGTH));
			symbol.setTemplate(StringUtils.left(symbol.getTemplate(), MAX_SHORT_INFO_LENGTH));
			symbol.setThrowsException(StringUtils.left(symbol.getThrowsException(), MAX_SHORT_INFO_LENGTH));
			symbol.setVersion(StringUtils.left(symbol.getVersion(), MAX_SHORT_INFO_LENGTH));
		}
		try {
			batch(1, "createSourceFileSymbolDefinition", symbols);
		} finally {
			symbols.clear();
		}
	}

    /**
     * {@inheritDoc}
     */
	public void createReference(SourceFileSymbolXrefDto reference) {
		createReference(PersistenceUtils.<SourceFileSymbolXrefDto>createSingleItemList(reference));
	}

    /**
     * {@inheritDoc}
     */
	public void createReference(List<SourceFileSymbolXrefDto> references) {
		// check for null conditions
		if (references == null || references.isEmpty()) {
			return;
		}

		// trim referrer names, blank names become null
		for (SourceFileSymbolXrefDto ref : references) {
			// trimToNull turns "  foo " into "foo" and an all-blank name into null; each reference
			// must have a non-null referrer, or this throws before the batch and the list is not
			// cleared.
			ref.getReferrer().setName(StringUtils.trimToNull(ref.getReferrer().getName()));
		}

		try {
			batch(1, "createSourceFileSymbolReference", references);
		} finally {
			references.clear();
		}
	}

    /**
     * {@inheritDoc}
     * It will also flush the SourceFileDto object from the session cache.
     */
	public void update(SourceFileDto file) {
		update(PersistenceUtils.<SourceFileDto>createSingleItemList(file));
	}

    /**
     * {@inheritDoc}
     * It will also flush the SourceFileDto objects from the session cache.
     */
	public void update(List<SourceFileDto> files) {
		if (files == null || files.isEmpty()) {
			return;
		}
		for (SourceFileDto file : files) {
			file.setFileTypeId(StringUtils.substring(file.getFileTypeId(), 0, 3));
		}
		try {
			// A non-positive result means no rows changed, so the cache is left alone; the finally
			// block still clears the list.
			if (batch(2, "updateSourceFile", files) <= 0) {
				return;
			}
			// Flush the objects from session cache
			SessionCache cache = SessionCache.getInstance();
			if (cache != null) {
				// The ids are taken from the files here, before the finally block empties the
				// list.
				cache.remove(EntityCache.SOURCE_TYPE, PersistenceUtils.grabIds(files));
			}
		} finally {
			files.clear();
		}
	}

    /**
     * {@inheritDoc}
     * It will also flush the SourceFileDto object from the session cache.
     */
	public void delete(Integer fileId) {
		delete(PersistenceUtils.<Integer>createSingleItemList(fileId));
	}

    /**
     * {@inheritDoc}
     * It will also flush the SourceFileDto objects from the session cache.
     */
	public void delete(Collection<?> fileIds) {
		// Turns the given items into a list of ids; a null or empty result means there is nothing
		// to delete and no statement runs.
		List<Integer> ids = PersistenceUtils.grabIds(fileIds);
		if (ids == null || ids.isEmpty()) {
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>(2);
		// The IN-clause is an SQL fragment over the unqualified file_id column, which the delete
		// statement expects.
		params.put("fileIdInClause", DatabaseProviderFactory.getProvider().getInClause("file_id", ids));
		// Cache eviction is skipped when no rows were deleted.
		if (delete("deleteSourceFile", params) <= 0) {
			return;
		}
		// Flush the objects from session cache
		SessionCache cache = SessionCache.getInstance();
		if (cache != null) {
			cache.remove(EntityCache.SOURCE_TYPE, ids);
		}
	}


	/** {@inheritDoc} */
	@Override
	protected List<SourceFileDto> findListByIds(UserDto user, Collection<Integer> fileIds) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		// The column is qualified with the FILES alias used by the findSourceFile statement.
		params.put("fileIdInClause", DatabaseProviderFactory.getProvider().getInClause("FILES.file_id", fileIds));
		return findList("findSourceFile", params);
	}


    /**
     * {@inheritDoc}
     */
	public List<SourceFileDto> findByProjectId(Integer projectId) {
		// A null name pattern means no name filter, so every file of the project is returned.
		return findByProjectIdsAndFileNameLike(PersistenceUtils.<Integer>createSingleItemList(projectId), null);
	}


    /**
     * {@inheritDoc}
     */
    public List<SourceFileDto> findByProjectIdsAndFileNameLike(Collection<?> projectIds, String likeExpression) {
		// An empty id list returns an empty result instead of running a query with an empty
		// IN-clause.
		projectIds = PersistenceUtils.grabIds(projectIds);
		if (projectIds == null || projectIds.isEmpty()) {
			return Collections.emptyList();
		}
        Map<String, Object> params = new HashMap<String, Object>(4);
        params.put("projIdInClause", DatabaseProviderFactory.getProvider().getInClause("FILES.proj_id", projectIds));
        if (StringUtils.isNotBlank(likeExpression)) {
            // The pattern is wrapped in % so it matches anywhere in the name, e.g. "Util" becomes
            // "%Util%", and is then passed through escapeString.
            params.put("fileNameLike", Restrictions.escapeString("%" + likeExpression + "%"));
        }
        // The files are registered in the entity cache, which is not bound to a user, and the list
        // that put returns is the result.
        return EntityCache.getInstance(null).put(EntityCache.SOURCE_TYPE, findList("findSourceFile", params));
    }

    /*
     * @see com.oblavel.codebeamer.persistence.dao.SourceFileDao#findByProjectIdAndTypeId(java.lang.Integer, java.lang.String)
     */
    public List<SourceFileDto> findByProjectIdAndTypeId(Integer projectId, String typeId) {
        if (projectId == null) {
            return Collections.emptyList();
        }

        // Unlike findCount, a typeId is always added here, even when it is blank or null.
        final List<Integer> ids = PersistenceUtils.createSingleItemList(projectId);
        final List<String> typeIds = PersistenceUtils.createSingleItemList(typeId);
        final Map<String, Object> params = new HashMap<String, Object>(4);
        params.put("projIdInClause", DatabaseProviderFactory.getProvider().getInClause("FILES.proj_id", ids));
        params.put("typeIds", typeIds);
        return EntityCache.getInstance(null).put(EntityCache.SOURCE_TYPE, findList("findSourceFile", params));
    }

	/**
	 * {@inheritDoc}
	 */
	public Integer findCount(Integer projectId) {
		return findCount(projectId, null, null);
	}

	/**
	 * {@inheritDoc}
	 */
	public Integer findCount(Integer projectId, String typeId, String fileNameLike) {
		// The single id is wrapped in a list so the same IN-clause builder can be used.
		List<Integer> projectIds = PersistenceUtils.<Integer>createSingleItemList(projectId);

		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("projIdInClause", DatabaseProviderFactory.getProvider().getInClause("FILES.proj_id", projectIds));
		// Blank filters are left out of the map, so they do not narrow the count.
		if (StringUtils.isNotBlank(fileNameLike)) {
			params.put("fileNameLike", Restrictions.escapeString("%" + fileNameLike + "%"));
		}
		if (StringUtils.isNotBlank(typeId)) {
			params.put("typeIds", PersistenceUtils.<String>createSingleItemList(typeId));
		}

		return (Integer) findObject("findSourceFileCount", params);
	}

	/**
	 * Note: the {@code typeId} can be null
	 */
	public List<SourceFileDto> findByProjectIdAndTypeIdAndName(Integer projectId, String typeId, String nameLike, String orderBy,
			String orderByDirection, int page, int pageSize) {
		List<Integer> projectIds = PersistenceUtils.<Integer>createSingleItemList(projectId);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("projIdInClause", DatabaseProviderFactory.getProvider().getInClause("FILES.proj_id", projectIds));
		if (StringUtils.isNotBlank(nameLike)) {
			params.put("fileNameLike", Restrictions.escapeString("%" + nameLike + "%"));
		}
		if (StringUtils.isNotBlank(typeId)) {
			params.put("typeIds", PersistenceUtils.<String>createSingleItemList(typeId));
		}
		// The raw name is stored first, but the next call throws for any unknown name before the
		// query runs.
		params.put("orderBy", orderBy);
		addOrderByCriteriaProperty(params, orderBy);
		params.put("orderByDirection", orderByDirection);
		// The base findList applies page and pageSize to this query.
		List<SourceFileDto> files = findList("findSourceFile", params, page, pageSize);
		return EntityCache.getInstance(null).put(EntityCache.SOURCE_TYPE, files);
	}

    /**
     * @see com.oblavel.codebeamer.persistence.dao.SourceFileDao#findByProjectIdsAndSymbolNameLike(java.util.Collection, java.lang.String, java.lang.String)
     */
    public List<SourceFileSymbolDto> findByProjectIdsAndSymbolNameLike(Collection<?> projectIds, String likeExpression, String symbolsTypes) {
        final Map<String, Object> params = new HashMap<String, Object>(4);
        projectIds = PersistenceUtils.grabIds(projectIds);
        if (projectIds != null && !projectIds.isEmpty()) { // only add this condition if not empty, otherwise all projects are searched
            params.put("projIdInClause", DatabaseProviderFactory.getProvider().getInClause("FILES.proj_id", projectIds));
        }
        if (StringUtils.isNotBlank(likeExpression)) {
            params.put("symbolNameLike", Restrictions.escapeString("%" + likeExpression + "%"));
        }
        if (StringUtils.isNotBlank(symbolsTypes)) {
        	// The symbol types string is passed to the statement as given.
        	params.put("symbolTypes", symbolsTypes);
        }
		// Results are capped at page 0 with a page size of 500, and unlike the other symbol
		// lookups their files are not resolved.
		List<SourceFileSymbolDto> symbols = findList("findSourceFileSymbol", params, 0, 500);
		return symbols;
    }

	/**
	 * {@inheritDoc}
	 */
	public SourceFileDto findByProjectIdAndPath(Integer projectId, String path) {
		if (projectId == null) {
			return null;
		}
		final Map<String, Object> params = new HashMap<String, Object>(4);
		List<Integer> projectIds = PersistenceUtils.<Integer>createSingleItemList(projectId);
		params.put("projIdInClause", DatabaseProviderFactory.getProvider().getInClause("FILES.proj_id", projectIds));
		// Normalize backslashes to slashes and strip a leading "./" from the path
		if (path != null) {
			// For example ".\src\A.java" becomes "./src/A.java" and then "src/A.java"; only one
			// leading "./" is removed, so "././a" becomes "./a".
			path = path.replace('\\', '/');
			if (path.startsWith("./")) {
				path = StringUtils.substringAfter(path, "./");
			}
		}
		// A null path is still put into the map as given.
		params.put("path", path);
		return EntityCache.getInstance(null).put(EntityCache.SOURCE_TYPE, (SourceFileDto)findObject("findSourceFile", params));
	}

	public SourceFilesStatsDto findStatsByProjectId(Integer projectId) {
		final Map<String, Object> params = new HashMap<String, Object>(2);
		// These statistics statements take the plain project id, not an IN-clause.
		params.put("projectId", projectId);
		return (SourceFilesStatsDto) super.findObject("findSourceFilesStats", params);
	}

	public List<SourceFilesStatsDto> findSourceFilesStatsByTypeId(Integer projectId) {
		final Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("projectId", projectId);
		return (List<SourceFilesStatsDto>) super.findList("findSourceFilesStatsByTypeId", params);	}

	@SuppressWarnings("unchecked")
	protected void addOrderByCriteriaProperty(Map parameters, String orderByProperty) {
		// A null name adds no flag, so the statement's own ordering applies.
		if (orderByProperty != null) {
			if (orderByProperty.equals("orderByDirName") || orderByProperty.equals("orderByLastModifiedAt")
					|| orderByProperty.equals("orderByName") || orderByProperty.equals("orderByParsedAt")
					|| orderByProperty.equals("orderBySize") || orderByProperty.equals("orderByTotalLines")) {
				// The property name itself becomes a TRUE flag, e.g. "orderBySize" puts
				// orderBySize=TRUE, which lets the statement pick its sort column from a fixed
				// set.
				parameters.put(orderByProperty, Boolean.TRUE);
			} else {
				// Any name outside the six accepted ones is rejected and wrapped in a
				// PersistenceException.
				throw new PersistenceException(new IllegalArgumentException("Invalid orderByProperty value: " + orderByProperty));
			}
		}
	}

		/**
		 * {@inheritDoc}
		 */
		public List<SourceFileSymbolDto> findSourceFileSymbolsByFileId(Integer fileId) {
			if (fileId == null) {
				return Collections.emptyList();
			}

			List<Integer> fileIds = PersistenceUtils.<Integer> createSingleItemList(fileId);

			final Map<String, Object> params = new HashMap<String, Object>(8);
			params.put("fileIdInClause", DatabaseProviderFactory.getProvider().getInClause("SYM.file_id", fileIds));
			// Symbols of these four types are excluded; the value is given as a quoted list ready
			// for SQL.
			params.put("notSymbolTypes", "'inc','jci','inh','pa'");	//TODO: use the existing declarations for these
			params.put("orderBy", Boolean.TRUE);
			// Both flags ask the statement for its ordered form, with the high start offset
			// ordering enabled.
			params.put("orderByHighStartOffset", Boolean.TRUE);

			// The files are resolved through an entity cache with no user.
			return resolveSymbolFiles(null, findList("findSourceFileSymbol", params));
		}


	public List<SourceFileSymbolDto> findSourceFileSymbolsByNameAndClass(Integer projectId, Integer fileId, String skipString, String symbolName, String symbolClass, String symbolPackage, String symbolArgumentTypes,
			String symbolTypes) {
		// The alternative package is always null here, while the count method passes one.
		Map<String, Object> params = buildSourceFileParameterMap(projectId, fileId, skipString, symbolName, symbolClass, symbolPackage, null, symbolArgumentTypes, symbolTypes);
		// A null map, which means neither project nor file was given, returns an empty list
		// without querying; otherwise at most 300 rows are read.
		return params != null ? resolveSymbolFiles(null, findList("findSourceFileSymbol", params, 0, 300)) : Collections.EMPTY_LIST;
	}



	public int countSourceFileSymbolsByNameClassAndProject(Integer projectId, Integer fileId, String skipString, String symbolName, String symbolClass, String symbolPackage, String altSymbolPackage, String symbolArgumentTypes,
			String symbolTypes) {
		Map<String, Object> params = buildSourceFileParameterMap(projectId, fileId, skipString, symbolName, symbolClass, symbolPackage, altSymbolPackage, symbolArgumentTypes, symbolTypes);
		// No query runs when the map is null, and a null count is reported as 0.
		Integer count = params != null ? (Integer) super.findObject("findSourceFileSymbolCount", params) : null;
		return count == null ? 0 : count.intValue();
	}



	protected Map<String, Object> buildSourceFileParameterMap(Integer projectId, Integer fileId, String skipString, String symbolName, String symbolClass, String symbolPackage, String altSymbolPackage, String symbolArgumentTypes,
			String symbolTypes) {
		// At least one of projectId and fileId is needed to scope the symbol search.
		if (projectId == null && fileId == null) {
			logger.error("findSourceFileSymbols called with no projectID and no fileId");
			return null;
		}

		final Map<String, Object> params = new HashMap<String, Object>();

        // A file id takes precedence, and the project id is ignored when both are given.
        if (fileId != null) {
            List<Integer> fileIds = PersistenceUtils.<Integer>createSingleItemList(fileId);
            params.put("fileIdInClause", DatabaseProviderFactory.getProvider().getInClause("SYM.file_id", fileIds));
        } else if (projectId != null) {
		    List<Integer> projectIds = PersistenceUtils.<Integer>createSingleItemList(projectId);
            params.put("projIdInClause", DatabaseProviderFactory.getProvider().getInClause("SYM.proj_id", projectIds));
        }
		if (skipString != null) {
			params.put("skipString", skipString);
			// The length is passed along with the string, e.g. "src/" gives 4.
			params.put("skipStringLength", new Integer(skipString.length()));
		}
		// The remaining filters are put even when null, so the statement sees each key.
		params.put("symbolName", symbolName);
		params.put("symbolClass", symbolClass);
		params.put("symbolPackage", symbolPackage);
		params.put("altSymbolPackage", altSymbolPackage);
		params.put("symbolArgumentTypes", symbolArgumentTypes);
		params.put("symbolTypes", symbolTypes);
		
		return params;
	}

	public SourceCodeStatsDto findSourceFileSymbolStatsByProjectId(Integer projectId) {
		final Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("projectId", projectId);
		return (SourceCodeStatsDto) super.findObject("findSourceFileSymbolStats", params);
	}

	public List findExecRetrieverData(Integer projectId, String className, String pattern, boolean withFileName, String orderBySqlFragment,
			String ascend) {
		// Passes 0 for both page and page size to the paged overload.
		return findExecRetrieverData(projectId, className, pattern, withFileName, orderBySqlFragment, ascend, 0, 0);
	}



	public int countExecRetrieverDataEntries(Integer projectId, String className, String pattern, boolean withFilename, String orderBySqlFragment, String ascend) {
		Map params = buildExecRetrieverParameterMap(projectId, className, pattern, withFilename, orderBySqlFragment, ascend);
		Integer count = (Integer) super.findObject("countExecRetrieverData", params);
		return count == null ? 0 : count.intValue();
	}



	public List findExecRetrieverData(Integer projectId, String className, String pattern, boolean withFilename, String orderBySqlFragment,
			String ascend, int page, int pageSize) {
		Map params = buildExecRetrieverParameterMap(projectId, className, pattern, withFilename, orderBySqlFragment, ascend);
		return super.findList("findExecRetrieverData", params, page, pageSize);
	}



	protected Map buildExecRetrieverParameterMap(Integer projectId, String className, String pattern, boolean withFilename, String orderBySqlFragment,
			String ascend) {
			Map params = new HashMap();
			
			params.put("projectId", projectId);
			
			String processedPackageName = null;
			String processedClassName = null;
			if (className != null && className.length()!=0) {
				// The name is split at its last dot, so "java.util.Map" gives package "java.util"
				// and class "Map".
				int off = className.lastIndexOf('.');
				// With no dot, or a dot only at position 0, both parts stay null, so a bare "Map"
				// adds no class or package filter.
				if (off>0) {
					processedPackageName = className.substring(0,off);
					processedClassName = className.substring(off+1);
				}
			}
			params.put("className", processedClassName);
			params.put("packageName", processedPackageName);
			
			if (pattern!=null) {
				// The pattern is trimmed and upper-cased, e.g. " foo " becomes "FOO".
				params.put("pattern", pattern.trim().toUpperCase());
			}
			if (withFilename) { 
				params.put("withFilename", Boolean.TRUE);
			}
			
			List orderByList = new ArrayList();
			if (orderBySqlFragment!=null) {
				// The fragment is split on semicolons and empty tokens are dropped, so "a;;b"
				// gives ["a", "b"].
				StringTokenizer st = new StringTokenizer(orderBySqlFragment, ";", false);
				while (st.hasMoreTokens()) {
					orderByList.add(st.nextToken());
				}
			}
			// The list is always put, empty when no fragment was given.
			params.put("orderBy", orderByList);
			
			params.put("ascend", ascend);
			
			return params;
		}



	/**
	 * {@inheritDoc}
	 */
	public List findXrefs(boolean refersTo, boolean everySymbolOnce, String skipString, Integer projectId, String packageName, String className, String symbolName
			, String symbolType, String xrefType, String xSymArgs, int fId, int startOffset, int endOffset, int page, int pageSize) {
		
		Map params = buildXrefParametersMap(refersTo, everySymbolOnce, skipString, projectId, packageName, className, symbolName, symbolType, xrefType,
				xSymArgs, fId, startOffset, endOffset);
		return super.findList("findXref", params, page, pageSize);
	}

	/**
	 * {@inheritDoc}
	 */
	public int countXrefs(boolean refersTo, boolean everySymbolOnce, String skipString, Integer projectId, String packageName, String className, String symbolName
			, String symbolType, String xrefType, String xSymArgs, int fId, int startOffset, int endOffset, int page, int pageSize) {
		
		// The count uses the same filters as findXrefs; page and pageSize are not used here.
		Map params = buildXrefParametersMap(refersTo, everySymbolOnce, skipString, projectId, packageName, className, symbolName, symbolType, xrefType,
				xSymArgs, fId, startOffset, endOffset);
		
		Integer count = (Integer) super.findObject("countXref", params);
		return count == null ? 0 : count.intValue();
	}



	protected Map buildXrefParametersMap(boolean refersTo, boolean everySymbolOnce, String skipString, Integer projectId, String packageName,
			String className, String symbolName, String symbolType, String xrefType, String xSymArgs, int fId, int startOffset, int endOffset) {
		Map params = new HashMap();
		
		// Unlike the symbol search, a skip string is required here, because its length is derived
		// below.
		if (skipString==null)
			throw new IllegalArgumentException("skipString must not be null!");
		if (refersTo)
			params.put("refers_to", Boolean.TRUE);
		logger.debug("EVERY SYMBOL ONCE: "+everySymbolOnce);
		if (everySymbolOnce)
			params.put("every_symbol_once", Boolean.TRUE);
		params.put("skipString", skipString);
		params.put("skipStringLength", new Integer(skipString.length()));
		params.put("proj_id", projectId);
		params.put("cls_name", className);
		params.put("pck_name", packageName);
		params.put("sym_name", symbolName);
		params.put("xref_type", xrefType);
		params.put("x_sym_args", xSymArgs);
		// Only the type "cl" sets the class flag; any other type, or null, leaves it out.
		if (symbolType!=null && symbolType.equals("cl"))
			params.put("class_sym_type", Boolean.TRUE);
		// -1 means no file filter, so f_id is left out.
		if (fId != -1) {
			params.put("f_id", new Integer(fId));
		}
		// Both offsets are always passed, whatever their values.
		params.put("start_offset", new Integer(startOffset));
		params.put("end_offset", new Integer(endOffset));
		
		return params;
	}
	
	public void deleteSymbolData(Integer projectId) {
		//Delete symbol data of the project, table by table
		super.delete("deleteProjectSourceSymbols", projectId);
		super.delete("deleteProjectSourceJtags", projectId);
		super.delete("deleteProjectSourceComments", projectId);
		super.delete("deleteProjectSourceXref", projectId);
	}

	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<SourceFileDto> files) {
		// Gathers the projects of the given files so the projects and their permissions are loaded
		// once up front, and the per-file checks can then read them from the cache.
		Collection<Integer> projIds = new GroupHierarchy.ProjectIdCollector(files);
		cache.load(EntityCache.PROJECT_TYPE, projIds);
		cache.getUserPermissions(EntityCache.PROJECT_TYPE, projIds);

	}

	@Override
	public SourceFileDto checkPermissions(EntityCache cache, SourceFileDto file) {
		// Without a user, a file or the file's project, the file is returned unchanged.
		if (cache != null && cache.getUser() != null
			&& file != null && file.getProject() != null) {
			Set<String> permissions = cache.getUserPermissions(EntityCache.PROJECT_TYPE, file.getProject().getId());
			// A file is hidden by returning null when the user lacks "source_view" on its project.
			if (!permissions.contains("source_view"))
				return null;
		}
		return file;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SourceFileDto createCacheEntry(EntityCache cache, SourceFileDto file) {
		if (file != null) {
			// The file and its directory are pointed at the cached project instance; if the cache
			// yields none, the existing project is kept.
			ProjectDto project = cache.getProject(file.getProject());
			if (project != null) {
				file.setProject(project);

				if (file.getDirectory() != null) {
					file.getDirectory().setProject(project);
				}
			}
		}
		return file;
	}

	/**
	 * Resolve file objects for the given list of symbols based on the given user.
	 */
	protected List<SourceFileSymbolDto> resolveSymbolFiles(UserDto user, List<SourceFileSymbolDto> symbols) {
		if (symbols != null && !symbols.isEmpty()) {
			EntityCache cache = EntityCache.getInstance(user);

			// collect the file identifiers
			Set<Integer> fileIds = new HashSet<Integer>(Math.min(64, symbols.size()));
			for (SourceFileSymbolDto symbol : symbols) {
				if (symbol.getFile() != null && symbol.getFile().getId() != null) {
					fileIds.add(symbol.getFile().getId());
				}
			}
			// load the files
			cache.load(EntityCache.SOURCE_TYPE, fileIds);

			// replace files on symbols
			for (Iterator<SourceFileSymbolDto> it = symbols.iterator(); it.hasNext(); ) {
				SourceFileSymbolDto symbol = it.next();
				if (symbol.getFile() != null) {
					// The symbol's file is replaced by whatever the cache holds for that id.
					symbol.setFile((SourceFileDto) cache.get(EntityCache.SOURCE_TYPE, symbol.getFile().getId()));
				}
				// Symbols that had no file, or whose file the cache did not yield, are removed, so
				// the list must be modifiable.
				if (symbol.getFile() == null) {
					it.remove();
				}
			}
		}
		// The same list is returned, now filtered in place.
		return symbols;
	}

	@Override
	protected Logger getLogger() {
		// Gives the inherited helpers this class's logger.
		return logger;
	}

}
