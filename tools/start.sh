#!/usr/bin/env bash
# The app's start here: builds, starts the stand-in server, and launches MainActivity under
# Robolectric (the host) with the native stand-ins; writes target/start-screen.png and prints its path.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -DskipTests test
bash stubs/server/run.sh start
trap 'bash stubs/server/run.sh stop' EXIT
mvn -q surefire:test -Dtest=StartApp -Dstart.video="$PWD/stubs/server/files/sample.mp4"
