#!/usr/bin/env bash
# Starts the local services the app and its tests talk to (each stops by its pid in stop-services.sh):
# the XMPP server (Debian's prosody, stubs/xmpp) and the web server stand-in (stubs/web, 127.0.0.1:80).
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
"$HERE/xmpp/start-prosody.sh"

# web server stand-in: pid in $RUN_DIR/web.pid, log in $RUN_DIR/web.log
export XMPP_HOME="$HERE/xmpp"
export XMPP_RUN_DIR="${XMPP_RUN_DIR:-/tmp/xmpp-run}"
RUN_DIR="$XMPP_RUN_DIR"
if [ -s "$RUN_DIR/web.pid" ] && kill -0 "$(cat "$RUN_DIR/web.pid")" 2>/dev/null; then
  echo "web stand-in already running, pid $(cat "$RUN_DIR/web.pid")"
else
  nohup python3 "$HERE/web/server.py" >> "$RUN_DIR/web.log" 2>&1 < /dev/null &
  echo $! > "$RUN_DIR/web.pid"
  for _ in $(seq 1 200); do
    kill -0 "$(cat "$RUN_DIR/web.pid")" 2>/dev/null || { echo "web stand-in exited early; log:" >&2; tail -20 "$RUN_DIR/web.log" >&2; exit 1; }
    (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null && { echo "web stand-in listening on 127.0.0.1:80, pid $(cat "$RUN_DIR/web.pid")"; break; }
    sleep 0.05
  done
  (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null || { echo "web stand-in did not listen on 80" >&2; exit 1; }
fi
