package com.oblavel.codebeamer.persistence.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Change-file entries of a change set are the same entry when their paths are equal.
 */
public class ScmChangeFileDtoTest {

	@Test
	public void samePathWithOtherRevisionsIsOneEntryInAHashSet() {
		ScmChangeFileDto first = new ScmChangeFileDto(null, "src/Main.java#2", "1", null);
		ScmChangeFileDto second = new ScmChangeFileDto(null, "src/Main.java#3", "2", null);

		assertEquals(first, second);
		Set<ScmChangeFileDto> files = new HashSet<ScmChangeFileDto>();
		files.add(first);
		files.add(second);
		assertEquals(1, files.size());
	}
}
