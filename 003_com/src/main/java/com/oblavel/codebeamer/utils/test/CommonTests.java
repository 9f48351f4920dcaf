/*
 * Checks several static helpers in Common: byte and string file round trips, recursive directory
 * removal, JVM description strings and canonical host name lookup. It also checks the eviction
 * behaviour of commons-collections LRUMap. Each file test creates its own temporary file or
 * directory and removes it in a finally block or through the helper under test.
 */
package com.oblavel.codebeamer.utils.test;

import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CommonTests extends TestCase {
    
    private static Logger logger = Logger.getLogger(CommonTests.class);
    
    public void testReadFileToByteArray() throws Exception {
        final File tempFile = File.createTempFile( "cbcom", "" );
        try {
            final byte[] data = TestObjectFactory.createBigData();
            FileUtils.writeByteArrayToFile( tempFile, data );
            byte[] readData = Common.readFileToByteArray( tempFile );
            // Arrays.equals compares content byte by byte, so any truncated or altered byte fails
            // the test.
            assertTrue(Arrays.equals(data, readData ));
        } finally {
            tempFile.delete();
        }
    }
    
    public void testReadWriteStringFile() throws IOException {
        // A round trip of these scripts matches only if writing and reading agree on an encoding
        // that can hold the characters.
        final String[] strings = new String[] {
                TestObjectFactory.createChineseCharacters(),
                TestObjectFactory.createJapaneseCharacters(),
                TestObjectFactory.createHungarianCharacters(),
        };
        final File file = File.createTempFile("cbcmn", "");
        try {
            for (int i = 0; i < strings.length; i++) {
                final String string = strings[i];
                // overwrite existing file
                file.delete();
                Common.writeStringToFile( file, string );
                final String string2 = Common.readFileToString( file );
                // compare the two strings
                assertEquals( string, string2 );
            }
        } finally {
            file.delete();
        }
    }
    
    public void testRmdir() throws IOException {
        // createTempFile reserves a unique name; deleting it and calling mkdirs turns that name
        // into a directory.
        File dir = File.createTempFile("cbdir", "");
        dir.delete();
        dir.mkdirs();
        assertTrue(dir.isDirectory());
        File file = new File(dir, "xy");
        Common.writeStringToFile(file, TestObjectFactory.getRandomString());
        assertTrue(file.exists());
        Common.rmdir(dir);
        assertFalse(dir.exists());
        assertFalse(file.exists());
        
        // Here dir is never created directly: mkdirs on subdir creates both levels, so rmdir must
        // recurse through a nested directory.
        dir = File.createTempFile("cbdir", "");
        dir.delete();
        File subdir = new File(dir, "subdir");
        subdir.delete();
        subdir.mkdirs();
        assertTrue(subdir.isDirectory());
        file = new File(subdir, "xy");
        Common.writeStringToFile(file, TestObjectFactory.getRandomString());
        assertTrue(file.exists());
        Common.rmdir(dir);
        assertFalse(dir.exists());
        assertFalse(subdir.exists());
        assertFalse(file.exists());
    }

    public void testGetJvmInfo() {
        // check JVM version
        final String javaVersion = Common.getJavaVersion();
        logger.info("Java version <" + javaVersion + ">" );
        assertTrue( StringUtils.isNotBlank(javaVersion) );
        
        final String jvmInfo = Common.getJVMInfo();
        logger.info("JVM <" + jvmInfo + ">" );
        assertTrue( StringUtils.isNotBlank(jvmInfo) );
    }
    
    public void testLRUMap() {
        final int maxSize = 5;
        // LRUMap with a maximum size of 5 evicts its least recently used entry when a sixth key is
        // added. It is wrapped so that access goes through synchronized methods.
        final Map map = Collections.synchronizedMap(new LRUMap(maxSize));
        for (int i = 0; i < maxSize; i++) {
            map.put(Integer.toString(i), new Integer(i));
        }
        assertEquals(maxSize, map.size());
        assertTrue( map.containsKey("0"));
        
        // In LRUMap containsKey does not count as a use, so "0" is still the least recently used
        // entry and is evicted, leaving the size at 5.
        map.put(Integer.toString(5), new Integer(5));
        assertFalse( map.containsKey("0"));
        assertEquals( maxSize, map.size());
    }
    
    public void testGetCanonicalHostName() throws Exception {
        final String localCanonicalHostName1 = Common.getCanonicalHostName("localhost");
        // The cast selects the String overload for null; null and "" are both expected to return a
        // value.
        final String localCanonicalHostName2 = Common.getCanonicalHostName((String)null);
        final String localCanonicalHostName3 = Common.getCanonicalHostName("");

        assertNotNull(localCanonicalHostName1);
        assertNotNull(localCanonicalHostName2);
        // this returns instance of a constant, so they must be the same
        assertSame(localCanonicalHostName2, localCanonicalHostName3);
    }
}
