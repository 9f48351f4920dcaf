package com.oblavel.codebeamer.ajax.tree;

import javax.servlet.http.HttpServletRequest;

/**
 * Creates the builder of one type of Ajax tree for a request, and keeps the tree's state.
 */
public interface ITreeBuilderFactory<T extends ITreeBuilder> {

	/**
	 * @return the tree type, the value of the "treeType" request parameter that selects this factory
	 */
	String getType();

	/**
	 * @return the builder of the tree the request asks for
	 */
	T createTreeBuilder(HttpServletRequest request);

	/**
	 * @return the state (open nodes) of the tree the request asks for
	 */
	TreeState getTreeState(HttpServletRequest request);
}
