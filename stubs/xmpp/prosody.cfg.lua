-- Stand-in for the app's XMPP server: Debian's prosody 0.12, configured for the app's domain.
-- All state lives under RUN_DIR (default /tmp/xmpp-run; override with env XMPP_RUN_DIR).
-- No root services: start with ./start-prosody.sh (runs `prosody --config <this file>` in the background).
local run_dir = ENV_XMPP_RUN_DIR or "/tmp/xmpp-run"
local home_dir = ENV_XMPP_HOME or "."   -- where this file and plugins/ live

-- ---- process / paths -------------------------------------------------------
data_path = run_dir .. "/data"
pidfile = run_dir .. "/prosody.pid"
run_as_root = true           -- CI and sessions run as root; no setuid to a prosody user
log = {
  { levels = { min = "info" }, to = "file", filename = run_dir .. "/prosody.log" };
}
-- two small local plugins in plugins/: mod_mam_v1_compat.lua (Smack 4.2.3 speaks MAM urn:xmpp:mam:1,
-- prosody 0.12 only urn:xmpp:mam:2) and mod_muc_nick_options.lua (room-config fields the app reads).
-- Everything else ships with Debian's prosody 0.12.
plugin_paths = { home_dir .. "/plugins", "/usr/lib/prosody/modules/mod_privacy_lists" }

-- ---- network: loopback only, c2s on 5555, nothing else ---------------------
interfaces = { "127.0.0.1" }
local_interfaces = { "127.0.0.1" }
c2s_ports = { 5555 }
c2s_interfaces = { "127.0.0.1" }
c2s_direct_tls_ports = { }   -- no direct-TLS port
s2s_ports = { }              -- no federation
modules_disabled = { "s2s", "s2s_auth_certs", "s2s_bidi", "dialback" }

-- ---- TLS (STARTTLS on 5555, required; the app uses SecurityMode.required) --
c2s_require_encryption = true
certificates = run_dir .. "/certs"   -- also auto-indexed by prosody
ssl = {
  certificate = run_dir .. "/certs/messenger.example.crt";
  key = run_dir .. "/certs/messenger.example.key";
}

-- ---- accounts --------------------------------------------------------------
authentication = "internal_hashed"   -- SCRAM-SHA-1 (+ PLAIN over TLS)
allow_registration = true            -- XEP-0077 in-band registration (AccountManager.createAccount)
-- 127.0.0.1/::1 are on the default registration allowlist, so no IP throttling hits tests.
storage = "internal"                 -- flat files under data_path (incl. MAM archives)

-- ---- modules ---------------------------------------------------------------
modules_enabled = {
  "roster";          -- jabber:iq:roster, subscriptions
  "saslauth";        -- SASL
  "tls";             -- STARTTLS
  "disco";           -- service discovery (EntityCapsManager, MUC discovery)
  "private";         -- XEP-0049 private XML storage (BookmarkManager storage:bookmarks, XEP-0048)
  "vcard";           -- vcard-temp (VCardManager), stored verbatim, so custom fields survive
  "register";        -- XEP-0077 registration + password change (jabber:iq:register)
  "mam";             -- XEP-0313 message archive (prosody 0.12: urn:xmpp:mam:2 only)
  "mam_v1_compat";   -- local plugin: urn:xmpp:mam:1 <-> mam:2 for Smack 4.2.3 MamManager
  "ping";            -- XEP-0199 (PingManager)
  "time";
  "version";
  "uptime";
  "lastactivity";
  "carbons";
  "blocklist";
  "pep";             -- XEP-0163 PEP (entity caps +notify), harmless
  "offline";         -- offline message storage
  "posix";           -- pidfile
  "privacy_lists";   -- XEP-0016 privacy lists (the blacklist), from Debian's prosody-modules
}

-- MAM: archive every 1:1 chat by default, keep for a week in tests
default_archive_policy = true
archive_expires_after = "1w"
max_archive_query_results = 1000   -- MamManager.queryArchive(99999999) is clamped to this

VirtualHost "messenger.example"

-- XEP-0045 multi-user chat service (the app's MUC domain)
Component "conference.messenger.example" "muc"
  modules_enabled = {
    "muc_mam";                  -- XEP-0313 archive for rooms (mam:2)
    "mam_v1_compat";            -- local plugin: + mam:1 on room disco
    "muc_nick_options";         -- local plugin: the room-config fields the app reads that prosody lacks
  }
  restrict_room_creation = false     -- any local user may create rooms
  muc_room_default_public = true
  muc_room_default_public_jids = true  -- non-anonymous: occupants' real JIDs (occupant lists, room PMs)
  muc_room_default_persistent = false
  muc_room_locking = true            -- new room is locked until its config form is submitted
  max_history_messages = 50
