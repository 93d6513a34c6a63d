#!/usr/bin/env bash
# Starts the City MIDlet in MicroEmulator, in a window; with no display it starts Xvfb on :99.
# Record stores are kept in files under .run/ (user.home), so settings survive a restart.
# Extra arguments go to MicroEmulator (for example --quit).
set -euo pipefail
cd "$(dirname "$0")"
[ -f target/lib/microemulator.jar ] || mvn -q -DskipTests package
# Java Sound needs ALSA and a sound device: an ALSA null device stands in for it (see HOST.md).
ldconfig -p | grep -q libasound.so.2 || { apt-get update -qq && apt-get install -y -qq libasound2; }
if [ ! -f /etc/asound.conf ]; then
  echo 'pcm.!default { type null }' > /etc/asound.conf 2>/dev/null || echo "note: no /etc/asound.conf, sound may fail" >&2
fi
if [ -z "${DISPLAY:-}" ]; then
  export DISPLAY=:99
  command -v Xvfb >/dev/null || { apt-get update -qq && apt-get install -y -qq xvfb; }
  pgrep -f "Xvfb :99" >/dev/null || { Xvfb :99 -screen 0 640x480x24 >/dev/null 2>&1 & sleep 1; }
fi
mkdir -p .run
exec java -Duser.home="$PWD/.run" \
  -cp target/classes:target/lib/microemulator.jar:target/lib/microemu-jsr-120.jar \
  org.microemu.app.Main --rms file "$@" city.Main
