package com.oblavel.codebeamer.security.jwt;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.RemoteJWKSet;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWEDecryptionKeySelector;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;

import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mitre.oauth2.introspectingfilter.IntrospectingTokenService;
import org.mitre.oauth2.introspectingfilter.service.impl.StaticIntrospectionConfigurationService;
import org.mitre.oauth2.model.ClientDetailsEntity;
import org.mitre.oauth2.model.RegisteredClient;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.common.exceptions.InvalidTokenException;
import org.springframework.security.oauth2.common.util.OAuth2Utils;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;
import org.springframework.security.oauth2.provider.token.ResourceServerTokenServices;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.util.StringUtils;

/**
 * Resource server token services that validate JWT access tokens issued for the configured client.<br/>
 * <br/>
 * If Resource Introspecting is active for the client and an introspection URL is configured, the introspection
 * is delegated when the incoming token is an opaque access token and not a JWT, or when no key selector is
 * configured for the token.<br/>
 * <br/>
 * Technical Implementation notice: this class extends {@link DefaultJWTProcessor} and inherits all parsing,
 * signature verification and decryption from it.<br/>
 * <br/> 
 * This {@link InitializingBean} is configurable via it's spring bean attributes.
 *  
 * @see JwtTokenVerifier
 */
public class JwtTokenService extends DefaultJWTProcessor<JwtTokenContext> implements ResourceServerTokenServices, InitializingBean {
	/**
	 * The JWT Validation Context
	 */
	private JwtTokenContext context;
	/**
	 * The Introspection URL
	 */
	private String introspectionUrl;
	/**
	 * Delegation if the Access Token is not a valid JWT
	 */
	private IntrospectingTokenService delegate;
	
	/**
	 * Creates a new {@link JwtTokenService} with the given configuration
	 * 
	 * @param context - the validation context
	 */
	public JwtTokenService(JwtTokenContext context) {
		// Validates the context first so that the getters below can dereference the client without
		// null checks.
		setContext(context);
		// Replaces the default claims verifier, so every processed token also passes the iss, sub
		// and aud rules of JwtTokenVerifier.
		setJWTClaimsSetVerifier(new JwtTokenVerifier());
	}

	/**
	 * Use-case: Spring Bean instance attribute configuration mode<br/>
	 * @param context - the JWT Configuration for the Resource Server Token Services
	 */
	public void setContext(JwtTokenContext context) {
		// A missing client ID is rejected because it becomes the OAuth2Request client ID and the
		// audience value checked by the verifier.
		if (context == null || context.getClient() == null || context.getClient().getClientId() == null) {
			throw new IllegalArgumentException("Illegal JwtTokenContext: Must be not null and must contain valid ClientDetails");
		}
		
		this.context = context;
	}
	
	/**
	 * @return the {@link JwtTokenContext} with the configured issuer information AND
	 * the configured client
	 */
	public JwtTokenContext getContext() {
		return context;
	}

	public ClientDetailsEntity getClient() {
		return context.getClient();
	}

	/**
	 * @param name - see {@link JWSAlgorithm#parse(String)}
	 */
	public void setSignatureAlgorithm(String name) {
		// The algorithm is stored on the client entity, so it must be set before
		// afterPropertiesSet builds the key selectors.
		context.getClient().setIdTokenSignedResponseAlg(JWSAlgorithm.parse(name));
	}
	
	/**
	 * @return The configured {@link JWSAlgorithm#getName()}
	 */
	public String getSignatureAlgorithm() {
		JWSAlgorithm signAlg = getClient().getIdTokenSignedResponseAlg();
		return signAlg !=null ? signAlg.getName() : null;
	}

	public void setEncryptionMethod(String name) {
		getClient().setIdTokenEncryptedResponseEnc(EncryptionMethod.parse(name));
	}
	
	public String getEncryptionMethod() {
		EncryptionMethod encryptMethod = getClient().getIdTokenEncryptedResponseEnc();
		return encryptMethod != null ? encryptMethod.getName() : null;
	}

	public void setDecryptAlgorithm(String name) {
		getClient().setIdTokenEncryptedResponseAlg(JWEAlgorithm.parse(name));
	}

	public String getDecryptAlgorithm() {
		JWEAlgorithm decryptAlgorithm = getClient().getIdTokenEncryptedResponseAlg();
		return decryptAlgorithm != null ? decryptAlgorithm.getName() : null;
	}

	public String getIntrospectionEndPointURL() {
		return introspectionUrl;
	}

	public void setIntrospectionEndPointURL(String url) {
		introspectionUrl = url;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		ClientDetailsEntity client = getClient();
		
		// Without a JWKS URI no key selector is installed, so every signed or encrypted JWT fails
		// with a "No ... key selector" error and can only be handled by introspection.
		if (StringUtils.hasText(client.getJwksUri())) {
			JWSAlgorithm signAlgorithm = client.getIdTokenSignedResponseAlg();
			EncryptionMethod encryptMethod = client.getIdTokenEncryptedResponseEnc();
			JWEAlgorithm decryptAlgorithm = client.getIdTokenEncryptedResponseAlg();
			RemoteJWKSet<JwtTokenContext> keyStore = new RemoteJWKSet<JwtTokenContext>(new URL(client.getJwksUri()));
			// configure verification keys for signed JWT
			if (signAlgorithm != null) 
				setJWSKeySelector(new JWSVerificationKeySelector<JwtTokenContext>(signAlgorithm, keyStore));
			// configure decryption keys for encrypted JWT
			if (encryptMethod != null && decryptAlgorithm != null)
				setJWEKeySelector(new JWEDecryptionKeySelector<JwtTokenContext>(decryptAlgorithm, encryptMethod, keyStore));
		}
	
		// The delegate exists only when introspection is allowed for the client and a URL is
		// given; otherwise doDelegate is always false.
		if (client.isAllowIntrospection() && StringUtils.hasText(introspectionUrl)) {
			StaticIntrospectionConfigurationService introspectConfig = new StaticIntrospectionConfigurationService();
			introspectConfig.setIntrospectionUrl(introspectionUrl);
			introspectConfig.setClientConfiguration(new RegisteredClient(client));
			
			delegate = new IntrospectingTokenService();
			delegate.setIntrospectionConfigurationService(introspectConfig);
		}
	}

