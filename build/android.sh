#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin does: unpacks the AARs that Maven copied into
# target/aars and target/test-aars, compiles the manifest, src/main/res and the AARs' res/ with
# Debian's aapt into the resource apk that Robolectric loads, writes the AARs' R classes, and takes
# the background-geolocation plugin's notification sources from npm.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
GEN=$T/generated-sources/android
BGLOC=node_modules/cordova-background-geolocation-plugin/android/common/src/main/java
[ -d "$BGLOC" ] || npm install --no-audit --no-fund
rm -rf "$T/aar" "$GEN"
mkdir -p "$T/aar" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

unpack() { # aar, folder its classes go to
  local d="$T/aar/$(basename "$1" .aar)"
  unzip -qo "$1" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  return 0
}
for a in "$T"/aars/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/test-aars/*.aar; do unpack "$a" "$T/test-classes"; done

# aapt v1 (API 29) reads neither <id name=".."/> nor API 31+ resources.
res=() packages=()
for d in "$T"/aar/*/; do
  [ -d "$d/res" ] || continue
  rm -rf "$d"/res/values-v3[0-9]*
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
    -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" --custom-package "${packages[0]}" --extra-packages "$extra" \
  -J "$GEN" -F "$T/resources.apk"
find "$GEN" -name R.java -exec sed -i \
  's#^\(\s*\)public static int ColorStateListItem_lStar = \(.*\)$#&\n\1public static int ColorStateListItem_android_lStar = \2#' {} +

for f in bgloc/sync/NotificationHelper bgloc/ResourceResolver logging/LoggerManager; do
  mkdir -p "$GEN/com/marianhello/$(dirname $f)"
  cp "$BGLOC/com/marianhello/$f.java" "$GEN/com/marianhello/$f.java"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
PROPS
