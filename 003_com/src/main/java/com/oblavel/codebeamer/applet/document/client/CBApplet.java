/*
 * Runs a local editing session for one server document. main sets up logging and constructs the
 * object, which reads jnlp.* system properties into an HttpService. execute downloads the document
 * into a temp file and opens it with SysUtils. If the artifact is writable, the FileSpy calls
 * onFileModified during that time, which uploads backups without unlocking. A final save with
 * unlock follows, and then the temp file and its directory are deleted. Saves, soft-lock refreshes
 * and temp-file removal synchronize on the document, so a spy callback cannot overlap the final
 * save or the removal.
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

public class CBApplet implements IFileSpyObserver {
	static {
		// Runs at class load, so every later NumberFormat.getInstance call in the logs formats
		// with US separators.
		Locale.setDefault(Locale.US);
	}
	private static final Logger log = Logger.getLogger(CBApplet.class.getName());

	private static final int MAX_LOG_FILE_SIZE = 0x200000; //2M
	public static final int OBSERVING_INTERVAL = 5000;
	/**
	 * Milliseconds; non-final because init may replace it from the unmodified_interval parameter,
	 * which is given in seconds.
	 */
	public static int UNMODIFIED_INTERVAL = 3000;

	/**
	 * When true, openDocument runs a timer that keeps rewriting the temp file while the editor is
	 * open.
	 */
	public static final boolean STRESS_TEST = false;
	public static final int STRESS_TEST_MODIFICATION_PERIOD = 9000;
	public static final int STRESS_TEST_MODIFICATION_SIZE = 10240;

	private HttpService httpService;

	private Document document;
	private FileSpy spy;
	private ProgressWindow progressWindow;
	private Timer stressTestTimer;

	/**
	 * buildUI runs first so progressWindow exists when showError hides it; any init failure
	 * becomes an error dialog followed by CBAppletException.
	 */
	public CBApplet() throws CBAppletException {
		buildUI();

		try {
			init();
		} catch (NumberFormatException ex){
			log.log(Level.SEVERE, "Wrond doc_id.", ex);
			showError("Initialization error.");
		} catch (Throwable ex) {
			log.log(Level.SEVERE, "Initialization error.", ex);
			String msg = ex == null ? "" : ex.getMessage();
			showError("Initialization error; " + msg);
		}
	}

	private void execute () throws CBAppletException {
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

		// Every catch branch calls showError, which throws CBAppletException, so the final save
		// and the temp-file removal run only when openDocument returns normally.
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
		}
		progressWindow.showWindow("Saving...");
		try {
			// true releases the server lock on this final save, whereas the backups from
			// onFileModified pass false.
			saveDocument(true);
		} catch (IOException e) {
			log.log(Level.SEVERE, "Unable to save the document.", e);
			showError("General error.\nUnable to save the document.");
		} finally {
			progressWindow.hideWindow();
		}

		removeTempFile();
	}

	private void init() throws NumberFormatException {
		String login = null;
		String password = null;
		String serviceUrl = null;
		Integer doc_id = null;

		log.info("Reading JNLP parameters...");
		serviceUrl = getParameter("service.url");
		login = getParameter("login");
		password = getParameter("password");
		// A missing doc_id gives a null property and a NullPointerException here, while a
		// non-numeric one gives NumberFormatException; the constructor catches both.
		doc_id = new Integer(getParameter("doc_id").trim());

		try {
			// Example: "10" becomes 10000 ms; a zero, negative, missing or non-numeric value keeps
			// the default of 3000.
			int unmodified_interval = Integer.parseInt(getParameter("unmodified_interval"));
			if (unmodified_interval > 0)
				UNMODIFIED_INTERVAL = unmodified_interval*1000;
		} catch (Exception ex) {
			//just ignore any errors here and do not overwrite the default value
		}
		// The password is logged only as its length, which is -1 when it is absent.
		log.info("Service URL: <" + serviceUrl + "> doc_id: " + doc_id + " login: <" + login + "> password length: " + (password == null ? -1 : password.length()) + " unmodification-interval: " + UNMODIFIED_INTERVAL / 1000 + " s.");

		httpService = new HttpService(serviceUrl, login, password, doc_id);
		spy = new FileSpy();
	}

	private void loadDocument() throws IOException {
		log.info("Loading document...");
		document = httpService.loadDocument();

		if (document != null) {
			createTempFile();
		} else throw new FileNotFoundException(httpService.toString());
	}

	private void createTempFile() throws IOException {
		File tmpFile = FileUtils.createTempFile(document.getName());
		log.fine("Created temporary file " + tmpFile.getAbsolutePath());

		FileUtils.copyFile(tmpFile, document.getContents());
		log.info("Copied " + NumberFormat.getInstance().format(tmpFile.length()) + " bytes into " + tmpFile.getAbsolutePath() + " last-modified: " + Utils.convertDateToTimeStampString(tmpFile.lastModified()));

		// Non-writable artifacts get a read-only temp file, and openDocument then opens it without
		// change observation.
		if (!document.getArtifact().isWritable()){
			log.info("Document (id: " + document.getId() + ") is read-only.");
			tmpFile.setReadOnly();
		}

		// Called last, so the recorded baseline covers the fully written file.
		document.setTmpFile(tmpFile);
	}

	private void removeTempFile() {
		synchronized (document) {
			log.info("Removing temporary file...");
			File tmpFile = document.getTmpFile();
			tmpFile.delete();

			// The parent is the per-document directory made by FileUtils.createTempFile;
			// File.delete removes a directory only when it is empty.
			tmpFile = tmpFile.getParentFile();
			if (tmpFile != null) {
				tmpFile.delete();
			}
		}
	}

	private void openDocument() throws InterruptedException, IOException {
		log.info("Opening the applicaion...");
		File tmpFile = document.getTmpFile();
		if (document.getArtifact().isWritable()){
			// The spy observes the file while SysUtils.openFile runs, and the finally detaches it
			// even if opening throws.
			spy.attachFile(tmpFile, this);
			try {
				if (STRESS_TEST) startStressTest(tmpFile);
				SysUtils.openFile(tmpFile);
			} finally {
				spy.detachFile(); 
				if (STRESS_TEST) stopStressTest(); 
			}
		} else {
			SysUtils.openFile(tmpFile);
		}
	}

	private void startStressTest(final File tmpFile){
		log.info("Starting Stress Test modificator.");
		final Random rand = new Random(192938475);
		
		stressTestTimer = new Timer();
		// First run after OBSERVING_INTERVAL ms, then every STRESS_TEST_MODIFICATION_PERIOD ms.
		// Each run touches the file's time and, for .txt files, rewrites the file with 10240 'A'
		// bytes appended, in 1 KB chunks with random pauses, so that the spy sees a file that is
		// changing.
		stressTestTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				long timestamp = System.currentTimeMillis(); 
				tmpFile.setLastModified(timestamp);
				log.info("Source file modification time updated.");
				
				if(FileUtils.getFileExtention(tmpFile).equals("txt")){
					try {
						byte[] cont = FileUtils.getFileContent(tmpFile); 
						byte[] newCont = new byte[cont.length + CBApplet.STRESS_TEST_MODIFICATION_SIZE];
						for(int i=0;i<cont.length;i++)newCont[i]=cont[i];
						for(int i=cont.length;i<newCont.length;i++)newCont[i]=0x41;//'A'
						
						OutputStream output = new FileOutputStream(tmpFile);
						InputStream input = new ByteArrayInputStream(newCont);
					
						byte[] buf = new byte[1024];
						long totalBytes = 0;
						int bytesRead = 0;
						while ((bytesRead = input.read(buf)) != -1) {
							output.write(buf, 0, bytesRead);
							// STRESS_TEST_MODIFICATION_PERIOD/1000 is 9, so each chunk waits 0 to
							// 8 ms.
							Thread.sleep(rand.nextInt(STRESS_TEST_MODIFICATION_PERIOD/1000));
							totalBytes += bytesRead;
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

	private void stopStressTest(){
		log.info("Stopping Stress Test modificator.");
		stressTestTimer.cancel();
		stressTestTimer = null;
		try {
			// Pauses 18 s, twice STRESS_TEST_MODIFICATION_PERIOD, before execute goes on to the
			// final save.
			Thread.sleep(18000);
		} catch (InterruptedException e) {
		}
	}

	private void saveDocument(boolean unlock) throws IOException {
		synchronized (document) {
			httpService.saveDocument(document, unlock);
		}
	}

	/**
	 * Observer callback registered through spy.attachFile. Nested locking on document is
	 * reentrant, and upload failures are only logged so the editing session continues.
	 */
	public void onFileModified() {
		synchronized (document) {
			log.finer("Sending the backup copy...");
			try {
				saveDocument(false);
			} catch (IOException e) {
				log.warning("Unable to update document on the server. " + e.getMessage());
			} finally {
				progressWindow.hideWindow();
			}
		}
	}

	public void refreshSoftLock () {
		synchronized (document) {
			// Refresh the document soft-lock without saving the document.
			httpService.setSoftLock(document, true);
		}
	}

	private void buildUI() {
		log.fine("Building UI elements...");

		progressWindow = new ProgressWindow();
	}

	/**
	 * Always throws after the dialog, and callers depend on this to abort their flow.
	 */
	protected void showError(String msg) throws CBAppletException {
			progressWindow.hideWindow();
			JOptionPane.showMessageDialog(null, msg, "Live Edit", JOptionPane.ERROR_MESSAGE);
			throw new CBAppletException();
	}

	private String getParameter (String name) {
		// Reads JVM system properties with a "jnlp." prefix, for example "login" reads jnlp.login;
		// null when absent.
		return System.getProperty("jnlp." + name);
	}

	public static void main(String[] args) {
		CBApplet applet = null;
		try {
			// Log file in the system temp directory (%t), limited to 2 MB, one file, opened in
			// append mode.
			Handler fh = new FileHandler("%t/cb-doc-edit.log", MAX_LOG_FILE_SIZE, 1, true);
			fh.setFormatter(new CBLogFormatter());
			// The root logger is switched off and this package's logger set to ALL, so only this
			// package's records are kept, and they go to the file.
			java.util.logging.Logger.getLogger("").setLevel(Level.OFF);
			java.util.logging.Logger.getLogger("com.oblavel.codebeamer.applet.document").addHandler(fh);
			java.util.logging.Logger.getLogger("com.oblavel.codebeamer.applet.document").setLevel(Level.ALL);
		} catch (SecurityException ex) {
			log.warning("Cannot create log file." + ex.getMessage());
		} catch (IOException ex) {
			log.warning("Cannot create log file." + ex.getMessage());
		}

		Properties props=System.getProperties();
		String jvm="JVM version " + props.getProperty("java.vm.name") + " " + props.getProperty("java.vm.version") + " " + props.getProperty("java.version");
		log.info(jvm);

		log.info("CodeBeamer Live-Edit Plugin: " + Utils.getVersion());
		log.info("Starting application...");

		try {
			applet = new CBApplet();
			applet.execute();
			log.info("Successfuly finished...");
		} catch (CBAppletException e) {
			log.log(Level.SEVERE, "General application error", e);
		} catch (Throwable e) {
			log.log(Level.SEVERE, "General error", e);
			String msg = e == null ? "" : e.getMessage();
			if(applet != null) try {
				applet.showError("General error; " + msg);
			} catch (Throwable ex) {
				//just terminate the process
			}
		} finally {
			log.info("Exiting...");
			// Runs in finally, so the process exits with status 0 whatever happened, which also
			// ends the Swing threads.
			System.exit(0);
		}
	}
}
