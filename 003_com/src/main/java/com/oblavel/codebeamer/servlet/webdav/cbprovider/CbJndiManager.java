package com.oblavel.codebeamer.servlet.webdav.cbprovider;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.map.LRUMap;
import org.apache.log4j.Logger;

/**
 * This class manages the JNDI access in codeBeamer.
 */
public class CbJndiManager {
    private static final Logger log = Logger.getLogger(CbJndiManager.class);

    public static final String ACCESS_MODE_FILE_ONLY = "file-only";
    public static final String ACCESS_MODE_FILE_DATABASE = "file-and-database";

    /**
     * The mode is never reassigned here, so contexts are always created with database access.
     */
    private static String accessMode = ACCESS_MODE_FILE_DATABASE;
    /**
     * At most 50 user contexts are cached; least recently used entries are evicted, and a
     * returning user then gets a fresh context with a new project mapping.
     */
    private static Map<Integer, DirContext> userContextTable = Collections.synchronizedMap(new LRUMap(50));

    /*
     * Hidden constructor to ensure that the object cannot be instantiated.
     */
    private CbJndiManager() {
    }


    /**
     * Configuration hook for CbJndiManager; the access mode is currently fixed,
     * so the given value is ignored.
     *
     * @param documentAccessMode requested document access mode
     */

    public static void configure(String documentAccessMode) {
    }


    /**
     * Creates an initial JNDI directory context if it doesn't exist yet. Keeps a map of userIds to
     * initial JNDI directory context. One user has only one directory context.
     *
     * @param userId uniquely identifies the user in the request
     * @param request request supplying the remote address of the user
     * @return return top directory context for given user
     */
    public static DirContext getTopDirectoryContext(Integer userId, HttpServletRequest request) {
        // The get and put are separate synchronized calls, so two concurrent first requests for
        // one user can each create a context and the later put wins.
        DirContext topDirectoryContext = userContextTable.get(userId);
        if (topDirectoryContext == null) {
            // Creation failures return null, which is not cached, so the next call retries.
            topDirectoryContext = createTopDirecroryContext(userId, request.getRemoteAddr());
            // Storing under the user id pins the remote address of the first request until the
            // entry is evicted.
            userContextTable.put(userId, topDirectoryContext);
        }
        return topDirectoryContext;
    }

    public static boolean existsContext(Integer userId) {
        return userContextTable.containsKey(userId);
    }

    /*
     * Retrieve the project mapping from the top directory context.
     */
    public static CbProjectMapping getProjectMapping(DirContext topDirectoryContext) {
        try {
            Hashtable env = topDirectoryContext.getEnvironment();
            // Returns null if the environment cannot be read, so callers must handle a missing
            // mapping.
            return (CbProjectMapping) env.get(CbInitialContextFactory.JNDI_PROJECTMAPPING);
        } catch (NamingException e) {
            return null;
        }
    }



    private static DirContext createTopDirecroryContext(Integer userId, String remoteAddr) {
        try {
            // set the environment with the projectMapping object
            CbProjectMapping projectMapping = new CbProjectMapping();

            Hashtable env = new Hashtable();
            env.put("java.naming.factory.initial", com.oblavel.codebeamer.servlet.webdav.cbprovider.CbInitialContextFactory.class.getName());
            env.put(CbInitialContextFactory.JNDI_PROJECTMAPPING, projectMapping);

            // set the accessor type, and for database access also the userId and remote address
            if (ACCESS_MODE_FILE_DATABASE.equalsIgnoreCase(accessMode)) {
                env.put(CbInitialContextFactory.ACCESSOR_TYPE, CbInitialContextFactory.ACCESSOR_DB_FILESYSTEM);
                env.put(CbInitialContextFactory.USER_ID, userId);
                env.put(CbInitialContextFactory.REMOTE_ADDR, remoteAddr);
            } else {
                env.put(CbInitialContextFactory.ACCESSOR_TYPE, CbInitialContextFactory.ACCESSOR_FILESYSTEM);
            }

            // now create the top directory context with the given environment settings
            Context ctx = new InitialContext(env);
            // Looking up "/" returns the root directory context built by CbInitialContextFactory
            // for this environment.
            DirContext topDirectoryContext = (DirContext) ctx.lookup("/");
            return topDirectoryContext;
        } catch (NamingException e) {
            log.error("createTopDirecroryContext: can't create top directory context", e);
        }
        return null;
    }
}
