#!/usr/bin/env bash
# Maven's generate-sources step for the Android parts that Maven cannot do itself:
# unpacks the AARs that the dependency plugin copied, links the app's, Capacitor's and the
# libraries' resources with Debian's aapt into one resource apk with R classes, puts the AARs'
# classes on the class path, and tells Robolectric where the manifest and resources are.
# Usage: android-resources.sh <target dir> <capacitor src/main dir>
set -euo pipefail
target=$1
capacitor=$2
base=$(cd "$target/.." && pwd)
aars=$target/aar
res=$target/aar-res
gen=$target/generated-sources/aapt
rm -rf "$aars" "$res" "$gen"
mkdir -p "$aars" "$res" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

packages=org.apache.cordova
libs=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$aars/$name"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aars/$name/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && [[ ":$packages:" != *":$pkg:"* ]] && packages=$packages:$pkg
    if [ -d "$aars/$name/res" ]; then
        # aapt v1 links against API 29: newer resource folders, <id> elements and android:lStar
        # are what it cannot read.
        mkdir -p "$res/$name"
        (cd "$aars/$name/res" && find . -type f ! -path './*-v3?/*' -exec install -D -m 644 {} "$res/$name/{}" \;)
        find "$res/$name" -name '*.xml' -path '*/values*' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
        libs+=(-S "$res/$name")
    fi
    for jar in "$aars/$name/classes.jar" "$aars/$name"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
done

aapt package -f --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" -S "$capacitor/res" "${libs[@]}" \
    -A "$base/src/main/assets" -A "$capacitor/assets" \
    -m -J "$gen" --custom-package com.getcapacitor.android --extra-packages "$packages" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.cyteto.myapp
PROPS
