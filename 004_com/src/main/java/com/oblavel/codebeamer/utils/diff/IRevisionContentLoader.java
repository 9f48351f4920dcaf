package com.oblavel.codebeamer.utils.diff;

/**
 * Interface for loading revision contents during diff rendering process
 */
public interface IRevisionContentLoader {

	/**
	 * @return the content loaded from ContentId interpreted in the context of a revision
	 */
	String loadRevisionContent(String contentId, String revision) throws Exception;
	
}
