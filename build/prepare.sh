#!/usr/bin/env bash
# Unpacks the Android libraries that Maven copied to target/android-libs and runs aapt:
# - each AAR's classes.jar goes into target/classes (Maven puts no AAR on a class path),
# - the apklib's sources and res/ are used as they are,
# - aapt makes the R classes (the app's and one per library with resources) and the binary
#   resource package that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
libs=target/android-libs
gen=target/generated-sources/r
mkdir -p target/classes target/test-classes/com/android/tools "$gen"

res_dirs=()
packages=()
for aar in "$libs"/*.aar; do
    dir="${aar%.aar}"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            unzip -q -o "$dir/classes.jar" -d target/classes
        fi
    fi
    [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for apklib in "$libs"/*.apklib; do
    dir="$libs/numberpicker"
    [ -d "$dir" ] || unzip -q -o "$apklib" -d "$dir"
    res_dirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_dirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F target/resources.ap_ -J "$gen" \
    --extra-packages "$extra"

cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$base/target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=hu.lantevio.android.sundayopen
PROPS
