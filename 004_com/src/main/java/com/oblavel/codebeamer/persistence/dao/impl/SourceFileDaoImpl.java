/*
 * Stores and queries source files, their parsed symbols and symbol cross-references for SCM
 * repositories, using named statements run by the inherited batch, delete, findList and findObject
 * helpers. Write methods take a single item or a list, cut string fields to column limits in
 * place, run one batch and always empty the passed list afterwards. Updates and deletes that touch
 * rows also evict those ids from the session cache. Finders build a parameter map of IN clauses,
 * escaped LIKE patterns and flags, and pass results through the entity cache. Symbol results are
 * re-linked to cached file objects and dropped when their file cannot be resolved, and permission
 * hooks preload repositories before hiding files whose repository the cache does not hold for a
 * user.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.ScmRepositoryDao;
import com.oblavel.codebeamer.persistence.dao.SourceFileDao;
import com.oblavel.codebeamer.persistence.dto.SourceCodeStatsDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileSymbolDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileSymbolXrefDto;
import com.oblavel.codebeamer.persistence.dto.SourceFilesStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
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
import org.springframework.util.CollectionUtils;

/**
 * Data access object for source files, built on the shared referable DAO base class, which
 * supplies the statement helpers and the cache-aware lookup by ids.
 */
public class SourceFileDaoImpl extends AbstractReferableDaoImpl<SourceFileDto> implements SourceFileDao {
	private final static Logger logger = Logger.getLogger(SourceFileDaoImpl.class);

	protected final static int CREATESOURCEFILE_FIELDS_COUNT = 12;
	protected final static int CREATESYMBOLDEFINITION_FIELDS_COUNT = 40;
	protected final static int CREATESYMBOLXREF_FIELDS_COUNT = 21;

	/**
	 * Created eagerly when the class loads, so getInstance never returns null and every caller
	 * shares this one object, including its injected repository DAO.
	 */
	private static SourceFileDao instance = new SourceFileDaoImpl();

	/**
	 * Must be injected through setScmRepositoryDao before the project-based finders are called,
	 * because they dereference it without a null check.
	 */
	private ScmRepositoryDao scmRepositoryDao;

	// Columns in SYMBOLS database table
    private static final int MAX_SHORT_INFO_LENGTH = 63;
    /**
     * Limit for the free-text symbol fields (argument names and types, comment, original
     * arguments, parameters); the other symbol strings use the 63-character limit.
     */
    private static final int MAX_LONG_INFO_LENGTH = 1000;

    public static SourceFileDao getInstance() {
		return instance;
	}

	/**
	 * Protected, so outside code obtains the shared object through getInstance while subclasses
	 * can still extend it.
	 */
	protected SourceFileDaoImpl() {
		super(Integer.valueOf(7), SourceFileDto.class);
	}

	@Override
	public void setScmRepositoryDao(ScmRepositoryDao scmRepositoryDao) {
		this.scmRepositoryDao = scmRepositoryDao;
	}

	@Override
	public void create(SourceFileDto file) {
		// Wraps the single file so that it follows the same truncation and batch path as the list
		// variant.
		create(PersistenceUtils.createSingleItemList(file));
	}

	@Override
	public void create(List<SourceFileDto> files) {
		// A null or empty list does nothing and, because this return comes before the try block,
		// the list is not cleared.
		if (files == null || files.isEmpty()) {
			return;
		}

		// file_type_char maximum length is 3
		for (SourceFileDto file : files) {
			// substring returns null for a null id and leaves shorter ids unchanged; for example
			// "java" is stored as "jav". The DTO is changed in place, so the caller sees the cut
			// value.
			file.setFileTypeId(StringUtils.substring(file.getFileTypeId(), 0, 3));
		}

		try {
			// The list is cleared in the finally block even when the batch throws, so callers must
			// not expect to reuse or retry with the same list.
			batch(1, "createSourceFile", files);
		} finally {
			files.clear();
		}
	}

	@Override
	public void createDefinition(SourceFileSymbolDto symbol) {
		createDefinition(PersistenceUtils.createSingleItemList(symbol));
	}

