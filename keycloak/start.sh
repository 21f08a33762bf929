#!/usr/bin/env bash
# Starts Keycloak 19.0.1 (start-dev) with this provider, the realm caldarex, and the two stand-ins in stubs/:
# the OB account service on http://127.0.0.1:$OB_PORT and Twilio's API on https://127.0.0.1:443.
# Keycloak reaches the Twilio stand-in through -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore.
# Ctrl-C stops Keycloak and both stand-ins.
set -euo pipefail
cd "$(dirname "$0")/.."

KC_VERSION=19.0.1
KC=target/keycloak-$KC_VERSION
RUN=target/run
OB_PORT=${OB_PORT:-8089}
OXI_TOKEN=stand-in-oxi-token
TWILIO_SID=AC0123456789abcdef0123456789abcdef
TWILIO_TOKEN=stand-in-auth-token
STOREPASS=changeit

[ -f target/caldarex-keycloak-authenticator-1.0.0.jar ] || mvn -B -q package -DskipTests
if [ ! -d "$KC" ]; then
	# the distribution's parent POM is not served: take the tar.gz alone
	mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:2.8:get -Dtransitive=false \
		-Dartifact=org.keycloak:keycloak-quarkus-dist:$KC_VERSION:tar.gz -Ddest=target/keycloak-$KC_VERSION.tar.gz
	tar xzf target/keycloak-$KC_VERSION.tar.gz -C target
fi
cp target/caldarex-keycloak-authenticator-1.0.0.jar target/providers/*.jar "$KC/providers/"
mkdir -p "$KC/data/import" "$RUN"
cp keycloak/caldarex-realm.json "$KC/data/import/"

if [ ! -f "$RUN/truststore.p12" ]; then
	keytool -genkeypair -keystore "$RUN/twilio.p12" -storetype PKCS12 -storepass $STOREPASS -alias twilio \
		-keyalg RSA -keysize 2048 -validity 365 -dname "CN=api.twilio.com" -ext "SAN=dns:api.twilio.com,dns:messaging.twilio.com"
	keytool -exportcert -keystore "$RUN/twilio.p12" -storepass $STOREPASS -alias twilio -file "$RUN/twilio.crt"
	keytool -importcert -noprompt -keystore "$RUN/truststore.p12" -storetype PKCS12 -storepass $STOREPASS -alias twilio -file "$RUN/twilio.crt"
fi
echo "127.0.0.1 localhost $(hostname) api.twilio.com messaging.twilio.com" > "$RUN/hosts"

pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT
java stubs/ObAccountStub.java "$OB_PORT" $OXI_TOKEN stubs/ob-users.csv > "$RUN/ob.log" 2>&1 &
pids+=($!)
java stubs/TwilioStub.java 443 "$RUN/twilio.p12" $STOREPASS $TWILIO_SID $TWILIO_TOKEN > "$RUN/sms.log" 2>&1 &
pids+=($!)

export KEYCLOAK_ADMIN=admin KEYCLOAK_ADMIN_PASSWORD=admin
export JAVA_OPTS_APPEND="-Djdk.net.hosts.file=$PWD/$RUN/hosts -Djavax.net.ssl.trustStore=$PWD/$RUN/truststore.p12 -Djavax.net.ssl.trustStorePassword=$STOREPASS"
"$KC/bin/kc.sh" start-dev --import-realm > "$RUN/keycloak.log" 2>&1 &
pids+=($!)

echo "waiting for Keycloak (log: $RUN/keycloak.log)"
until curl -sf -o /dev/null http://localhost:8080/realms/caldarex; do
	kill -0 "${pids[2]}" 2>/dev/null || { tail -50 "$RUN/keycloak.log"; exit 1; }
	sleep 2
done
cat <<INFO
Keycloak:        http://localhost:8080 (admin / admin)
token URL:       http://localhost:8080/realms/caldarex/protocol/openid-connect/token (clients caldarex-app, caldarex-osb-app)
OB stand-in:     http://127.0.0.1:$OB_PORT/ (users in stubs/ob-users.csv, log $RUN/ob.log)
Twilio stand-in: https://api.twilio.com -> 127.0.0.1:443 (account $TWILIO_SID, token $TWILIO_TOKEN)
SMS log:         $RUN/sms.log
INFO
wait "${pids[2]}"
