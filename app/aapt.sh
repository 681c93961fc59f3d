#!/usr/bin/env bash
# Makes R for the app, its modules and each library with resources (one set of ids for all), and the resource APK
# with the assets, plus the file from which Robolectric reads them.
set -euo pipefail
main=$(realpath "$1"); aars=$2; target=$(realpath "$3"); framework=$4
res=(-S "$main/res")
packages=(com.velrevik.printer.core com.velrevik.driver)
for dir in "$aars"/*/; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -I "$framework" "${res[@]}" -A "$main/assets" \
    -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=ru.velrevik.boxprinter
PROPS
