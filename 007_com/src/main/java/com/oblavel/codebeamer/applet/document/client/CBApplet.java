package com.oblavel.codebeamer.applet.document.client;

import com.oblavel.codebeamer.applet.document.Constants;
import com.oblavel.codebeamer.applet.document.Document;
import com.oblavel.codebeamer.remoting.RemoteApi;
import com.oblavel.codebeamer.remoting.RemoteApiFactory;
import com.oblavel.codebeamer.remoting.RemoteSession;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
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
 * 
 * Launches a given document in the slected aplication, and when finished, uploads the file back to the server.
 */
public class CBApplet implements IFileSpyObserver {

	static {
		// Forces US formatting for everything in this process, including the byte counts and
		// numbers written to the log.
		Locale.setDefault(Locale.US);
	}

	private static final Logger log = Logger.getLogger(CBApplet.class.getName());

	private static final int MAX_LOG_FILE_SIZE = 2 * 1024 * 1024; // 2 MB
	public static final int OBSERVING_INTERVAL = 5*1000;
	/**
	 * Not final: init() can overwrite it from the optional unmodified_interval parameter, given in
	 * seconds and stored in milliseconds (5 becomes 5000).
	 */
	public static int UNMODIFIED_INTERVAL = 3*1000; //time without modification interval to get a soft-lock (during editing)

	public static final boolean STRESS_TEST = false;
	public static final int STRESS_TEST_MODIFICATION_PERIOD = 9 * 1000;
	public static final int STRESS_TEST_MODIFICATION_SIZE = 10 * 1024;

	/** Wraps the (soap, rest) calls to the server */
	private HttpService httpService;
	private Document document;
	private FileSpy spy;
	private ProgressWindow progressWindow;
	private Timer stressTestTimer;

	/**
	 * The UI is built before init() because showError() hides the progress window; any init
	 * failure shows a dialog and then throws CBAppletException out of the constructor.
	 */
	public CBApplet() throws CBAppletException {
		buildUI();
		try {
			init();
		} catch (NumberFormatException ex) {
			log.log(Level.SEVERE, "Wrong doc_id.", ex); //$NON-NLS-1$
			showError("Initialization error."); //$NON-NLS-1$
		} catch (Throwable ex) {
			log.log(Level.SEVERE, "Initialization error.", ex); //$NON-NLS-1$
			String msg = ex == null ? "" : ex.getMessage(); //$NON-NLS-1$
			showError("Initialization error; " + msg); //$NON-NLS-1$
		}
	}

	/**
	 * Steps run strictly in order: download, edit, final save with unlock, temp file removal. A
	 * download failure returns before the editor is ever started.
	 */
	private void execute() throws CBAppletException {
		progressWindow.showWindow("Loading..."); //$NON-NLS-1$
		try {
			loadDocument();
		} catch (Throwable ex) {
			log.log(Level.SEVERE, "Unable to download the document.", ex); //$NON-NLS-1$
			String msg = ex == null ? "" : ex.getMessage(); //$NON-NLS-1$
			showError("General error.\nUnable to download the document: " + msg); //$NON-NLS-1$
			return;
		} finally {
			progressWindow.hideWindow();
		}
		try {
			openDocument();
		} catch (InterruptedException e) {
			String msg = e == null ? "" : e.getMessage(); //$NON-NLS-1$
			log.log(Level.SEVERE, "Child process interrupted", e); //$NON-NLS-1$
			showError("General error.\nThe application process abnormally terminated; " + msg); //$NON-NLS-1$
		} catch (IOException e) {
			String msg = e == null ? "" : e.getMessage(); //$NON-NLS-1$
			log.log(Level.SEVERE, "Cannot open child application.", e); //$NON-NLS-1$
			showError("General error.\nCannot execute the destination application; " + msg); //$NON-NLS-1$
		} catch (Throwable e) {
			String msg = e == null ? "" : e.getMessage(); //$NON-NLS-1$
			log.log(Level.SEVERE, msg, e);
			showError("General error.\nCannot execute the destination application; " + msg); //$NON-NLS-1$
		} finally {
			// Reached even when opening the editor failed and showError threw, so a final save
			// and soft-lock release is still attempted.
			progressWindow.showWindow("Saving..."); //$NON-NLS-1$
			try {
				saveDocument(true);
			} catch (IOException e) {
				log.log(Level.SEVERE, "Unable to save the document.", e); //$NON-NLS-1$
				showError("General error.\nUnable to save the document."); //$NON-NLS-1$
			} finally {
				progressWindow.hideWindow();
			}

			// Skipped when saving throws an IOException, because showError throws CBAppletException;
			// the temp file then stays on disk.
			removeTempFile();
		}

	}

