package com.oblavel.codebeamer.chatops.slack;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.chatops.ChatOpsPlatform;
import com.oblavel.codebeamer.chatops.IdentifiableChatOpsInteractiveMessage;
import com.oblavel.codebeamer.chatops.slack.vo.Field;
import com.oblavel.codebeamer.chatops.slack.vo.SlackAction;
import com.oblavel.codebeamer.chatops.slack.vo.SlackAttachment;
import com.oblavel.codebeamer.chatops.slack.vo.SlackPayload;
import com.oblavel.codebeamer.chatops.slack.vo.SlackVerifiableRequest;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The JSON Slack sends and receives, mapped as the chatOps classes map it.
 */
class SlackMessageJsonTest {

	/**
	 * One mapper for both directions, with no extra settings, so these tests show how the
	 * annotations on the chatOps classes map the JSON on their own.
	 */
	private final ObjectMapper mapper = new ObjectMapper();

	@Test
	void interactiveMessagePayloadIsReadForTheSlackPlatform() throws Exception {
		String payload = "{\"type\":\"interactive_message\",\"callback_id\":\"workItemMessage:42\",\"token\":\"t\","
				+ "\"trigger_id\":\"tr\",\"team\":{\"id\":\"T1\",\"domain\":\"d\"},\"channel\":{\"id\":\"C1\",\"name\":\"general\"},"
				+ "\"user\":{\"id\":\"U1\",\"name\":\"joe\"},\"action_ts\":\"1\","
				+ "\"actions\":[{\"name\":\"actions\",\"type\":\"select\",\"selected_options\":[{\"value\":\"assign\"}]}]}";
		// The target class comes from the SLACK platform entry, so this test follows whatever type
		// that entry names for interactive messages.
		IdentifiableChatOpsInteractiveMessage parsed = (IdentifiableChatOpsInteractiveMessage) mapper.readValue(payload,
				ChatOpsPlatform.SLACK.getInteractiveMessageActionTypeClass());
		assertEquals("workItemMessage:42", parsed.getCallbackId());
		InteractiveMessageRequestData data = (InteractiveMessageRequestData) parsed;
		assertEquals("C1", data.getChannel().getId());
		assertEquals("U1", data.getUser().getId());
		assertEquals("assign", data.getActions().get(0).getSelected_options().get(0).getValue());

		// The same payload is read a second time as SlackVerifiableRequest, because the team id
		// that the request check uses is also taken from this JSON.
		SlackVerifiableRequest verifiable = mapper.readValue(payload, SlackVerifiableRequest.class);
		assertEquals("T1", verifiable.getTeam().getId());
	}

	@Test
	void payloadIsWrittenWithSlackNamesAndWithoutEmptyFields() throws Exception {
		SlackPayload payload = new SlackPayload();
		payload.setReplace_original(Boolean.FALSE);
		SlackAttachment attachment = new SlackAttachment();
		attachment.setCallback_id("cb");
		Field field = new Field("Status", "New");
		field.set_short(Boolean.TRUE);
		attachment.setFields(Collections.singletonList(field));
		attachment.addAction(new SlackAction("cancel", "Cancel"));
		payload.addAttachment(attachment);

		// The JSON is read back into a tree and printed compactly, so the comparison ignores
		// whitespace but still checks the order in which fields are written.
		JsonNode json = mapper.readTree(mapper.writeValueAsString(payload));
		// Fields that were never set must not appear at all. The setter set_short writes "short",
		// and the action gets type "button" even though only its name and text were given.
		assertEquals("{\"replace_original\":false,\"attachments\":[{\"callback_id\":\"cb\","
				+ "\"fields\":[{\"title\":\"Status\",\"value\":\"New\",\"short\":true}],"
				+ "\"actions\":[{\"name\":\"cancel\",\"text\":\"Cancel\",\"type\":\"button\"}]}]}", json.toString());
	}
}
