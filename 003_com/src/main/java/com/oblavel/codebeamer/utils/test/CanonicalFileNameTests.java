package com.oblavel.codebeamer.utils.test;

import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Tests the {@link Common#getCanonicalFile(File)} method.  
 */
@SuppressWarnings("all")
public class CanonicalFileNameTests extends AbstractCodeBeamerTests {

    private static final Logger logger = Logger.getLogger(CanonicalFileNameTests.class);

    public CanonicalFileNameTests() {
		super();
	}

	/**
     * Simple file test case.  
     * @throws Exception  Exception if any
     */
    public void testSimpleFile( ) throws Exception {
		final File file = File.createTempFile("cbcan", null);
        file.deleteOnExit( ); // make sure test file is deleted upon exit

        final String content = TestObjectFactory.getRandomString( );
        writeFile(file, content);
        assertTrue( file.exists( ) );

        //get the cannonical version of the temp. file
        final File canonicalFile = Common.getCanonicalFile(file);
        assertTrue( canonicalFile.exists( ) );
        // should have the same name as the normal temp file
        assertEquals( file.getName( ), canonicalFile.getName( ) );

        //read the content from the canonical file
        final String readContent = readFile(canonicalFile);

        //delete the file (there should be no filesystem link present
        file.delete( );
        assertFalse( file.exists( ) );
        // The canonical file is the same file, so deleting the original removes it too.
        assertFalse( canonicalFile.exists( ) );
        
        assertEquals( content, readContent );
    }
    
//  utility method
    private void writeFile(File file, String content) throws IOException {
		final FileWriter writer = new FileWriter(file);
		
		try {
			writer.write(content);
		} finally {
			writer.close();
		}
	}

	//  utility method
    private String readFile(File file) throws IOException {
        // The length cast to int allows files up to 2 GB; the assertion requires one read call to
        // fill the buffer. That holds for these small ASCII-free-size checks only when chars equal
        // file bytes.
        final int fileLength = (int)file.length( );
        final char[] content = new char[fileLength];
        final FileReader reader = new FileReader(file);
        try {
            final int len = reader.read(content);
            assertEquals(fileLength, len);
        } finally {
            reader.close( );
        }
        return new String(content);
    }

    public void testNull() throws IOException {
        assertNull(Common.getCanonicalFile(null));
    }

    /**
     * This test cases works only on Unices.  
     * @throws Exception  Exception if any
     */
    public void testUnixSoftLink( ) throws Exception {
        // The check uses the path separator and relies on the external ln command, so it returns
        // early on Windows instead of failing.
        if ( File.separatorChar != '/' ) {
            // this test can run only on UNIX systems
            return;
        }
        
        // createTempFile is used to get a unique name, then replaced by a directory with that
        // name.
        final File dir1 = File.createTempFile("cbcanon", "");
        dir1.delete();
        dir1.mkdir();

        final File dir2 = new File(dir1, "2");
        dir2.delete();
        dir2.mkdir();
        
        final File dir3 = new File(dir2, "3");
        dir3.delete();
        dir3.mkdir();
        
        //make a soft link in dir1 that links to dir2
        final List<String> cmd = new ArrayList<String>();
        cmd.add("ln");
        cmd.add("-s");
        cmd.add(dir2.getAbsolutePath());
        final File softLinkDir = new File(dir1, "soft");
        cmd.add(softLinkDir.getAbsolutePath());
        
        logger.info("Exec: \"" + StringUtils.join(cmd.iterator(), "\" \"") + "\"" );
        
        final String[] command = cmd.toArray( new String[]{ } );
        final Process process = Runtime.getRuntime().exec( command );
        final int exitValue = process.waitFor( );
        assertEquals( 0, exitValue );
        
        final String softLinkName = "sf.txt";
        // The path goes through the link: dir1/soft/3/sf.txt resolves to dir2/3/sf.txt.
        final File softLinkFile = new File(softLinkDir.getAbsolutePath()
                + '/' + dir3.getName()
                + '/' + softLinkName);
        
        //make a real file
        final File realFile = new File(dir3, softLinkName);
        
        //write some text into the real file 
        final String content = TestObjectFactory.getRandomString( );
        writeFile(realFile, content);
        
        logger.info("real-file: " + realFile.getAbsolutePath( ) 
                + " link: " + softLinkFile.getAbsolutePath( ) );
        
        assertTrue( realFile.exists( ) );
        assertTrue( softLinkFile.exists( ) );
        
        assertFalse( realFile.getAbsolutePath( ).equals(softLinkFile.getAbsolutePath( ) ) );

        File canonicalFile = Common.getCanonicalFile(softLinkFile);
        assertTrue( canonicalFile.exists( ) );
        // Canonicalisation must resolve the link, so the result equals the real file's path.
        assertEquals( realFile.getAbsolutePath( ), canonicalFile.getAbsolutePath( ) );

        final String readContent = readFile(canonicalFile);

        assertEquals( content, readContent );

        realFile.delete( );
        assertFalse( realFile.exists( ) );
        assertFalse( canonicalFile.exists( ) );
        
        // remove soft link
        assertTrue( "Couldn't delete: " + softLinkDir.getAbsolutePath( ),
                softLinkDir.delete( ) );
        assertTrue( "Couldn't delete: " + dir3.getAbsolutePath( ), dir3.delete( ) );
        assertTrue( "Couldn't delete: " + dir2.getAbsolutePath( ), dir2.delete( ) );
        assertTrue( "Couldn't delete: " + dir1.getAbsolutePath( ), dir1.delete( ) );
    }
}
