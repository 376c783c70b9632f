#!/usr/bin/env bash
# Builds the MIDlet, starts the AVL server and GPS receiver stand-ins, then runs the MIDlet in the
# foreground under MicroEmulator with the module's stand-ins; its standard input is the module's
# console. The stand-ins stop when it ends.
# The MIDlet's flash is target/flash (XT65_FLASH), a copy of src/main/flash made when absent.
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime
CP="target/classes:$(cat target/classpath.txt)"
FLASH="${XT65_FLASH:-target/flash}"
mkdir -p "$FLASH"
for f in src/main/flash/*; do [ -e "$FLASH/${f##*/}" ] || cp "$f" "$FLASH"/; done

java -cp "$CP" host.AvlServer "${AVL_PORT:-5555}" &
AVL=$!
java -cp "$CP" host.GpsReceiver "${GPS_PORT:-5557}" "${GPS_TRACK:-stubs/host/track.txt}" &
GPS=$!
trap 'kill $AVL $GPS 2>/dev/null' EXIT
sleep 1

java -Djava.awt.headless=true -Dxt65.console=true -Dxt65.flash="$FLASH" \
	-Dxt65.comm.com1=127.0.0.1:"${GPS_PORT:-5557}" -Dxt65.comm.com0=127.0.0.1:"${SERIAL_PORT:-5556}" \
	-cp "$CP" org.microemu.app.Headless --appclassloader system --quit --impl host.ModuleConnections \
	com.tortafen.xt65.XT65
