/*
 * Builds the top directory context from a JNDI environment table and chooses its accessor from the
 * ACCESSOR_TYPE entry. An absent type or the file-system value gives a CbFileAccessor. The
 * database value gives a CbDbAccessor, which also needs a user id and a remote address from the
 * table. Any other value raises NamingException. In every case the project mapping is taken from
 * the table, and the same table is passed on to the context.
 */
package com.oblavel.codebeamer.servlet.webdav.cbprovider;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 *
 * InitialContext for codeBeamer system
 *
 */

public class CbInitialContextFactory implements InitialContextFactory {
    // Key parameter for context
    public static final String JNDI_PROJECTMAPPING = "cbwebdav.projectmapping";
    /**
     * ACCESSOR_FILESYSTEM and ACCESSOR_DB_FILESYSTEM are the values stored under the ACCESSOR_TYPE
     * key, not keys themselves.
     */
    public static final String ACCESSOR_TYPE = "cbwebdav.accessortype";
    public static final String ACCESSOR_FILESYSTEM = "cbwebdav.accessor_filesystem";
    public static final String ACCESSOR_DB_FILESYSTEM = "cbwebdav.accessor_db_filesystem";
    /**
     * These three keys are read only in database mode.
     */
    public static final String DATABASE_NAME = "cbwebdav.database_name";
    public static final String USER_ID = "cbwebdav.user_id";
    public static final String REMOTE_ADDR = "cbwebdav.remote_address";


    /* (non-Javadoc)
     * @see javax.naming.spi.InitialContextFactory#getInitialContext(java.util.Hashtable)
     */
    public Context getInitialContext(Hashtable env) throws NamingException {
        // The mapping is not checked for null here; a missing entry is passed to the accessor as
        // null.
        CbProjectMapping projectMapping = (CbProjectMapping) env.get(JNDI_PROJECTMAPPING);
        String accessorType = (String) env.get(ACCESSOR_TYPE);

        // access using the file system
        if (accessorType == null || ACCESSOR_FILESYSTEM.equals(accessorType)) {
            return new CbDirContext("", new CbFileAccessor(projectMapping), env);
        }

        // access using the file system and the database
        if (ACCESSOR_DB_FILESYSTEM.equals(accessorType)) {
            // The database name may be absent; only the user id and remote address are required.
            String   databaseName = (String) env.get(DATABASE_NAME);
            Integer  userId = (Integer) env.get(USER_ID);
            String   remoteAddr = (String) env.get(REMOTE_ADDR);

            if (userId == null) {
                throw new NamingException("no user id found");
            }
            if (remoteAddr == null) {
                throw new NamingException("no remote-addr found");
            }

            return new CbDirContext("", new CbDbAccessor(projectMapping, userId, remoteAddr, databaseName), env);
        }
        // Reached for any non-null type other than the two known values.
        throw new NamingException("wrong accessor type: <" + accessorType + ">");
    }
}
