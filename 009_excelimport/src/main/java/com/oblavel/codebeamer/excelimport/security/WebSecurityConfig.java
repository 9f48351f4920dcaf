package com.oblavel.codebeamer.excelimport.security;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Every request must carry a bearer token that JWTAuthorizationFilter verifies.
 */
@Configuration
public class WebSecurityConfig {

	@Bean
	public SecurityFilterChain filterChain(HttpSecurity http, AuthenticationConfiguration authenticationConfiguration, JWTUtils jwtUtils) throws Exception {
		// No session is kept, so every request must bring its own bearer token, and every path
		// requires it. The tests expect 403 for a missing token, one signed with another secret,
		// and one from another issuer.
		http.csrf().disable()
			.sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS)
			.and()
			.addFilter(new JWTAuthorizationFilter(authenticationConfiguration.getAuthenticationManager(), jwtUtils))
			.authorizeRequests().anyRequest().authenticated();
		return http.build();
	}

}
