#!/usr/bin/env bash
# The start: runs the keyboard under Robolectric with the stand-in cloud server from stubs/.
#   bash start.sh speech.wav [RAW|CLEAN]   dictates speech.wav into a text field through the keyboard's bar
#   bash start.sh --settings               opens the app screen (MainActivity) and prints its texts
set -euo pipefail
cd "$(dirname "$0")"
if [ "${1:-}" = "--settings" ]; then
  props=(-Dstart.screen=settings)
else
  [ -f "${1:-}" ] || { echo "usage: bash start.sh speech.wav [RAW|CLEAN] | --settings" >&2; exit 2; }
  wav=$(mktemp --suffix=.wav)
  sox "$1" -r 16000 -c 1 -b 16 "$wav"
  props=(-Dstart.wav="$wav" -Dstart.mode="${2:-RAW}")
fi
log=$(mktemp)
if mvn -B -q test -Dtest=KeyboardStart -Dsurefire.failIfNoSpecifiedTests=false "${props[@]}" > "$log" 2>&1; then
  grep '^START' "$log"
else
  cat "$log"; exit 1
fi
