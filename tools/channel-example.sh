#!/bin/sh
# Starts the channel server stand-in (channelserver.ChannelServer, stubs/) on 127.0.0.1:$PORT and the LTSMS example
# MIDlet (example.ChannelExample) in MicroEmulator's window as a 240x320 phone, whose JVM reaches the stand-in through
# http.proxyHost/http.proxyPort. MAIN=org.microemu.app.Headless runs it without a window.
set -e
cd "$(dirname "$0")/.."
B=${BUILD:-$PWD/target}
PORT=${PORT:-8099}
mvn -q -DbuildDir="$B" package -DskipTests
mvn -q -DbuildDir="$B" dependency:build-classpath -Dmdep.outputFile="$B/cp.txt"
CP="$(cat "$B/cp.txt"):$B/classes"
java -cp "$CP" channelserver.ChannelServer "$PORT" &
SERVER=$!
trap 'kill $SERVER' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "$CP" "${MAIN:-org.microemu.app.Main}" \
	--resizableDevice 240 320 example.ChannelExample
