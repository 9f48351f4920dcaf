/*
 * Tests the approval-step reordering model in two ways: by binding request parameters through
 * Spring's WebRequestDataBinder, as a web form would, and by a generic round trip through the
 * ReorderingModel interface. The model serves as a comparator over the steps. It keeps new ordinal
 * values keyed by step id until writeOrdinalValues copies them onto the DTOs, and reorder sorts a
 * list by those pending values.
 */
package com.oblavel.codebeamer.controller.support.test;

import com.oblavel.codebeamer.controller.support.ArtifactApprovalStepReorderingModel;
import com.oblavel.codebeamer.controller.support.ReorderingModel;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalStepDto;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.MutablePropertyValues;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.bind.support.WebRequestDataBinder;

public class ReorderingModelTests extends AbstractCodeBeamerTests {

	private ArtifactApprovalStepDto step1;
	private ArtifactApprovalStepDto step2;
	private ArtifactApprovalStepDto step3;
	private MockHttpServletRequest request;

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();

		this.step1 = createStep(1, 1);
		this.step2 = createStep(2, 2);
		this.step3 = createStep(3, 3);
		this.request = new MockHttpServletRequest();
	}

	/**
	 * Each call in onSetUp passes equal id and ordinal, so step N gets ordinal N and the list
	 * step1, step2, step3 is already in ordinal order.
	 */
	private ArtifactApprovalStepDto createStep(int id, int ordinal) {
		ArtifactApprovalStepDto step = new ArtifactApprovalStepDto();
		step.setId(new Integer(id));
		step.setOrdinal(new Integer(id));
		return step;
	}

	/**
	 * Acts as the form command: the binder reaches the model only through the ordinalModel bean
	 * property, so parameter names start with that property.
	 */
	static class TestCommand {

		ArtifactApprovalStepReorderingModel ordinalModel;

		/**
		 * @return the ordinalModel
		 */
		public ArtifactApprovalStepReorderingModel getOrdinalModel() {
			return ordinalModel;
		}

		/**
		 * @param ordinalModel the ordinalModel to set
		 */
		public void setOrdinalModel(ArtifactApprovalStepReorderingModel ordinalModel) {
			this.ordinalModel = ordinalModel;
		}
	}

	public void testReorderWithController() {
		List<ArtifactApprovalStepDto> orderedOriginalList = Arrays.asList(new ArtifactApprovalStepDto[] { step1, step2, step3 });
		ArtifactApprovalStepReorderingModel model = new ArtifactApprovalStepReorderingModel(orderedOriginalList);

		// check unchanged order
		List<ArtifactApprovalStepDto> orderUnchanged = new ArrayList<ArtifactApprovalStepDto>(orderedOriginalList);
		// With ordinals 1, 2, 3 the sorted copy must equal the original order, and sorting a
		// shuffled copy must restore it.
		Collections.sort(orderUnchanged, model /* comparator */);
		assertEqualIterators(orderedOriginalList.iterator(), orderUnchanged.iterator());

		// check shuffled list
		Collections.shuffle(orderUnchanged);
		Collections.sort(orderUnchanged, model /* comparator */);
		assertEqualIterators(orderedOriginalList.iterator(), orderUnchanged.iterator());

		// reorder
		TestCommand command = new TestCommand();
		command.setOrdinalModel(model);
		// An empty object name makes the binder resolve each parameter name as a property path
		// directly on TestCommand.
		WebRequestDataBinder binder = new WebRequestDataBinder(command, "" /*objectName*/);

		// set up the request parameters, this is how they look like on the web page
		// step1 => 3, step2 => 1, step3 => 2
		request.setParameter("ordinalModel['" + step1.getId() + "'])", "3");
		request.setParameter("ordinalModel['" + step2.getId() + "'])", "1");
		request.setParameter("ordinalModel['" + step3.getId() + "'])", "2");
		// Sorting by the pending values step1=3, step2=1, step3=2 gives step2 (1), step3 (2),
		// step1 (3).
		List<ArtifactApprovalStepDto> expectedOrder = Arrays.asList( new ArtifactApprovalStepDto[] {step2, step3, step1} );

		// Binding stores the new values in the model only, so the DTO ordinals stay at 1, 2, 3
		// until writeOrdinalValues is called.
		binder.bind(new MutablePropertyValues(request.getParameterMap()));
		assertFalse("No binding errors!", binder.getBindingResult().hasErrors());
		assertEquals(1, step1.getOrdinal().intValue());
		assertEquals(2, step2.getOrdinal().intValue());
		assertEquals(3, step3.getOrdinal().intValue());

		// sort with the changed ordinal values
		model.reorder(orderUnchanged);

		// check if the order changed
		assertEqualIterators(expectedOrder.iterator(), orderUnchanged.iterator());

		// write the ordinal values back to the object
		List<ArtifactApprovalStepDto> changedOrdinals = model.writeOrdinalValues(orderedOriginalList);

		// assert changed ordinals
		assertEquals(3, step1.getOrdinal().intValue());
		// By now writeOrdinalValues has copied the pending 3, 1, 2 onto the DTOs.
		assertEquals(1, step2.getOrdinal().intValue());
		assertEquals(2, step3.getOrdinal().intValue());

		// assert reordered values are the ones bound back to the model
		assertEqualCollections(orderUnchanged, changedOrdinals);
	}

	/** Generic test to a reordering model */
	private void testReorderingModel(ReorderingModel ordinalModel, List modelObjects) {
		// On an empty list the loop below would assert nothing, so it is rejected up front.
		assertFalse("non empty model required", modelObjects.isEmpty());

		for (Iterator i = modelObjects.iterator(); i.hasNext();) {
			Object ordinalObject = i.next();
			String id = ordinalModel.getId(ordinalObject);
			assertNotNull(id);
			// getOrdinalValue returns an Integer that is unboxed here, so a missing entry for the
			// id ends in a NullPointerException rather than a failed assertion.
			int ordinalValue = ordinalModel.getOrdinalValue(id);
			ordinalValue++;
			// Each value goes up by one, e.g. 2 becomes 3. It must read back through the model's
			// id map, then again from the object after writeOrdinal.
			ordinalModel.setOrdinalValueById(id, ordinalValue);

			assertEquals(ordinalValue, ordinalModel.getOrdinalValue(id).intValue());

			ordinalModel.writeOrdinal(ordinalObject, ordinalValue);
			assertEquals(ordinalValue, ordinalModel.readOrdinal(ordinalObject));
		}
	}

	public void testArtifactApprovalStepOrdinalModel() {
		List<ArtifactApprovalStepDto> orderedOriginalList = Arrays.asList(new ArtifactApprovalStepDto[] { step1, step2, step3 });
		ArtifactApprovalStepReorderingModel model = new ArtifactApprovalStepReorderingModel(orderedOriginalList);

		testReorderingModel(model, orderedOriginalList);
	}
}
