/*
 * Maps a logical statement ID to the one to run: when the importer reports an old Bugzilla version
 * and the SQL map defines the ID with "-old" appended, that variant is returned, otherwise the ID
 * is unchanged. The available "-old" names are read once, in the constructor.
 */
package com.oblavel.codebeamer.importer.bugzilla.dao;

import com.ibatis.sqlmap.engine.impl.SqlMapClientImpl;
import com.oblavel.codebeamer.importer.bugzilla.Importer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Returns actual queryId.
 *
 * If some query IDs have an -old suffixed variant, this class will return the suffixed ID only when running on an old Bugzilla version.
 *
 * @see Importer#isOldBugzillaVersion()
 */
public class QueryIdProvider
{
    Logger logger= Logger.getLogger(getClass());

    private static final String OLD_BUGZILLA_QUERY_SUFFIX="-old";

    /**
     * Holds full statement names including the suffix.
     */
    protected Set oldStatementIdsSet;

    private Importer importer;

    public QueryIdProvider(Importer importer) {
        this.importer=importer;
        oldStatementIdsSet=new HashSet();
        // Only SqlMapClientImpl exposes its statement names; with any other client the set stays
        // empty and every ID is returned unchanged.
        if (importer.getSqlMapInstance() instanceof SqlMapClientImpl) {
            for (Iterator it=((SqlMapClientImpl)importer.getSqlMapInstance()).getDelegate().getMappedStatementNames();it.hasNext(); ) {
                String crtStatementName=(String)it.next();
                if (crtStatementName.endsWith(OLD_BUGZILLA_QUERY_SUFFIX)) {
                    oldStatementIdsSet.add(crtStatementName);
                }
            }
        } else {
            logger.error("Could not set up dynamic query ID override.");
        }
    }

    public String getTranslatedQueryId(String queryId) {
        if (importer.isOldBugzillaVersion()) {
            // For example "findAllUsers" becomes "findAllUsers-old", used only if that name was
            // registered.
            String oldQueryIdString=queryId+OLD_BUGZILLA_QUERY_SUFFIX;
            if (oldStatementIdsSet.contains(oldQueryIdString)) {
                logger.debug("Using query for old Bugzilla version.");
                return oldQueryIdString;
            }
        }

        return queryId;
    }


}
