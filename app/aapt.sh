#!/usr/bin/env bash
# Links the app's resources with every AAR's (the app's first, so it wins) through Debian's aapt,
# generates R for the app and for each AAR's package, and tells Robolectric where the result is.
set -euo pipefail
main=$1 aars=$2 target=$3 framework=$4
res=(-S "$main/res")
packages=()
rm -rf "$target/aar-res"
for dir in "$aars"/*/; do
  name=$(basename "$dir")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [ -d "$dir/res" ] || continue
  copy=$target/aar-res/$name
  mkdir -p "$copy"; cp -r "$dir/res/." "$copy"
  # aapt 1 reads neither the short <id name="x"/> form nor the API 31 attribute android:lStar.
  find "$copy" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr name="android:lStar"\s*/>||g' {} +
  res+=(-S "$copy")
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$main/AndroidManifest.xml" "${res[@]}" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(cd "$main" && pwd)/AndroidManifest.xml
android_resource_apk=$(cd "$target" && pwd)/resources.ap_
android_custom_package=com.obnelor.partituri
PROPS
