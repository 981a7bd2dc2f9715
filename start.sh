#!/bin/sh
# Builds PicUp, starts the stand-in photo service (stubs/server) on a local port, then MicroEmulator's
# window as its 240x320 phone (microemu-device-large) whose files live in ./phone, sending its HTTP to that server.
cd "$(dirname "$0")" || exit 1
mvn -q package -DskipTests || exit 1
PHONE="${PHONE:-$PWD/phone}"
PORT="${PORT:-8642}"
IMEI="${IMEI:-350000000000001}"
mkdir -p "$PHONE/.microemulator/filesystem/efs-pictures"
mvn -q dependency:build-classpath -DincludeArtifactIds=microemulator,microemu-jsr-75,microemu-device-large -Dmdep.outputFile=target/emulator.cp || exit 1
java stubs/server/PhotoServer.java "$PORT" "$PHONE/server" &
SERVER=$!
trap 'kill $SERVER' EXIT INT TERM
java -Duser.home="$PHONE" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -Ddevice.imei="$IMEI" \
  -cp "$(cat target/emulator.cp)" org.microemu.app.Main \
  --device org/microemu/device/large/device.xml --impl org.microemu.cldc.file.FileSystem "file://$PWD/target/picup.jar"
