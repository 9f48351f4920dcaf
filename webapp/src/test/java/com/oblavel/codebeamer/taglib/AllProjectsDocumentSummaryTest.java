package com.oblavel.codebeamer.taglib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The project ids of the documents summary tag (sysadmin/documentsSummary.jsp), whose trash it empties.
 */
class AllProjectsDocumentSummaryTest {

	@Test
	void projectIdsAreTakenAnewOnEachUse() {
		AllProjectsDocumentSummary tag = new AllProjectsDocumentSummary();
		tag.setProjectIds("1, 2;x; ;99999999999");
		assertEquals(Arrays.asList(1, 2), ReflectionTestUtils.getField(tag, "projectList"));

		// the pooled handler used again without ids keeps no ids of its earlier use
		tag.setProjectIds("");
		assertNull(ReflectionTestUtils.getField(tag, "projectList"));
	}
}
