#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class paths and links
# the app's resources with theirs through Debian's aapt, as Gradle would on a real build.
#   target/classes       classes.jar and libs/*.jar of every AAR in target/aar
#   target/test-classes  the same for target/aar-test, plus Robolectric's test_config.properties
#   target/generated-sources/r  R.java for the app and every library package with resources
#   target/resources.ap_        the linked resource APK that Robolectric loads
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/aar-res" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

unpack_classes() { # aar, destination
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  rm -rf "$tmp"
}

res_args=(-S src/main/res)
packages=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  unpack_classes "$aar" "$t/classes"
  [ -n "$(unzip -Z1 "$aar" 'res/*' 2>/dev/null)" ] || continue
  unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$t/aar-res/$name"
  res_args+=(-S "$t/aar-res/$name/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t/aar-res/$name/AndroidManifest.xml" | head -n 1)")
done
for aar in "$t"/aar-test/*.aar; do unpack_classes "$aar" "$t/test-classes"; done

# Debian's aapt is v1 and its framework is API 29; three things in these AARs need its older forms:
# <id name=".."/> tags, format= on android: attributes in declare-styleable, and forward @id/
# references in layouts.
find "$t/aar-res" -path '*/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#(<attr name="android:[A-Za-z]+") format="[^"]*"#\1#g' \
  -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
find "$t/aar-res" -path '*/layout*/*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$framework" "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.example.networkmonitor
EOF
