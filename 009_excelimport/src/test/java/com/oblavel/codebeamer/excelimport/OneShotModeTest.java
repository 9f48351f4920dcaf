package com.oblavel.codebeamer.excelimport;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Application.main with the jvmRunMode flag: one import in the process, no web server. */
class OneShotModeTest {

	@TempDir
	Path dir;

	@Test
	void testRunImportWritesXmlResultFile() throws Exception {
		Path input = Files.write(dir.resolve("run.xlsx"), TestFiles.testRunXlsx(TestFiles.TEST_RUN_COLUMNS));
		Path result = dir.resolve("result.xml");

		Application.main(args("testRunImport", input, result, "100", "20", "1000"));

		assertThat(Files.readString(result)).startsWith("<ImportData><testRunId>42</testRunId>")
				.contains("<conclusion>Login mostly works</conclusion>");
	}

	@Test
	void testRunImportRejectsARunIdEndingInText() throws Exception {
		Path input = dir.resolve("run.xlsx");
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(TestFiles.testRunXlsx(TestFiles.TEST_RUN_COLUMNS)));
				OutputStream out = Files.newOutputStream(input)) {
			wb.getSheet("Run in Excel").getRow(0).getCell(0).setCellValue("TR-42a");
			wb.write(out);
		}

		assertThatThrownBy(() -> Application.main(args("testRunImport", input, dir.resolve("result.xml"), "100", "20", "1000")))
				.hasRootCauseMessage("Wrong Test Run Id.");
	}

	@Test
	void failedImportWritesTheErrorFileAndRethrows() throws Exception {
		Path input = Files.write(dir.resolve("request.zip"), TestFiles.requestZip(TestFiles.issueXlsx()));

		assertThatThrownBy(() -> Application.main(args("issueImport", input, dir.resolve("result.zip"), "100", "2", "1000")))
				.hasRootCauseMessage("Worksheet has too many columns, max is 2");
		assertThat(Files.readString(dir.resolve("error.txt"), StandardCharsets.UTF_8)).isEqualTo("Worksheet has too many columns, max is 2");
	}

	@Test
	void wrongArgumentCountFailsBeforeAnyFileIsWritten() {
		String[] eightArguments = {"jvmRunMode", "issueImport", "id", "in.zip", "out.zip", dir.resolve("error.txt").toString(), "1", "1"};

		assertThatThrownBy(() -> Application.main(eightArguments))
				.isInstanceOf(IllegalArgumentException.class)
				.hasMessageContaining("expected is 9, actual is 8");
		assertThat(dir.resolve("error.txt")).doesNotExist();
	}

	private String[] args(String runMode, Path input, Path result, String maxRows, String maxColumns, String maxCells) {
		return new String[] {"jvmRunMode", runMode, "one-shot", input.toString(), result.toString(),
				dir.resolve("error.txt").toString(), maxRows, maxColumns, maxCells};
	}
}
