#!/bin/sh
# Runs in Maven's generate-sources phase (exec-maven-plugin), after maven-dependency-plugin
# copied every AAR to target/aar/<scope>/. It:
#  1. unpacks each AAR; its classes.jar (+ libs/*.jar) goes into target/classes (main) or
#     target/test-classes (test) so kotlinc/surefire see it on the classpath;
#  2. compiles app + library resources with Debian's aapt into target/resources.ap_ and R.java
#     for the app and every library package, compiles R.java into target/classes;
#     (plus BuildConfig);
#  3. builds the JNI library target/native/libnative_helper.so with gcc;
#  4. writes com/android/tools/test_config.properties so Robolectric finds manifest + resources.
set -eu
cd "$(dirname "$0")"
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
: "${JAVA_HOME:=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
rm -rf "$T/aar-x" "$T/gen"
mkdir -p "$T/aar-x" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools" "$T/native"
RES=""; PKGS=""
for aar in "$T"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")"); name=$(basename "$aar" .aar)
  d="$T/aar-x/$name"
  unzip -qo "$aar" -d "$d"
  dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi
  done
  if [ -n "$(find "$d/res" -type f 2>/dev/null | head -1)" ]; then RES="$RES -S $d/res"; fi
  if [ -s "$d/R.txt" ]; then
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
# io.github.kyant0:backdrop 1.0.0 ships Java 21 class files (major 65) but uses only Java 8 APIs;
# the test JVM is 17, so relabel any class newer than 61 (Java 17) as 61.
python3 - "$T/classes" <<'PY'
import os, sys
for root, _, files in os.walk(sys.argv[1]):
    for f in files:
        if f.endswith(".class"):
            with open(os.path.join(root, f), "r+b") as fh:
                head = fh.read(8)
                if (head[6] << 8 | head[7]) > 61:
                    fh.seek(6)
                    fh.write(b"\x00\x3d")
PY
# Debian's aapt is aapt1 with API 29 framework resources; patch what it cannot read in AARs:
#  - aapt2-only <id name="x"/>  ->  <item name="x" type="id"/>
#  - android:lStar (API 31) is unknown: drop it from <declare-styleable> (R field re-added below)
find "$T/aar-x" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
  -e '/<attr name="android:lStar"\/>/d' {} +
# aapt1 (API 29) does not know foregroundServiceType="systemExempted" (API 34); Robolectric reads
# the manifest itself, so only aapt's copy drops that attribute.
sed '/android:foregroundServiceType=/d' src/main/AndroidManifest.xml > "$T/gen/AndroidManifest.xml"
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/gen/AndroidManifest.xml" -S src/main/res $RES -I "$FW" \
  -J "$T/gen" -F "$T/resources.ap_" --extra-packages "${PKGS#:}"
# androidx.core reads R.styleable.ColorStateListItem_android_lStar on API 31+: alias it to _lStar
find "$T/gen" -name R.java -exec sed -i \
  's#^\([[:space:]]*public static final int ColorStateListItem\)_lStar\(.*\)$#&\n\1_android_lStar\2#' {} +
# BuildConfig: the version the screens show, from the pom's <version>
cat > "$T/gen/com/cydara/liquidaccel/BuildConfig.java" <<JAVA
package com.cydara.liquidaccel;
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.cydara.liquidaccel";
    public static final String VERSION_NAME = "${VERSION_NAME:?}";
}
JAVA
javac -nowarn -d "$T/classes" $(find "$T/gen" -name '*.java')
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o "$T/native/libnative_helper.so" src/main/c/native_helper.c
rm -rf "$T/aar"  # copy-dependencies re-copies each build; avoids stale AARs after a version change
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.cydara.liquidaccel
PROPS
