/*
 * Builds the mock graph an authenticator walks. The context answers the form, config, session,
 * realm and current user, and the session answers a mocked user provider that each test stubs as
 * needed. The current user is real state: setUser stores it and getUser returns it, so code that
 * sets a user and tests that read it agree. Static helpers create users backed by a plain
 * attribute map, read an attribute's first value, hash codes as SHA-256 hex, and capture the
 * failure response a flow produced.
 */
package org.caldarex.keycloak.authenticator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.spi.HttpRequest;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.models.AuthenticatorConfigModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserProvider;
import org.mockito.ArgumentCaptor;

/**
 * A direct-grant request as Keycloak hands it to an authenticator: mocked context, session, form and config.
 */
final class TestFlow {

	final AuthenticationFlowContext context = mock(AuthenticationFlowContext.class);
	final KeycloakSession session = mock(KeycloakSession.class);
	final UserProvider users = mock(UserProvider.class);
	final RealmModel realm = mock(RealmModel.class);
	/**
	 * Tests fill this before calling authenticate; the mocked request returns this same map, so
	 * later puts are seen.
	 */
	final MultivaluedMap<String, String> form = new MultivaluedHashMap<>();
	private UserModel user;

	TestFlow(Map<String, String> config, UserModel user) {
		AuthenticatorConfigModel configModel = new AuthenticatorConfigModel();
		// The copy is mutable even when a test passes an immutable Map.of.
		configModel.setConfig(new HashMap<>(config));
		HttpRequest request = mock(HttpRequest.class);
		when(request.getFormParameters()).thenReturn(form);
		when(context.getHttpRequest()).thenReturn(request);
		when(context.getAuthenticatorConfig()).thenReturn(configModel);
		when(context.getSession()).thenReturn(session);
		when(context.getRealm()).thenReturn(realm);
		when(session.users()).thenReturn(users);
		this.user = user;
		// setUser replaces the stored user, which getUser then returns; a null constructor
		// argument means no user yet.
		doAnswer(call -> this.user = call.getArgument(0)).when(context).setUser(any());
		when(context.getUser()).thenAnswer(call -> this.user);
	}

	/** A user whose attributes behave as Keycloak's do. */
	static UserModel user(String username, String mobile) {
		Map<String, List<String>> attributes = new HashMap<>();
		UserModel user = mock(UserModel.class);
		when(user.getUsername()).thenReturn(username);
		// Each call returns a fresh copy, so the backing map changes only through
		// setSingleAttribute and removeAttribute.
		when(user.getAttributes()).thenAnswer(call -> new HashMap<>(attributes));
		// getFirstAttribute goes through attribute(), so a missing name gives null.
		when(user.getFirstAttribute(anyString())).thenAnswer(call -> attribute(user, call.getArgument(0)));
		// Replaces all values of the name with a one-element list; a null value would make List.of
		// throw.
		doAnswer(call -> attributes.put(call.getArgument(0), List.of((String) call.getArgument(1)))).when(user).setSingleAttribute(anyString(), any());
		doAnswer(call -> attributes.remove(call.getArgument(0))).when(user).removeAttribute(anyString());
		// A null mobile leaves the user with no mobile attribute at all.
		if(mobile != null) {
			attributes.put("mobile", List.of(mobile));
		}
		return user;
	}

	static String attribute(UserModel user, String name) {
		List<String> values = user.getAttributes().get(name);
		return values == null ? null : values.get(0);
	}

	static String sha256(String value) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
		// %064x pads the positive BigInteger with leading zeros to 64 lowercase hex digits, so a
		// hash whose first bytes are zero still matches [0-9a-f]{64}.
		return String.format("%064x", new BigInteger(1, hash));
	}

	/** The body of the 401 that the flow failed with. */
	String challenge() {
		ArgumentCaptor<Response> response = ArgumentCaptor.forClass(Response.class);
		// verify fails unless failureChallenge was called exactly once with INVALID_CREDENTIALS,
		// and the captor keeps the response that was passed.
		verify(context).failureChallenge(eq(AuthenticationFlowError.INVALID_CREDENTIALS), response.capture());
		assertEquals(401, response.getValue().getStatus());
		// The entity is cast to String, so this works only for responses built with a string body.
		return (String) response.getValue().getEntity();
	}

}
