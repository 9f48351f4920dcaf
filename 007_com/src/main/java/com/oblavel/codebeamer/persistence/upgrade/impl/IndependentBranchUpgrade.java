/*
 * Loads every artifact with one fixed type id and treats each artifact id as a tracker id. Each
 * tracker it finds is rewrapped as a BranchDto with its template id cleared and saved through
 * ArtifactManager as the tracker's creator. Each artifact gets its own transaction. Failures are
 * logged and skipped, so one bad record does not stop the rest, and it does not stop the processor
 * from marking the upgrade done. The save runs with a mock request built from the servlet context,
 * which carries the creator as principal and, when set, the creator's locale.
 */
package com.oblavel.codebeamer.persistence.upgrade.impl;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.utils.CBMockHttpServletRequest;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;

import java.util.List;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.transaction.TransactionStatus;

public class IndependentBranchUpgrade extends AbstractJavaDataUpgrade {

	private static final Logger logger = Logger.getLogger(IndependentBranchUpgrade.class);
	
	public IndependentBranchUpgrade(ApplicationContext applicationContext) {
		super(applicationContext);
	}
	
	@Override
	public void upgrade(final ServletContext servletContext) throws Exception {
		// Also guards direct calls. Under DataUpgradeProcessor this check has already returned
		// false, so it repeats the database lookup.
		if (isExecuted(servletContext)) {
			return;
		}

		final ArtifactDaoImpl artifactDao = ArtifactDaoImpl.getInstance();
		final TrackerDao trackerDao = TrackerDaoImpl.getInstance();
		final ArtifactManager artifactManager = ArtifactManager.getInstance();
		Criteria criteria = new Criteria();
		// Restricts the query to artifacts whose type_id equals 36; the ids found are then looked
		// up as trackers.
		criteria.add(new Criterion("OBJ.type_id = "+ Integer.valueOf(36).toString()));

		List<ArtifactDto> branchArtifacts = artifactDao.findByCriteria(criteria);

		for (final ArtifactDto branchArtifact : branchArtifacts) {
			try {
				// Each artifact is handled in its own transaction, and any exception is caught
				// below. Example: if the second of three trackers fails, the first and third are
				// still updated.
				artifactManager.doInTransaction(new TransactionCallback<Void>() {

					@Override
					public Void doInTransaction(TransactionStatus transaction) throws Exception {
						TrackerDto branchTracker = trackerDao.findById(branchArtifact.getId());

						if (branchTracker != null) {
							// Wrapping the tracker as a BranchDto and setting the template to null
							// is the whole change; the update call below saves it.
							branchTracker = new BranchDto(branchTracker);
							branchTracker.setTemplateId(null);

							final UserDto user = branchTracker.getCreatedBy();
							// The update is made as the tracker's creator, who is also the
							// principal of the request passed along.
							artifactManager.update(user, branchTracker, null, createMockHttpServletRequest(servletContext, user), false);
						} else {
							logger.warn("Not possible to upgrade branch: " + branchArtifact.getId());
						}
						return null;
					}
				});
			} catch (Exception e) {
				logger.warn("Not possible to upgrade branch: " + branchArtifact.getId());
				logger.warn(e.getMessage(), e);
			}
		}
	}

	private MockHttpServletRequest createMockHttpServletRequest(final ServletContext servletContext, final UserDto userDto) {
		// A locale is added only when the user has one; the user is always set as the principal.
		MockHttpServletRequest request = ControllerUtils.setupMockHttpServletRequest(new CBMockHttpServletRequest(servletContext));
		if (userDto.getLocale() != null) {
			request.addPreferredLocale(userDto.getLocale());
		}
		request.setUserPrincipal(userDto);

		return request;
	}

	@Override
	public String getStatementId() {
		return "9.1.0-Independent-Branch";
	}
}
