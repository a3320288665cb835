-- Stand-in XMPP server for the app's chat: Debian's prosody on loopback, port 5222.
-- The stand-in server (stubs/server, standin.Xmpp) copies this file to target/standin/xmpp/,
-- putting that directory in place of @DIR@, and starts `prosody --config <copy> -F`.
-- Chat accounts are made by in-band registration (the stand-in server does it when the app
-- registers an account or a guest); no TLS, SASL PLAIN allowed, nothing reachable off this machine.

daemonize = false
run_as_root = true
pidfile = "@DIR@/prosody.pid"
data_path = "@DIR@/data"
log = { info = "@DIR@/prosody.log" }
certificates = "@DIR@"

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = { }
legacy_ssl_ports = { }
http_ports = { }
https_ports = { }

modules_enabled = { "roster"; "saslauth"; "disco"; "register"; "ping"; "time"; "version"; "private"; "vcard"; "offline"; "posix"; "mam"; }
-- Every chat message is archived (mod_mam); the stand-in server reads a user's history from there.
default_archive_policy = true
archive_expires_after = "never"
modules_disabled = { "s2s"; "tls"; }

allow_registration = true
min_seconds_between_registrations = 0
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"

VirtualHost "www.appserver.example"
