package com.oblavel.codebeamer.wiki;

/**
 * Common interface for codeBeamer widgets in wiki documents.
 */
public interface ICodebeamerWidget {

	/**
	 * @return the name of this widget
	 */
	String getWidgetName();

}
