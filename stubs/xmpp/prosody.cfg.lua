-- Prosody configuration of the stand-in chat server (XMPP domain "localhost", 127.0.0.1:5222, plain text).
-- Started by stubs/start.sh as: PROSODY_HOME=<this folder> prosody --config <absolute path of this file> -F
local base = ENV_PROSODY_HOME or error("PROSODY_HOME must name the folder of this file")
run_as_root = true
pidfile = base .. "/data/prosody.pid"
data_path = base .. "/data"
plugin_paths = { base .. "/plugins" }
certificates = base .. "/data/certs"
log = { { levels = { min = "info" }, to = "file", filename = base .. "/data/prosody.log" } }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "posix"; "admin_shell"; "sasl_strip_domain" }
modules_disabled = { "s2s"; "s2s_auth_certs" }
authentication = "internal_hashed"
storage = "internal"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true

VirtualHost "localhost"
