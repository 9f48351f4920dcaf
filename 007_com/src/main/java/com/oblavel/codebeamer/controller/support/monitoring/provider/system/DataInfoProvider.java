/*
 * Builds a DataInfoDto snapshot from DAO queries: item, user and artifact totals, per-type
 * artifact counts sorted into the DTO's categories, and the number of roles. The project count is
 * never set here and stays 0.
 */
package com.oblavel.codebeamer.controller.support.monitoring.provider.system;

import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactTypeCountDto;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataInfoProvider {
	
	@Autowired
	private ArtifactDao artifactDao;
	
	@Autowired
	private TrackerItemDao trackerItemDao;
	
	@Autowired
	private UserDao userDao;

	@Autowired
	private RoleDao roleDao;
	
	public DataInfoDto getDataStatisticInformation() {
		DataInfoDto result = new DataInfoDto();
		result.setItemCount(trackerItemDao.getItemCount());
		result.setUserCount(userDao.getUserCount());
		result.setArtifactCount(artifactDao.getArtifactCount());
		// artifact type ids to count
		List<Integer> artifactTypes = Arrays.asList(
			13,
			15,
			18,
			1,
			6,
			11,
			8,
			31,
			30,
			32,
			29
		);
		// Only rows whose type id appears in the switch below change the result, so the id list
		// and the switch must be kept in step.
		List<ArtifactTypeCountDto> artifactTypeCounts = artifactDao.getArtifactCount(artifactTypes);
		for (ArtifactTypeCountDto artifactTypeCount : artifactTypeCounts) {
			// Ids that share a category use add methods, so counts of 4 for id 6 and 3 for id 8
			// give 7 wiki pages; single ids use setters, so a second row for the same id would
			// replace the first.
			switch (artifactTypeCount.getTypeId()) {
			case 1:
				result.setDocumentCount(artifactTypeCount.getCount());
				break;
			case 13:
			case 15:
				result.addCommentAttachmentCount(artifactTypeCount.getCount());
				break;
			case 18:
				result.setUserGroupCount(artifactTypeCount.getCount());
				break;
			case 6:
			case 11:
			case 8:
				result.addWikiPageCount(artifactTypeCount.getCount());
				break;
			case 31:
			case 30:
			case 32:
				result.addDashboardCount(artifactTypeCount.getCount());
				break;
			case 29:
				result.setReportCount(artifactTypeCount.getCount());
				break;
			default:
				break;
			}
		}
		result.setRoleCount(roleDao.findAll().size());
		return result;
	}
}
