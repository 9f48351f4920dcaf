/*
 * Runs the desktop side of a live edit: main reads jnlp.* system properties, downloads one
 * document through HttpService into a private temp copy, opens it with the local application
 * through SysUtils.openFile and, once that returns or fails, uploads it, releases the soft lock
 * and deletes the copy. For writable documents a FileSpy polls the copy every OBSERVING_INTERVAL
 * ms while the application runs, calling back onFileModified for temporary server backups and
 * refreshSoftLock for lock renewal. Those callbacks run on the timer thread, so they, the final
 * save and the temp-file removal all synchronize on the shared Document. Errors go to a dialog
 * through showError, which always throws CBAppletException, and main ends with System.exit(0) in
 * every case.
 */
package com.oblavel.codebeamer.applet.document.client;

import com.oblavel.codebeamer.applet.document.Document;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Main Applet
 */
public class CBApplet implements IFileSpyObserver {

	static {
		// Fixes the default locale so NumberFormat.getInstance() in the log lines groups digits
		// the same way on every machine, e.g. 1048576 logs as 1,048,576.
		Locale.setDefault(Locale.US);
	}

	private static final Logger log = Logger.getLogger(CBApplet.class.getName());
	
	/**
	 * Size limit handed to the FileHandler in main: (1 << 20) << 1 = 2,097,152 bytes.
	 */
	private static final int MAX_LOG_FILE_SIZE = (1 << 20) << 1; // 1 Mb * 2

	/** interval (in ms.) of checking the watched file for modifications */
	public static final int OBSERVING_INTERVAL = 5000;

	/** only files unmodified for more than this time-range (in ms.) are sent back to the server */
	public static int UNMODIFIED_INTERVAL = 3000;

	// stress test: the modificator periodically touches the temp copy's
	// modification time and, for .txt files, appends
	// STRESS_TEST_MODIFICATION_SIZE bytes to it.
	public static final boolean STRESS_TEST = false;
	/**
	 * Period of the stress-test timer task in ms; stopStressTest also sleeps twice this long,
	 * 18,000 ms, after cancelling.
	 */
	public static final int STRESS_TEST_MODIFICATION_PERIOD = 9000;
	/**
	 * Bytes appended per stress-test round: 10 * 1024 = 10,240.
	 */
	public static final int STRESS_TEST_MODIFICATION_SIZE = 10 * 1024;

	/**
	 * Created in init from the jnlp parameters; every server call goes through it.
	 */
	private HttpService httpService;
	/**
	 * Set by loadDocument; also the monitor that serializes the timer-thread backups, the final
	 * save and removeTempFile.
	 */
	private Document document;
	/**
	 * Created in init, but attached only in openDocument and only for writable documents.
	 */
	private FileSpy spy;
	private ProgressWindow progressWindow;

	private Timer stressTestTimer;

	/**
	 * Builds the progress window before init so showError can hide it; any init failure becomes a
	 * dialog plus the CBAppletException that showError throws, so the constructor fails and no
	 * half-initialized instance reaches execute.
	 */
	public CBApplet() throws CBAppletException {
		buildUI();
		try {
			init();
		} catch (NumberFormatException ex) {
			log.log(Level.SEVERE, "Wrong doc_id.", ex);
			showError("Initialization error.");
		} catch (Throwable ex) {
			log.log(Level.SEVERE, "Initialization error.", ex);
			String msg = ex == null ? "" : ex.getMessage();
			showError("Initialization error; " + msg);
		}
	}

	/**
	 * Drives one edit session in order: download and temp copy, open, then the final save with
	 * unlock and the temp-file removal. Because showError throws, a failed download leaves execute
	 * as CBAppletException after the finally block has hidden the progress window, so opening is
	 * never attempted.
	 */
	private void execute() throws CBAppletException {
		progressWindow.showWindow("Loading...");
		try {
			loadDocument();
		} catch (Throwable ex) {
			log.log(Level.SEVERE, "Unable to download the document.", ex);
			String msg = ex == null ? "" : ex.getMessage();
			showError("General error.\nUnable to download the document: " + msg);
			return;
		} finally {
			progressWindow.hideWindow();
		}

		try {
			openDocument();
		} catch (InterruptedException e) {
			String msg = e == null ? "" : e.getMessage();
			log.log(Level.SEVERE, "Child process interrupted", e);
			showError("General error.\nThe application process abnormally terminated; " + msg);
		} catch (IOException e) {
			String msg = e == null ? "" : e.getMessage();
			log.log(Level.SEVERE, "Cannot open child application.", e);
			showError("General error.\nCannot execute the destination application; " + msg);
		} catch (Throwable e) {
			String msg = e == null ? "" : e.getMessage();
			log.log(Level.SEVERE, msg, e);
			showError("General error.\nCannot execute the destination application; " + msg);
		} finally {
			// Runs even when opening the application failed, so the soft lock taken by
			// loadDocument is released and any changed content is uploaded.
			progressWindow.showWindow("Saving...");
			try {
				saveDocument(true);
			} catch (IOException e) {
				log.log(Level.SEVERE, "Unable to save the document.", e);
				showError("General error.\nUnable to save the document.");
			} finally {
				progressWindow.hideWindow();
			}
			// Comes after the save so the upload has finished before the copy and its directory
			// are deleted.
			removeTempFile();
		}

	}

