#!/usr/bin/env bash
# Starts the local services the app and its tests talk to (each stops by its pid in stop-services.sh):
# the XMPP server (Debian's prosody, stubs/xmpp).
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
"$HERE/xmpp/start-prosody.sh"
