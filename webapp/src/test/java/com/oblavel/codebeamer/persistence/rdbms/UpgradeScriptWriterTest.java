package com.oblavel.codebeamer.persistence.rdbms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The upgrade script writer (DatabaseSchemaValidator.main provider major minor): one step per upgrade from the
 * given version, each ending with its version; a database of the running version needs no script.
 */
class UpgradeScriptWriterTest {

	@Test
	void writesOneVersionStepPerUpgradeFromTheGivenVersion() throws Exception {
		// The mysql script is written to the working directory under this name. The finally block
		// removes it, so no run sees a leftover file.
		File script = new File("mysql_upgrade.sql");
		try {
			// From 9.1.0 there is one step per upgrade, to 9.2 and 9.3. Each step ends with the
			// version it reaches.
			DatabaseSchemaValidator.main(new String[] { "mysql", "9.1", ".0" });

			List<String> versions = Files.readAllLines(script.toPath(), StandardCharsets.UTF_8).stream()
					.filter(line -> line.startsWith("UPDATE version")).collect(Collectors.toList());
			assertEquals(List.of("UPDATE version SET major = '9.2', minor = '.0';", "UPDATE version SET major = '9.3', minor = '.0';"), versions);
			// The file is deleted between runs, so each check reads only the newest script.
			Files.delete(script.toPath());

			// the fourth argument stops before that step
			DatabaseSchemaValidator.main(new String[] { "mysql", "9.1", ".0", "9.3.0" });
			// With the stop at 9.3.0, only the 9.2 step is left.
			assertEquals(1, Files.readAllLines(script.toPath(), StandardCharsets.UTF_8).stream().filter(line -> line.startsWith("UPDATE version")).count());
			Files.delete(script.toPath());

			DatabaseSchemaValidator.main(new String[] { "mysql", "9.7", ".0" });
			// From the running version nothing is written, so no file may exist.
			assertFalse(script.exists());
		} finally {
			Files.deleteIfExists(script.toPath());
		}
	}
}
