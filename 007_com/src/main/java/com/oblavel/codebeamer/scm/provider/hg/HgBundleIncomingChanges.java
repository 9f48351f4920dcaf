package com.oblavel.codebeamer.scm.provider.hg;

import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.utils.Common;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Lists the changesets in a Mercurial bundle by running the log processor against it.
 */
public class HgBundleIncomingChanges  {

	private static final Logger logger = Logger.getLogger(HgBundleIncomingChanges.class);

	private List<ScmChangeSet> changeSets = new ArrayList<ScmChangeSet>();

	/**
	 * Process the given bundle.
	 * @param workDir the working dir or null to query the bundle without repository support
	 * @param bundleFile
	 * @throws IOException
	 */
	public HgBundleIncomingChanges(String workDir, File bundleFile) throws IOException {
		process(workDir, bundleFile);
	}

	/**
	 * Consume a bundle and process its content.
	 * @param workDir the working dir or null to query the bundle without repository support
	 * @param inputStream
	 * @throws IOException
	 */
	public HgBundleIncomingChanges(String workDir, InputStream inputStream) throws IOException {
		File tempFile = null;
		try {
			 // The stream is copied to a temporary file because hg reads bundles from a path; the
			 // finally block deletes it even when processing fails.
			 tempFile = File.createTempFile("cbhgbundle", ".bundle");
			 Common.copyStream(inputStream, new BufferedOutputStream(new FileOutputStream(tempFile)));
			 process(workDir, tempFile);
		} finally {
			if (tempFile != null) {
				tempFile.delete();
			}
		}
	}

	private void process(String workDir, File bundleFile) throws IOException {
		HgExeScmProvider provider = new HgExeScmProvider();
		HgExeScmProvider.ProcessChangeLogAsXML processor = provider.createChangeLogXmlProcessor(null);
		// With a working dir the bundle is compared to that repository via "incoming"; without
		// one, "log -R bundle" lists the bundle's full content.
		processor.setLogCommand(HgExeScmProvider.BasicCommands.INCOMING);
		if (workDir==null) {
			logger.info("Checking bundle content without repository");
			processor.setLogCommand(HgExeScmProvider.BasicCommands.LOG);
		}

		// Options are added to the processor's own command list, so their order here is the order
		// hg receives them.
		List<String> cmd = processor.cmd;
		cmd.add("--quiet");
		if (workDir != null) {
			processor.workDir = new File(workDir);
		} else {
			// "-R" must come just before the bundle path added next, so the bundle serves as the
			// repository.
			cmd.add("-R");
		}
		cmd.add(bundleFile.getAbsolutePath());

		if (logger.isDebugEnabled()) {
			logger.debug("Using repository workdir: <"+ workDir +">");
		}
		long beginTime = System.currentTimeMillis();

		changeSets = processor.call();

		long runTime = (System.currentTimeMillis() - beginTime);
		logger.warn("Command elapsed: " + NumberFormat.getInstance(Locale.US).format(runTime) + " ms.");
	}

	public List<ScmChangeSet> getChangeSets() {
		return changeSets;
	}
}
