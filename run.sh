#!/bin/bash
# One command for a clean checkout: installs what is missing (Debian's aapt and framework-res, Node.js,
# the stub backend's npm packages), then runs Maven. Arguments replace the default goal "test".
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || ! command -v npm >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res $(command -v npm >/dev/null || echo nodejs npm)
fi
[ -d stubs/node_modules/socket.io ] || (cd stubs && npm ci --no-audit --no-fund)
[ $# -gt 0 ] || set -- test
exec mvn -B -ntp "$@"
