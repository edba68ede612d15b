#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the Android libraries (AARs) that
# maven-dependency-plugin copied to <target>/aars, puts their classes on the class path
# (<target>/classes), compiles src/main/res with the libraries' res into the resource package
# that Robolectric loads, and writes R for the app, for weldator.com.advancesmsapp and for each
# library package.
set -euo pipefail
target="$1"
out="$target/aapt"
rm -rf "$out"
mkdir -p "$out/libs" "$out/r" "$target/classes" "$target/test-classes/com/android/tools"
res=()
packages=weldator.com.advancesmsapp
for aar in "$target"/aars/*.aar; do
  lib="$out/libs/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$lib"
  if [ -f "$lib/classes.jar" ]; then unzip -qo "$lib/classes.jar" -d "$target/classes"; fi
  if [ -d "$lib/res" ]; then
    # Debian's aapt knows <item type="id"> but not the newer <id> tag.
    find "$lib/res" -name '*.xml' -path '*/values*' -exec sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$lib/res")
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J "$out/r" -F "$out/resources.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.apk
android_custom_package=weldator.com
PROPS
