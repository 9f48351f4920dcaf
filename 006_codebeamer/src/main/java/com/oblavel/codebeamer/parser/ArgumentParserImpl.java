/*
 * Registers every Option constant with the command-line library once, at construction. parse runs
 * the library parser, then checks that required options and their values are present, then copies
 * the values into a map keyed by Option. printHelpMessage prints usage built from the same
 * registered options.
 */
package com.oblavel.codebeamer.parser;

import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class ArgumentParserImpl implements ArgumentParser{

	/**
	 * This is the program name shown in the usage line of the help output.
	 */
	private static final String FORMATTER_SYNTAX = "ant";
	private static final String MISSING_OPTION_MSG = "Option <%s (%s)> is missing!";
	private static final String MISSING_ARGUMENT_MSG = "Option <%s (%s)> should have argument!";
	
	private Options options;
	
	public ArgumentParserImpl() {
		options  = createOptions();
	}
	
	@Override
	public Map<Option, Object> parse(String[] args) throws ArgumentParserException{
		CommandLine cmdl = parseArguments(args, options);
		validate(cmdl);
		return mapOptions(cmdl);
	}

	@Override
	public void printHelpMessage() {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp(FORMATTER_SYNTAX, options);
	}

	private Options createOptions() {
		Options options = new Options();

		for (Option option : Option.values()) {
			options.addOption(option.getOpt(), option.getLongOpt(), option.isHasArg(), option.getHelpMsg());
		}

		return options;
	}

	private CommandLine parseArguments(String[] args, Options options) throws ArgumentParserException {
		CommandLine cmdl = null;
		CommandLineParser parser = new DefaultParser();
		try {
			cmdl = parser.parse(options, args);
		} catch (ParseException ex) {
			throw new ArgumentParserException(ex);
		}
		return cmdl;
	}
	
	/**
	 * Checks the options in enum order and stops at the first failure; with no arguments at all,
	 * the error names "e (endpoint)".
	 */
	private void validate(CommandLine cmdl) throws ArgumentParserException {
		for (Option option : Option.values()) {
			if (option.isRequired() && !cmdl.hasOption(option.getOpt())) {
				throw new ArgumentParserException(String.format(MISSING_OPTION_MSG, option.getOpt(), option.getLongOpt()));
			}

			if (option.isHasArg() && cmdl.getOptionValue(option.getOpt()) == null) {
				throw new ArgumentParserException(String.format(MISSING_ARGUMENT_MSG, option.getOpt(), option.getLongOpt()));
			}
		}
	}
		
	/**
	 * An option given without a value maps to null and an option not given has no key; the EnumMap
	 * keeps declaration order.
	 */
	private Map<Option, Object> mapOptions(CommandLine cmdl) {
		Map<Option, Object> options = new EnumMap<Option, Object>(Option.class);
		for (Option option : Option.values()) {
			if (cmdl.hasOption(option.getOpt())) {

				String value = null;
				if (option.isHasArg()) {
					value = cmdl.getOptionValue(option.getOpt());
				}

				options.put(option, value);
			}
		}
		return options;
	}
	
}
