#!/bin/sh
# Installs the built jar and the launcher under /opt/vipon (run after `mvn package`, as root).
set -e
cd "$(dirname "$0")/.."
install -D -m 644 target/vipon.jar /opt/vipon/lib/vipon.jar
install -D -m 755 target/dist/vipon /opt/vipon/bin/vipon
