/*
 * Loads every AuthenticatorFactory through ServiceLoader, the mechanism Keycloak uses to find
 * providers, keeps those whose class is in this package, and checks that their ids are exactly the
 * three expected. A missing or extra registration fails the set comparison.
 */
package org.caldarex.keycloak.authenticator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.keycloak.authentication.AuthenticatorFactory;

class ProviderRegistrationTest {

	@Test
	void keycloakFindsTheThreeFactories() {
		Set<String> ids = ServiceLoader.load(AuthenticatorFactory.class).stream()
				.filter(provider -> provider.type().getPackageName().equals("org.caldarex.keycloak.authenticator"))
				.map(provider -> provider.get().getId())
				.collect(Collectors.toSet());

		assertEquals(Set.of("ob-password-validator", "ob-otp-authenticator", "osb-otp-authenticator"), ids);
	}

}
