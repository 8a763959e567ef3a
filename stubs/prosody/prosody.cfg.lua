-- This machine's XMPP server for the messenger's runs and tests (started by start.sh): plain client
-- connections on 127.0.0.1:5222, with its own domain and the domains the Google and Facebook
-- configurations name (res/values/xmpp.xml points their hosts here).
local dir = os.getenv("MESSENGER_PROSODY_DIR") or "/tmp/messenger-prosody"

daemonize = false
data_path = dir .. "/data"
log = { info = dir .. "/prosody.log" }
certificates = dir .. "/certs"

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
http_ports = { }
https_ports = { }

modules_enabled = { "roster", "saslauth", "disco", "vcard" }

authentication = "internal_hashed"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
-- a second login under a resource in use gets a resource of its own, so both sessions stand: the
-- app's roster sync logs in beside the account's own connection under the same resource
conflict_resolve = "random"

VirtualHost "xmpp.localhost"
VirtualHost "gmail.com"
VirtualHost "chat.facebook.com"
