package com.oblavel.codebeamer.event;

/****************************************************************************
 * 
 * Description: Defines events related to forums
 * 
 ****************************************************************************/
public interface ForumListener extends IdentifiableListener {

}