	private void init() throws NumberFormatException, MalformedURLException {
		log.info("Reading JNLP parameters..."); //$NON-NLS-1$

		String serviceUrl = getParameter(Constants.PROP_SERVICE_URL);
		String sessionId = getParameter(Constants.PROP_SESSION_ID);
		String login = null;
		String password = null;
		RemoteApi remoteApi = null;
		// A session id takes priority: the login and password parameters are read only when no
		// sessionId is given, and stay null otherwise.
		if(sessionId!=null) {
			RemoteSession session = new RemoteSession(sessionId,null);
			session.setCookie(getParameter(Constants.PROP_COOKIES));
			remoteApi = RemoteApiFactory.getInstance().connect(session,serviceUrl);
		} else {
			login = getParameter(Constants.PROP_LOGIN);
			password = getParameter(Constants.PROP_PASSWORD);
			remoteApi = RemoteApiFactory.getInstance().connect(serviceUrl);
		}

		// A missing doc_id causes an exception from trim(), and a non-numeric one causes a
		// NumberFormatException; the constructor reports both.
		Integer doc_id = new Integer(getParameter(Constants.PROP_DOCUMENTID).trim());

		// The interval is optional: a missing, non-numeric or non-positive value keeps the default
		// of 3 seconds.
		try {
			//optinal parameter ...
			int unmodified_interval = Integer.parseInt(getParameter(Constants.PROP_UNMODIFIED_INTERVAL));
			if (unmodified_interval > 0) {
				UNMODIFIED_INTERVAL = unmodified_interval * 1000;
			}
		} catch (Exception ex) {
		}

		// Only the password length is logged, and -1 means no password was supplied.
		log.info("Service URL: <" + serviceUrl + ">" + " doc_id: " + doc_id + " login: <" + login + ">" + " password length: " + (password == null ? -1 : password.length()) //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$//$NON-NLS-6$//$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
				+ " unmodification-interval: " + UNMODIFIED_INTERVAL / 1000 + " s.");
		
		httpService = new HttpService(remoteApi,sessionId,login,password, doc_id);
		spy = new FileSpy();
	}

	/**
	 * Obtain a session, downloads the document and its metadata
	 *
	 * @throws IOException
	 */
	private void loadDocument() throws IOException {

		log.info("Loading document..."); //$NON-NLS-1$
		document = httpService.loadDocument();

		if (document != null) {
			createTempFile();
		} else {
			// A null document becomes FileNotFoundException so that execute() reports it as a
			// download failure.
			throw new FileNotFoundException(httpService.toString());
		}
	}

