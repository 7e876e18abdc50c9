#!/usr/bin/env bash
# Starts the stand-in game server (stubs/GameServer.java) on 127.0.0.1 and the example MIDlet in
# MicroEmulator's window; the MIDlet's requests reach the stand-in through http.proxyHost/http.proxyPort.
set -e
cd "$(dirname "$0")"
port=${PORT:-18081}
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp target/classes GameServer "$port" &
server=$!
trap 'kill $server' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp "$(cat target/classpath.txt):target/classes" \
    org.microemu.app.${MICROEMU_APP:-Main} --usesystemclassloader --rms memory ExampleMidlet
