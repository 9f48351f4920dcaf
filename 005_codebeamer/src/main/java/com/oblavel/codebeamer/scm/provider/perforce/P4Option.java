package com.oblavel.codebeamer.scm.provider.perforce;

/**
 * Represents an option or an argument of a p4 command.  
 *
 */
public interface P4Option {
	
	/**
	 * Returns the text of one command-line token, such as "-F..." or "-m5".
	 */
	String command();
}
