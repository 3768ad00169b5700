#!/usr/bin/env bash
# Starts the stand-in inventory and query server on the example inventory (stubs/inventory), then
# the storage policy server with the shipped settings, all on 127.0.0.1. Keys are made on the spot.
set -euo pipefail
cd "$(dirname "$0")"
[ -d target/lib ] || mvn -B -q package -DskipTests
keys=target/keys
mkdir -p $keys
if [ ! -f $keys/vpxd.p12 ]; then
   keytool -genkeypair -alias vpxd -keyalg RSA -dname CN=localhost -storetype PKCS12 \
      -keystore $keys/vpxd.p12 -storepass vpxd-keys -keypass vpxd-keys
   keytool -exportcert -rfc -alias vpxd -keystore $keys/vpxd.p12 -storepass vpxd-keys \
      -file $keys/vpxd.cer
   keytool -genkeypair -alias sps -keyalg RSA -dname CN=sps -storetype PKCS12 \
      -keystore $keys/sps.p12 -storepass sps-keys -keypass sps-keys
fi
cp="target/classes:target/lib/*"
java -cp "$cp" com.vmware.vim.stubserver.InventoryServer --keystore $keys/vpxd.p12 \
   --keystore-password vpxd-keys 18443 stubs/inventory &
server=$!
trap 'kill $server' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/18443) 2>/dev/null; do sleep 0.5; done
java -Dxml.config=src/main/resources/sps-context.xml \
   -Dpbm.config=src/main/resources/pbm.properties -Dsms.config=src/main/resources/sms.properties \
   -cp "$cp" com.vmware.sps.StorageMain
