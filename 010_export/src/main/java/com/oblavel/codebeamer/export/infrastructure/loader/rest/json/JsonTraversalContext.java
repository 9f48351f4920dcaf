package com.oblavel.codebeamer.export.infrastructure.loader.rest.json;

/**
 * State handed to every visitor of a {@link JsonTraversal}; subclasses carry what their visitors
 * need.
 */
public class JsonTraversalContext {
}
