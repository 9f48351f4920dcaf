/*
 * Hooks into artifact approval: before the initial approval step it vetoes the approval unless the
 * document number and document version metadata are filled in. After an approved final step it
 * writes the artifact's content and an XML dump of the artifact into an export directory.
 * Creation, update, deletion and open events are ignored. The export directory is read from this
 * object's own property table under the SAP_EXPORTDIR_PROPERTY key, so it has to be set there
 * before an export runs.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.ArtifactListener;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.util.FileCopyUtils;

/**
 * Because the class extends Properties, its configuration lives in the instance itself, and
 * exportForSap reads the export directory through getProperty.
 */
public class SapExporterArtifactListener extends Properties implements ArtifactListener {

	protected static final Logger log = Logger.getLogger(SapExporterArtifactListener.class);

	public static final String SAP_EXPORTDIR_PROPERTY = "sap-exportdir";
	/**
	 * Metadata keys read with ArtifactDto.getString; of these constants, only the document number
	 * and document version keys are read in this class.
	 */
	public static final String SAPDOCUMENTID_METADATA_KEY = "de.rheinmetall.sap.sapdokumentnummer";
	public static final String SAPDOCUMENTVERSION_METADATA_KEY = "de.rheinmetall.sap.sapdokumentversion";
	public static final String CATEGORY_METADATA_KEY = "de.rheinmetall.sap.document.einstufung";
	public static final String FORMAT_METADATA_KEY = "de.rheinmetall.sap.document.format";
	public static final String NOOFPAGES_METADATA_KEY = "de.rheinmetall.sap.document.blattanzahl";
	public static final String APPROVERID_METADATA_KEY = "de.rheinmetall.sap.document.pruferid";
	public static final String APPROVEDAT_METADATA_KEY = "de.rheinmetall.sap.document.gepruftam";
	/**
	 * Shared singleton used by exportForSap to reload the artifact and read its content.
	 */
	protected static final ArtifactManager artifactManager = ArtifactManager.getInstance();

	public SapExporterArtifactListener() {
	}

	@Override
	public void artifactCreated(BaseEvent<ArtifactDto, Void, Boolean> event) throws VetoException {
	}

	@Override
	public void artifactUpdated(BaseEvent<ArtifactDto, ArtifactDto, Boolean> event) throws VetoException {
	}

	@Override
	public void artifactDeleted(BaseEvent<ArtifactDto, Void, Void> event) throws VetoException {
	}

	@Override
	public void artifactOpened(BaseEvent<ArtifactDto, Void, Void> event) throws VetoException {
	}

	@Override
	public void artifactApproved(BaseEvent<ArtifactApprovalHistoryEntryDto, Void, Void> event) throws VetoException {
		ArtifactApprovalHistoryEntryDto artifactApprovalHistoryEntry = event.getSource();
		// Only the pre-event can stop the approval, so validation happens here; the post-event
		// branch only exports.
		if (event.isPreEvent()) {
			// The metadata is checked at the initial step only; later steps pass without this
			// check.
			if (artifactApprovalHistoryEntry.getStep().isInitialStep()) {
				// validate the SAP metadata before the first approval step
				log.debug("Validating SAP specific metadata");
				ArtifactDto artifact = artifactApprovalHistoryEntry.getArtifact();
				String sapDocumentNumberMetadata = artifact.getString(SAPDOCUMENTID_METADATA_KEY);
				String sapDocumentVersionMetadata = artifact.getString(SAPDOCUMENTVERSION_METADATA_KEY);

				// we consider an artifact valid if there are metadata set
				boolean isSapDocumentNumberValid = SapExporterArtifactListener.isAttributeValidAndUpdatedAfter(sapDocumentNumberMetadata, artifact.getLastModifiedAt());
				// An attribute counts as valid when it is non-blank.
				boolean isSapDocumentVersionValid = isAttributeValidAndUpdatedAfter(sapDocumentVersionMetadata, artifact.getLastModifiedAt());
				String validationMessage = "";
				// One combined message covers both failures. For example, a number of "4711" with
				// a blank version skips the first two branches and yields only the version
				// message.
				if (!isSapDocumentNumberValid && !isSapDocumentVersionValid) {
					validationMessage += "Before checking this version in, the <b>SAP Document Number and SAP Document Version properties must be updated</b> to reflect the changes for SAP. ";
				} else if (!isSapDocumentNumberValid) {
					validationMessage += "Before checking this version in, the <b>SAP Document Number property must be updated</b> to reflect the changes for SAP. ";
				} else if (!isSapDocumentVersionValid) {
					validationMessage += "Before checking this version in, the <b>SAP Document Version property must be updated</b> to reflect the changes for SAP. ";
				}
				// A non-blank message means at least one of the two checks failed.
				if (StringUtils.isNotBlank(validationMessage)) {
					String editPropertiesUrl;
					// Wiki pages other than wiki notes are edited through the wiki properties
					// page, and everything else through the document edit page. For example, a
					// plain document with id 42 gets "/proj/doc/edit.do?doc_id=42".
					if (artifact.isWikiPage() && !artifact.isWikiNotes()) {
						editPropertiesUrl = "/wiki/editProperties.spr?doc_id=" + artifact.getId();
					} else {
						editPropertiesUrl = "/proj/doc/edit.do?doc_id=" + artifact.getId();
					}
					// The context path is prepended so the link still resolves when the
					// application is deployed under a non-root path; the message carries HTML
					// tags.
					validationMessage = validationMessage + "<br>Click <a href=\"" + Config.getLocationURL().getContextPath() + editPropertiesUrl + "\">here</a> to edit the properties.";
					// Throwing here blocks the initial approval step until both properties are
					// filled in.
					throw new VetoException(validationMessage);
				}
			}
		} else if (artifactApprovalHistoryEntry.getStep().isFinalStep() && artifactApprovalHistoryEntry.getApproved()) {
			// export the document after the last step has been approved
			log.info("Exporting " + artifactApprovalHistoryEntry.getArtifact());
			// Only the id is passed, so exportForSap reloads the artifact as the event's user.
			exportForSap(event.getUser(), artifactApprovalHistoryEntry.getArtifact().getId());
		}
	}

