/*
 * Polls one file from a private Timer every OBSERVING_INTERVAL ms between attachFile and
 * detachFile and reports to an IFileSpyObserver. A change is reported only once it is at least
 * UNMODIFIED_INTERVAL ms old, and every twelfth poll also asks the observer to renew the soft
 * lock. run and detachFile share the file's monitor, so detaching waits for a poll in progress.
 */
package com.oblavel.codebeamer.applet.document.client;

import java.io.File;
import java.text.NumberFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Watches for file for modifications
 */
public class FileSpy extends TimerTask {

	private static Logger log = Logger.getLogger(FileSpy.class.getName());

	private File file;
	private int invocationCounter = 0;
	/**
	 * With the 5,000 ms polling period, renewal happens every 60,000 ms.
	 */
	private static final int SOFT_LOCK_RENEWAL_AFTER_EACH = 12;
	private Timer timer;

	private IFileSpyObserver observer;

	private long lastModified;

	public void attachFile(File dstFile, IFileSpyObserver fileObserver) {
		file = dstFile;
		observer = fileObserver;

		lastModified = file.lastModified();

		timer = new Timer();
		// A TimerTask can be scheduled only once, so each FileSpy instance can be attached a
		// single time.
		timer.schedule(this, CBApplet.OBSERVING_INTERVAL, CBApplet.OBSERVING_INTERVAL);

		log.info("Watching for modifications of " + file.getAbsolutePath());
	}

	public void detachFile() {

		log.info("Stop the watching...");
		timer.cancel();

		synchronized (file) {
			log.fine("Lock released...");
		}

		log.fine(file.getAbsolutePath() + " is not being  watched.");
		timer = null;
		file = null;
		observer = null;
	}

	@Override
	public void run() {

		synchronized (file) {
			if (file == null) {
				return;
			}

			if ((++invocationCounter % SOFT_LOCK_RENEWAL_AFTER_EACH) == 0) {
				observer.refreshSoftLock();
			}

			long modified = file.lastModified();

			if (modified != lastModified) {
				String lastModifiedString = Utils.convertDateToTimeStampString(modified);
				long documenAgeInMs = System.currentTimeMillis() - modified;
				String message = "The file was modified at " + lastModifiedString + " ("
						+ NumberFormat.getInstance().format(documenAgeInMs) + " ms. ago)";

				// Example: a change made 1,200 ms ago under the 3,000 ms default is skipped;
				// lastModified stays unchanged, so the next poll checks it again.
				if (documenAgeInMs < CBApplet.UNMODIFIED_INTERVAL) {
					log.info(message + ", too new, trying later...");
					return;
				}

				log.info(message);

				try {
					observer.onFileModified();
				} catch (Exception e) {
					log.log(Level.SEVERE, "Error during the file updating...", e);
				} finally {
					// Recorded even when the observer throws, so each change is reported at most
					// once.
					lastModified = modified;
				}
			} else {
				log.finest("The file is not modified...");
			}
		}
	}
}
