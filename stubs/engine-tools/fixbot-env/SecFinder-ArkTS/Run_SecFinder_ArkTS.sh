#!/bin/sh
# Stand-in for SecFinder's ArkTS launcher; the check itself is ../SecFinder-JS/secfinder.py.
exec python3 "$(dirname "$0")/../SecFinder-JS/secfinder.py" "$@"
