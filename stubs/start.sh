#!/usr/bin/env bash
# Starts the stand-in servers the app talks to, each in the background with its pid in stubs/run/:
# prosody (XMPP, domain "localhost", 127.0.0.1:5222) from an empty data folder, and the stand-in backend
# (stubs/server/Backend.java, HTTP, 127.0.0.1:80), compiled with javac into target/backend.
# Needs prosody (apt-get install -y prosody), a JDK and Maven. Stop both with stubs/stop.sh.
set -euo pipefail
stubs="$(cd "$(dirname "$0")" && pwd)"
root="$(dirname "$stubs")"
run="$stubs/run"

wait_port() { # port pid name log
	for _ in $(seq 1 300); do
		if (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; then return 0; fi
		if ! kill -0 "$2" 2>/dev/null; then echo "$3 stopped, see $4:" >&2; tail -n 20 "$4" >&2; return 1; fi
		sleep 0.1
	done
	echo "$3 does not answer on 127.0.0.1:$1, see $4" >&2
	return 1
}

bash "$stubs/stop.sh"
rm -rf "$stubs/xmpp/data" "$run"
mkdir -p "$stubs/xmpp/data/certs" "$run"

PROSODY_HOME="$stubs/xmpp" prosody --config "$stubs/xmpp/prosody.cfg.lua" -F </dev/null >"$run/prosody.out" 2>&1 &
echo $! >"$run/prosody.pid"
wait_port 5222 "$!" prosody "$run/prosody.out"

cd "$root"
# Smack 3.2.1 from the Maven repository (smackx only keeps Smack from logging its missing startup classes)
cp=target/backend-lib/smack-3.2.1.jar:target/backend-lib/smackx-3.2.1.jar
for jar in smack smackx; do
	if [ ! -f "target/backend-lib/$jar-3.2.1.jar" ]; then
		get=(dependency:copy "-Dartifact=org.igniterealtime.smack:$jar:3.2.1" -DoutputDirectory=target/backend-lib)
		mvn -q -B "${get[@]}" || mvn -q -B -o "${get[@]}"
	fi
done
rm -rf target/backend
javac -nowarn -d target/backend -cp "$cp" stubs/server/Backend.java
java -cp "target/backend:$cp" Backend "$stubs" </dev/null >"$run/backend.log" 2>&1 &
echo $! >"$run/backend.pid"
wait_port 80 "$!" backend "$run/backend.log"
echo "prosody (127.0.0.1:5222) and the backend (127.0.0.1:80) are running; stop them with bash stubs/stop.sh"