	@Override
	public void createDefinition(List<SourceFileSymbolDto> symbols) {
		if (symbols == null || symbols.isEmpty()) {
			return;
		}

		for (SourceFileSymbolDto symbol : symbols) {
			// The first-letter keys are taken from the name and class name before they are
			// truncated below; for example a class name "myClass" gives class1 "M". A null or
			// empty name gives a null or empty key, because substring and upperCase both pass
			// those through.
			symbol.setClass1(StringUtils.upperCase(StringUtils.substring(symbol.getClassName(), 0, 1)));
		    symbol.setName1(StringUtils.upperCase(StringUtils.substring(symbol.getName(), 0, 1)));

			// StringUtils.left returns null for null input and the whole string when it is shorter
			// than the limit, so only values that are too long for their column change. The type
			// keeps three characters, and each other field uses the short or long limit declared
			// above.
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
			// As with files, the symbol list is emptied whether or not the batch succeeds.
			batch(1, "createSourceFileSymbolDefinition", symbols);
		} finally {
			symbols.clear();
		}
	}

	@Override
	public void createReference(SourceFileSymbolXrefDto reference) {
		createReference(PersistenceUtils.createSingleItemList(reference));
	}

	@Override
	public void createReference(List<SourceFileSymbolXrefDto> references) {
		if (references == null || references.isEmpty()) {
			return;
		}

		for (SourceFileSymbolXrefDto ref : references) {
			// Each reference must have a non-null referrer, or this line throws. A blank name
			// becomes null and other names lose surrounding whitespace: "  " becomes null and "
			// foo " becomes "foo".
			ref.getReferrer().setName(StringUtils.trimToNull(ref.getReferrer().getName()));
		}

		try {
			batch(1, "createSourceFileSymbolReference", references);
		} finally {
			references.clear();
		}
	}

	@Override
	public void update(SourceFileDto file) {
		update(PersistenceUtils.createSingleItemList(file));
	}

	@Override
	public void update(List<SourceFileDto> files) {
		if (files == null || files.isEmpty()) {
			return;
		}

		// file_type_char maximum length is 3
		for (SourceFileDto file : files) {
			// Same three-character cut as in create, applied before the update batch.
			file.setFileTypeId(StringUtils.substring(file.getFileTypeId(), 0, 3));
		}

		try {
			// The cache is cleared only when the batch reports a positive result. The evicted ids
			// are taken from the same list before the finally block empties it.
			if (batch(2, "updateSourceFile", files) > 0) {
				// clear updated files from cache
				SessionCache cache = SessionCache.getInstance();
				// SessionCache.getInstance may return null, in which case there is nothing to
				// evict.
				if (cache != null) {
					cache.remove(EntityCache.SOURCE_TYPE, PersistenceUtils.grabIds(files));
				}
			}
		} finally {
			files.clear();
		}
}

	@Override
	public void delete(Integer fileId) {
		delete(PersistenceUtils.createSingleItemList(fileId));
	}

	@Override
	public void delete(Collection<?> fileIds) {
		// Accepts either raw ids or entities, since grabIds turns the collection into an id list;
		// a null or empty result makes the call do nothing.
		List<Integer> ids = PersistenceUtils.grabIds(fileIds);
		if (ids == null || ids.isEmpty()) {
			return;
		}

		Map<String, Object> params = new HashMap<String, Object>(2);

		// The IN clause text is built by the current database provider and passed as a ready-made
		// fragment, not as bound values.
		params.put("fileIdInClause", DatabaseProviderFactory.getProvider().getInClause("file_id", ids));
		// Cache eviction runs only when rows were actually deleted.
		if (delete("deleteSourceFile", params) > 0) {
			// clear deleted files from cache
			SessionCache cache = SessionCache.getInstance();
			if (cache != null) {
				cache.remove(EntityCache.SOURCE_TYPE, ids);
			}
		}
	}

