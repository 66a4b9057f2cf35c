#!/usr/bin/env bash
# Stand-in for the app's update server, which can't be had here: serves latest.json, the reply
# that the app's update check reads, on loopback with Python's stock HTTP server.
# Usage: bash stubs/update-server/serve.sh [PORT], then set the app's pref_update_url to
# http://127.0.0.1:PORT/latest.json
cd "$(dirname "$0")" && exec python3 -m http.server "${1:-8080}" --bind 127.0.0.1
