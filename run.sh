#!/bin/sh
# Starts the app here: the card-server stand-in on this machine, then MainActivity under Robolectric
# (the host), which lets the first screen settle and writes it to target/start.png.
set -eu
cd "$(dirname "$0")"
mkdir -p target
version=$(sed -n 's#^  <version>\(.*\)</version>#\1#p' pom.xml | head -1)
printf '{"latest":"%s","notes":[]}\n' "$version" > target/version.json
python3 stubs/card_server.py --version target/version.json --reports target/reports.log > target/card_server.out 2>&1 &
server=$!
trap 'kill $server' EXIT
sh build.sh -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
echo "screenshot: target/start.png"