	@Override
	protected List<SourceFileDto> findListByIds(UserDto user, Collection<Integer> fileIds) {
		Map<String, Object> params = new HashMap<String, Object>(2);

		// The column here is qualified with the FILES alias, unlike the unqualified file_id used
		// by the delete statement.
		params.put("fileIdInClause", DatabaseProviderFactory.getProvider().getInClause("FILES.file_id", fileIds));
		return findList("findSourceFile", params);
	}

	@Override
	public List<SourceFileDto> findByRepositoryId(UserDto user, Integer repositoryId) {
		// A null likeExpression means no file-name filter, so this returns every file of the
		// repository.
		return findByRepositoryIdsAndFileNameLike(user, PersistenceUtils.createSingleItemList(repositoryId), null);
	}

	@Override
	public List<SourceFileDto> findByProjectIdsAndFileNameLike(UserDto user, Collection<?> projects,
			String likeExpression) {
		// Resolves the projects to their repositories first, so files are found only in
		// repositories that findByProjects returns for this user.
		return findByRepositoryIdsAndFileNameLike(user, scmRepositoryDao.findByProjects(user, projects),
				likeExpression);
	}

	@Override
	public List<SourceFileDto> findByRepositoryIdsAndFileNameLike(UserDto user, Collection<?> repositoryIds,
			String likeExpression) {
		// The parameter is reassigned to the extracted id list; an empty or null list yields an
		// empty result with no query.
		repositoryIds = PersistenceUtils.grabIds(repositoryIds);
		if (repositoryIds == null || repositoryIds.isEmpty()) {
			return Collections.emptyList();
		}

		Map<String, Object> params = new HashMap<String, Object>(4);

		params.put("repoIdInClause", DatabaseProviderFactory.getProvider().getInClause("FILES.repo_id", repositoryIds));
		if (StringUtils.isNotBlank(likeExpression)) {
			// Wraps the text for a substring match before escaping it: "Foo" becomes "%Foo%". A
			// blank expression adds no filter at all.
			params.put("fileNameLike", Restrictions.escapeString("%" + likeExpression + "%"));
		}

		// Results are registered in the user's entity cache and the returned list comes from that
		// put call.
		return EntityCache.getInstance(user).put(EntityCache.SOURCE_TYPE,
				findList("findSourceFile", params));
	}

	@Override
	public List<SourceFileDto> findByRepositoryIdAndTypeId(UserDto user, Integer repositoryId, String typeId) {
		if (repositoryId == null) {
			return Collections.emptyList();
		}
		List<Integer> ids = PersistenceUtils.createSingleItemList(repositoryId);
		// Unlike findCount, a null or blank typeId is still wrapped and passed as the type list.
		List<String> typeIds = PersistenceUtils.createSingleItemList(typeId);
		Map<String, Object> params = new HashMap<String, Object>(4);

		params.put("repoIdInClause", DatabaseProviderFactory.getProvider().getInClause("FILES.repo_id", ids));
		params.put("typeIds", typeIds);

		return EntityCache.getInstance(user).put(EntityCache.SOURCE_TYPE,
				findList("findSourceFile", params));
	}

	@Override
	public Integer findCount(Integer repositoryId) {
		return findCount(repositoryId, null, null);
	}
	
	@Override
	public Integer findCount(Integer repositoryId, String typeId, String fileNameLike) {
		// No null check on repositoryId here; the one-element list is passed to the provider as it
		// is.
		List<Integer> repositoryIds = PersistenceUtils.createSingleItemList(repositoryId);

		Map<String, Object> params = new HashMap<String, Object>(4);

		params.put("repoIdInClause", DatabaseProviderFactory.getProvider().getInClause("FILES.repo_id", repositoryIds));
		if (StringUtils.isNotBlank(fileNameLike)) {
			params.put("fileNameLike", Restrictions.escapeString("%" + fileNameLike + "%"));
		}
		
		if (StringUtils.isNotBlank(typeId)) {
			params.put("typeIds", PersistenceUtils.createSingleItemList(typeId));
		}
		
		// Returns whatever object the count statement yields, cast to Integer, with no conversion
		// of null.
		return (Integer) findObject("findSourceFileCount", params);
	}

