/*
 * Contract for one chat command: getRegex decides whether an executor handles a command text. In
 * the add-comment and status executors, executeCommand chains parseParameters into T2,
 * collectCommandData into T1, and createResultMessage into the HTTP reply.
 */
package com.oblavel.codebeamer.chatops;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseEntity;

/**
 * T1 is the view to be filled
 * T2 is the command params
 */
public interface ChatOpsCommandExecutor<T1, T2> extends ChatOpsPlatformDependent {

    public ResponseEntity executeCommand(HttpServletRequest request, UserDto user, SlashCommandRequestData command);

	public Pattern getRegex();

	public T2 parseParameters(HttpServletRequest request, UserDto user, SlashCommandRequestData command);

	public T1 collectCommandData(HttpServletRequest request, UserDto user, T2 parameters);

	public ResponseEntity createResultMessage(HttpServletRequest request, UserDto user, T1 view);

}
