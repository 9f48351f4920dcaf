/*
 * Stand-in for the document generation engine's client API (com.ibm.rational.rpe), which no registry
 * serves: a plain stand-in that lets manager/rpe and controller/support/rpe run. Written from those
 * callers only; it generates no documents and reaches no document generation service.
 */
package com.ibm.rational.rpe.api.docspec;

public class RPEResult extends PropertyHolder {
}
