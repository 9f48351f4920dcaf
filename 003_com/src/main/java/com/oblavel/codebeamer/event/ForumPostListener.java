package com.oblavel.codebeamer.event;

/****************************************************************************
 * 
 * Description: Defines events related to forum posts
 * 
 ****************************************************************************/
public interface ForumPostListener extends IdentifiableListener {

}
