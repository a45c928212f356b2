#!/bin/sh
# Stand-in server for the app's backend (a plain replacement for tests and local runs):
# makes the certificate when missing, then starts the server in the background unless it already
# answers, and waits until it does. Its npm modules come from `npm ci` (README, .ci/run).
set -e
cd "$(dirname "$0")"
PORT="${PORT:-443}"
# The address comes from ../hosts, the file the test JVM resolves the app's host names with.
BIND="$(awk '/family\.example/ {print $1; exit}' ../hosts)"
if [ ! -f .cert/stand-in.p12 ]; then
  mkdir -p .cert
  keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname CN=family.example \
    -ext SAN=dns:family.example,dns:updates.example -storetype PKCS12 -keystore .cert/stand-in.p12 \
    -storepass stand-in -keypass stand-in >/dev/null 2>&1
fi
[ -f .cert/stand-in.pem ] || keytool -exportcert -rfc -alias stand-in -keystore .cert/stand-in.p12 \
  -storepass stand-in -file .cert/stand-in.pem >/dev/null 2>&1
# A stand-in started from older code is replaced.
if [ -f .run/server.pid ] && [ -n "$(find . -maxdepth 1 -name '*.js' -newer .run/server.pid)" ]; then
  kill "$(cat .run/server.pid)" 2>/dev/null || true
  sleep 0.5
fi
# Only a stand-in with this folder's certificate counts: the tests trust no other.
answers() {
  curl -sf --max-time 3 --cacert .cert/stand-in.pem --resolve "family.example:$PORT:$BIND" \
    "https://family.example:$PORT/__stand-in/outbox" >/dev/null 2>&1
}
answers && exit 0
mkdir -p .run
BIND="$BIND" PORT="$PORT" nohup node server.js >.run/server.log 2>&1 &
echo $! >.run/server.pid
i=0
while [ $i -lt 60 ]; do
  answers && exit 0
  sleep 0.5
  i=$((i + 1))
done
echo "stand-in backend did not answer; see stubs/backend/.run/server.log" >&2
exit 1