	/**
	 * Reads settings from jnlp.-prefixed system properties. doc_id is mandatory: " 42 " trims to
	 * 42, while a non-numeric value throws NumberFormatException and a missing one a
	 * NullPointerException, both handled in the constructor.
	 */
	private void init() throws NumberFormatException {
		String login = null;
		String password = null;
		String serviceUrl = null;
		Integer doc_id = null;

		log.info("Reading JNLP parameters...");
		serviceUrl = getParameter("service.url");
		login = getParameter("login");
		password = getParameter("password");
		doc_id = new Integer(getParameter("doc_id").trim());

		try {
			// unmodified_interval is given in seconds: "10" sets UNMODIFIED_INTERVAL to 10,000 ms,
			// while zero, negative, missing or non-numeric values keep 3,000 ms.
			int unmodified_interval = Integer.parseInt(getParameter("unmodified_interval"));
			if (unmodified_interval > 0) {
				UNMODIFIED_INTERVAL = unmodified_interval * 1000;
			}
		} catch (Exception ex) {
			// ignore, keep default
		}

		// Logs only the password length, -1 when the parameter is absent.
		log.info("Service URL: <" + serviceUrl + "> doc_id: " + doc_id + " login: <" + login
				+ "> password length: " + (password == null ? -1 : password.length())
				+ " unmodification-interval: " + (UNMODIFIED_INTERVAL / 1000) + " s.");

		httpService = new HttpService(serviceUrl, login, password, doc_id);
		spy = new FileSpy();
	}

	private void loadDocument() throws IOException {

		log.info("Loading document...");
		document = httpService.loadDocument();

		if (document == null) {
			throw new FileNotFoundException(httpService.toString());
		}

		createTempFile();

	}

	private void createTempFile() throws IOException {

		// FileUtils turns the document name into a file inside a fresh per-run temp directory.
		File tmpFile = FileUtils.createTempFile(document.getName());

		log.fine("Created temporary file " + tmpFile.getAbsolutePath());

		FileUtils.copyFile(tmpFile, document.getContents());

		log.info("Copied "
				+ NumberFormat.getInstance().format(tmpFile.length())
				+ " bytes into "
				+ tmpFile.getAbsolutePath()
				+ " last-modified: "
				+ Utils.convertDateToTimeStampString(tmpFile
						.lastModified()));

		// Read-only artifacts get a read-only temp copy; openDocument then attaches no FileSpy for
		// them.
		if (! document.getArtifact().isWritable()) {
			// Set read-only for this document
			log.info("Document (id: " + document.getId() + ") is read-only.");

			tmpFile.setReadOnly();
		}

		document.setTmpFile(tmpFile);

	}

	/**
	 * Removes dir and file from user file system
	 */
	private void removeTempFile() {

		// Holds the document monitor so a backup upload still running on the FileSpy timer thread
		// finishes before its source file is deleted.
		synchronized (document) {
			log.info("Removing temporary file...");
			File tmpFile = document.getTmpFile();
			tmpFile.delete();
			// The parent is the directory FileUtils.createTempFile made; File.delete removes it
			// only once it is empty.
			tmpFile = tmpFile.getParentFile();
			if (tmpFile != null) {
				tmpFile.delete();
			}
		}
	}

	private void openDocument() throws InterruptedException, IOException {

		log.info("Opening the applicaion...");

		File tmpFile = document.getTmpFile();
		// The spy is detached in finally so its timer stops even if opening the application
		// throws.
		if (document.getArtifact().isWritable()) {
			spy.attachFile(tmpFile, this);

			try {
				SysUtils.openFile(tmpFile);
			} finally {
				spy.detachFile();
			}
		} else {
			SysUtils.openFile(tmpFile);
		}

	}

