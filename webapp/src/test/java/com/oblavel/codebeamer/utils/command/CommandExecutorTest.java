package com.oblavel.codebeamer.utils.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CommandExecutorTest {

	@Test
	void keepsTheExitCodeAndTheErrorOutput() throws Exception {
		// This needs sh on the path. The exit code is passed through, and only stderr is kept by
		// getErr.
		CommandExecutor executor = new CommandExecutor().execCommand(Arrays.asList("sh", "-c", "echo out; echo failed >&2; exit 3"), null, 10);
		assertEquals(3, executor.getExitCode());
		assertEquals("failed\n", executor.getErr());
	}

	@Test
	void killsACommandThatRunsTooLong() throws Exception {
		long start = System.currentTimeMillis();
		// With a limit of 1 the 20-second sleep must be stopped, not waited out.
		CommandExecutor executor = new CommandExecutor().execCommand(Arrays.asList("sleep", "20"), null, 1);
		assertEquals(CommandExecutor.TIMEOUT_EXIT_CODE, executor.getExitCode());
		// The process must be killed well before it would finish by itself.
		assertEquals(true, System.currentTimeMillis() - start < 10000);
	}

	@Test
	void writesTheOutputToTheStream() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// printf writes no trailing newline, so the stream must hold exactly these bytes.
		OutputStreamCommandExecutor executor = new OutputStreamCommandExecutor().execCommand(Arrays.asList("sh", "-c", "printf 'line 1\\nline 2'"), null, 10, out);
		assertEquals(0, executor.getExitCode());
		assertEquals("line 1\nline 2", out.toString("UTF-8"));
	}
}
