#!/bin/bash
# Starts this machine's XMPP server (Debian's prosody 0.12, config prosody.cfg.lua) on 127.0.0.1:5222
# in the background, unless it already runs, and registers the users given as user@domain:password
# (an existing user gets the given password). Domains: xmpp.localhost, gmail.com, chat.facebook.com.
# Usage (as root; prosody runs as its own user): stubs/prosody/start.sh [user@domain:password ...]
set -e
here=$(cd "$(dirname "$0")" && pwd)
dir=${MESSENGER_PROSODY_DIR:-/tmp/messenger-prosody}
# prosody reads its own copy, as the prosody user may not enter the checkout's directory
cfg="$dir/prosody.cfg.lua"
listening() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
as_prosody() { runuser -u prosody -- env MESSENGER_PROSODY_DIR="$dir" "$@" </dev/null; }

mkdir -p "$dir/data" "$dir/certs"
cp "$here/prosody.cfg.lua" "$cfg"
chown -R prosody:prosody "$dir"
if ! { [ -f "$dir/pid" ] && kill -0 "$(cat "$dir/pid")" 2>/dev/null; }; then
    # the system's own prosody service (which apt may have started) holds the port
    if listening; then service prosody stop >/dev/null 2>&1 || true; fi
    as_prosody prosody --config "$cfg" >>"$dir/console.log" 2>&1 &
    echo $! > "$dir/pid"
fi
i=0
until listening; do
    i=$((i + 1)); [ $i -le 100 ] || { echo "prosody did not start, see $dir" >&2; exit 1; }
    sleep 0.1
done
for u in "$@"; do
    jid=${u%%:*}
    as_prosody prosodyctl --config "$cfg" register "${jid%@*}" "${jid#*@}" "${u#*:}"
done
