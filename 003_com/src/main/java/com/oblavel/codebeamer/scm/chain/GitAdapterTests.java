/*
 * Checks how ScmUtils.parseAndResolveAuthor maps author strings to users of a test project. A
 * plain submitter name and "name <email>" both resolve, the email winning over an unknown name. A
 * second user sharing the submitter's email still resolves to the submitter. An unregistered
 * email, with or without a blank name, resolves to null, as does a null author.
 */
package com.oblavel.codebeamer.scm.chain;

import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.test.AbstractProjectPersistenceTests;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmUtils;
import com.oblavel.codebeamer.test.TestObjectFactory;

public class GitAdapterTests extends AbstractProjectPersistenceTests {
	
	public void testGitAdapterAuthorResolution() {
		ScmChangeSetDto changeSetDto = TestObjectFactory.createScmChangeSet(getProject());
		ScmChangeSet change = createChangeSetFromDto(changeSetDto);
		UserDto resolvedUser = ScmUtils.parseAndResolveAuthor(change.getAuthor(), getProject());
		assertEquals(changeSetDto.getSubmitter(), resolvedUser);
		
		// The name part is ignored here; only the email in angle brackets finds the submitter.
		change.setAuthor("unknown <" + changeSetDto.getSubmitter().getEmail() + ">");
		resolvedUser = ScmUtils.parseAndResolveAuthor(change.getAuthor(), getProject());
		assertEquals(changeSetDto.getSubmitter(), resolvedUser);
		
		UserDto unknown2 = createUserWithEmail("unknown2", "unknown2@noname.com");
		change.setAuthor("unknown <" + unknown2.getEmail() + ">");
		resolvedUser = ScmUtils.parseAndResolveAuthor(change.getAuthor(), getProject());
		assertEquals(unknown2, resolvedUser);
		// A second user now shares the submitter's email; the assertion below expects the original
		// submitter to be chosen.
		createUserWithEmail("unknown3", changeSetDto.getSubmitter().getEmail());
		change.setAuthor("unknown <" + changeSetDto.getSubmitter().getEmail() + ">");
		resolvedUser = ScmUtils.parseAndResolveAuthor(change.getAuthor(), getProject());
		assertEquals(changeSetDto.getSubmitter(), resolvedUser);
		
		change.setAuthor("unknown <unknown3@noname.com>");
		resolvedUser = ScmUtils.parseAndResolveAuthor(change.getAuthor(), getProject());
		assertNull(resolvedUser);
		
		// A blank name with an unregistered email still yields null.
		change.setAuthor("  <unknown3@noname.com>");
		resolvedUser = ScmUtils.parseAndResolveAuthor(change.getAuthor(), getProject());
		assertNull(resolvedUser);
		
		change.setAuthor(unknown2.getName());
		resolvedUser = ScmUtils.parseAndResolveAuthor(change.getAuthor(), getProject());
		assertEquals(unknown2, resolvedUser);
		
		change.setAuthor(null);
		resolvedUser = ScmUtils.parseAndResolveAuthor(change.getAuthor(), getProject());
		assertNull(resolvedUser);		
	}
	
	/**
	 * The submitter's name becomes the author, so the first lookup resolves by name.
	 */
	private ScmChangeSet createChangeSetFromDto(ScmChangeSetDto changeSetDto) {
		ScmChangeSet change = new ScmChangeSet();
		change.setAuthor(changeSetDto.getSubmitter().getName());
		change.setMessage(changeSetDto.getDescription());
		change.setDate(changeSetDto.getSubmittedAt());
		change.setRevision(changeSetDto.getRevision());
		return change;
	}
	
	/**
	 * The user is saved through userDao and also added to garbage from the base class.
	 */
	private UserDto createUserWithEmail(String username, String email) {
		UserDto user = TestObjectFactory.createUser();
		user.setName(username);
		user.setEmail(email);
		userDao.create(user);
		garbage.add(user);
		return user;
	}	

}
