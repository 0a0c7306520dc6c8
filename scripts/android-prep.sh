#!/bin/bash
# Android steps that Maven has no plugin for: unpacks the AARs and the apklib that
# maven-dependency-plugin copied to target/aars (classes into target/classes, or target/test-classes
# for the test-only ones; the apklib's sources into generated-sources), then makes R for the app and
# every library package with Debian's aapt, and the resource apk that Robolectric loads.
# The one argument is the build directory (target/ by default).
set -e
cd "$(dirname "$0")/.."
T=${1:-target}
A=$T/aars
X=$T/aar-unpacked
G=$T/generated-sources/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$G/r" "$X"
res=()
pkgs=()
for f in "$A"/*.aar; do
    n=$(basename "$f" .aar)
    d=$X/$n
    if [ ! -d "$d" ]; then
        mkdir -p "$d"
        unzip -qo "$f" -d "$d"
    fi
    dest=$T/classes
    case $n in androidx.test*) dest=$T/test-classes ;; esac
    if [ -f "$d/classes.jar" ]; then
        unzip -qo "$d/classes.jar" -d "$dest" -x "META-INF/*" 2>/dev/null || [ $? = 11 ]
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
    fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
done
for f in "$A"/*.apklib; do
    n=$(basename "$f" .apklib)
    d=$X/$n
    if [ ! -d "$d" ]; then
        mkdir -p "$d"
        unzip -qo "$f" -d "$d"
        mkdir -p "$G/pulltorefresh"
        cp -r "$d/src/." "$G/pulltorefresh/"
    fi
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J "$G/r" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets --auto-add-overlay --extra-packages "$extra" \
    -I "$FRAMEWORK" -F "$T/resources.ap_"
