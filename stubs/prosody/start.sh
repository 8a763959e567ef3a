#!/bin/bash
# Starts this machine's XMPP server (Debian's prosody 0.12) on 127.0.0.1:5222 in the background,
# unless it is already listening, and registers the users given as user@domain:password (an
# existing user gets the given password). Domains: xmpp.localhost, gmail.com, chat.facebook.com.
# Usage: stubs/prosody/start.sh [user@domain:password ...]   (as root; prosody runs as its own user)
set -e
here=$(cd "$(dirname "$0")" && pwd)
dir=${MESSENGER_PROSODY_DIR:-/tmp/messenger-prosody}
export MESSENGER_PROSODY_DIR="$dir"
cfg="$here/prosody.cfg.lua"
listening() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }

mkdir -p "$dir/data" "$dir/certs"
chown -R prosody:prosody "$dir"
if ! listening; then
    runuser -u prosody -- env MESSENGER_PROSODY_DIR="$dir" prosody --config "$cfg" </dev/null >>"$dir/console.log" 2>&1 &
    i=0
    until listening; do
        i=$((i + 1)); [ $i -le 100 ] || { echo "prosody did not start, see $dir" >&2; exit 1; }
        sleep 0.1
    done
fi
for u in "$@"; do
    jid=${u%%:*}
    runuser -u prosody -- env MESSENGER_PROSODY_DIR="$dir" prosodyctl --config "$cfg" register "${jid%@*}" "${jid#*@}" "${u#*:}" </dev/null
done