	@Override
	public List<SourceFileDto> findByRepositoryIdAndTypeIdAndName(Integer repositoryId, String typeId,
			String nameLike, String orderBy, String orderByDirection, int page, int pageSize) {
		List<Integer> repositoryIds = PersistenceUtils.createSingleItemList(repositoryId);
		
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("repoIdInClause", DatabaseProviderFactory.getProvider().getInClause("FILES.repo_id", repositoryIds));
		if (StringUtils.isNotBlank(nameLike)) {
			params.put("fileNameLike", Restrictions.escapeString("%" + nameLike + "%"));
		}
		
		if (StringUtils.isNotBlank(typeId)) {
			params.put("typeIds", PersistenceUtils.createSingleItemList(typeId));
		}
		
		// The raw orderBy value goes into the map before it is checked; the next call adds a flag
		// named after it or throws, so an unknown value never reaches the query.
		params.put("orderBy", orderBy);
		addOrderByCriteriaProperty(params, orderBy);
		params.put("orderByDirection", orderByDirection);

		// page and pageSize are handed straight to the inherited paged findList.
		List<SourceFileDto> files = findList("findSourceFile", params, page, pageSize);
		
		// Uses the entity cache obtained for a null user, since this finder takes no user
		// argument.
		return EntityCache.getInstance(null).put(EntityCache.SOURCE_TYPE, files);
	}

	@Override
	public SourceFileDto findByRepositoryIdAndPath(UserDto user, Integer repositoryId, String path) {
		// A null repository returns null at once rather than running a query.
		if (repositoryId == null) {
			return null;
		}

		Map<String, Object> params = new HashMap<String, Object>(4);

		List<Integer> repositoryIds = PersistenceUtils.createSingleItemList(repositoryId);

		params.put("repoIdInClause", DatabaseProviderFactory.getProvider().getInClause("FILES.repo_id", repositoryIds));
		if (path != null) {
			// Backslashes become slashes and one leading "./" is stripped: ".\src\A.java" becomes
			// "./src/A.java" and then "src/A.java". Only the first prefix goes, so "././a" becomes
			// "./a". A null path is passed on as null.
			path = path.replace('\\', '/');
			if (path.startsWith("./")) {
				path = StringUtils.substringAfter(path, "./");
			}
		}

		params.put("path", path);

		return EntityCache.getInstance(user).put(EntityCache.SOURCE_TYPE,
				(SourceFileDto) findObject("findSourceFile", params));
	}

	@Override
	public SourceFilesStatsDto findStatsByRepositoryId(Integer repositoryId) {
		Map<String, Object> params = new HashMap<String, Object>(2);

		params.put("repositoryId", repositoryId);

		// The repository id is bound directly, with no null check, and the cast result may be null
		// if the statement finds nothing.
		return (SourceFilesStatsDto) super.findObject("findSourceFilesStats", params);
	}

	@Override
	public List<SourceFilesStatsDto> findSourceFilesStatsByTypeId(List<Integer> repositoryId) {
		// Returns the raw shared empty list when the id list is null or empty, without querying.
		if (CollectionUtils.isEmpty(repositoryId)) {
	        return Collections.EMPTY_LIST;
        }

		Map<String, Object> params = new HashMap<String, Object>(2);

		params.put("repositoryIds", repositoryId);

		return super.findList("findSourceFilesStatsByTypeId", params);
	}

	/**
	 * Only six order keys are accepted, and each one becomes a Boolean flag named after itself.
	 * Any other non-null value throws a PersistenceException wrapping an IllegalArgumentException;
	 * null adds nothing.
	 */
	protected void addOrderByCriteriaProperty(Map parameters, String orderByProperty) {
		if (orderByProperty != null) {
			if (orderByProperty.equals("orderByDirName") || orderByProperty.equals("orderByLastModifiedAt")
					|| orderByProperty.equals("orderByName") || orderByProperty.equals("orderByParsedAt")
					|| orderByProperty.equals("orderBySize") || orderByProperty.equals("orderByTotalLines")) {
				parameters.put(orderByProperty, Boolean.TRUE);
			} else {
				throw new PersistenceException(new IllegalArgumentException("Invalid orderByProperty value: "
						+ orderByProperty));
			}
		}
	}

