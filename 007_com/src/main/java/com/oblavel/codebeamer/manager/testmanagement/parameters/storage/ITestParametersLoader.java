/*
 * Declares one operation that reads an input stream's content and builds TestParameters from it,
 * reporting read failures as IOException.
 */
package com.oblavel.codebeamer.manager.testmanagement.parameters.storage;

import com.oblavel.codebeamer.manager.testmanagement.parameters.TestParameters;

import java.io.IOException;
import java.io.InputStream;

public interface ITestParametersLoader {

	public TestParameters load(InputStream content) throws IOException;

}
