#!/usr/bin/env bash
# One-time (idempotent) setup for the local XMPP server used by the Messenger app's tests.
# Makes RUN_DIR with: a self-signed cert for messenger.example (+SANs), a PKCS12 trust store
# holding it for the JVM, and a hosts file for -Djdk.net.hosts.file. Needs: prosody, openssl, keytool.
set -euo pipefail
RUN_DIR="${XMPP_RUN_DIR:-/tmp/xmpp-run}"
mkdir -p "$RUN_DIR/certs" "$RUN_DIR/data"
chmod 700 "$RUN_DIR/data"

if ! command -v prosody >/dev/null 2>&1; then
  # Debian's package; /usr/sbin/policy-rc.d (exit 101) keeps apt from starting a system service.
  DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends prosody prosody-modules
fi

CRT="$RUN_DIR/certs/messenger.example.crt"
KEY="$RUN_DIR/certs/messenger.example.key"
if [ ! -s "$CRT" ] || [ ! -s "$KEY" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 \
    -keyout "$KEY" -out "$CRT" \
    -subj "/CN=messenger.example" \
    -addext "subjectAltName=DNS:messenger.example,DNS:xmpp.messenger.example,DNS:conference.messenger.example" \
    -addext "extendedKeyUsage=serverAuth,clientAuth" 2>/dev/null
  chmod 600 "$KEY"
  rm -f "$RUN_DIR/truststore.p12"
fi

if [ ! -s "$RUN_DIR/truststore.p12" ]; then
  keytool -importcert -noprompt -alias messenger.example -file "$CRT" \
    -keystore "$RUN_DIR/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi

echo "127.0.0.1 xmpp.messenger.example cloud.messenger.example messenger.example conference.messenger.example www.ip-adress.eu localhost" > "$RUN_DIR/hosts"
echo "setup done in $RUN_DIR"