	@Override
	public List<SourceFileSymbolDto> findByProjectIdsAndSymbolNameLike(UserDto user, Collection<?> projects,
			String likeExpression, String symbolsTypes) {
		// Note that the user is used only to resolve the repositories; the symbol lookup itself
		// and the file resolution run without a user.
		return findByRepositoryIdsAndSymbolNameLike(scmRepositoryDao.findByProjects(user, projects), likeExpression, 
			symbolsTypes);
	}

	@Override
	public List<SourceFileSymbolDto> findByRepositoryIdsAndSymbolNameLike(Collection<?> repositoryIds,
			String likeExpression, String symbolsTypes) {
		Map<String, Object> params = new HashMap<String, Object>(4);
		repositoryIds = PersistenceUtils.grabIds(repositoryIds);

		// An empty id list returns an empty result, but a null one falls through with no
		// repository clause, so the symbol query is then not limited to any repository.
		if (repositoryIds != null && repositoryIds.isEmpty()) {
			return Collections.emptyList();
		}

		if (repositoryIds != null && !repositoryIds.isEmpty()) {
			params.put("repoIdInClause",
					DatabaseProviderFactory.getProvider().getInClause("FILES.repo_id", repositoryIds));
		}

		if (StringUtils.isNotBlank(likeExpression)) {
			params.put("symbolNameLike", Restrictions.escapeString("%" + likeExpression + "%"));
		}
		if (StringUtils.isNotBlank(symbolsTypes)) {
			// The type list is passed through as one string, exactly as given.
			params.put("symbolTypes", symbolsTypes);
		}

		// Paging arguments 0 and 500 are passed, so at most one fixed-size window of matches is
		// fetched; symbols whose file cannot be resolved are then removed.
		List<SourceFileSymbolDto> symbols = findList("findSourceFileSymbol", params, 0, 500);
		return resolveSymbolFiles(null, symbols);
	}

	@Override
	public List<SourceFileSymbolDto> findSourceFileSymbolsByFileId(Integer fileId) {
		if (fileId == null) {
			return Collections.emptyList();
		}

		List<Integer> fileIds = PersistenceUtils.createSingleItemList(fileId);

		Map<String, Object> params = new HashMap<String, Object>(8);

		params.put("fileIdInClause", DatabaseProviderFactory.getProvider().getInClause("SYM.file_id", fileIds));
		// Excludes the four quoted symbol types. The value is a literal SQL list fragment, so the
		// quotes are part of the string.
		params.put("notSymbolTypes", "'inc','jci','inh','pa'");
		params.put("orderBy", Boolean.TRUE);
		// Both flags are set together to choose the ordering the statement supports for a single
		// file's symbols.
		params.put("orderByHighStartOffset", Boolean.TRUE);

		return resolveSymbolFiles(null, findList("findSourceFileSymbol", params));
	}

	@Override
	public List<SourceFileSymbolDto> findSourceFileSymbolsByNameAndClass(Integer repositoryId, Integer fileId,
			String skipString, String symbolName, String symbolClass, String symbolPackage,
			String symbolArgumentTypes, String symbolTypes) {
		Map<String, Object> params = buildSourceFileParameterMap(repositoryId, fileId, skipString, symbolName,
				symbolClass, symbolPackage, null, symbolArgumentTypes, symbolTypes);
		
		// A null map means neither id was given, so an empty list is returned without a query;
		// otherwise paging arguments 0 and 300 are used.
		return params != null 
			? resolveSymbolFiles(null, findList("findSourceFileSymbol", params, 0, 300))
			: Collections.EMPTY_LIST;
	}

