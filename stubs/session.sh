#!/bin/bash
# Stand-in for a desktop login session: runs CMD inside a fresh D-Bus session bus with an unlocked
# gnome-keyring (Secret Service, `default` alias = unlocked `login` collection), Debian's
# status-notifier-watcher (org.kde.StatusNotifierWatcher) and, when DISPLAY is unset, an Xvfb display.
# Replaces the user's graphical session for runs and tests; the keyring lives in a temp dir, never the
# user's own.
# Usage: stubs/session.sh CMD [ARGS...]   -> exit status of CMD.
# Needs (Debian): dbus, gnome-keyring, xvfb, haskell-status-notifier-item-utils.
set -u

# First pass: start over inside a new session bus; dbus-run-session stops the bus when we exit.
if [ -z "${VIPON_SESSION_BUS:-}" ]; then
    VIPON_SESSION_BUS=1 exec dbus-run-session -- bash "$0" "$@"
fi
unset VIPON_SESSION_BUS

tmp=$(mktemp -d)
pids=()
cleanup() {
    for p in "${pids[@]}"; do kill "$p" 2>/dev/null; done
    wait 2>/dev/null
    rm -rf "$tmp"
}
trap cleanup EXIT
trap 'exit 143' TERM INT

has_owner() {
    dbus-send --session --print-reply --dest=org.freedesktop.DBus /org/freedesktop/DBus \
        org.freedesktop.DBus.NameHasOwner "string:$1" 2>/dev/null | grep -q true
}
wait_owner() {
    for _ in $(seq 100); do has_owner "$1" && return 0; sleep 0.1; done
    echo "session.sh: $1 did not appear on the session bus" >&2
    return 1
}

# Keyring: the password on stdin creates/unlocks the `login` collection, which becomes the default alias.
mkdir -p "$tmp/home" "$tmp/data" "$tmp/run"
chmod 700 "$tmp/run"
printf pass | env HOME="$tmp/home" XDG_DATA_HOME="$tmp/data" XDG_RUNTIME_DIR="$tmp/run" \
    gnome-keyring-daemon --foreground --unlock --components=secrets >"$tmp/keyring.log" 2>&1 &
pids+=($!)
wait_owner org.freedesktop.secrets || exit 1
collection=$(dbus-send --session --print-reply --dest=org.freedesktop.secrets /org/freedesktop/secrets \
    org.freedesktop.Secret.Service.ReadAlias string:default | sed -n 's/.*object path "\(.*\)"/\1/p')
if [ -z "$collection" ] || [ "$collection" = / ] || ! dbus-send --session --print-reply \
    --dest=org.freedesktop.secrets "$collection" org.freedesktop.DBus.Properties.Get \
    string:org.freedesktop.Secret.Collection string:Locked | grep -q 'boolean false'; then
    echo "session.sh: no unlocked default keyring collection" >&2
    exit 1
fi

# Tray watcher (no tray host draws the icon; the items register with it).
status-notifier-watcher >"$tmp/watcher.log" 2>&1 &
pids+=($!)
wait_owner org.kde.StatusNotifierWatcher || exit 1

# X display: Xvfb picks a free display number itself and writes it to fd 3.
if [ -z "${DISPLAY:-}" ]; then
    Xvfb -displayfd 3 -screen 0 1280x1024x24 -nolisten tcp 3>"$tmp/display" 2>"$tmp/xvfb.log" &
    pids+=($!)
    for _ in $(seq 100); do [ -s "$tmp/display" ] && break; sleep 0.1; done
    [ -s "$tmp/display" ] || { echo "session.sh: Xvfb did not start" >&2; exit 1; }
    export DISPLAY=:$(head -1 "$tmp/display")
fi

"$@"
