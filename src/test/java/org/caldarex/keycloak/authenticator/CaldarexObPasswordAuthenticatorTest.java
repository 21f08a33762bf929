/*
 * Drives the OB password authenticator against a local ObServer. Each test builds a TestFlow whose
 * form holds alice's credentials and whose config points at the server, creates an authenticator
 * from one shared factory, and then inspects what reached the server and what the mocked context
 * and users received. The cases cover a first login that adds a user, a later login that updates
 * one, a search hit on another name, connection reuse and a refused password.
 */
package org.caldarex.keycloak.authenticator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.models.UserModel;

class CaldarexObPasswordAuthenticatorTest {

	private ObServer ob;
	private TestFlow flow;
	private final CaldarexObPasswordAuthenticatorFactory factory = new CaldarexObPasswordAuthenticatorFactory();

	@BeforeEach
	void setUp() throws Exception {
		ob = new ObServer();
		// The config carries the server's URL and the bearer token the authenticator must send;
		// the null user means no user is in the flow yet.
		flow = new TestFlow(Map.of(CaldarexObPasswordAuthenticatorFactory.OB_URL, ob.url(), CaldarexObPasswordAuthenticatorFactory.OXI_TOKEN_ADMIN, "oxi-token"), null);
		flow.form.putSingle("username", "alice");
		flow.form.putSingle("password", "alice-pass");
		// init runs before any create and close runs after each test, following the provider
		// factory lifecycle; init gets null in place of a config scope.
		factory.init(null);
	}

	@AfterEach
	void tearDown() {
		factory.close();
		ob.close();
	}

	private void authenticate() {
		factory.create(flow.session).authenticate(flow.context);
	}

	@Test
	void firstLoginAddsAnEnabledLocalUserWithTheObDetails() {
		UserModel added = TestFlow.user("alice", null);
		// Unstubbed lookups on the mocked provider return null, so the authenticator finds no user
		// and must call addUser with exactly these arguments, or it gets null back.
		when(flow.users.addUser(flow.realm, null, "alice", false, false)).thenReturn(added);

		authenticate();

		assertEquals("Bearer oxi-token", ob.authorization);
		// The exact string pins the JSON key order, with username first and password second.
		assertEquals("{\"username\":\"alice\",\"password\":\"alice-pass\"}", ob.requestBody);
		verify(added).setEnabled(true);
		verify(added).setFirstName("Alice");
		verify(added).setLastName("Reyes");
		// The OB custUUID lands under the attribute name cuuid, next to the account number and the
		// mobile.
		assertEquals(Map.of("accountNo", List.of("0012"), "cuuid", List.of("cu-1"), "mobile", List.of("+15550100001")), added.getAttributes());
		verify(flow.context).success();
	}

	@Test
	void laterLoginUpdatesTheExistingUser() {
		UserModel existing = TestFlow.user("alice", "+15550100009");
		when(flow.users.getUserByUsername(flow.realm, "alice")).thenReturn(existing);

		authenticate();

		verify(flow.users, never()).addUser(any(), any(), anyString(), anyBoolean(), anyBoolean());
		assertSame(existing, flow.context.getUser());
		verify(existing).setFirstName("Alice");
		// The mobile from OB replaces the one the local user already had.
		assertEquals("+15550100001", TestFlow.attribute(existing, "mobile"));
		verify(flow.context).success();
	}

	@Test
	void aUsernameInsideAnotherUsersNameGetsItsOwnUser() {
		UserModel malice = TestFlow.user("malice", "+15550100009");
		UserModel added = TestFlow.user("alice", null);
		// Keycloak's search also matches the text inside other users' names
		when(flow.users.searchForUser("alice", flow.realm)).thenReturn(List.of(malice));
		// getUserByUsername is left unstubbed and returns null, so the authenticator must add
		// alice rather than take over the search result.
		when(flow.users.addUser(flow.realm, null, "alice", false, false)).thenReturn(added);

		authenticate();

		assertSame(added, flow.context.getUser());
		verify(malice, never()).setFirstName(any());
		// malice keeps its own mobile, so none of the OB details were written to it.
		assertEquals("+15550100009", TestFlow.attribute(malice, "mobile"));
	}

	@Test
	void loginsShareOneConnectionToOb() {
		UserModel existing = TestFlow.user("alice", null);
		when(flow.users.getUserByUsername(flow.realm, "alice")).thenReturn(existing);

		authenticate();
		authenticate();

		// ObServer records the client port of each request, and one distinct port across two
		// authentications means both requests went over the same TCP connection.
		assertEquals(1, ob.clientPorts.size());
	}

	@Test
	void wrongPasswordAnswersInvalidCredentialsAndSetsNoUser() {
		// A 401 from OB makes the service report FAILED.
		ob.answer(401, "{\"error\":\"unauthorized\"}");

		authenticate();

		// challenge() also asserts that the failure used status 401 and INVALID_CREDENTIALS.
		assertEquals("{ \"error\": \"invalid credentials\", \"error_description\": \"authentication failed in OB\" }", flow.challenge());
		verify(flow.context, never()).setUser(any());
		verify(flow.context, never()).success();
	}

}
