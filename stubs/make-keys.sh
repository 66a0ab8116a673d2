#!/bin/sh
# Makes the key and trust stores of the gateway stand-in and of the client with the JDK's keytool.
# gateway.p12: the stand-in's key, for localhost and 127.0.0.1; gateway-trust.p12: the client
# certificates it trusts; client.p12: the client certificate (passphrase clientpass) for
# "Load certificate"; client-trust.p12: what the client trusts (-Djavax.net.ssl.trustStore).
cd "$(dirname "$0")" || exit 1
rm -f gateway.p12 gateway-trust.p12 client.p12 client-trust.p12
keytool -genkeypair -alias gateway -keyalg RSA -keysize 2048 -validity 36500 -dname CN=localhost \
  -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore gateway.p12 -storepass changeit
keytool -genkeypair -alias client -keyalg RSA -keysize 2048 -validity 36500 -dname CN=vpnclient \
  -storetype PKCS12 -keystore client.p12 -storepass clientpass
keytool -exportcert -rfc -alias gateway -keystore gateway.p12 -storepass changeit |
  keytool -importcert -noprompt -alias gateway -storetype PKCS12 -keystore client-trust.p12 -storepass changeit
keytool -exportcert -rfc -alias client -keystore client.p12 -storepass clientpass |
  keytool -importcert -noprompt -alias client -storetype PKCS12 -keystore gateway-trust.p12 -storepass changeit
