package com.oblavel.codebeamer.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class LinesScannerTest {

	@Test
	void splitsAtEveryKindOfLineTerminator() {
		// \r\n, a lone \r and \n each end a line. "\n\n" gives an empty line.
		LinesScanner scanner = new LinesScanner("a\r\nb\rc\n\nd\n");
		assertEquals("a", scanner.next());
		// next() and nextLine() both return the next line.
		assertEquals("b", scanner.nextLine());
		assertEquals("c", scanner.next());
		assertEquals("", scanner.next());
		assertEquals("d", scanner.next());
		// a terminator at the end gives no extra empty line
		assertFalse(scanner.hasNextLine());
		// At the end, next() gives null, while nextLine() throws NoSuchElementException.
		assertNull(scanner.next());
		assertThrows(NoSuchElementException.class, scanner::nextLine);
	}
}
