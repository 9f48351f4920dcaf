/*
 * A checked exception without fields or message, outside the CbQLException hierarchy.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.exception;

public class EmptyQueryException extends Exception {

}
