#!/usr/bin/env bash
# Runs a command with the stand-in servers up: bash stubs/with-servers.sh <command...>
# (stubs/start.sh, the command, then stubs/stop.sh, also on failure or interrupt); exits with the command's status.
stubs="$(cd "$(dirname "$0")" && pwd)"
trap 'bash "$stubs/stop.sh"' EXIT
trap 'exit 130' INT
trap 'exit 143' TERM
bash "$stubs/start.sh" || exit $?
"$@"
