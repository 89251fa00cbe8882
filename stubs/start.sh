#!/bin/bash
# Starts everything that the agent talks to here, then the agent: pcscd with the vpcd driver
# (when it isn't running), the virtual card with stubs/card.properties, the procedures server
# stand-in on port 8090 (token demo-token, folder /tmp/uploads), and CardServer in the foreground
# on ws://localhost:8025/card. Arguments go to CardServer.
set -e
cd "$(dirname "$0")/.."
if ! pgrep -x pcscd > /dev/null; then
	# a killed pcscd leaves these behind, and the next one then exits
	rm -f /run/pcscd/pcscd.pid /run/pcscd/pcscd.comm
	pcscd
fi
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
trap 'kill $(jobs -p) 2> /dev/null' EXIT
java -cp "$CP" stubs.VirtualCard stubs/card.properties &
java -cp "$CP" stubs.UploadServer 8090 demo-token /tmp/uploads &
java -cp "$CP" com.st.communication.card.websocket.CardServer "$@"
