#!/bin/sh
# Stand-in for SecFinder's JavaScript/TypeScript launcher; the check itself is secfinder.py beside it.
exec python3 "$(dirname "$0")/secfinder.py" "$@"
