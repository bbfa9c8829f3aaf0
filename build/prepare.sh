#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): brings AsyncStorage's Java sources from npm, puts the
# classes of every AAR that Maven copied to target/aar into target/classes, and makes the R classes and
# the resource apk (target/resources.ap_) with Debian's aapt, as Android's Gradle plugin would.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
[ -d node_modules/@react-native-async-storage/async-storage ] || npm install --no-audit --no-fund --loglevel=error
mkdir -p $T/classes $T/aar-x $T/generated-sources/r $T/generated-sources/asyncstorage $T/test-classes/com/android/tools
S=(-S src/main/res); P=()
for aar in $T/aar/*.aar; do
  x=$T/aar-x/$(basename "$aar" .aar)
  if [ ! -d "$x" ]; then
    unzip -qo "$aar" -d "$x"
    # Debian's aapt does not take <id name="x"/>, only its long form
    find "$x/res" -name 'values*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} + 2>/dev/null || true
  fi
  for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*'; done
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    S+=(-S "$x/res")
    P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
A=(); [ -d src/main/assets ] && A=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" "${A[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${P[*]}")"
# the BuildConfig that AsyncStorage's Gradle build generates, with its own defaults
B=$T/generated-sources/asyncstorage/com/reactnativecommunity/asyncstorage
mkdir -p $B
cat > $B/BuildConfig.java <<'JAVA'
package com.reactnativecommunity.asyncstorage;

public final class BuildConfig {
  public static final Long AsyncStorage_db_size = 6L;
  public static final boolean AsyncStorage_useDedicatedExecutor = false;
  public static final boolean AsyncStorage_useNextStorage = false;
}
JAVA
echo "android_resource_apk=$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
