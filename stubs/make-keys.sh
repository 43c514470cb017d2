#!/bin/sh
# Makes at run time the TLS key store of the stand-in servers (VelteniaServer.java, UpdateServer.java)
# and a trust store that knows their certificate; no key is committed. Both use the password changeit.
# Usage: sh stubs/make-keys.sh [folder]   (default target/keys: standin.p12 and truststore.p12)
set -e
dir=${1:-target/keys}
mkdir -p "$dir"
rm -f "$dir/standin.p12" "$dir/standin.pem" "$dir/truststore.p12"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 365 -dname "CN=updates.example" \
  -ext "SAN=dns:updates.example,dns:www.docsync.example,dns:localhost" \
  -keystore "$dir/standin.p12" -storepass changeit
keytool -exportcert -rfc -alias standin -keystore "$dir/standin.p12" -storepass changeit -file "$dir/standin.pem"
keytool -importcert -noprompt -alias standin -file "$dir/standin.pem" -keystore "$dir/truststore.p12" -storepass changeit