	@Override
	public int countSourceFileSymbolsByNameClassAndRepository(Integer repositoryId, Integer fileId, String skipString,
			String symbolName, String symbolClass, String symbolPackage, String altSymbolPackage,
			String symbolArgumentTypes, String symbolTypes) {
		Map<String, Object> params = buildSourceFileParameterMap(repositoryId, fileId, skipString, symbolName,
				symbolClass, symbolPackage, altSymbolPackage, symbolArgumentTypes, symbolTypes);

		// A missing map or a null count both give 0.
		Integer count = params != null ? (Integer) super.findObject("findSourceFileSymbolCount", params) : null;
		return count == null ? 0 : count.intValue();
	}
	
	protected Map<String, Object> buildSourceFileParameterMap(Integer repositoryId, Integer fileId, String skipString,
			String symbolName, String symbolClass, String symbolPackage, String altSymbolPackage,
			String symbolArgumentTypes, String symbolTypes) {
		// At least one of the two ids is required; when both are null the error is logged and null
		// is returned, which callers treat as "no results".
		if (repositoryId == null && fileId == null) {
			logger.error("findSourceFileSymbols called with no repositoryID and no fileId");
			return null;
		}

		Map<String, Object> params = new HashMap<String, Object>();

		// A file id takes precedence: when both ids are given, only the file restriction is added
		// and the repository id is ignored.
		if (fileId != null) {
			List<Integer> fileIds = PersistenceUtils.createSingleItemList(fileId);
			params.put("fileIdInClause", DatabaseProviderFactory.getProvider().getInClause("SYM.file_id", fileIds));
		} else if (repositoryId != null) {
			List<Integer> repositoryIds = PersistenceUtils.createSingleItemList(repositoryId);
			params.put("repoIdInClause", DatabaseProviderFactory.getProvider().getInClause("SYM.repo_id", repositoryIds));
		}

		// The skip string and its length travel together; a null skip string adds neither key.
		if (skipString != null) {
			params.put("skipString", skipString);
			params.put("skipStringLength", new Integer(skipString.length()));
		}

		// The remaining criteria are put in even when null, so the statement itself must handle
		// null values.
		params.put("symbolName", symbolName);
		params.put("symbolClass", symbolClass);
		params.put("symbolPackage", symbolPackage);
		params.put("altSymbolPackage", altSymbolPackage);
		params.put("symbolArgumentTypes", symbolArgumentTypes);
		params.put("symbolTypes", symbolTypes);

		return params;
	}

	@Override
	public SourceCodeStatsDto findSourceFileSymbolStatsByRepositoryId(Integer repositoryId) {
		Map<String, Object> params = new HashMap<String, Object>(2);

		params.put("repositoryId", repositoryId);

		return (SourceCodeStatsDto) super.findObject("findSourceFileSymbolStats", params);
	}

	@Override
	public List findExecRetrieverData(Integer repositoryId, String className, String pattern, boolean withFileName,
			String orderBySqlFragment, String ascend) {
		// Passes 0 and 0 as paging values to the paged variant.
		return findExecRetrieverData(repositoryId, className, pattern, withFileName, orderBySqlFragment, ascend, 0, 0);
	}

	@Override
	public int countExecRetrieverDataEntries(Integer repositoryId, String className, String pattern,
			boolean withFilename, String orderBySqlFragment, String ascend) {
		// Counting uses the same parameter map as the list query, including the order-by list, so
		// the two stay consistent for the same arguments.
		Map params = buildExecRetrieverParameterMap(repositoryId, className, pattern, withFilename, orderBySqlFragment,
				ascend);
		Integer count = (Integer) super.findObject("countExecRetrieverData", params);
		return count == null ? 0 : count.intValue();
	}

	@Override
	public List findExecRetrieverData(Integer repositoryId, String className, String pattern, boolean withFilename,
			String orderBySqlFragment, String ascend, int page, int pageSize) {
		Map params = buildExecRetrieverParameterMap(repositoryId, className, pattern, withFilename, orderBySqlFragment,
				ascend);
		return super.findList("findExecRetrieverData", params, page, pageSize);
	}

