/*
 * Tries a fixed sequence of resolvers in order and returns the first non-empty result, so earlier
 * resolvers take precedence over later ones.
 */
package com.oblavel.codebeamer.inbox.emailresolver;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.util.CollectionUtils;

public class ChainEmailResolver implements IUserEmailResolver {

	private IUserEmailResolver[] resolvers;

	public ChainEmailResolver(IUserEmailResolver[] resolvers) {
		this.resolvers = resolvers;
	}

	public ChainEmailResolver(IUserEmailResolver firstResolver, IUserEmailResolver secondResolver) {
		this(new IUserEmailResolver[] { firstResolver, secondResolver });
	}

	public List<UserDto> resolveUserEmail(String email) {
		for (int i = 0; i < resolvers.length; i++) {
			IUserEmailResolver resolver = resolvers[i];
			// Null slots are skipped, such as a null argument passed to the two-resolver
			// constructor.
			if (resolver == null) {
				continue;
			}
			List<UserDto> users = resolver.resolveUserEmail(email);
			if (!CollectionUtils.isEmpty(users)) {
				return users;
			}
		}
		// Reached when every resolver returned null or an empty list, or when the array is empty.
		return Collections.EMPTY_LIST;
	}

	@Override
	public String toString() {
		return "ChainEmailResolver[" + Arrays.asList(resolvers) + "]";
	}

}
