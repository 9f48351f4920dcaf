package com.oblavel.codebeamer.utils.diff;

import com.oblavel.codebeamer.utils.SafeStopWatch;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Fetches old and new content in parallel using an {@link IRevisionContentLoader}
 * and passes it to {@link IDiffRenderer#renderDiff(String, String, String)}
 */
public abstract class AbstractContentFetchingDiffRenderer implements IDiffRenderer {

	private static final Logger logger = Logger.getLogger(AbstractContentFetchingDiffRenderer.class);

	protected SafeStopWatch sw = new SafeStopWatch();

	protected boolean enableParallelLoading = true;

	protected int maxWait = 60; // synch loading timeout in seconds

	/**
	 * Fetches revisions in parallel using the passed content provider,
	 * then calls #{@link IDiffRenderer#renderDiff(String, String, String)}
	 *
	 * @see com.oblavel.codebeamer.utils.diff.IDiffRenderer#renderDiff(java.lang.String, java.lang.String, java.lang.String, com.oblavel.codebeamer.utils.diff.IRevisionContentLoader)
	 */
	@Override
	public final String renderDiff(final String contentId, final String revOld, final String revNew, final IRevisionContentLoader contentProvider)
		throws Exception {

		String result;
		// A non-null executor means loading runs in parallel, and the finally block uses it as the
		// signal to shut the pool down.
		ExecutorService executor = null; // if not null, loading is parallel

		String contentOld = null;
		String contentNew = null;

		sw.start("Fetching content, parellel loading is enabled?=" + enableParallelLoading);
		if (enableParallelLoading) {
			// Pool size 2 should be fine
			executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r);
						t.setName("AbstractContentFetchingDiffRenderer-" + System.currentTimeMillis());
						t.setDaemon(true);
						return t;
					}
				}
			);
		}

		try {

			Callable<String> loadOldContent = new Callable<String>() {
				@Override
				public String call() throws Exception {
					return contentProvider.loadRevisionContent(contentId, revOld);
				}
			};
			Callable<String> loadNewContent = new Callable<String>() {
				@Override
				public String call() throws Exception {
					return contentProvider.loadRevisionContent(contentId, revNew);
				}
			};

			// Load old and new sources, either serially or parallel
			if (enableParallelLoading){
				Future<String> f1 = executor.submit(loadOldContent);
				Future<String> f2 = executor.submit(loadNewContent);
				// Each get waits up to maxWait seconds on its own, so the total wait can reach
				// twice maxWait. A timeout or a loader exception escapes as an exception, and no
				// diff is rendered.
				contentOld = f1.get(maxWait, TimeUnit.SECONDS); //will block
				contentNew = f2.get(maxWait, TimeUnit.SECONDS); //will block
			} else {
				contentOld = loadOldContent.call();
				contentNew = loadNewContent.call();
			}

			// The stopwatch is stopped only on success; if loading throws, the "Fetching content"
			// task stays open on the shared stopwatch.
			sw.stop();

			result = this.renderDiff(contentId, contentOld, contentNew);

			if (logger.isDebugEnabled()) {
				logger.debug("Rendering using " + this + " took:" + sw.prettyPrint());
			}
		}
		finally {
			if (executor != null) {
				// shutdownNow interrupts a load that is still running, for example after a
				// timeout, so that no pool outlives this call.
				executor.shutdownNow();
			}
		}

		return result;
	}

	/**
	 * Generates diff between the old ant new content
	 *
	 * @param contentId the ID of the affected content (modified file)
	 * @param contentOld the full old (ancestor) content of a file
	 * @param contentNew the full new (child) content of a file
	 * @return a drawable diff
	 */
	public abstract String renderDiff(String contentId, String contentOld, String contentNew) throws Exception;

}
