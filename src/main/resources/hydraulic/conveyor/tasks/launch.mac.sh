#!/bin/sh
# Downloads the app's zip for this Mac's CPU, unpacks it into ~/Applications and opens it. The site offers this script when
# the app is signed with a self-signed certificate, which a browser download would quarantine.
set -e
mac_amd64_zip_url=""
mac_aarch64_zip_url=""
app_name=""

if [ "$(uname -m)" = "arm64" ] && [ -n "$mac_aarch64_zip_url" ]; then url="$mac_aarch64_zip_url"; else url="$mac_amd64_zip_url"; fi
[ -n "$url" ] || { echo "There is no download of $app_name for this Mac." >&2; exit 1; }
tmp="$(mktemp -d)"
curl --fail --location --output "$tmp/app.zip" "$url"
mkdir -p "$HOME/Applications"
ditto -x -k "$tmp/app.zip" "$HOME/Applications"
rm -rf "$tmp"
open "$HOME/Applications/$app_name.app"
