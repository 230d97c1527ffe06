#!/usr/bin/env bash
# Stops the stand-in servers that stubs/start.sh started, by the pids it kept in stubs/run/.
run="$(cd "$(dirname "$0")" && pwd)/run"
for name in backend prosody; do
	file="$run/$name.pid"
	[ -f "$file" ] || continue
	pid="$(cat "$file")"
	# only a process that is still that server (a pid left from an earlier boot may be another program now)
	if [ -n "$pid" ] && tr '\0' ' ' 2>/dev/null <"/proc/$pid/cmdline" | grep -qE 'prosody|Backend'; then
		kill "$pid" 2>/dev/null
		for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
		kill -9 "$pid" 2>/dev/null
	fi
	rm -f "$file"
done
exit 0
