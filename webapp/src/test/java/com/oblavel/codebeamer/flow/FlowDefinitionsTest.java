package com.oblavel.codebeamer.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.webflow.config.FlowBuilderServicesBuilder;
import org.springframework.webflow.config.FlowDefinitionRegistryBuilder;
import org.springframework.webflow.definition.StateDefinition;
import org.springframework.webflow.definition.TransitionDefinition;
import org.springframework.webflow.definition.TransitionableStateDefinition;
import org.springframework.webflow.definition.registry.FlowDefinitionRegistry;
import org.springframework.webflow.engine.Flow;

/**
 * Builds each web flow of WEB-INF/flows with Spring Web Flow's own flow builder; every transition leads to a
 * state of the flow.
 */
public class FlowDefinitionsTest {

	@ParameterizedTest
	@CsvSource({
		"createProject, SelectKindOfNewProject",
		"scmProjectSettings, scmType",
		"importIssue, UploadImportFile",
		"importAccount, UploadImportFile" })
	void flowIsBuilt(String flowId, String firstStep) {
		// A GenericApplicationContext serves no beans until it is refreshed, so the empty context
		// is refreshed before the builder gets it.
		GenericApplicationContext context = new GenericApplicationContext();
		context.refresh();
		// The "file:" location is relative to the working directory, so the test finds the flows
		// only when run from the webapp module.
		FlowDefinitionRegistry registry = new FlowDefinitionRegistryBuilder(context,
				new FlowBuilderServicesBuilder().build())
				.addFlowLocation("file:src/main/webapp/WEB-INF/flows/" + flowId + ".xml", flowId)
				.build();

		Flow flow = (Flow) registry.getFlowDefinition(flowId);

		assertEquals(firstStep, flow.getStartState().getId());
		// Global transitions are checked too, because they can lead to any state.
		List<TransitionDefinition> transitions = new ArrayList<>(Arrays.asList(flow.getGlobalTransitionSet().toArray()));
		for (String stateId : flow.getStateIds()) {
			StateDefinition state = flow.getState(stateId);
			// Only transitionable states have outgoing transitions, so other states add nothing.
			if (state instanceof TransitionableStateDefinition) {
				transitions.addAll(Arrays.asList(((TransitionableStateDefinition) state).getTransitions()));
			}
		}
		for (TransitionDefinition transition : transitions) {
			// A target id that names no state fails, and the message names the flow and the
			// transition.
			assertTrue(flow.containsState(transition.getTargetStateId()), flowId + ": " + transition);
		}
	}
}
