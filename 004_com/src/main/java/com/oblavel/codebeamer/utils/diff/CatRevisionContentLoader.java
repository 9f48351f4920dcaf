package com.oblavel.codebeamer.utils.diff;

import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.wicket.pages.diffviewer.CachingRevisionContentLoader;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.apache.commons.collections.map.LRUMap;
import org.apache.log4j.Logger;

/**
 * An {@link IRevisionContentLoader} using {@link ScmRepositoryManager}
 */
public class CatRevisionContentLoader implements IRevisionContentLoader {

	private static Logger logger = Logger.getLogger(CatRevisionContentLoader.class);

	/**
	 * Keeps at most 10 caching loaders, one per repository id; the least recently used entry is
	 * evicted. The map is only accessed from a class-synchronized method, so each id gets a single
	 * loader.
	 */
	private static final Map<Integer, IRevisionContentLoader> cachingInstances = new LRUMap(10);

	/**
	 * Returns, or creates an instance of the {@link CatRevisionContentLoader} for the given repository, also cache th result for later usages
	 *
	 *@param repositoryId the unique ID of the repository
	 *
	 */
	public static synchronized IRevisionContentLoader getCachingInstance(Integer repositoryId, ScmRepositoryManager scmRepositoryManager) {

		// Re-use created cached instances
		IRevisionContentLoader cachingInstance = cachingInstances.get(repositoryId);
		// A hit returns the caching wrapper, not a bare CatRevisionContentLoader, so every caller
		// shares one content cache per repository.
		if (cachingInstance != null) return cachingInstance;

		// Create a new cached instance
		CatRevisionContentLoader loader = new CatRevisionContentLoader(repositoryId, scmRepositoryManager);
		// The caching wrapper delegates to the real loader, so cached revisions skip the
		// repository call.
		CachingRevisionContentLoader cache = new CachingRevisionContentLoader();
		cache.setDelegate(loader);
		cachingInstances.put(repositoryId, cache);

		return cache;
	}

	private ScmRepositoryManager scmRepositoryManager;

	private Integer repositoryId;

	public CatRevisionContentLoader(Integer repositoryId, ScmRepositoryManager scmRepositoryManager) {
		this.repositoryId = repositoryId;
		this.scmRepositoryManager = scmRepositoryManager;
	}

	@Override
	public String loadRevisionContent(String contentId, String revision) {
		String content = null;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			// The repository is looked up on every load rather than kept, so the loader always
			// uses the current repository record.
			ScmRepositoryDto repository = getScmRepositoryManager().findById(repositoryId);
			getScmRepositoryManager().cat(repository, contentId, revision, buf);
			content = buf.toString("UTF-8");

		} catch (Throwable ex) {
			String msg = String.format("Can not fetch content for '%s' of revision %s , because: %s",
				contentId, revision, ex.getMessage());
			logger.warn(msg, ex);
			content = msg;
		}

		return content;
	}

	/**
	 * @param scmRepositoryManager the scmRepositoryManager to set
	 */
	public void setScmRepositoryManager(ScmRepositoryManager scmRepositoryManager) {
		this.scmRepositoryManager = scmRepositoryManager;
	}

	/**
	 * @return the scmRepositoryManager
	 */
	public ScmRepositoryManager getScmRepositoryManager() {
		return scmRepositoryManager;
	}
}
