/*
 * Runs every report of project 8 through the remote API, once as in-memory results and once as
 * downloads in each of five format codes. If the project has no reports, both loops are skipped
 * and the tests pass without checking anything.
 */
package com.oblavel.codebeamer.remoting.test;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.servlet.docs.ObjectNotExistsException;

/**
 * Remote API tests for reports
 */
public class ReportRemotingTests extends AbstractRemotingTests {
	public void testReporting() {
		Integer projectId = Integer.valueOf(8);
		ArtifactDto[] reports = api.findReportsByProject(token, projectId);
		
		for (int i=0; i<reports.length; ++i) {
			// The result is grouped: each inner array holds the tracker items of one group, and
			// every item must carry an id.
			TrackerItemDto[][] result = api.executeReport(token, reports[i].getId());
			
			assertNotNull(result);
			
			for (int group=0; group<result.length; ++group)
				for (int itemsInGroup=0; itemsInGroup<result[group].length; ++itemsInGroup)
					assertNotNull(result[group][itemsInGroup].getId());
		}
	}
	
	public void testReportDownloading() throws ObjectNotExistsException {
		Integer projectId = Integer.valueOf(8);
		ArtifactDto[] reports = api.findReportsByProject(token, projectId);
		
		// download formats to try
		int[] types = { 1, 2, 5, 4, 3 };
		
		for (int i=0; i<reports.length; ++i)
			for (int j=0; j<types.length; ++j) {
				byte[] file = api.executeAndDownloadReport(token, reports[i].getId(), types[j], true, true, null, null);
				
				assertNotNull(file);
				assertTrue(file.length > 0);
			}
	}
}
