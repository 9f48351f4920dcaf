/*
 * Stand-in for com.oblavel.doorsbridge.manager.DoorsBridgeManager, the in-process access to a DOORS database that
 * a DOORS Bridge installation adds to the web application (no registry serves it). DoorsImportController takes
 * it only if a bean of it exists (@Autowired(required = false)); none exists here, so the controller uses the
 * REST client.
 */
package com.oblavel.doorsbridge.manager;

import com.oblavel.codebeamer.security.util.RemoteConnection;
import com.oblavel.doorsbridge.DoorsBridge;

public interface DoorsBridgeManager {

	/** @return a bridge to the DOORS database the connection names */
	DoorsBridge connect(RemoteConnection connection) throws Exception;
}
