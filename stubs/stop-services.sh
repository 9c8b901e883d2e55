#!/usr/bin/env bash
# Stops what start-services.sh started, by pid.
HERE="$(cd "$(dirname "$0")" && pwd)"
"$HERE/xmpp/stop-prosody.sh"
