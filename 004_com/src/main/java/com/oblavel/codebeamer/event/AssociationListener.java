package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;

import java.util.EventListener;

/**
 * A listener interface for inter-object relationship events.
 */
public interface AssociationListener extends EventListener
{
    /**
     * A new association created
     *
     * @param event
     * @throws VetoException event is veto capable, thrown if adding the association is vetoed 
     */
    void associationCreated(BaseEvent<AssociationDto<?, ?>, Void, ActionData> event) throws VetoException;

    /**
     * An association updated
     *
     * @param event
     * @throws VetoException event is veto capable, thrown if updating the association is vetoed
     */
    void associationUpdated(BaseEvent<AssociationDto<?, ?>, AssociationDto<?, ?>, ActionData> event) throws VetoException;

    /**
     * An association deleted
     *
     * @param event
     * @throws VetoException event is veto capable, thrown if deleting the association is vetoed
     */
    void associationDeleted(BaseEvent<AssociationDto<?, ?>, Void, ActionData> event) throws VetoException;
}
