/*
 * Checks three things about DbServerInfo: when a host counts as the local machine, that the
 * database name is trimmed, and how host, port and database name are parsed from MySQL, Oracle and
 * Derby JDBC URLs. The local-host checks ask InetAddress for this machine's name and address, so
 * their outcome depends on the network setup of the machine running them.
 */
package com.oblavel.codebeamer.persistence.rdbms.test;

import com.oblavel.codebeamer.persistence.rdbms.DbServerInfo;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.net.InetAddress;

import junit.framework.TestCase;

public class DbServerInfoTests extends TestCase {
   
    public void testIsLocalDatabase() throws Exception {
        
        DbServerInfo info = new DbServerInfo();
        
        // default value
        assertTrue(info.isLocalDatabase());
        
        // A blank host counts as local, the same as no host at all.
        info.setHost("   ");
        assertTrue(info.isLocalDatabase());

        info.setHost("localhost");
        assertTrue(info.isLocalDatabase());

        info.setHost("127.0.");
        assertTrue(info.isLocalDatabase());

        info.setHost("128.1.2.3");
        assertFalse(info.isLocalDatabase());
        
        info.setHost(InetAddress.getLocalHost().getHostName());
        assertTrue(info.isLocalDatabase());
        
        info.setHost(InetAddress.getLocalHost().getHostAddress());
        assertTrue(info.isLocalDatabase());
        
        // Putting a prefix before the real host name makes it non-local, so a name that merely
        // contains the machine name does not match.
        info.setHost("unknown-"+InetAddress.getLocalHost().getHostName());
        assertFalse(info.isLocalDatabase());
    }
    
    public void testDatabaseName() throws Exception {
        // get
        DbServerInfo info = new DbServerInfo();
        String databaseName = TestObjectFactory.getRandomString();
        // Surrounding spaces are stripped, and the getter returns the random name without them.
        info.setDatabaseName(" " + databaseName + " ");
        assertEquals(databaseName, info.getDatabaseName());
    }
    
    public void testMySql() {
        // sunny.day
        String host = "my" + TestObjectFactory.getRandomString();
        int port = Math.abs(TestObjectFactory.nextRandomInt());
        String dbName = TestObjectFactory.getRandomString();
        // The query string after "?" must not leak into the database name. The &amp; entities
        // appear here exactly as they are written in the URL.
        String connectionUrl = "jdbc:mysql://"+host+":"+port+"/"+dbName+"?autoReconnect=true&amp;zeroDateTimeBehavior=convertToNull&amp;emulateLocators=true";
        // The second constructor argument is the port used when the URL names none. It is 0 here
        // because these URLs all carry a port.
        DbServerInfo info = new DbServerInfo(connectionUrl, 0, null);
        assertEquals(host, info.getHost());
        assertEquals(dbName, info.getDatabaseName());
        assertEquals(port, info.getPort());

        // real example
        info = new DbServerInfo("jdbc:mysql://localhost:3307/codebeamer?autoReconnect=true&amp;zeroDateTimeBehavior=convertToNull&amp;emulateLocators=true", 0, null);
        assertEquals("localhost", info.getHost());
        assertEquals("codebeamer", info.getDatabaseName());
        assertEquals(3307, info.getPort());
        

        // no port
        int defaultPort = 3306;
        // With no port in the URL, getPort returns the default passed to the constructor, here
        // 3306.
        info = new DbServerInfo("jdbc:mysql://localhost/codebeamer?autoReconnect=true&amp;zeroDateTimeBehavior=convertToNull&amp;emulateLocators=true", defaultPort, null);
        assertEquals("localhost", info.getHost());
        assertEquals("codebeamer", info.getDatabaseName());
        assertEquals(defaultPort, info.getPort());
        
    }

    public void testOracle() {
        // sunny.day
        String host = "127.0.0.1";
        int port = Math.abs(TestObjectFactory.nextRandomInt());
        String dbName = TestObjectFactory.getRandomString();
        // Oracle thin URLs put the host after "@//" and the service name after the port.
        String connectionUrl = "jdbc:oracle:thin:@//"+host+":"+port+"/"+dbName;
        DbServerInfo info = new DbServerInfo(connectionUrl, 0, null);
        assertEquals(host, info.getHost());
        assertEquals(dbName, info.getDatabaseName());
        assertEquals(port, info.getPort());

        // real example
        info = new DbServerInfo("jdbc:oracle:thin:@//127.0.0.1:1521/ORCL", 0, null);
        assertEquals("127.0.0.1", info.getHost());
        assertEquals("ORCL", info.getDatabaseName());
        assertEquals(1521, info.getPort());
    }

    public void testDerby() {
        // sunny.day
        String host = "drb" + TestObjectFactory.getRandomString();
        int port = Math.abs(TestObjectFactory.nextRandomInt());
        String dbName = TestObjectFactory.getRandomString();
        // Derby network URLs use the same host:port/name layout as MySQL, without a query string.
        String connectionUrl = "jdbc:derby://"+host+":"+port+"/"+dbName;
        DbServerInfo info = new DbServerInfo(connectionUrl, 0, null);
        assertEquals(host, info.getHost());
        assertEquals(dbName, info.getDatabaseName());
        assertEquals(port, info.getPort());

        // real example
        info = new DbServerInfo("jdbc:derby://localhost:12750/codebeamer", 0, null);
        assertEquals("localhost", info.getHost());
        assertEquals("codebeamer", info.getDatabaseName());
        assertEquals(12750, info.getPort());
    }

}
