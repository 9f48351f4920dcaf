/*
 * Turns tagged p4 describe output into ScmChangeSet objects: each change arrives as a row plus
 * sub-rows, from which the per-file keys registered in the constructor are read, and each change
 * is filled in and added to the result list. Change sets come from the optional factory, or are
 * created new when no factory is set; if the factory returns null, that change is skipped with a
 * warning. setStreams and setChangeSetFactory affect only rows consumed after they are called.
 */
package com.oblavel.codebeamer.scm.provider.perforce;

import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.provider.utils.UserNameNormalizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DescribeOutputConsumer extends P4ZTagOutputConsumer {

	// Results
	private List<ScmChangeSet> changeSets = new ArrayList<>();
	private UserNameNormalizer userNameNormalizer;

	private Map<String, Map<String, String>> streams;// for fast detection, whether a path belongs to a stream

	private PerforceScmRepository repository;

	public DescribeOutputConsumer(PerforceScmRepository repository, UserNameNormalizer userNameNormalizer) {
		this.repository = repository;
		this.userNameNormalizer = userNameNormalizer;

		// Of these keys, depotFile, action and rev are read from each sub-row below.
		setIndexedProps("depotFile", "action", "type", "rev", "fileSize", "digest");
	}

	public interface IChangeSetFactory {
		ScmChangeSet createChangeSet(String changeId);
	}

	private IChangeSetFactory changeSetFactory = null;

	public DescribeOutputConsumer setChangeSetFactory(IChangeSetFactory changeSetFactory) {
		this.changeSetFactory = changeSetFactory;
		return this;
	}

	public void setStreams(Map<String, Map<String, String>> streams) {
		this.streams = streams;
	}

	private ScmChangeSet createChangeSet(String changeId) {
		ScmChangeSet cs;
		if (changeSetFactory != null) {
			cs = changeSetFactory.createChangeSet(changeId);
		} else {
			cs = new ScmChangeSet();
		}
		return cs;
	}

	@Override
	protected void consumeRowWithIndexedProperties(Map<String, String> row, List<Map<String, String>> subRows) {
		String changeId = row.get("change");
		ScmChangeSet cs = createChangeSet(changeId);
		if (cs == null) {
			getLogger().warn("ChangeSet is not found:" + row);
		} else {
			PerforceExeScmProvider.fillChangeSet(repository, cs, row, userNameNormalizer, streams);
			for (Map<String, String> subRow : subRows) {
				String depotFile = subRow.get("depotFile");

				// The depot file is resolved against the repository path, and its full path is
				// then reduced to a path relative to the depot and stream, using the streams map
				// when it is set.
				PerforceExeScmProvider.DepoFile df = PerforceExeScmProvider.getDepoFileFromFullPath(depotFile, repository.getProviderRepository().getPath());

				String relativePath = PerforceExeScmProvider.removeDepotAndStreamFromPath(repository, df.getFullPath(), streams);

				String rev = subRow.get("rev");
				String oldRev = AbstractPerforceScmProvider.computeOldRevisionFromNew(rev);

				// Chooses the action used when p4's own action is missing or unmapped: no revision
				// gives D, revision "1" (no parent) gives A, and revision "3" with parent "2"
				// gives M.
				String defaultAction = null;
				if (rev == null) {
					// There is no revision set => most probably a file was deleted
					defaultAction = "D";
				} else if (oldRev == null) {
					// No old revision + some revision => addition
					defaultAction = "A";
				} else {
					defaultAction = "M";
				}

				String action = AbstractPerforceScmProvider.perforceActionToScmAction(subRow.get("action"), defaultAction);

				// Both revisions are stored as "change|rev", e.g. "12|3" and "12|2"; a null old
				// revision leaves just the change id. A row without a change id makes these calls
				// throw IllegalArgumentException.
				ScmChangeFile change = new ScmChangeFile().setPath(relativePath)
						.setAction(action)
						.setNewRevision(ChangeSetAndFileRevision.createRevisionString(changeId, rev))
						.setOldRevision(ChangeSetAndFileRevision.createRevisionString(changeId, oldRev));

				cs.getChangedFiles().add(change);
				if (getLogger().isDebugEnabled()) {
					getLogger().debug("Change-file found " + change + " in " + subRow);
				}
			}

			changeSets.add(cs);
		}
	}

	public List<ScmChangeSet> getChangeSets() {
		return changeSets;
	}

}
