#!/bin/sh
# Installs the stand-in for an exacqVision server installation, as ExacqVisionInfoLinux finds it:
# its XML files in /usr/local/exacq/server, its service edvrserver (an init script in
# /etc/init.d; where systemd runs, systemd makes a unit of it) and, by starting that service, its
# process "core". Run as root, before the agent starts (the agent checks for the service when it
# starts). "install.sh remove" stops and removes it.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
DIR=/usr/local/exacq/server

if [ "$1" = remove ]; then
	[ -x /etc/init.d/edvrserver ] && /etc/init.d/edvrserver stop || true
	rm -f /etc/init.d/edvrserver
	[ -d /run/systemd/system ] && systemctl daemon-reload || true
	rm -rf /usr/local/exacq
	exit 0
fi

# A running core keeps its executable busy: stop it before copying.
[ -x /etc/init.d/edvrserver ] && /etc/init.d/edvrserver stop
mkdir -p "$DIR"
cp "$HERE/cameras.xml" "$HERE/plugins.xml" "$HERE/core.py" "$DIR/"
# The agent knows a process by its executable's name: core.py runs under a copy of the
# interpreter named core.
cp "$(readlink -f /usr/bin/python3)" "$DIR/core"
cp "$HERE/edvrserver" /etc/init.d/edvrserver
chmod 755 "$DIR/core" /etc/init.d/edvrserver
if [ -d /run/systemd/system ]; then
	systemctl daemon-reload
	systemctl restart edvrserver
else
	/etc/init.d/edvrserver restart
fi
/etc/init.d/edvrserver status
