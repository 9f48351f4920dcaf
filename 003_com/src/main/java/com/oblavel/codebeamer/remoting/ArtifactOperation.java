/*
 * Integer codes for the operations that can be done on an artifact.
 */
package com.oblavel.codebeamer.remoting;

public interface ArtifactOperation {
	
	int OPERATION_NONE = 0;
	
	int OPERATION_INSERT = 1;
	
	int OPERATION_DELETE = 2;
	
	int OPERATION_UPDATE = 3;
	
	int OPERATION_READ = 4;
	
	int OPERATION_ATTR_UPDATE = 5;

}
