/*
 * Parses command-line arguments into option values and prints usage help.
 */
package com.oblavel.codebeamer.parser;

import java.util.Map;

public interface ArgumentParser {

	Map<Option, Object> parse(String[] args) throws ArgumentParserException;

	void printHelpMessage();

}
