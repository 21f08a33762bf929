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

	@BeforeEach
	void setUp() throws Exception {
		ob = new ObServer();
		flow = new TestFlow(Map.of(CaldarexObPasswordAuthenticatorFactory.OB_URL, ob.url(), CaldarexObPasswordAuthenticatorFactory.OXI_TOKEN_ADMIN, "oxi-token"), null);
		flow.form.putSingle("username", "alice");
		flow.form.putSingle("password", "alice-pass");
	}

	@AfterEach
	void tearDown() {
		ob.close();
	}

	private void authenticate() {
		new CaldarexObPasswordAuthenticatorFactory().create(flow.session).authenticate(flow.context);
	}

	@Test
	void firstLoginAddsAnEnabledLocalUserWithTheObDetails() {
		UserModel added = TestFlow.user("alice", null);
		when(flow.users.searchForUser("alice", flow.realm)).thenReturn(List.of());
		when(flow.users.addUser(flow.realm, null, "alice", false, false)).thenReturn(added);

		authenticate();

		assertEquals("Bearer oxi-token", ob.authorization);
		assertEquals("{\"username\":\"alice\",\"password\":\"alice-pass\"}", ob.requestBody);
		verify(added).setEnabled(true);
		verify(added).setFirstName("Alice");
		verify(added).setLastName("Reyes");
		assertEquals(Map.of("accountNo", List.of("0012"), "cuuid", List.of("cu-1"), "mobile", List.of("+15550100001")), added.getAttributes());
		verify(flow.context).success();
	}

	@Test
	void laterLoginUpdatesTheExistingUser() {
		UserModel existing = TestFlow.user("alice", "+15550100009");
		when(flow.users.searchForUser("alice", flow.realm)).thenReturn(List.of(existing));

		authenticate();

		verify(flow.users, never()).addUser(any(), any(), anyString(), anyBoolean(), anyBoolean());
		assertSame(existing, flow.context.getUser());
		verify(existing).setFirstName("Alice");
		assertEquals("+15550100001", TestFlow.attribute(existing, "mobile"));
		verify(flow.context).success();
	}

	@Test
	void wrongPasswordAnswersInvalidCredentialsAndSetsNoUser() {
		ob.answer(401, "{\"error\":\"unauthorized\"}");

		authenticate();

		assertEquals("{ \"error\": \"invalid credentials\", \"error_description\": \"authentication failed in OB\" }", flow.challenge());
		verify(flow.context, never()).setUser(any());
		verify(flow.context, never()).success();
	}

}
