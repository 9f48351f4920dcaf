/*
 * Declares an empty class that carries no fields or behaviour.
 */
package com.oblavel.codebeamer.wiki.plugins.traceabilityMatrix;

public class TraceabilityBrowserCommand {
}
