#!/usr/bin/env bash
# Resources for the build: puts the classes of every unpacked AAR into target/classes, merges their assets,
# makes R and the resource apk with Debian's aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
aars=$1 target=$2 framework=$3
root=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/r
assets=$target/merged-assets
config=$target/generated-test-resources/com/android/tools
mkdir -p "$gen" "$assets" "$target/classes" "$config"
res=(-S "$root/src/main/res")
packages=()
[ -d "$root/src/main/assets" ] && cp -r "$root/src/main/assets/." "$assets/"
for file in "$aars"/*.aar; do
    aar=${file%.aar}/
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
    done
    if [ -d "$aar"res ]; then
        res+=(-S "$aar"res)
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)")
    fi
    if [ -d "$aar"assets ]; then cp -r "$aar"assets/. "$assets/"; fi
done
# robototextview's enum attr fontFamily collides with appcompat's string attr of that name: its styleables take appcompat's
sed -i '/<attr name="fontFamily">/,/<\/attr>/d' "$aars"/robototextview/res/values/values.xml
aapt package -f -m -J "$gen" -M "$root/src/main/AndroidManifest.xml" "${res[@]}" --auto-add-overlay \
    -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" -A "$assets" -F "$target/resources.ap_"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$assets
android_custom_package=com.evvevan.messenger
PROPS
