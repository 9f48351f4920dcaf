package com.oblavel.codebeamer.manager.testmanagement.wikiplugins;

import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractWikiPluginCommand;

/**
 * Command object that is used in the @TestRunParameters plugin.
 *
 */
public class TestRunParametersPluginCommand extends AbstractWikiPluginCommand {

}