	public OAuth2Authentication loadAuthentication(String accessToken) throws AuthenticationException {
		OAuth2Authentication				result = null;
		
		try {
			JWTClaimsSet					claims = process(accessToken, context);
			
			result = new OAuth2Authentication(createOAuth2Request(claims), createUserAuthentication(accessToken,claims));
		} catch (Exception ex) {
			// Any failure that is not one of the delegable cases is rethrown as
			// InvalidTokenException, including verifier rejections of a valid signature.
			if (doDelegate(ex) == false) throw new InvalidTokenException(ex.getMessage(), ex);
			result = delegate.loadAuthentication(accessToken);
		}
		return result;
	}

	public OAuth2AccessToken readAccessToken(String accessToken) {
		OAuth2AccessToken			result = null;
		
		try {
			JWTClaimsSet			claims = process(accessToken, context);
			
			result = createAccessToken(accessToken, claims);
		} catch (Exception ex) {
			if (doDelegate(ex) == false) throw new InvalidTokenException(ex.getMessage(), ex);
			result = delegate.readAccessToken(accessToken);
		}
		return result;
	}
	
	/**
	 * Delegate processing if the following specific runtime exceptions occure:
	 * * - {@link ParseException}: if the access token is a plain text token with no "." characters in it
	 * * - {@link BadJOSEException}: if no signature or decryption key selector is available but the access token is a JWT
	 * 
	 * @param failure - the failure to determine if it should be delegated
	 * @return TRUE if an introspection delegate is configured and the failure matches any of the exceptions mentioned above.
	 */
	protected boolean doDelegate(Exception failure) {
		// Matching relies on the exact exception message texts; if they differ, the failure is not
		// delegated and becomes InvalidTokenException.
		return delegate != null && (failure instanceof ParseException && "Invalid JWT serialization: Missing dot delimiter(s)".equals(failure.getMessage())
				||(failure instanceof BadJOSEException && ("Signed JWT rejected: No JWS key selector is configured".equals(failure.getMessage())
														|| "Encrypted JWT rejected: No JWE key selector is configured".equals(failure.getMessage()))));
	}
	
	protected OAuth2Request createOAuth2Request(JWTClaimsSet claims) {
		Set<String>           	scopes = new HashSet<String>();
		String					scopeClaim;
		
		try {
			// A scope claim that is not a string is ignored, leaving the scopes empty rather than
			// failing the request.
			scopeClaim = claims.getStringClaim("scope");
			if (StringUtils.hasText(scopeClaim))
				scopes.addAll(OAuth2Utils.parseParameterList(scopeClaim));
		} catch (ParseException skip) {
		}
		
		Map<String, String> parameters = new HashMap<String, String>(4);

		parameters.put("client_id", getClient().getClientId());
		parameters.put("scope", OAuth2Utils.formatParameterList(scopes));

		// The request is marked approved and always carries the configured client ID, not any
		// client_id claim from the token.
		return new OAuth2Request(parameters, getClient().getClientId(),
									getAuthorities(claims),
									true,
									scopes,
									null,null,null,null);
	}

	protected Authentication createUserAuthentication(String accessToken, JWTClaimsSet claims) {
		String					subject = claims.getSubject();
		
		// A blank subject gives a client-only authentication with a null user part; the verifier
		// already rejects blank subjects for processed JWTs.
		return StringUtils.hasText(subject) ? 
					new PreAuthenticatedAuthenticationToken(subject, accessToken, getAuthorities(claims)) :
					null;
	}

	protected List<GrantedAuthority> getAuthorities(JWTClaimsSet claims) {
		// Starts from the client's own authorities; each space-separated scope adds one more, e.g.
		// scope "read write" adds OAUTH_SCOPE_read and OAUTH_SCOPE_write.
		List<GrantedAuthority>	auth = new ArrayList<GrantedAuthority>(getClient().getAuthorities());
		String					scopeClaim;
		
		try {
			scopeClaim = claims.getStringClaim("scope");
			if (StringUtils.hasText(scopeClaim))
				for (String scope : OAuth2Utils.parseParameterList(scopeClaim))
					auth.add(new SimpleGrantedAuthority("OAUTH_SCOPE_" + scope));
		} catch (ParseException skip) {
		}
		
		return auth;
	}

	protected OAuth2AccessToken createAccessToken(String accessToken, JWTClaimsSet claims) {
		DefaultOAuth2AccessToken 	result = new DefaultOAuth2AccessToken(accessToken);
		Map<String, Object>			info = new HashMap<String, Object>(claims.getClaims());
		String						scopeClaim;
		
		try {
			scopeClaim = claims.getStringClaim("scope");
			if (StringUtils.hasText(scopeClaim))
				result.setScope(OAuth2Utils.parseParameterList(scopeClaim));
		} catch (ParseException skip) {
		}
		// These claims are exposed through the token's own fields or the request, so they are
		// dropped from the additional information map.
		info.remove("exp");
		info.remove("aud");
		info.remove("client_id");
		info.remove("scope");

		result.setExpiration(claims.getExpirationTime());
		result.setAdditionalInformation(info);
			
		return result;
	}
}
