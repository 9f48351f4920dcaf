package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.ArtifactListener;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.EntityMetadataManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.EntityMetadataDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.servlet.docs.DocumentScc;
import com.oblavel.codebeamer.servlet.docs.DocumentSccException;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.FileCopyUtils;

/**
 * This class listens for artifact events and if a suitable event is encountered (final approval step is approved),
 * then it export the content of the artifact for SAP.
 * 
 * The data is exported in the following way:
 * a) <artifact id>_<revision>.bin contains the binary representation stored on the disc, 
 * b) <artifact id>_<revision>.xml contains the artifact metadata on xml format.
 * 
 * The export directory is read from the 'sap-exportdir' property.
 */
public class SapExporterArtifactListener extends Properties implements ArtifactListener {

    /**
     * The logger
     */
    protected static final org.apache.log4j.Logger log = org.apache.log4j.Logger
            .getLogger(SapExporterArtifactListener.class);

    /**
     * The directory where exported artifacts are to be saved
     */
    public static final String SAP_EXPORTDIR_PROPERTY = "sap-exportdir";

	public static final String SAPDOCUMENTID_METADATA_KEY = "de.rheinmetall.sap.sapdokumentnummer";

	public static final String SAPDOCUMENTVERSION_METADATA_KEY = "de.rheinmetall.sap.sapdokumentversion";
	
	public static final String CATEGORY_METADATA_KEY = "de.rheinmetall.sap.document.einstufung";

	public static final String FORMAT_METADATA_KEY = "de.rheinmetall.sap.document.format";

	public static final String NOOFPAGES_METADATA_KEY = "de.rheinmetall.sap.document.blattanzahl";

	public static final String APPROVERID_METADATA_KEY = "de.rheinmetall.sap.document.pruferid";

	public static final String APPROVEDAT_METADATA_KEY = "de.rheinmetall.sap.document.gepruftam";

    /**
     * ArtifactManager to look up and export artifacts
     */
    protected static final ArtifactManager artifactManager = ArtifactManager.getInstance();

    /**
     * EntityMetadataManager tp retrieve SAP document specific informations
     */
    protected static final EntityMetadataManager entityMetadataManager = EntityMetadataManager.getInstance();

    public void identifiableCreated(final BaseEvent evt) throws VetoException {
    }

    public void identifiableUpdated(final BaseEvent evt) throws VetoException {
    }

    public void identifiableDeleted(final BaseEvent evt) throws VetoException {
    }

    public void artifactOpened(final BaseEvent evt) throws VetoException {

    }
    
    /**
     * Pre-events on an initial step can veto the approval when the SAP number or version is
     * missing or older than the content; post-events on an approved final step trigger the export.
     */
    public void artifactApproved(final BaseEvent event) throws VetoException {
      final UserDto user = event.getUser();
      final ArtifactApprovalHistoryEntryDto artifactApprovalHistoryEntry = (ArtifactApprovalHistoryEntryDto) event.getSource();

      if (event.isPreEvent()) {
        if (artifactApprovalHistoryEntry.getStep().isInitialStep()) {
            log.debug("Validating SAP specific metadata");
            
            final ArtifactDto artifact = artifactApprovalHistoryEntry.getArtifact();
            
            // check they are defined
            EntityMetadataDto sapDocumentNumberMetadata = entityMetadataManager.findByEntityAndKey(user,
                    new Integer(5), artifact.getId(), SapExporterArtifactListener.SAPDOCUMENTID_METADATA_KEY);

            EntityMetadataDto sapDocumentVersionMetadata = entityMetadataManager.findByEntityAndKey(user,
                    new Integer(5), artifact.getId(), SapExporterArtifactListener.SAPDOCUMENTVERSION_METADATA_KEY);

            // check they are modified not longer ago than document's version
            boolean isSapDocumentNumberValid = isEntityMetadataValidAndUpdatedAfter(sapDocumentNumberMetadata, artifact.getAdditionalInfo()
                    .getContentLastModifiedAt());
            boolean isSapDocumentVersionValid = isEntityMetadataValidAndUpdatedAfter(sapDocumentVersionMetadata,
                    artifact.getAdditionalInfo().getContentLastModifiedAt());
            
            String validationMessage = "";
            
            // Only one message is built: the combined one when both fail, otherwise the one for
            // the failing property.
            if (!isSapDocumentNumberValid && !isSapDocumentVersionValid) {
                validationMessage += "Before checking this version in, the <b>SAP Document Number and SAP Document Version properties must be updated</b> to reflect the changes for SAP. ";
            } else if (!isSapDocumentNumberValid) {
                validationMessage += "Before checking this version in, the <b>SAP Document Number property must be updated</b> to reflect the changes for SAP. ";
            } else if (!isSapDocumentVersionValid) {
                validationMessage += "Before checking this version in, the <b>SAP Document Version property must be updated</b> to reflect the changes for SAP. ";
            }
            
            // A non-blank message means at least one check failed, so the veto carries the text
            // plus a link to the properties page.
            if (StringUtils.isNotBlank(validationMessage)) {
                // Wiki pages that are not wiki notes are edited through the wiki properties page;
                // every other artifact uses the document edit page.
                String editPropertiesUrl = artifact.isWikiPage() && !artifact.isWikiNotes() ? 
                        "/wiki/editProperties.spr?doc_id=" + artifact.getId() :
                        "/proj/doc/edit.do?doc_id=" + artifact.getId();
                    
                validationMessage += "<br>Click <a href=\"" + Config.getLocationURL().getContextPath() + editPropertiesUrl 
                                 + "\">here</a> to edit the properties.";
                throw new VetoException(validationMessage);
            }
        }
      } else {
        // if final step is approved, try to export
        if (artifactApprovalHistoryEntry.getStep().isFinalStep() && artifactApprovalHistoryEntry.getApproved()) {

          log.info("Exporting " + artifactApprovalHistoryEntry.getArtifact());
          // The export looks the artifact up again by id instead of using the instance carried in
          // the event.
          exportForSap(event.getUser(), artifactApprovalHistoryEntry.getArtifact().getId());
        }
      }
    }

