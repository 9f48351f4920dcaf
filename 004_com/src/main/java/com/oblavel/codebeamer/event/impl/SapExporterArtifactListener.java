package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.ArtifactListener;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AttributeDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.util.FileCopyUtils;

/**
 * <p>
 * A listener that exports documents and document metadata 
 * in SAP-specific format if certain conditions are met.
 * The conditions are:<ul>
 * <li>the final approval step is approved,</li>
 * <li>document has <i>SAPDocumentNumber</i> and <i>SAPDocumentVersion</i> metadata,</li>
 * <li>both metadata were saved after the last modification of the document
 *	(checked when the approval process starts).</li>
 * </ul>
 * <p>
 * <b>Necessary properties:</b><br>
 * <ul>
 * <li><i>sap-exportdir</i>:
 *	path to the directory the artifacts are stored in.
 * </ul>
 */
public class SapExporterArtifactListener extends Properties implements
		ArtifactListener {

	protected static final Logger log = Logger.getLogger(SapExporterArtifactListener.class);

	/**
	 * <i>SAPDocumentNumber</i> metadata key.
	 */
	public static final String 
		SAPDOCUMENTID_METADATA_KEY = "de.rheinmetall.sap.sapdokumentnummer";

	/**
	 * <i>SAPDocumentVersion</i> metadata key.
	 */
	public static final String 
		SAPDOCUMENTVERSION_METADATA_KEY = "de.rheinmetall.sap.sapdokumentversion";
	
	/** Category (Einstufung). */
	public static final String 
		CATEGORY_METADATA_KEY = "de.rheinmetall.sap.document.einstufung";
	
	/** Format (precisely Format/Ausdruck). */
	public static final String 
		FORMAT_METADATA_KEY = "de.rheinmetall.sap.document.format";
	
	/** Number of pages. */
	public static final String 
		NOOFPAGES_METADATA_KEY = "de.rheinmetall.sap.document.blattanzahl";

	/** Approver id (Prüfer). */
	public static final String 
		APPROVERID_METADATA_KEY = "de.rheinmetall.sap.document.pruferid";
	
	/** Approver signature timestamp (Prüfer). */
	public static final String 
		APPROVEDAT_METADATA_KEY = "de.rheinmetall.sap.document.gepruftam";


	/**
	 * Name of the export directory property.
	 */
	public static final String SAP_EXPORTDIR_PROPERTY = "sap-exportdir";

	/** Artifact Manager. */
	protected static final ArtifactManager artifactManager = ArtifactManager.getInstance();
	
	/**
	 * Does nothing.
	 */
	@Override
	public void artifactCreated(BaseEvent<ArtifactDto, Void, Boolean> event) throws VetoException {
		// do nothing
	}
	
	/**
	 * Does nothing.
	 */
	@Override
	public void artifactUpdated(BaseEvent<ArtifactDto, ArtifactDto, Boolean> event) throws VetoException {
		// do nothing
	}
	
	/**
	 * Does nothing.
	 */
	@Override
	public void artifactDeleted(BaseEvent<ArtifactDto, Void, Void> event) throws VetoException {
		// do nothing
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void artifactOpened(BaseEvent<ArtifactDto, Void, Void> event) throws VetoException {
		// do nothing
	}
	
	/**
	 * Validates the SAP specific metadata before the initial approval step,
	 * and exports the document once the final approval step is approved.
	 */
	@Override
	public void artifactApproved(BaseEvent<ArtifactApprovalHistoryEntryDto, Void, Void> event) throws VetoException {
		// The user is passed to the DAO for reading attributes, so attribute visibility follows
		// that user's permissions.
		UserDto user = event.getUser();
		ArtifactApprovalHistoryEntryDto artifactApprovalHistoryEntry = event.getSource();
		// Pre-events may veto the step with a VetoException. Post-events arrive after the step is
		// recorded and can only export.
		if (event.isPreEvent()) {
			// check the artifact
			if (artifactApprovalHistoryEntry.getStep().isInitialStep()) {
				log.debug("Validating SAP specific metadata");
				ArtifactDto artifact = artifactApprovalHistoryEntry.getArtifact();
				
				// The lookup is keyed by attribute name, so the two SAP keys must match the stored
				// attribute names exactly. A missing attribute gives null, which counts as
				// invalid.
				Map<String, ArtifactDto> attributeMap = NamedDto.createLookupMap( 
						artifactManager.getArtifactDao().getAttributes(user, artifact, false));
				AttributeDto sapDocumentNumberMetadata = (AttributeDto) attributeMap.get(SAPDOCUMENTID_METADATA_KEY);
				AttributeDto sapDocumentVersionMetadata = (AttributeDto) attributeMap.get(SAPDOCUMENTVERSION_METADATA_KEY);

				// Each attribute must be non-blank and saved no earlier than the artifact's last
				// modification. An attribute saved at exactly that instant still passes.
				boolean isSapDocumentNumberValid = isAttributeValidAndUpdatedAfter( sapDocumentNumberMetadata, artifact.getLastModifiedAt() );
				boolean isSapDocumentVersionValid = isAttributeValidAndUpdatedAfter( sapDocumentVersionMetadata, artifact.getLastModifiedAt() );
				
				// The message stays empty when both checks pass, and only a non-empty message
				// triggers the veto below.
				String validationMessage = "";
				// The branches are exclusive, so at most one sentence is added, and it names both
				// properties when both fail.
				if (!isSapDocumentNumberValid && !isSapDocumentVersionValid) {
					validationMessage += "Before checking this version in, the <b>SAP Document Number" +
							" and SAP Document Version properties must be updated</b> " +
							"to reflect the changes for SAP. ";
				} else if (!isSapDocumentNumberValid) {
					validationMessage += "Before checking this version in, the <b>SAP Document Number " +
							"property must be updated</b> to reflect the changes for SAP. ";
				} else if (!isSapDocumentVersionValid) {
					validationMessage += "Before checking this version in, the <b>SAP Document Version " +
							"property must be updated</b> to reflect the changes for SAP. ";
				}
				
				if (StringUtils.isNotBlank(validationMessage)) {
					String editPropertiesUrl;
					// Wiki pages other than wiki notes use the wiki properties editor. Every other
					// artifact kind, wiki notes included, uses the document edit page.
					if(artifact.isWikiPage() && !artifact.isWikiNotes()) {
						editPropertiesUrl = "/wiki/editProperties.spr?doc_id=" + artifact.getId();
					} else {
						editPropertiesUrl = "/proj/doc/edit.do?doc_id=" + artifact.getId();
					}
					// The context path is prepended so the link still resolves when the
					// application is deployed under a non-root path.
					validationMessage += "<br>Click <a href=\"" + Config.getLocationURL().getContextPath() + editPropertiesUrl + "\">here</a> to edit the properties.";
					throw new VetoException(validationMessage);
				}
			}
		}
		else { // post event 
			// Export happens only when the final step ends approved. A rejected final step, or any
			// earlier step, exports nothing.
			if (artifactApprovalHistoryEntry.getStep().isFinalStep() && artifactApprovalHistoryEntry.getApproved()) {
				log.info("Exporting " + artifactApprovalHistoryEntry.getArtifact());
				// Only the id is passed, and the artifact is loaded again inside, so the export
				// sees the persisted state rather than the copy held by the history entry.
				exportForSap(event.getUser(), artifactApprovalHistoryEntry.getArtifact().getId());
			}
		}
			
	}
	
	
	private void exportForSap(UserDto user, Integer artifactId) {
		// reload the artifact
		ArtifactDto artifact = artifactManager.findById(user, artifactId);
		// The artifact can be missing or unreadable for this user. In that case nothing is written
		// and nothing is thrown.
		if (artifact == null) {
			log.error("Unable to access #" + artifactId + " to when trying to export");
			return;
		}
		
		// compose the export directory/file name
		String exportDirPath = getProperty(SAP_EXPORTDIR_PROPERTY);
		// The property has no default here, and a missing "sap-exportdir" leaves this path null.
		// The directory is not created here, so it must already exist.
		File exportDir = new File(exportDirPath);
		// Both output files share the base name id_version, for example "42_3". They become
		// "42_3.bin" and "42_3.xml", and re-exporting the same version overwrites them.
		String fileName = artifact.getId() + "_" + artifact.getVersion(); 
		File exportFile = new File(exportDir, fileName + ".bin");

		try {
			// export the binary content
			BinaryStreamDto document = artifactManager.getContent(user, artifact, artifact.getVersion(), ArtifactManager.SILENTLY);
			// An artifact without content gets no .bin file, but the XML metadata is still written
			// below.
			if (document != null) {
				FileOutputStream output = new FileOutputStream(exportFile);
				try {
					IOUtils.copy(document.getInputStream(), output);
				} finally {
					IOUtils.closeQuietly(output);
					IOUtils.closeQuietly(document.getInputStream());
				}
			}
		} catch(Exception ex) {
			// A content failure is logged and swallowed, so the metadata export still runs and the
			// approval is unaffected.
			log.error("Failed to export binary content for " + artifact, ex);
		}

		// render the metadata
		XStream xstream = new XStream(new DomDriver());
		// These aliases set the XML root element names, "artifact" and "wikiPage". A consumer of
		// the .xml file depends on them.
		xstream.alias("artifact", ArtifactDto.class);
		xstream.alias("wikiPage", WikiPageDto.class);
		String xml = xstream.toXML(artifact);
		// write it into a file
		File metaDataFile = new File(exportDir, fileName + ".xml");
		try {
			FileCopyUtils.copy(xml, new FileWriter(metaDataFile));
		} catch(IOException ex) {
			// Metadata write errors are logged only. The caller never learns that the export was
			// incomplete.
			log.error("Failed to export metadata for " + artifact, ex);
		}
	}
	
	/**
	 * Validate the attribute is not empty and was updated after the <i>mustBeUpdatedAfter</i> date. 
	 * @param attribute the attribute to be tested for validity
	 * @param mustBeUpdatedAfter if not <code>null</code>, the attribute last modified must not be earlier than this parameter
	 * @return true iff the attribute not empty and valid
	 */
	private static boolean isAttributeValidAndUpdatedAfter(AttributeDto attribute, Date mustBeUpdatedAfter) {
		// A null or blank value is invalid whatever its timestamps are.
		if ((attribute == null) || (StringUtils.isBlank(attribute.getValue()))) {
			return false;
		}
		// With no reference date, any non-blank attribute counts as valid.
		if (mustBeUpdatedAfter != null) {
			Date modifiedAt = attribute.getLastModifiedAt();
			if (modifiedAt == null) {
				// An attribute that has never been modified falls back to its creation time. If
				// both times are null, the next line throws a NullPointerException.
				modifiedAt = attribute.getCreatedAt();
			}
			if (modifiedAt.before(mustBeUpdatedAfter)) {
				return false;

			}
		}
		return true;
	}

}
