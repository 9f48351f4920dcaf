/*
 * Chooses which mapped statement id to run. The constructor records every statement name ending in
 * "-old", and getTranslatedQueryId swaps in that twin when the importer reports an old Bugzilla
 * version.
 */
package com.oblavel.codebeamer.importer.bugzilla.dao;

import com.oblavel.codebeamer.importer.bugzilla.Importer;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class QueryIdProvider {

	private static final String OLD_BUGZILLA_QUERY_SUFFIX = "-old";
	
	private static final Logger logger = Logger.getLogger(QueryIdProvider.class);
	
	protected final Set<String> oldStatementIdsSet = new HashSet<String>();
	
	private Importer importer;

	public QueryIdProvider(Importer importer) {
		this.importer = importer;
		
		// The names are read once here, so statements mapped after construction are never chosen.
		for (String crtStatementName : importer.getSqlSession().getConfiguration().getMappedStatementNames()) {
			if (crtStatementName.endsWith(OLD_BUGZILLA_QUERY_SUFFIX)) {
				oldStatementIdsSet.add(crtStatementName);
			}
		}
	}
	
	// For old Bugzilla versions, prefer the "-old" variant of a statement when one is mapped
	public String getTranslatedQueryId(String queryId) {
		if (importer.isOldBugzillaVersion()) {
			String oldQueryIdString = queryId + OLD_BUGZILLA_QUERY_SUFFIX;
			// Example: "findAllUsers" becomes "findAllUsers-old" only if that name was mapped.
			// Otherwise the id is returned unchanged.
			if (oldStatementIdsSet.contains(oldQueryIdString)) {
				logger.debug("Using query for old Bugzilla version.");
				
				return oldQueryIdString;
			}
		}
		
		return queryId;
	}
	
}
