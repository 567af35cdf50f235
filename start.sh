#!/bin/sh
# Starts the ImageJ that the build lays out in target/ImageJ, with the stand-ins of stubs/ in
# place: the camera library on the JNA path, and COM1 as a pseudo-terminal whose modem lines the
# preloaded serial stand-in plays, CTS and DSR read from the file target/ImageJ/lines.
cd "$(dirname "$0")/target/ImageJ" || exit 1
export MODEM_LINES_FILE="${MODEM_LINES_FILE:-$PWD/lines}"
socat -u PTY,link=COM1,raw,echo=0 STDOUT >/dev/null &
trap 'kill $! 2>/dev/null' EXIT
LD_PRELOAD="$PWD/../libmodemlines.so" java -Djna.library.path="$PWD/.." -jar ij.jar "$@"
