/*
 * Tests the selection handling of ListDocumentForm. The form gets a page holding three artifacts
 * with IDs 1 to 3 and is checked before and after an ID is selected.
 */
package com.oblavel.codebeamer.servlet.docs.test;

import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.servlet.docs.ListDocumentForm;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;

import java.util.Set;

public class ListDocumentFormTests extends AbstractCodeBeamerTests
{
	private ListDocumentForm listDocForm;
	private ArtifactDto artifact1;
	private ArtifactDto artifact2;
	private ArtifactDto artifact3;
	
	/**
	 * This runs before each test, so every test starts from a new form with no selection and the
	 * same three-artifact page.
	 */
	@Override
	protected void onSetUp() throws Exception
	{
		super.onSetUp();

		listDocForm = new ListDocumentForm();
		artifact1 = new ArtifactDto();
		artifact1.setId(new Integer(1));
		artifact2 = new ArtifactDto();
		artifact2.setId(new Integer(2));
		artifact3 = new ArtifactDto();
		artifact3.setId(new Integer(3));
		listDocForm.setContent(new PaginatedDtoList(1, 5, PersistenceUtils.createList(new ArtifactDto[]{artifact1, artifact2, artifact3}), 3));
	}

	public void testGetSelectedArtifacts()
	{

		// With nothing selected, the getter must return an empty array rather than null.
		String[] selected = listDocForm.getSelectedArtifactIds();
		assertNotNull(selected);
		assertEquals(0, selected.length);

		listDocForm.setSelectedArtifactIds(new String[]{"1"});
		selected = listDocForm.getSelectedArtifactIds();

		// After the string "1" is selected, the set of artifact IDs must hold exactly one entry.
		Set<Integer> idSet = listDocForm.getArtifactIds();
		assertNotNull(idSet);
		assertEquals(1, idSet.size());
	}
}