    /**
     * Takes the user and the id of the artifact, which has just passed the final approval step,
     * and exports the binary and meta data into the export directory
     */
    private void exportForSap(final UserDto user, final Integer artifactId) {
    // get artifact
    final ArtifactDto artifact = artifactManager.findById(user, artifactId);
    // A missing artifact only logs and skips the export; it cannot veto, because this runs after
    // the approval.
    if (artifact == null) {
      // too bad
      log.error("Unable to access #" + artifactId + " to when trying to export");
      return;
    }

    // resolve the export directory
    final String exportDirPath = getProperty(SAP_EXPORTDIR_PROPERTY);
    File exportDir = new File(exportDirPath);
    // Example: artifact 1234 at revision 7 gives the files 1234_7.bin and 1234_7.xml, so each
    // revision has its own pair and re-exporting a revision overwrites it.
    final String fileName = artifact.getId() + "_" + artifact.getAdditionalInfo().getRevision();

    // export biary
    
    File documentFile = new File(exportDir, fileName + ".bin");
    // A failed binary checkout is only logged, so the XML may still be written without its .bin
    // file.
    try {
        DocumentScc.getInstance("db").checkout(
                user,
                artifact,
                documentFile);
    } catch (DocumentSccException ex) {
      log.error("Failed to export binary content for " + artifact, ex);
    }

    // render xml
    XStream xstream = new XStream(new DomDriver());
    // The aliases shorten the XML root element names from the fully qualified class names.
    xstream.alias("artifact", ArtifactDto.class);
    xstream.alias("wikiPage", WikiPageDto.class);
    String xml = xstream.toXML(artifact);

    File metaDataFile = new File(exportDir, fileName + ".xml");
    try {
      // FileCopyUtils.copy closes the writer after copying; FileWriter uses the platform default
      // encoding.
      FileCopyUtils.copy(xml, new FileWriter(metaDataFile));
    } catch (IOException ex) {
      log.error("Failed to export metadata for " + artifact, ex);
    }

  }

    /**
     * Helper function to check that the given metadata (entityMetadata) exists,
     * has a value,
     * is updated after [mustBeUpdatedAfter]
     */
    private static boolean isEntityMetadataValidAndUpdatedAfter(EntityMetadataDto entityMetadata, Date mustBeUpdatedAfter) {
        // Missing metadata and blank values, including whitespace only, both count as invalid.
        if (entityMetadata == null || StringUtils.isBlank(entityMetadata.getValue()))
            return false;

        // With no content modification date, any non-blank value is accepted.
        if (mustBeUpdatedAfter != null) {
            Date entityMetadataUpdatedAt = entityMetadata.getModifiedAt();
            if (entityMetadataUpdatedAt == null) {
                // Metadata never modified falls back to its creation time.
                entityMetadataUpdatedAt = entityMetadata.getCreatedAt();
            }
    
            // An update at exactly the same instant as the content change still counts as valid,
            // because before() is strict.
            if (entityMetadataUpdatedAt.before(mustBeUpdatedAfter)) {
              return false;
            }
        }
        
        return true;
      }

}
