#!/bin/sh
# One command from a clean checkout: install the Debian tools the build shells out to (aapt and the
# framework resources it compiles against, gcc for the JNI library), then build and run the tests.
set -eu
cd "$(dirname "$0")"
missing=""
command -v aapt >/dev/null || missing="$missing aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || missing="$missing android-framework-res"
command -v gcc >/dev/null || missing="$missing gcc libc6-dev"
command -v unzip >/dev/null || missing="$missing unzip"
command -v python3 >/dev/null || missing="$missing python3"
if [ -n "$missing" ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q --no-install-recommends $missing
fi
exec mvn -B test "$@"
