#!/usr/bin/env bash
# Stops what start-services.sh started, by pid.
HERE="$(cd "$(dirname "$0")" && pwd)"
"$HERE/xmpp/stop-prosody.sh"
WEB_PID_FILE="${XMPP_RUN_DIR:-/tmp/xmpp-run}/web.pid"
if [ -s "$WEB_PID_FILE" ]; then
  PID=$(cat "$WEB_PID_FILE")
  if kill -0 "$PID" 2>/dev/null; then
    kill "$PID"
    for _ in $(seq 1 100); do kill -0 "$PID" 2>/dev/null || break; sleep 0.05; done
    echo "stopped web stand-in pid $PID"
  fi
  rm -f "$WEB_PID_FILE"
fi
