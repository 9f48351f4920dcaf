package com.oblavel.codebeamer.event;

/****************************************************************************
 * 
 * Description: Defines events related to associations
 * 
 ****************************************************************************/
public interface AssociationListener extends IdentifiableListener {

}
