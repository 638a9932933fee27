#!/bin/bash
# Android half of the Maven build (called by pom.xml in generate-sources):
# unpacks each library AAR (classes into target/classes, res/ linked), runs Debian's aapt over the
# app's and the libraries' resources to make R (app and library packages) and the resource package
# that Robolectric loads, and writes BuildConfig.
# Args: <target dir> <generated sources dir> <regional true|false> <api base url>
set -euo pipefail
TARGET=$1; GEN=$2; REGIONAL=$3; API_BASE_URL=$4
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
AARS=$TARGET/aar
mkdir -p "$AARS" "$TARGET/classes" "$GEN"
RES_ARGS=(); PACKAGES=()
for aar in "$TARGET"/aars/*.aar; do
    name=$(basename "$aar" .aar); name=${name%-[0-9]*}
    dir=$AARS/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
        # aapt 10 links against framework-res of API 29: drop the one newer attribute androidx.core uses
        [ -d "$dir/res" ] && grep -rl 'android:lStar' "$dir/res" | xargs -r sed -i '/android:lStar/d' || true
    fi
    # Robolectric's own AARs (test scope) go on the test class path from pom.xml, not into the app
    case $name in monitor|espresso-idling-resource) continue ;; esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$TARGET/classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES_ARGS+=(-S "$dir/res")
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
rm -rf "$TARGET/classes/META-INF"
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay ${EXTRA:+--extra-packages "$EXTRA"} \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" -A src/main/assets \
    -I "$FRAMEWORK" -J "$GEN" -F "$TARGET/resources.ap_"
mkdir -p "$GEN/com/branevia/mobile"
cat > "$GEN/com/branevia/mobile/BuildConfig.java" <<JAVA
package com.branevia.mobile;

/** Build settings (written by build/android-resources.sh from the Maven properties). */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.branevia.mobile";
    /** The regional build lets the rider choose the operator (mvn -Dregional=true). */
    public static final boolean IS_REGIONAL = $REGIONAL;
    /** Base address of the backend API (mvn -Dapi.base.url=...). */
    public static final String API_BASE_URL = "$API_BASE_URL";
}
JAVA
