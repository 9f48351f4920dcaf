package com.oblavel.codebeamer.manager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

class ProgressMonitorTest {

	@Test
	void countsTheBytesReadFromTheWrappedStream() throws Exception {
		// A new monitor is WAITING and has no total.
		ProgressMonitor monitor = new ProgressMonitor("CreateRepositoryAndImportDump");
		assertEquals(ProgressMonitor.State.WAITING, monitor.getState());
		assertNull(monitor.getTotal());

		monitor.setState(ProgressMonitor.State.RUNNING);
		// The given length becomes the total. The counter advances with each read, not only on
		// close.
		try (InputStream in = monitor.wrapStreamAndCountProgress(new ByteArrayInputStream(new byte[1000]), 1000)) {
			assertEquals(10, in.read(new byte[10]));
			assertEquals(10, monitor.getCounter());
			// Reading the rest brings the counter to the full 1000.
			IOUtils.toByteArray(in);
		}
		monitor.setState(ProgressMonitor.State.FINISHED);

		assertEquals(1000, monitor.getCounter());
		assertEquals(Long.valueOf(1000), monitor.getTotal());
		assertNotNull(monitor.getStartTime());
		assertNotNull(monitor.getEndTime());
	}

	@Test
	void formatsPeriodsWithoutTheZeroParts() {
		assertEquals("0s", PeriodFormatter.formatPeriodForHumans(0));
		// 3725 s is 3600 + 120 + 5. 86401 s is one day and one second, and the zero hours and
		// minutes are dropped; only a zero period shows "0s".
		assertEquals("1h 2m 5s", PeriodFormatter.formatPeriodForHumans(3725));
		assertEquals("1d 1s", PeriodFormatter.formatPeriodForHumans(86401));
	}
}
