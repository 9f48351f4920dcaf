/*
 * Edits one wiki page from inside the browser: init probes file-system access, and start runs
 * process only if that probe passed. process downloads the page through HttpService, wraps it in
 * an RTFDocument and writes it to a temp file. While the desktop application has the file open, a
 * timer keeps renewing the soft lock. Afterwards the page is uploaded if it changed, otherwise the
 * lock is released, and the page's JavaScript refreshPage is told which happened.
 */
package com.oblavel.codebeamer.applet.document.client;

import com.oblavel.codebeamer.applet.document.Document;
import com.oblavel.codebeamer.applet.document.RTFDocument;
import com.oblavel.codebeamer.remoting.RemoteApi;
import com.oblavel.codebeamer.remoting.RemoteApiFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import netscape.javascript.JSObject;

public class WysiwygController extends AbstractBrowserController {

    private static Logger logger = Logger.getLogger(WysiwygController.class.getName());

    /**
     * Milliseconds: the first renewal comes one minute after the timer starts, then one every
     * minute.
     */
    private final int SOFT_LOCK_RENEWAL_PERIOD = 60000;
    /**
     * Stays false when testSecurity throws, and start then skips process entirely.
     */
    private boolean initialized = false;
    private String contextPath = "";

    @Override
    public void init() {
        super.init();
        logger.info("Initializing " + Utils.getVersion());

        try {
            testSecurity();
            initialized = true;
        } catch (Throwable ex) {
            showError("Cannot access file-system", "Security Access Error");
            callFinishJS(false);
        }
    }

    @Override
    public void start() {
        super.start();

        logger.finer("Starting");
        try {
            if (initialized) {
                process();
            }
        } catch (Throwable ex) {
            logger.log(Level.SEVERE, ex.toString(), ex);

            StringWriter writer = new StringWriter();
            ex.printStackTrace(new PrintWriter(writer));

            String msg = ex.toString() + ";" + writer.toString();
            // Keeps the dialog text bounded: a 300-character message becomes its first 256
            // characters plus "...", 259 in all.
            if (msg.length() > 256) {
                msg = msg.substring(0, 256) + "...";
            }

            showError(msg, ex.getClass().getName());
            callFinishJS(false);
        }
    }

    private void callFinishJS(boolean success) {
        Object[] args = new Object[]{success};

        JSObject wysiwygController = getJSObject("wysiwygController");
        // Without this object on the page, the failure is only logged and the page is not
        // refreshed.
        if (wysiwygController == null) {
            logger.log(Level.SEVERE, "Can not find javascript object 'wysiwygController'");
            return;
        }
        
        wysiwygController.call("refreshPage", args);
    }

    /**
     * Listing the working directory throws when the runtime forbids file access; the listing
     * itself is discarded.
     */
    protected void testSecurity() {
        File currentDir = new File(".");
        currentDir.list();
    }

    protected void process() throws IOException, InterruptedException {
        progressWindow.showWindow("Loading...");
        Integer wikiPageId = Integer.valueOf(super.getParameter("wikiPageId"));
        contextPath = super.getParameter("contextPath");

        String serviceUrl = prepareURL();

        RemoteApi remoteApi = RemoteApiFactory.getInstance().connect(serviceUrl);
        // With a null session, each HttpService call logs in with the null login and password and
        // logs out again when done.
        HttpService service = new HttpService(remoteApi, null, null, null, wikiPageId);

        Document document = service.loadDocument();
        RTFDocument rtfDocument = new RTFDocument(document);
        File localFile = createTempFile(rtfDocument);
        
        progressWindow.hideWindow();

        Timer softLockingTimer = null;
        try {
            softLockingTimer = setUpSoftLockingTimer(service, rtfDocument);

            // The timer keeps renewing the lock for as long as openFile takes to return.
            SysUtils.openFile(localFile);

            // Stops renewals before the upload or release so no timer call competes with them; the
            // finally block cancels again for the case where an exception skips this line.
            softLockingTimer.cancel();

            boolean modified = rtfDocument.isModified();
            // A full save releases the lock itself, so the explicit release is needed only when
            // nothing changed.
            if (modified) {
                progressWindow.showWindow("Uploading...");
                service.saveDocument(rtfDocument, true);
            } else {
                service.setSoftLock(rtfDocument, false);
            }

            callFinishJS(modified);
        } finally {
            if (softLockingTimer != null) {
                softLockingTimer.cancel();
            }
            progressWindow.hideWindow();
            logger.fine("Removing temp files");
            // The parent directory is deleted as well; a directory delete succeeds only once it is
            // empty.
            localFile.delete();
            localFile.getParentFile().delete();
        }
    }

    private Timer setUpSoftLockingTimer(final HttpService service, final Document document) {
        TimerTask softLockTimer = new TimerTask() {
            @Override
            public void run() {
                service.setSoftLock(document, true);
            }
        };
        
        Timer timer = new Timer();
        timer.schedule(softLockTimer, SOFT_LOCK_RENEWAL_PERIOD, SOFT_LOCK_RENEWAL_PERIOD);
        
        return timer;
    }

    private String prepareURL() {
        URL url = super.getCodeBase();

        String portPattern = url.getPort()>0 ? ":" + url.getPort() : "";
        String serviceUrl = url.getProtocol() + "://" + url.getHost() + portPattern+contextPath + "/remote-api";
        logger.info("serviceUrl <" + serviceUrl + ">");
        return serviceUrl;
    }

    private File createTempFile(Document document) throws IOException {
        logger.finest("Creating temporary file...");

        // The name given to FileUtils gains an .rtf suffix, so a page named Spec becomes Spec.rtf.
        File tmpFile = FileUtils.createTempFile(document.getName()+".rtf");
        logger.fine("Created temporary file " + tmpFile.getAbsolutePath());
        FileUtils.copyFile(tmpFile, document.getContents());

        logger.info("Copied " + NumberFormat.getInstance().format(tmpFile.length()) + " bytes into " + tmpFile.getAbsolutePath());

        if (!document.getArtifact().isWritable()) {
            logger.fine("Document (id: " + document.getId() + ") is read-only.");
            tmpFile.setReadOnly();
        }

        document.setTmpFile(tmpFile);

        return tmpFile;
    }
}
