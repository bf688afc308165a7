#!/bin/sh
# Starts the game in MicroEmulator's window: ./run.sh [GAME_DATA_FOLDER]
# The headless form of the same start: HEADLESS=1 ./run.sh [GAME_DATA_FOLDER]
[ -n "$1" ] && DATA="$(cd "$1" && pwd):"
cd "$(dirname "$0")" || exit 1
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=runtime || exit 1
export ALSA_CONFIG_PATH="$PWD/stubs/alsa.conf"
MAIN=org.microemu.app.Main
[ -n "$HEADLESS" ] && MAIN="-Djava.awt.headless=true org.microemu.app.Headless"
exec java -cp "${DATA}target/classes:$(cat target/cp.txt)" $MAIN \
	--device VibraDevice --rms file --appclassloader system unnamed.CGame
