#!/usr/bin/env bash
# Stand-in server (stubs/server): prepares, starts and waits for the replacement of the app's servers.
#   run.sh setup <dir>                      make the self-signed certificate (keytool), the truststore
#                                           and the hosts file in <dir>
#   run.sh serve <dir> <classes> <seed>     run the server (https, 127.0.0.1:443) until it is stopped
#   run.sh wait <dir>                       wait until the server listens (it writes <dir>/ready)
# The JVM that runs the app then takes -Djdk.net.hosts.file=<dir>/hosts
# -Djavax.net.ssl.trustStore=<dir>/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit.
set -euo pipefail
d=$2
hosts="clinic.scanner.example admin.scanner.example staff-api.example portal.example clinic.example"
case $1 in
setup)
  mkdir -p "$d"
  rm -f "$d/ready"
  if [ ! -f "$d/truststore.p12" ]; then
    rm -f "$d/server.p12" "$d/server.crt"
    san=$(printf 'dns:%s,' $hosts)
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=clinic.scanner.example \
      -ext "SAN=${san%,}" -keystore "$d/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
    keytool -exportcert -alias stub -keystore "$d/server.p12" -storepass changeit -file "$d/server.crt"
    keytool -importcert -noprompt -alias stub -file "$d/server.crt" -keystore "$d/truststore.p12" \
      -storetype PKCS12 -storepass changeit
  fi
  printf "127.0.0.1 localhost\n%s %s\n" "${STUB_ADDR:-127.0.0.1}" "$hosts" > "$d/hosts" ;;
serve)
  exec java -Dstub.addr="${STUB_ADDR:-127.0.0.1}" -cp "$3" StubServer "$d/server.p12" changeit "$4" "$d/ready" ;;
wait)
  for _ in $(seq 6000); do [ -f "$d/ready" ] && exit 0; sleep 0.1; done
  echo "stub server did not start" >&2; exit 1 ;;
esac
