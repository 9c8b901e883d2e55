#!/usr/bin/env bash
# Starts the app: the local services, then the app from its launcher (LoginActivity) in Robolectric,
# logged in as user/password (registered on the local server when new). What the screen shows is
# written to target/screens/ (PNG and text).
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/start-services.sh
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dapp.user="${1:-demo}" -Dapp.password="${2:-demo-pass}"
ls target/screens
