#!/usr/bin/env bash
# Starts or stops the stand-in server (server.py), which stands in for the app's own servers and
# Naver's profile API. start: makes the self-signed TLS certificate (tls/) and the test JVM's
# truststore (truststore.jks) when missing, starts the server in the background (pid file
# .server.pid, log .server.log) and waits until ports 80, 443 and 5080 answer. stop: ends it.
# STANDIN_STATE_DIR sets the state directory (default: a new temp dir).
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
pidfile="$here/.server.pid"
log="$here/.server.log"
storepass=changeit

certs() {
  [ -f "$here/tls/cert.pem" ] && [ -f "$here/tls/key.pem" ] && [ -f "$here/truststore.jks" ] && return
  mkdir -p "$here/tls"
  local san
  san="$(awk '$1=="127.0.0.1" && $2!="localhost" {printf "%sDNS:%s", (n++ ? "," : ""), $2}' "$here/hosts")"
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=stand-in server" \
    -addext "subjectAltName=$san" -keyout "$here/tls/key.pem" -out "$here/tls/cert.pem" 2>/dev/null
  rm -f "$here/truststore.jks"
  keytool -importcert -noprompt -alias standin -file "$here/tls/cert.pem" -keystore "$here/truststore.jks" \
    -storetype JKS -storepass "$storepass" >/dev/null 2>&1
}

running() { [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; }

answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

case "${1:-}" in
  start)
    if running; then echo "stand-in server already running (pid $(cat "$pidfile"))"; exit 0; fi
    certs
    state="${STANDIN_STATE_DIR:-$(mktemp -d -t standin-state-XXXXXX)}"
    python3 "$here/server.py" --state-dir "$state" >"$log" 2>&1 &
    echo $! >"$pidfile"
    for _ in $(seq 100); do
      if answers 80 && answers 443 && answers 5080; then echo "stand-in server started (pid $(cat "$pidfile"), state $state)"; exit 0; fi
      running || break
      sleep 0.1
    done
    echo "stand-in server did not start:" >&2; cat "$log" >&2
    running && kill "$(cat "$pidfile")"
    rm -f "$pidfile"; exit 1
    ;;
  stop)
    if running; then
      pid="$(cat "$pidfile")"; kill "$pid"
      for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
      echo "stand-in server stopped"
    fi
    rm -f "$pidfile"
    ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
