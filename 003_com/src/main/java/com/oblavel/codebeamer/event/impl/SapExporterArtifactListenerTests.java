/*
 * Drives the listener's approval handling against prepopulated data. testCheckInStep uses the
 * pre-event path: it first removes both SAP metadata entries and expects a veto, then creates them
 * and shifts the artifact's content modification time a day either side of their creation time,
 * expecting a veto and then none. testReleaseStep uses the post-event path with an approved final
 * step and expects two fresh, non-empty files in a temporary export directory. createApproveEvent
 * builds the history entry and event that both tests pass to artifactApproved.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalStepDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.EntityMetadataDefinitionDto;
import com.oblavel.codebeamer.persistence.dto.EntityMetadataDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.docs.DocumentSccException;
import com.oblavel.codebeamer.test.AbstractPrepopulatedDataTests;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class SapExporterArtifactListenerTests extends AbstractPrepopulatedDataTests {

    public void testCheckInStep() throws VetoException, AccessRightsException, ArtifactNameConflictException, DocumentSccException, ChangeVetoedException {
        // Given
        SapExporterArtifactListener listener = new SapExporterArtifactListener();

        ArtifactDto artifact = findPopulatedArtifact();
        UserDto user = findPopulatedUser();
        // Type id 5 is the same entity type the listener passes when it looks up the SAP metadata,
        // so these entries are the ones it validates.
        Integer entityTypeId = new Integer(5);
        Integer entityId = artifact.getId();

        // The last argument marks this as a pre-event and the step is not final, so
        // artifactApproved runs only its metadata validation branch for this step.
        BaseEvent event = createApproveEvent(user, artifact, "Check In", new Integer(1), false, true);

        // When
        deleteEntityMetadataIfExists(user, entityTypeId, entityId, "de.rheinmetall.sap.sapdokumentnummer");
        // With both keys gone, isEntityMetadataValidAndUpdatedAfter returns false for each, so the
        // listener throws the combined veto message.
        deleteEntityMetadataIfExists(user, entityTypeId, entityId, "de.rheinmetall.sap.sapdokumentversion");

        // Then
        try {
            listener.artifactApproved(event);
            fail("'Check In' should have been vetoed because SAP metadata is not set");
        } catch (VetoException ex) {
            // ok
        }

        // When
        EntityMetadataDto entityMetadata = createEntityMetadata(user, entityTypeId, entityId, "de.rheinmetall.sap.sapdokumentnummer");
        createEntityMetadata(user, entityTypeId, entityId, "de.rheinmetall.sap.sapdokumentversion");

        // Content now counts as changed 86,400,000 ms (one day) after the metadata was created, so
        // the listener sees metadata older than the content and vetoes again.
        artifact.getAdditionalInfo().setContentLastModifiedAt(new Date(entityMetadata.getCreatedAt().getTime() + 24 * 60 * 60 * 1000L));
        artifactManager.update(user, artifact, null);

        // Then
        try {
            listener.artifactApproved(event);
            fail("'Check In' should have been vetoed because SAP metadata is too old");
        } catch (VetoException ex) {
            // ok
        }

        // When
        artifact.getAdditionalInfo().setContentLastModifiedAt(new Date(entityMetadata.getCreatedAt().getTime() - 24 * 60 * 60 * 1000L));
        // Moving the content time one day before the metadata's creation lets the date check pass,
        // so the final call must return without a VetoException.
        artifactManager.update(user, artifact, null);

        // Then
        listener.artifactApproved(event);
    }

    public void testReleaseStep() throws IOException, VetoException {
      // Given
      File exportDir = File.createTempFile("cbsap", "tmp");
      // createTempFile only yields a unique file name; deleting that file and making a directory
      // under the same path gives an empty export directory.
      exportDir.delete();
      exportDir.mkdir();
      try {
        SapExporterArtifactListener listener = new SapExporterArtifactListener();
        // The listener is itself a Properties object; without this entry getProperty returns null
        // and building the export File fails.
        listener.setProperty(SapExporterArtifactListener.SAP_EXPORTDIR_PROPERTY, exportDir.getAbsolutePath());

        ArtifactDto artifact = findPopulatedArtifact();
        UserDto user = findPopulatedUser();

        // Post-event, final step and an approved entry are the three conditions that make
        // artifactApproved call exportForSap.
        BaseEvent event = createApproveEvent(user, artifact, "Release", new Integer(3), true, false);

        // When
        listener.artifactApproved(event);
        // Export names are the artifact id, an underscore and the revision, so the id prefix
        // matches both the .bin and the .xml file.
        final String fileNamePrefix = artifact.getId().toString();

        // Then
        File[] files = exportDir.listFiles(new FilenameFilter() {
          public boolean accept(File dir, String name) {
            return name.startsWith(fileNamePrefix);
          }
        });

        final long now = System.currentTimeMillis();
        int exportFilesFound = 0;
        for (File file: files) {
          assertTrue(file.length() > 0);
          // Only files written in the last five minutes count, so the two files must come from
          // this run.
          if (now - file.lastModified() < 5 * 60 * 1000L) {
            exportFilesFound++;
          }
          file.delete();
        }
        assertEquals(2, exportFilesFound);
      } finally {
        FileUtils.deleteQuietly(exportDir);
      }
    }

    protected BaseEvent createApproveEvent(UserDto user, ArtifactDto artifact, String stepName, Integer stepOrdinal, boolean isFinalStep, boolean isPreEvent) {
        ArtifactApprovalStepDto step = TestObjectFactory.createArtifactApprovalStep();
        step.setName(stepName);
        step.setOrdinal(stepOrdinal);
        step.setFinalStep(isFinalStep);

        ArtifactApprovalHistoryEntryDto entry = TestObjectFactory.createArtifactApprovalHistoryEntry();
        entry.setStep(step);
        entry.setArtifact(artifact);
        // Approval must be TRUE, otherwise the post-event branch skips the export.
        entry.setApproved(Boolean.TRUE);
        entry.setComment("Go go go");
        entry.setApprovedAt(new Date());

        // The entry becomes the event source, which the listener casts to
        // ArtifactApprovalHistoryEntryDto.
        BaseEvent event = new BaseEvent<>(isPreEvent, -1, entry, user, "127.0.0.0");
        return event;
    }

    protected EntityMetadataDto createEntityMetadata(final UserDto user, final Integer entityTypeId, final Integer entityId,
            final String key) {
        EntityMetadataDefinitionDto definition = TestObjectFactory.createEntityMetadataDefinition();
        definition.setKey(key);

        EntityMetadataDto entityMetadata = TestObjectFactory.createEntityMetadata();
        entityMetadata.setEntityTypeId(entityTypeId);
        entityMetadata.setEntityId(entityId);
        entityMetadata.setDefinition(definition);
        entityMetadata.setCreatedBy(user);

        entityMetadataManager.create(user, entityMetadata);

        // The same object passed to create is returned, and testCheckInStep reads its creation
        // time to place the content date.
        return entityMetadata;
    }

    protected void deleteEntityMetadataIfExists(final UserDto user, final Integer entityTypeId, final Integer entityId,
            final String key) {
        EntityMetadataDto entityMetadata = entityMetadataManager.findByEntityAndKey(user, entityTypeId, entityId, key);

        if (entityMetadata != null) {
            // Deleting by id only when an entry is found lets each run start from the state with
            // no SAP metadata.
            entityMetadataManager.delete(user, entityMetadata.getId());
        }
    }

}