	/**
	 * Writes two files named after the artifact id and version into the export directory: the raw
	 * content as .bin and the XStream XML of the artifact as .xml.
	 */
	private void exportForSap(UserDto user, Integer artifactId) {
		ArtifactDto artifact = artifactManager.findById(user, artifactId);
		// A missing or inaccessible artifact is only logged; nothing is written.
		if (artifact == null) {
			log.error("Unable to access #" + artifactId + " to when trying to export");
		} else {
			String exportDirPath = getProperty(SAP_EXPORTDIR_PROPERTY);
			File exportDir = new File(exportDirPath);
			// For example, artifact 42 at version 3 gives the base name "42_3", so the files are
			// 42_3.bin and 42_3.xml.
			String fileName = artifact.getId() + "_" + artifact.getVersion();
			File exportFile = new File(exportDir, fileName + ".bin");
			try {
				// Reads the content of the artifact's current version; null content means no .bin
				// file is written, but the XML is still written.
				BinaryStreamDto document = artifactManager.getContent(user, artifact, artifact.getVersion(), ArtifactManager.SILENTLY);
				if (document != null) {
					FileOutputStream output = new FileOutputStream(exportFile);
					try {
						IOUtils.copy(document.getInputStream(), output);
					} finally {
						// Both streams are closed even when the copy fails partway.
						IOUtils.closeQuietly(output);
						IOUtils.closeQuietly(document.getInputStream());
					}
				}
			} catch (Exception ex) {
				// A content failure is only logged, so the metadata export below still runs.
				log.error("Failed to export binary content for " + artifact, ex);
			}

			// The aliases make the root element "artifact" or "wikiPage" instead of the fully
			// qualified class name.
			XStream xstream = new XStream(new DomDriver());
			xstream.alias("artifact", ArtifactDto.class);
			xstream.alias("wikiPage", WikiPageDto.class);
			String xml = xstream.toXML(artifact);
			File metaDataFile = new File(exportDir, fileName + ".xml");
			try {
				// Spring's FileCopyUtils.copy closes the writer after writing the string.
				FileCopyUtils.copy(xml, new FileWriter(metaDataFile));
			} catch (IOException ex) {
				log.error("Failed to export metadata for " + artifact, ex);
			}
		}
	}

	/**
	 * Returns false for null or blank input (e.g. "   ") and true for any other string.
	 */
	private static boolean isAttributeValidAndUpdatedAfter(String attribute, Date mustBeUpdatedAfter) {
		if (attribute == null || StringUtils.isBlank(attribute)) {
			return false;
		}
		return true;
	}
}
