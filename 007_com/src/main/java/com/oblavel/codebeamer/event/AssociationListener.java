/*
 * Callbacks for association creation, update and deletion; each event carries the AssociationDto
 * as source and ActionData as event data, and each method declares VetoException.
 */
package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;

public interface AssociationListener extends EventListener {
	void associationCreated(BaseEvent<AssociationDto<?, ?>, Void, ActionData> event) throws VetoException;
	/**
	 * Only the update event has a second AssociationDto as secondary source.
	 */
	void associationUpdated(BaseEvent<AssociationDto<?, ?>, AssociationDto<?, ?>, ActionData> event) throws VetoException;
	void associationDeleted(BaseEvent<AssociationDto<?, ?>, Void, ActionData> event) throws VetoException;
}
