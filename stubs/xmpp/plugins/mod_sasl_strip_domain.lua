-- Prosody module of the stand-in chat server: the app logs in with PLAIN as "<userId>@localhost", an authcid that
-- stock Prosody rejects; this turns "user@<this host>" into "user" before mod_saslauth handles the auth.
local base64 = require "util.encodings".base64;
local jid_split = require "util.jid".split;
local nameprep = require "util.encodings".stringprep.nameprep;
local host = module.host;

module:hook("stanza/urn:ietf:params:xml:ns:xmpp-sasl:auth", function(event)
	local session, stanza = event.origin, event.stanza;
	if session.type ~= "c2s_unauthed" or stanza.attr.mechanism ~= "PLAIN" then return; end
	local b64 = stanza[1];
	if type(b64) ~= "string" or b64 == "" or b64 == "=" then return; end
	local msg = base64.decode(b64);
	if not msg then return; end
	local authz, authc, pass = msg:match("^([^%z]*)%z([^%z]+)%z([^%z]+)$");
	if not authc or not authc:find("@", 1, true) then return; end
	local node, domain = jid_split(authc);
	if node and domain and nameprep(domain) == host then
		stanza[1] = base64.encode(authz .. "\0" .. node .. "\0" .. pass);
	end
end, 10); -- before mod_saslauth (priority 0)