	protected Map buildExecRetrieverParameterMap(Integer repositoryId, String className, String pattern,
			boolean withFilename, String orderBySqlFragment, String ascend) {
		Map params = new HashMap();
		params.put("repositoryId", repositoryId);

		String processedPackageName = null;
		String processedClassName = null;
		if (className != null && className.length() != 0) {

			// A qualified name is split at its last dot: "com.acme.Foo" gives package "com.acme"
			// and class "Foo". A name with no dot, or only a leading dot, leaves both null, so no
			// class filter is sent.
			int off = className.lastIndexOf('.');
			if (off > 0) {
				// split the qualified name into package and simple class name
				processedPackageName = className.substring(0, off);
				processedClassName = className.substring(off + 1);
			}

		}
		params.put("className", processedClassName);
		params.put("packageName", processedPackageName);

		if (pattern != null) {
			// The pattern is trimmed and upper-cased: " abc " becomes "ABC". A null pattern adds
			// no key.
			params.put("pattern", pattern.trim().toUpperCase());
		}

		if (withFilename) {
			params.put("withFilename", Boolean.TRUE);
		}

		// order by fragments are separated by ';'
		ArrayList orderByList = new ArrayList();
		if (orderBySqlFragment != null) {
			// Empty tokens are skipped: "name;;size" gives ["name", "size"]. A null fragment
			// leaves the list empty, but the key is still set.
			StringTokenizer st = new StringTokenizer(orderBySqlFragment, ";", false);
			while (st.hasMoreTokens()) {
				orderByList.add(st.nextToken());
			}
		}
		params.put("orderBy", orderByList);

		params.put("ascend", ascend);
		return params;
	}

	@Override
	public List findXrefs(boolean refersTo, boolean everySymbolOnce, String skipString, Integer repositoryId,
			String packageName, String className, String symbolName, String symbolType, String xrefType,
			String xSymArgs, int fId, int startOffset, int endOffset, int page, int pageSize) {
		Map params = buildXrefParametersMap(refersTo, everySymbolOnce, skipString, repositoryId, packageName,
				className, symbolName, symbolType, xrefType, xSymArgs, fId, startOffset, endOffset);
		// List and count share buildXrefParametersMap; the count variant ignores its page and
		// pageSize arguments.
		return super.findList("findXref", params, page, pageSize);
	}

	@Override
	public int countXrefs(boolean refersTo, boolean everySymbolOnce, String skipString, Integer repositoryId,
			String packageName, String className, String symbolName, String symbolType, String xrefType,
			String xSymArgs, int fId, int startOffset, int endOffset, int page, int pageSize) {
		Map params = buildXrefParametersMap(refersTo, everySymbolOnce, skipString, repositoryId, packageName,
				className, symbolName, symbolType, xrefType, xSymArgs, fId, startOffset, endOffset);
		Integer count = (Integer) super.findObject("countXref", params);
		return count == null ? 0 : count.intValue();
	}

	protected Map buildXrefParametersMap(boolean refersTo, boolean everySymbolOnce, String skipString,
			Integer repositoryId, String packageName, String className, String symbolName, String symbolType,
			String xrefType, String xSymArgs, int fId, int startOffset, int endOffset) {
		Map params = new HashMap();

		// skipString is required here, unlike the symbol search, because its length is always
		// bound.
		if (skipString == null) {
			throw new IllegalArgumentException("skipString must not be null!");
		}

		if (refersTo) {
			params.put("refers_to", Boolean.TRUE);
		}

		logger.debug("EVERY SYMBOL ONCE: " + everySymbolOnce);

		if (everySymbolOnce) {
			params.put("every_symbol_once", Boolean.TRUE);
		}

		params.put("skipString", skipString);
		params.put("skipStringLength", new Integer(skipString.length()));

		params.put("repo_id", repositoryId);
		params.put("cls_name", className);
		params.put("pck_name", packageName);
		params.put("sym_name", symbolName);

		params.put("xref_type", xrefType);
		params.put("x_sym_args", xSymArgs);

		// Only the exact type "cl" sets the class flag; any other value, or null, leaves it out.
		if (symbolType != null && symbolType.equals("cl")) {
			params.put("class_sym_type", Boolean.TRUE);
		}

		// -1 means no file restriction; every other value, including 0, is bound as a file id.
		if (fId != -1) {
			params.put("f_id", new Integer(fId));
		}
		// Offsets are always bound, whatever the file id.
		params.put("start_offset", new Integer(startOffset));
		params.put("end_offset", new Integer(endOffset));

		return params;
	}

