#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin), after maven-dependency-plugin copied
# the AARs to target/aars (main) and target/test-aars (test-only).
#  1. unpack every AAR; its classes.jar (+ libs/*.jar) go into target/classes
#     (test-only AARs into target/test-classes), which javac and surefire see;
#  2. aapt over app res + every AAR's res -> R.java for the app and every library
#     package (target/generated-sources/aapt) and target/resources.ap_;
#  3. write com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
T="$PWD/target"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "need Debian's aapt and framework-res: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

rm -rf "$T/aar-unpacked" "$T/generated-sources/aapt"
mkdir -p "$T/aar-unpacked" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes/com/android/tools"

# unzip exits 11 when the -x pattern matches nothing; that is fine
unz() { unzip -q -o "$@" 2>/dev/null || [ $? -eq 11 ]; }

RES_ARGS=(-S "$PWD/src/main/res")      # first -S wins on duplicates: app overrides libraries
PKGS=()
for aar in "$T"/aars/*.aar; do
  d="$T/aar-unpacked/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  unz "$d/classes.jar" -x 'META-INF/*' -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -e "$j" ] && unz "$j" -x 'META-INF/*' -d "$T/classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  # a library needs its own R class only if it has symbols (R.txt non-empty)
  if [ -s "$d/R.txt" ]; then PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
for aar in "$T"/test-aars/*.aar; do
  [ -e "$aar" ] || continue
  d="$T/aar-unpacked/test-$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  unz "$d/classes.jar" -x 'META-INF/*' -d "$T/test-classes"
done

ASSETS=(); [ -d "$PWD/src/main/assets" ] && ASSETS=(-A "$PWD/src/main/assets")
EXTRA=$(printf '%s\n' com.eldevan.ad "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$PWD/src/main/AndroidManifest.xml" \
  "${RES_ARGS[@]}" \
  "${ASSETS[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$T/generated-sources/aapt" \
  --extra-packages "$EXTRA" \
  -F "$T/resources.ap_" >/dev/null

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.ralsalia.gallery3d
PROPS
