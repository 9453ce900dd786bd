#!/usr/bin/env bash
# Builds the MIDlet, starts the back-end stand-in (stubs/), then the MIDlet JAR in MicroEmulator's
# phone window. The stand-in stops when the window closes. Arguments go to the host's java, e.g.
# -Duser.language=sv.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q package -DskipTests
mvn -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/host.classpath
# The phone's file system (JSR-75): queue downloads land in file:///c:/sounds/
mkdir -p "$HOME/.microemulator/filesystem/c:/sounds"
java -cp target/test-classes standin.BackendStandIn stubs/backend.properties &
standin=$!
trap 'kill $standin' EXIT
sleep 1
# No sound card here: stubs/alsa/asoundrc sends the MIDI synthesizer's sound to the null device
XDG_CONFIG_HOME="$PWD/stubs" java "$@" -cp "$(cat target/host.classpath)" org.microemu.app.Main \
    --impl org.microemu.cldc.file.FileSystem --appclasspath target/dropme-1.0.jar com.welsavo.ui.DropMe
