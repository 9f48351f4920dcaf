package com.oblavel.codebeamer.wiki.plugins.base;

/**
 * Base of the command plugins showing a release (agile planning): the release is found by
 * discoverRelease from the command's release id or the tracker item the markup belongs to.
 */
public abstract class AbstractAgileWikiPlugin<Command> extends AbstractCommandWikiPlugin<Command> {
}