	@Override
	public void deleteSymbolData(Integer repositoryId) {
		// Four separate deletes for the repository id, run in this fixed order. The file rows
		// themselves are not removed here.
		delete("deleteRepositorySourceSymbols", repositoryId);
		delete("deleteRepositorySourceJtags", repositoryId);
		delete("deleteRepositorySourceComments", repositoryId);
		delete("deleteRepositorySourceXref", repositoryId);
	}

	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<SourceFileDto> files) {
		// Does nothing for a null cache or an empty collection. Otherwise each distinct repository
		// id is collected (the set removes duplicates) and loaded in one call, so later
		// checkPermissions lookups hit the cache.
		if (cache != null && files != null && files.size() > 0) {
			Set<Integer> repositoryIds = new HashSet<Integer>();
			// Files whose directory, repository or repository id is missing are skipped rather
			// than causing an error.
			for (SourceFileDto file : files) {
				if (file.getDirectory() != null && file.getDirectory().getRepository() != null &&
						file.getDirectory().getRepository().getId() != null) {
					repositoryIds.add(file.getDirectory().getRepository().getId());
				}
			}
			cache.load(EntityCache.REPOSITORY_TYPE, repositoryIds);
		}
	}

	@Override
	public SourceFileDto checkPermissions(EntityCache cache, SourceFileDto file) {
		// A file is hidden (null returned) only when the cache has a user and the file has no
		// directory or its repository is not in the cache. With no cache or no user the file is
		// returned unchanged.
		if (cache != null && cache.getUser() != null && file != null &&
				(file.getDirectory() == null || cache.getRepository(file.getDirectory().getRepository()) == null)) {
			return null;
		}
		return file;
	}

	@Override
	public SourceFileDto createCacheEntry(EntityCache cache, SourceFileDto file) {
		if (cache != null && file != null && file.getDirectory() != null) {
			// Replaces the directory's repository with the cached instance, which is null when the
			// cache does not hold it.
			file.getDirectory().setRepository(cache.getRepository(file.getDirectory().getRepository()));
		}
		return file;
	}

	protected List<SourceFileSymbolDto> resolveSymbolFiles(UserDto user, List<SourceFileSymbolDto> symbols) {
		if (symbols != null && symbols.size() > 0) {
			EntityCache cache = EntityCache.getInstance(user);
			// Initial capacity is capped at 64: 10 symbols give 10, 1000 symbols give 64.
			Set<Integer> fileIds = new HashSet<Integer>(Math.min(64, symbols.size()));
			for (SourceFileSymbolDto symbol : symbols) {
				if (symbol.getFile() != null && symbol.getFile().getId() != null) {
					fileIds.add(symbol.getFile().getId());
				}
			}
			// All referenced files are loaded in one call before the second pass reads them one by
			// one.
			cache.load(EntityCache.SOURCE_TYPE, fileIds);

			for (Iterator<SourceFileSymbolDto> it = symbols.iterator(); it.hasNext();) {
				SourceFileSymbolDto symbol = it.next();
				if (symbol.getFile() != null) {
					// Swaps the placeholder file for the cached entity; a file id that was not
					// loaded makes the file null here.
					symbol.setFile((SourceFileDto) cache.get(EntityCache.SOURCE_TYPE,
							symbol.getFile().getId()));
				}
				// Symbols without a resolvable file are removed through the iterator, so the given
				// list is changed in place and the same list object is returned.
				if (symbol.getFile() == null) {
					it.remove();
				}
			}
		}
		return symbols;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}
}
