/*
 * Detects RTF data by checking that the input begins with the "{\rtf1" signature, reading byte by
 * byte and rewinding so callers can still read from the start. The file variant wraps the file in
 * a buffered stream, which supports mark and reset, and closes it afterwards.
 */
package com.oblavel.codebeamer.text.rtf;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class RTFUtils {

	private static final Logger logger = Logger.getLogger(RTFUtils.class);
	
    private static final String RTF_ID = "{\\rtf1";

    
    public static boolean isRTFContent(InputStream is) {
        
        // The stream must support mark; the 100-byte limit easily covers the six-byte signature.
        is.mark(100);
        int i = 0;
        try {
        
    	    while (true) {
    	        int b = is.read();
    	        // At end of stream read returns -1, which never equals a signature character, so
    	        // short input ends as false.
    	        if (b != RTF_ID.charAt(i)) {
    	            break;
    	        } 
    	        i++;
    	        if (i >= RTF_ID.length()) {
    	            return true;
    	        }
    	    }
        }
        catch (IOException ex) {
        	if (logger.isDebugEnabled()) {
        		logger.debug("Failed to read", ex);
        	}
        }
        finally {
        	try {
        		is.reset();
        	}
        	catch (IOException ex) {
        		// ignored, the stream cannot be rewound
        	}
        }
        
        return false;
        
    }
    
    public static boolean isRTFFile(File file)
    {
       
    	try {
	        InputStream input = new BufferedInputStream(new FileInputStream(file));
	        
	        try {
	        	return isRTFContent(input);
	        }
	        finally {
	        	IOUtils.closeQuietly(input);
	        }
    	}
    	catch (FileNotFoundException ex) {
    		if (logger.isDebugEnabled()) {
    			logger.debug("Failed to read file <"+file+">", ex);
    		}
    	}
    	// A missing file counts as not RTF.
    	return false;
    }
    
    
}
