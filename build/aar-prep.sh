#!/bin/bash
# aar-prep.sh <target-dir> <app-package>
# 1. unzips every AAR copied to <target>/aar-files, puts its classes.jar (and libs/*.jar) contents into
#    <target>/classes (which Maven puts on both the compile and the test class path);
# 2. merges the app's and the libraries' res/ with aapt and generates R.java for the app package and
#    every library package (--extra-packages), compiles them into <target>/classes;
# 3. writes <target>/app.ap_ and the Robolectric test_config.properties.
set -euo pipefail
T=$(cd "$1" && pwd); PKG=$2
B=$(cd "$(dirname "$0")/.." && pwd)
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$T/aars" "$T/generated-sources/r" "$T/r-classes"
mkdir -p "$T/aars" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
pkgs=(); resargs=()
for aar in "$T"/aar-files/*.aar; do
  n=$(basename "$aar" .aar); d="$T/aars/$n"
  mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f)" ]; then
    # Debian's framework-res.apk is API 29: it has no android:lStar (API 31), which androidx.core declares.
    find "$d/res" -name '*.xml' -exec sed -i '/android:lStar/d' {} +
    # AGP writes <id name=".."/>, which aapt (v1) rejects: write the <item type="id"> form
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    resargs+=(-S "$d/res")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$PKG" | paste -sd:)
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${resargs[@]}" \
  -I "$FW" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/app.ap_"
find "$T/generated-sources/r" -name R.java > "$T/r-sources.txt"
javac -nowarn --release 8 -d "$T/classes" @"$T/r-sources.txt" 2>&1 | grep -v '^warning\|^1 warning' || true
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=$PKG
PROPS
echo "aar-prep: $(ls "$T"/aar-files/*.aar | wc -l) AARs, R for ${#pkgs[@]} packages, resources: ${#resargs[@]}"
