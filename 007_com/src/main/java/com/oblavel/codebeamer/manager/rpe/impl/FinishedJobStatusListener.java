/*
 * Completes a finished report job. It first stores the Successful status on the report item, then
 * downloads each generated result from the remote service, zips the downloaded files into one
 * temporary archive and attaches it to the item. Download and attach failures are logged without
 * aborting, so the status change stands even when no document arrives. The temporary zip is
 * deleted in the finally block either way.
 */
package com.oblavel.codebeamer.manager.rpe.impl;

import com.ibm.rational.rpe.api.docgen.job.DGaaSRemoteJob;
import com.ibm.rational.rpe.api.docspec.RPEResult;
import com.ibm.rational.rpe.common.utils.CommonUtils;
import com.ibm.rational.rpe.common.utils.ConnectionArguments;
import com.ibm.rational.rpe.common.utils.Credential;
import com.ibm.rational.rpe.common.utils.FileUtils;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.common.utils.URLDataProvider;
import com.oblavel.codebeamer.controller.support.AddAttachmentSupport;
import com.oblavel.codebeamer.controller.support.rpe.job.RPEJobStatus;
import com.oblavel.codebeamer.controller.support.rpe.job.RPEReportCheckerJob.ListenerParam;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.rpe.RPEReportStatus;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class FinishedJobStatusListener implements RPEStatusChangeListener {

	private static final Logger logger = Logger.getLogger(FinishedJobStatusListener.class);

	/**
	 * Used both as the cookie name and as the header name that carry the job secret on each
	 * download request.
	 */
	private static final String DGAAS_SECRET = "secret";

	/**
	 * Prefix and suffix form both the temp file name of the zip and the attachment key
	 * "documents.zip".
	 */
	private static final String ATTACHMENT_NAME_PREFIX = "documents";
	private static final String ATTACHMENT_NAME_SUFFIX = ".zip";
	private static final String ATTACHMENT_NAME = ATTACHMENT_NAME_PREFIX + ATTACHMENT_NAME_SUFFIX;

	@Autowired
	private TrackerItemManager trackerItemManager;
	@Autowired
	private TrackerItemDao trackerItemDao;

	@Override
	public boolean support(RPEJobStatus newStatus, Map<ListenerParam, Object> params) {
		// Besides the FINISHED status, the params must hold the job, credential and secret
		// entries, because send() casts and uses all three without further checks.
		return newStatus == RPEJobStatus.FINISHED &&
				params.containsKey(ListenerParam.JOB) &&
				params.containsKey(ListenerParam.CREDENTIAL) &&
				params.containsKey(ListenerParam.SECRET);
	}

	@Override
	public void send(TrackerItemDto item, RPEJobStatus newStatus, Map<ListenerParam, Object> params) throws Exception {
		// The attachment is later added in the name of this recorded modifier of the item.
		UserDto modifier = item.getModifier();
		File zipFile = null;
		Map<String, File> newFiles = new HashMap<>();
		try {
			logger.info(String.format("Job status is finished, update %s report item status and download result.", item.getId()));
			// set status field to the Successful value
			TrackerChoiceOptionDto closed = RPEUtil.findStatus(RPEReportStatus.SUCCESSFUL, item.getTracker(), TrackerItemFieldHandler.getInstance());
			TrackerItemDto updatedItem = item.clone();
			updatedItem.setStatus(closed);
			this.trackerItemDao.update(updatedItem);
			DGaaSRemoteJob job = (DGaaSRemoteJob) params.get(ListenerParam.JOB);

			// get generated results
			List<RPEResult> rpeResults = job.getJobResults();
			// Keyed by the result's name, so two results with the same name leave only the later
			// one in the zip.
			Map<String, File> files = new HashMap<>();
			for (RPEResult resultFile : rpeResults) {
				String location = PropertyUtils.getPropertyRawValue(resultFile.getProperty("path"), "");
				String type = PropertyUtils.getPropertyRawValue(resultFile.getProperty("type"), "");
				String name = PropertyUtils.getPropertyRawValue(resultFile.getProperty("name"), "");

				ConnectionArguments conArgs = new ConnectionArguments();
				Credential credential = (Credential) params.get(ListenerParam.CREDENTIAL);
				String secret = (String) params.get(ListenerParam.SECRET);
				// With a non-empty secret, each download carries it twice: as a cookie
				// "secret=<value>" on the credential and as a "secret" request header.
				if (!CommonUtils.isNullOrEmpty(secret)) {
					// set secret cookie and header
					String secretCookie = String.format("%s=%s", DGAAS_SECRET, secret);
					credential.setCookies(secretCookie);
					conArgs.addHeader(DGAAS_SECRET, secret);
				}

				// download file to temporary folder
				try {
					// A failed download is logged and skipped, so the zip holds only the results
					// that could be fetched, and it may have no entries at all.
					String localCopy = new URLDataProvider().cacheResource(location, credential, conArgs);
					localCopy = rename(type, name, localCopy);
					files.put(name, new File(localCopy));
				} catch (Exception ex) {
					logger.error("Error occurred when tried to download generated documents from DGaaS web application.", ex);
				}
			}

			// create zip file
			zipFile = createZipFile(files);
			newFiles.put(ATTACHMENT_NAME, zipFile);
			// add attachment
			ArtifactDto attachment = new ArtifactDto();
			AddAttachmentSupport addAttachmentSupport = AddAttachmentSupport.getInstance();
			try {
				// Any failure here is logged, not rethrown, and the finally block below still
				// removes the zip.
				List<ArtifactPlusContent> attachments = addAttachmentSupport.prepareUploadsAsAttachments(attachment, newFiles, null);
				this.trackerItemManager.addAttachments(modifier, item.getId(), attachments, null, null);
			} catch (Exception ex) {
				logger.error("Error occurred when tried to add downloaded reports to the item.", ex);
			}
		} finally {
			if (zipFile != null && zipFile.exists()) {
				zipFile.delete();
			}
			if (MapUtils.isNotEmpty(newFiles)) {
				for (File file : newFiles.values()) {
					if (file != null && file.exists()) {
						file.delete();
					}
				}
			}
		}
	}

	/**
	 * Writes each source file into a fresh temp file as one entry named after the file, which is
	 * the name chosen by rename(). The inner finally closes every entry before the next
	 * putNextEntry.
	 */
	private File createZipFile(Map<String, File> files) throws IOException {
		File zipFile = File.createTempFile(ATTACHMENT_NAME_PREFIX, ATTACHMENT_NAME_SUFFIX);
		ZipOutputStream zos = null;
		try {
			FileOutputStream fos = new FileOutputStream(zipFile);
			zos = new ZipOutputStream(fos);
			for (File srcFile : files.values()) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(srcFile);
					zos.putNextEntry(new ZipEntry(srcFile.getName()));
					IOUtils.copy(fis, zos);
				} finally {
					if (zos != null) {
						zos.closeEntry();
					}
					if (fis != null) {
						IOUtils.closeQuietly(fis);
					}
				}
			}
		} finally {
			if (zos != null) {
				IOUtils.closeQuietly(zos);
			}
		}
		return zipFile;
	}

	/**
	 * Picks the local name of a result. Archive results get a .zip extension and log results a
	 * .log extension in place of the downloaded one, so /tmp/x123.tmp becomes /tmp/x123.zip. Other
	 * results take their reported name in the same folder unless that name escapes it. The file is
	 * renamed on disk only in these cases, and the returned path is the new name.
	 */
	private String rename(String type, String name, String localCopy) {
		String newFileName = localCopy;
		boolean rename = false;
		if ("archive".equals(type)) {
			newFileName = localCopy.substring(0, localCopy.lastIndexOf(".")) + ".zip";
			rename = true;
		} else if ("log".equals(type)) {
			newFileName = localCopy.substring(0, localCopy.lastIndexOf(".")) + ".log";
			rename = true;
		} else if (!CommonUtils.isNullOrEmpty(name)) {
			File localFile = new File(localCopy);
			if (isInsideFolder(localFile.getAbsoluteFile().getParentFile(), name)) {
				rename = true;
				newFileName = localFile.getParent() + File.separator + name;
			} else {
				logger.warn(String.format("Result file name '%s' points outside of the download folder, keeping original name.", name));
			}
		}
		if (rename) {
			File localFile = new File(localCopy);
			FileUtils.renameFile(localFile, new File(newFileName));
		}
		return newFileName;
	}

	/**
	 * Accepts only paths strictly below the folder after normalizing: with folder /tmp, "a.pdf"
	 * gives /tmp/a.pdf (true), "../etc/a" gives /etc/a (false) and "." gives /tmp itself (false).
	 */
	private static boolean isInsideFolder(File folder, String name) {
		if (folder == null) {
			return false;
		}
		Path base = folder.toPath().normalize();
		Path target = base.resolve(name).normalize();
		return target.startsWith(base) && !target.equals(base);
	}
}
