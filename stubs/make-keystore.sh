#!/usr/bin/env bash
# Makes the self-signed PKCS12 key store of the backend stand-in (stubs/backend): one RSA key whose
# certificate names every host of stubs/hosts (and 127.0.0.1) as subject alternative names.
# The same file serves as the server's key store (-Dbackend.keystore=...) and as the client's
# trust store (-Djavax.net.ssl.trustStore=... -Djavax.net.ssl.trustStoreType=PKCS12).
# Usage: stubs/make-keystore.sh <out.p12> [password, default changeit]
set -euo pipefail
out=${1:?usage: $0 <out.p12> [password]}
pw=${2:-changeit}
here=$(cd "$(dirname "$0")" && pwd)
san=$(awk '!/^#/ && NF >= 2 { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' "$here/hosts")
san="${san}ip:127.0.0.1"
mkdir -p "$(dirname "$out")"
rm -f "$out"
log=$(keytool -genkeypair -noprompt -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=pay.example, O=Backend stand-in" -ext "SAN=$san" \
  -storetype PKCS12 -keystore "$out" -storepass "$pw" -keypass "$pw" 2>&1) || { echo "$log" >&2; exit 1; }
echo "wrote $out (SAN=$san)"
