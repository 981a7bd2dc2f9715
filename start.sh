#!/bin/sh
# Builds PicUp and starts it in MicroEmulator's window as a 240x320 phone whose files live in ./phone
cd "$(dirname "$0")" || exit 1
mvn -q package -DskipTests || exit 1
PHONE="${PHONE:-$PWD/phone}"
mkdir -p "$PHONE/.microemulator/filesystem/efs-pictures"
mvn -q dependency:build-classpath -DincludeArtifactIds=microemulator,microemu-jsr-75 -Dmdep.outputFile=target/emulator.cp || exit 1
CP=$(cat target/emulator.cp)
exec java -Duser.home="$PHONE" -cp "$CP" org.microemu.app.Main \
  --resizableDevice 240 320 --impl org.microemu.cldc.file.FileSystem "file://$PWD/target/picup.jar"
