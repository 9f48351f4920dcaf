package com.oblavel.codebeamer.event;

/****************************************************************************
 * 
 * Description: Defines events related to artifact comments
 * 
 ****************************************************************************/
public interface ArtifactCommentListener extends IdentifiableListener {

}
