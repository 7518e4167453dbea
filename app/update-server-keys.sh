#!/usr/bin/env bash
# Makes what points the app at the update server stand-in on this machine (the JVM settings in
# surefire's argLine read them): a self-signed certificate for app-updates.example in the server's
# key store, a trust store holding it, and a hosts file mapping the host to 127.0.0.1.
set -euo pipefail
dir=$1
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -alias update -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=app-updates.example" \
  -ext "SAN=dns:app-updates.example" -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias update -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.pem"
keytool -importcert -noprompt -alias update -file "$dir/server.pem" -keystore "$dir/truststore.p12" \
  -storetype PKCS12 -storepass changeit
echo "127.0.0.1 localhost app-updates.example" > "$dir/hosts"