	/**
	 * Create a temporary file and copy the given content into it
	 *
	 * @throws IOException
	 */
	private void createTempFile() throws IOException {
		File tmpFile = FileUtils.createTempFile(document.getName());
		log.fine("Created temporary file " + tmpFile.getAbsolutePath()); //$NON-NLS-1$
		FileUtils.copyFile(tmpFile, document.getContents());
		log.info("Copied " + NumberFormat.getInstance().format(tmpFile.length()) + " bytes into " + tmpFile.getAbsolutePath() + " last-modified: " + Utils.convertDateToTimeStampString(tmpFile.lastModified())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3
		// The local copy is made read-only when the server artifact is not writable; openDocument
		// then skips change tracking for it.
		if (!document.getArtifact().isWritable()) {
			log.info("Document (id: " + document.getId() + ") is read-only."); //$NON-NLS-1$ //$NON-NLS-2$
			tmpFile.setReadOnly();
		}
		document.setTmpFile(tmpFile);
	}

	private void removeTempFile() {
		// Locks on the same document monitor as the spy callbacks, so deletion cannot overlap a
		// backup upload.
		synchronized (document) {
			log.info("Removing temporary file...");
			File tmpFile = document.getTmpFile();
			tmpFile.delete();
			// Also deletes the parent directory, which only succeeds if it is empty after the file
			// is removed.
			tmpFile = tmpFile.getParentFile();
			if (tmpFile != null) {
				tmpFile.delete();
			}
		}
	}

	/**
	 * Open a standard application for viewing, and wait, while it finishes.
	 *
	 * @throws InterruptedException
	 * @throws IOException
	 */
	private void openDocument() throws InterruptedException, IOException {
		log.info("Opening the applicaion..."); //$NON-NLS-1$
		File tmpFile = document.getTmpFile();
		// Only writable documents are watched for background backups; the spy is detached even if
		// the editor call throws.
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

	private void startStressTest(final java.io.File tmpFile) {
		log.info("Starting Stress Test modificator."); //$NON-NLS-1$
		// A fixed seed makes the write delays repeat the same way on every run.
		final Random rand = new Random(192938475L);
		stressTestTimer = new Timer();
		// First run comes after OBSERVING_INTERVAL and then every 9 s. The content is written in 1
		// KB pieces with short sleeps so the spy sees a partly written file.
		stressTestTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				// update the source-file in one step
				long timestamp = System.currentTimeMillis();
				tmpFile.setLastModified(timestamp);
				log.info("Source file modification time updated."); //$NON-NLS-1$

				if (FileUtils.getFileExtention(tmpFile).equals("txt")) {
					try {
						// if plain text, also modify the content.
						byte[] cont = FileUtils.getFileContent(tmpFile);
						byte[] newCont = new byte[cont.length + STRESS_TEST_MODIFICATION_SIZE]; // expanded
						for (int i = 0; i < cont.length; i++) {
							newCont[i] = cont[i];
						}
						for (int i = cont.length; i < newCont.length; i++) {
							newCont[i] = 'A';
						}
						// small intructions to simulate a partially modified content
						OutputStream output = new FileOutputStream(tmpFile);
						try {
							InputStream input = new ByteArrayInputStream(newCont);
							byte[] buf = new byte[1024];
							int bytesRead = 0;
							while ((bytesRead = input.read(buf)) != -1) {
								output.write(buf, 0, bytesRead);
								Thread.sleep(rand.nextInt(9));
							}
						} finally {
							output.close();
						}
						log.info("Source file content updated."); //$NON-NLS-1$

						// wait a random time for the next turn.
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
		log.info("Stopping Stress Test modificator."); //$NON-NLS-1$
		stressTestTimer.cancel();
		stressTestTimer = null;
		try {
			// wait since long last turn may occure
			Thread.sleep(2 * STRESS_TEST_MODIFICATION_PERIOD);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Called at the end of editing and by background response to modified content. Uses synchronization to avoid concurrent processing.
	 */
	private void saveDocument(boolean unlock) throws IOException {
		// The document monitor keeps the final save from running at the same time as a background
		// save or a lock refresh from the spy thread.
		synchronized (document) {
			httpService.saveDocument(document,unlock);
		}
	}

	/**
	 * Notification on file change. It is called from spy notifier.
	 */
	@Override
	public void onFileModified() {
		// Backups are sent with unlock=false so the soft lock stays held while the user is still
		// editing.
		synchronized (document) {
			log.finer("Sending the backup copy..."); //$NON-NLS-1$
			try {
				saveDocument(false);
			} catch (IOException e) {
				log.warning("Unable to update document on the server. " + e.getMessage()); //$NON-NLS-1$
			} finally {
				progressWindow.hideWindow();
			}
		}
	}

	/**
	 * Set soft lock on the current document (and update lock expire date)
	 */
	@Override
	public void refreshSoftLock() {
		synchronized (document) {
			httpService.setSoftLock(document,true);
		}
	}

	private void buildUI() {
		log.fine("Building UI elements..."); //$NON-NLS-1$
		progressWindow = new ProgressWindow();
	}

	/**
	 * Always throws after the dialog closes, so callers never continue past this call.
	 */
	protected void showError(String msg) throws CBAppletException {
		progressWindow.hideWindow();
		JOptionPane.showMessageDialog(null, msg, "Live Edit", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
		throw new CBAppletException();
	}

	/**
	 * @return the value of the given parameter.
	 */
	private String getParameter(String name) {
		name = Constants.PROP_PREFIX + name;
		return System.getProperty(name);
	}

	public static void main(String[] args) {

		try {
			// Writes to a single 2 MB log file in the system temp directory, appending across
			// runs.
			Handler fh = new FileHandler("%t/cb-doc-edit.log", MAX_LOG_FILE_SIZE, 1, true); //$NON-NLS-1$

			fh.setFormatter(new CBLogFormatter());

			// disable standard logger
			Logger.getLogger("").setLevel(Level.OFF); //$NON-NLS-1$

			// add file logger
			Logger.getLogger("com.oblavel.codebeamer.applet.document").addHandler(fh); //$NON-NLS-1$
			Logger.getLogger("com.oblavel.codebeamer.applet.document").setLevel(Level.ALL); //$NON-NLS-1$

		} catch (SecurityException ex) {
			log.warning("Cannot create log file." + ex.getMessage()); //$NON-NLS-1$
		} catch (IOException ex) {
			log.warning("Cannot create log file." + ex.getMessage()); //$NON-NLS-1$
		}

		Properties props = System.getProperties();
		String jvm = "JVM version " + props.getProperty("java.vm.name") + " " + props.getProperty("java.vm.version") + " " + props.getProperty("java.version"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3
		log.info(jvm);

		log.info("CodeBeamer Live-Edit Plugin: " + Utils.getVersion());
		log.info("Starting application..."); //$NON-NLS-1$


		CBApplet applet = null;
		try {
			applet = new CBApplet();
			applet.execute();
			if (STRESS_TEST) {
				applet.stopStressTest();
			}
			log.info("Successfuly finished..."); //$NON-NLS-1$
		} catch (CBAppletException e) {
			log.log(Level.SEVERE, "General application error", e);
			return;
		} catch (Throwable e) {
			log.log(Level.SEVERE, "General error", e);
			String msg = e == null ? "" : e.getMessage(); //$NON-NLS-1$
			if(applet != null) {
				try {
					applet.showError("General error; " + msg); //$NON-NLS-1$
				}
				// should be thrown by the applet
				catch(Throwable ex) { }
			}
			return;
		} finally {
			log.info("Exiting..."); //$NON-NLS-1$
			// Runs on every path, including the early returns, so the process always ends with
			// exit code 0.
			System.exit(0);
		}

	}
}
