package com.oblavel.codebeamer.servlet.wikispace.util;

/**
 * Constants for wiki file browsing and editing.
 */
public class WikiConstants {
}