	/**
	 * Stress-test helper: from OBSERVING_INTERVAL ms on, every STRESS_TEST_MODIFICATION_PERIOD ms
	 * it bumps the copy's timestamp and, for .txt files, rewrites it with 10,240 extra bytes in
	 * 1,024-byte chunks separated by short random pauses.
	 */
	private void startStressTest(final File tmpFile) {
		log.info("Starting Stress Test modificator.");

		final Random rand = new Random(192938475L);
		stressTestTimer = new Timer();
		stressTestTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				long timestamp = System.currentTimeMillis();
				tmpFile.setLastModified(timestamp);

				log.info("Source file modification time updated.");

				if (FileUtils.getFileExtention(tmpFile).equals("txt")) {
					try {
						byte[] cont = FileUtils.getFileContent(tmpFile);
						byte[] newCont = new byte[cont.length + STRESS_TEST_MODIFICATION_SIZE];
						for (int i = 0; i < cont.length; i++) {
							newCont[i] = cont[i];
						}
						for (int i = cont.length; i < newCont.length; i++) {
							newCont[i] = 0x41;
						}

						OutputStream output = new FileOutputStream(tmpFile);
						InputStream input = new ByteArrayInputStream(newCont);
						byte[] buf = new byte[1024];
						int bytesRead = 0;

						while ((bytesRead = input.read(buf)) != -1) {
							output.write(buf, 0, bytesRead);
							Thread.sleep(rand.nextInt(9));
						}
						output.flush();

						log.info("Source file content updated.");
						Thread.sleep(rand.nextInt(STRESS_TEST_MODIFICATION_PERIOD));
					} catch (IOException e) {
						log.warning(e.getMessage());
					} catch (InterruptedException e) {
						log.warning(e.getMessage());
					}
				}
			}

		}, OBSERVING_INTERVAL, STRESS_TEST_MODIFICATION_PERIOD);
	}

	private void stopStressTest() {
		log.info("Stopping Stress Test modificator.");

		stressTestTimer.cancel();
		stressTestTimer = null;

		try {
			Thread.sleep(2 * STRESS_TEST_MODIFICATION_PERIOD);
		} catch (InterruptedException e) {
			// ignore
		}
	}

	/**
	 * unlock true means the final upload plus soft-lock release; false means a temporary backup
	 * that keeps the lock.
	 */
	private void saveDocument(boolean unlock) throws IOException {

		synchronized (document) {
			httpService.saveDocument(document, unlock);
		}
	}

	/**
	 * Called by FileSpy on its timer thread once a change has aged past UNMODIFIED_INTERVAL;
	 * uploads a temporary backup and swallows IOException, so only a later change to the file
	 * triggers another attempt.
	 */
	public void onFileModified() {
		synchronized (document) {
			log.finer("Sending the backup copy...");

			try {
				saveDocument(false);
			} catch (IOException e) {
				// server is down, try next time
				log.warning("Unable to update document on the server. " + e.getMessage());
			} finally {
				progressWindow.hideWindow();
			}
		}
	}
	
	@Override
	public void refreshSoftLock() {
		// Called by FileSpy on every twelfth poll, about once a minute with the 5,000 ms interval;
		// the document monitor keeps the renewal from overlapping a backup or the final save.
		synchronized (document) {
			
			httpService.setSoftLock(document, true);
		}
	}

	private void buildUI() {
		log.fine("Building UI elements...");
		progressWindow = new ProgressWindow();
	}

	/**
	 * Always throws after the dialog closes, so the caller stops; main catches this exception and
	 * only logs it, since the user has already seen the message.
	 */
	protected void showError(String msg) throws CBAppletException {
		progressWindow.hideWindow();
		JOptionPane.showMessageDialog(null, msg, "Live Edit", JOptionPane.ERROR_MESSAGE);
		throw new CBAppletException();
	}

	/**
	 * Parameters arrive as system properties with a jnlp. prefix, so login is read from
	 * jnlp.login.
	 */
	private String getParameter(String name) {
		return System.getProperty("jnlp." + name);
	}

	public static void main(String[] args) {

		try {
			// creating new log file, logger level configuration
			Handler fh = new FileHandler("%t/cb-doc-edit.log", MAX_LOG_FILE_SIZE,
					1, true);
			// The handler writes cb-doc-edit.log in the system temp directory (%t), one file of at
			// most MAX_LOG_FILE_SIZE bytes, appended to across runs; each record gets its thread
			// name prefixed.
			fh.setFormatter(new CBLogFormatter());

			// disable all other loggers
			Logger.getLogger("").setLevel(Level.OFF);

			// applet loggers
			Logger.getLogger("com.oblavel.codebeamer.applet.document").addHandler(fh);
			// Root logging is switched off and only this package logs into the file, at every
			// level; if the file cannot be opened, only a warning is logged and the run continues.
			Logger.getLogger("com.oblavel.codebeamer.applet.document").setLevel(Level.ALL);
		} catch (SecurityException ex) {
			log.warning("Cannot create log file." + ex.getMessage());
		} catch (IOException ex) {
			log.warning("Cannot create log file." + ex.getMessage());
		}

		Properties props = System.getProperties();
		String jvm = "JVM version " + props.getProperty("java.vm.name") + " "
				+ props.getProperty("java.vm.version") + " " + props.getProperty("java.version");

		log.info(jvm);
		log.info("CodeBeamer Live-Edit Plugin: " + Utils.getVersion());
		log.info("Starting application...");
		CBApplet applet = null;

		// A constructor failure leaves applet null, so the generic handler below shows no second
		// dialog.
		try {
			applet = new CBApplet();
			applet.execute();
			log.info("Successfuly finished...");
		} catch (CBAppletException e) {
			// specific application error; message is already popup-ed up
			log.log(Level.SEVERE, "General application error", e);
		} catch (Throwable e) {
			log.log(Level.SEVERE, "General error", e);
			String msg = e == null ? "" : e.getMessage();

			if (applet != null) {
				try {
					applet.showError(("General error; " + msg));
				} catch (Throwable ex) {
					// ignore
				}
			}
		} finally { // FORCIBLY KILLS ANY OPEN THREAD
			// System.exit(0) runs on success and failure alike, ending the AWT thread started by
			// the dialogs and any Timer thread still alive.
			log.info("Exiting...");
			System.exit(0);
		}
	}
}
