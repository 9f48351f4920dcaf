/*
 * Exception for a failed test run generation; each of its four constructors only passes its
 * arguments on to CodebeamerException.
 */
package com.oblavel.codebeamer.manager.testmanagement.generator;

import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;

public class TestRunGenerationFailedExeption extends CodebeamerException {
    public TestRunGenerationFailedExeption() {
    }

    public TestRunGenerationFailedExeption(String message, Throwable cause) {
        super(message, cause);
    }

    public TestRunGenerationFailedExeption(String message) {
        super(message);
    }

    public TestRunGenerationFailedExeption(Throwable cause) {
        super(cause);
    }
}
