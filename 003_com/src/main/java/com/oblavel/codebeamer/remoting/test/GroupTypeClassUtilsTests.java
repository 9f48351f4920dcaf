/*
 * Checks the mapping from DTO objects and DTO classes to numeric group type ids in
 * GroupTypeClassUtils. Both lookups return null for null input and for types outside the table,
 * such as a plain String or DirectoryDto. The read-only wrappers for projects, trackers and users
 * map to the same id as the type they wrap, and WikiPageDto shares id 5 with ArtifactDto. Any
 * change to the ids must be made in both test methods, since they assert the same table from the
 * instance side and the class side.
 */
package com.oblavel.codebeamer.remoting.test;

import com.oblavel.codebeamer.persistence.dto.ArtifactCommentDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.DirectoryDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyUserDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;

import junit.framework.TestCase;

/**
 * Test if all DTO types have a correct group id association
 */
public class GroupTypeClassUtilsTests extends TestCase {
	public void testObjectToGroupType() {
		// A null argument yields null instead of an exception, and so does an object of a type
		// outside the table.
		assertNull(GroupTypeClassUtils.objectToGroupType(null));
		assertNull(GroupTypeClassUtils.objectToGroupType("hello"));

		// The id comes back as an Integer, so intValue() unboxes it; a null result here would
		// throw a NullPointerException instead of failing the assertion.
		assertEquals(5, GroupTypeClassUtils.objectToGroupType(new ArtifactDto()).intValue());
		assertEquals(5, GroupTypeClassUtils.objectToGroupType(new WikiPageDto()).intValue());
		assertEquals(8, GroupTypeClassUtils.objectToGroupType(new ArtifactCommentDto()).intValue());

		assertEquals(4, GroupTypeClassUtils.objectToGroupType(new ForumDto()).intValue());
		assertEquals(11, GroupTypeClassUtils.objectToGroupType(new ForumPostDto()).intValue());

		assertEquals(2, GroupTypeClassUtils.objectToGroupType(new ProjectDto()).intValue());
		// The wrapper is built around a new ProjectDto, and the expected id is the project's 2,
		// not a separate id for the wrapper.
		assertEquals(2, GroupTypeClassUtils.objectToGroupType(new ReadOnlyProjectDto(new ProjectDto())).intValue());

		assertEquals(13, GroupTypeClassUtils.objectToGroupType(new RoleDto()).intValue());
		assertEquals(14, GroupTypeClassUtils.objectToGroupType(new ScmChangeSetDto()).intValue());

		assertEquals(3, GroupTypeClassUtils.objectToGroupType(new TrackerDto()).intValue());
		assertEquals(3, GroupTypeClassUtils.objectToGroupType(new ReadOnlyTrackerDto(new TrackerDto())).intValue());
		assertEquals(9, GroupTypeClassUtils.objectToGroupType(new TrackerItemDto()).intValue());
		assertEquals(12, GroupTypeClassUtils.objectToGroupType(new TrackerItemAttachmentDto()).intValue());
		assertEquals(10, GroupTypeClassUtils.objectToGroupType(new TrackerItemCommentDto()).intValue());

		assertEquals(1, GroupTypeClassUtils.objectToGroupType(new UserDto()).intValue());
		assertEquals(1, GroupTypeClassUtils.objectToGroupType(new ReadOnlyUserDto(new UserDto())).intValue());

		assertEquals(15, GroupTypeClassUtils.objectToGroupType(new TrackerViewDto()).intValue());
	}

	public void testClassToGroupType() {
		// The class-based lookup mirrors the instance lookup, so for each listed type the id
		// asserted here matches the one in testObjectToGroupType; forums and forum posts are
		// checked only in the instance test.
		assertNull(GroupTypeClassUtils.classToGroupType(null));
		assertNull(GroupTypeClassUtils.classToGroupType(DirectoryDto.class));

		assertEquals( Integer.valueOf( 5), GroupTypeClassUtils.classToGroupType( ArtifactDto.class ) );
		assertEquals( Integer.valueOf( 5), GroupTypeClassUtils.classToGroupType( WikiPageDto.class ) );
		assertEquals( Integer.valueOf( 8), GroupTypeClassUtils.classToGroupType( ArtifactCommentDto.class) );

		assertEquals( Integer.valueOf( 2), GroupTypeClassUtils.classToGroupType( ProjectDto.class ) );
		assertEquals(Integer.valueOf( 2), GroupTypeClassUtils.classToGroupType( ReadOnlyProjectDto.class ) );

		assertEquals(Integer.valueOf(13), GroupTypeClassUtils.classToGroupType( RoleDto.class ) );
		assertEquals(Integer.valueOf(14), GroupTypeClassUtils.classToGroupType( ScmChangeSetDto.class ) );

		assertEquals(Integer.valueOf( 3), GroupTypeClassUtils.classToGroupType( TrackerDto.class ) );
		// ReadOnlyTrackerDto.class resolves to 3 like TrackerDto.class, so the class lookup treats
		// the read-only type as its base type.
		assertEquals(Integer.valueOf( 3), GroupTypeClassUtils.classToGroupType( ReadOnlyTrackerDto.class ) );
		assertEquals(Integer.valueOf( 9), GroupTypeClassUtils.classToGroupType( TrackerItemDto.class ) );
		assertEquals(Integer.valueOf(12), GroupTypeClassUtils.classToGroupType( TrackerItemAttachmentDto.class ) );
		assertEquals(Integer.valueOf(10), GroupTypeClassUtils.classToGroupType( TrackerItemCommentDto.class ) );

		assertEquals(Integer.valueOf( 1), GroupTypeClassUtils.classToGroupType( UserDto.class ) );
		assertEquals(Integer.valueOf( 1), GroupTypeClassUtils.classToGroupType( ReadOnlyUserDto.class ) );

		assertEquals(Integer.valueOf(15), GroupTypeClassUtils.classToGroupType( TrackerViewDto.class ) );
	}
}
