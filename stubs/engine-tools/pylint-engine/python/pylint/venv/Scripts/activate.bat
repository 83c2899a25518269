#!/bin/sh
# Stand-in for the pylint engine package's venv activation script. The engine starts the
# customised streaming pylint as one command without a shell:
#   <venv>/Scripts/activate.bat && python -m pylint.fix.stream.streamer -d all -e IDS
#       --separator S --err_separator E --fix
# so this script receives "&& python -m pylint.fix.stream.streamer" and the options as its
# arguments. It drops the first four and runs the streamer stand-in beside it, which checks
# with Debian's pylint (package pylint).
if [ "$1" = "&&" ]; then
    shift 4
fi
exec python3 "$(dirname "$0")/streamer.py" "$@"
