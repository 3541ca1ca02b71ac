#!/usr/bin/env bash
# The Android part of the Maven build, run in generate-sources: what an Android build does for an
# app, done with Debian's aapt. It puts each AAR's classes.jar on the class path (main AARs into
# target/classes, test AARs into target/test-classes), links the app's, Capacitor's and the AARs'
# res into the resources APK that Robolectric loads, writes the R classes of Capacitor and of each
# AAR's package, merges the assets and tells Robolectric where all of it is.
# Usage: link-android.sh <capacitor src/main> <target dir>
set -euo pipefail
capacitor=$1
target=$2
top=$(cd "$(dirname "$0")/.." && pwd)

# Capacitor's Android library comes from npm, as in any Capacitor app.
[ -d "$capacitor" ] || (cd "$top" && npm ci --no-audit --no-fund)

res=()
packages=com.getcapacitor.android
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$target/aar/$scope"/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        if [ -f "$dir/classes.jar" ]; then
            (cd "$classes" && jar xf "$dir/classes.jar")
        fi
        if [ "$scope" = main ] && [ -d "$dir/res" ]; then
            # aapt predates the <id name=".."/> tag; it reads the same id as an item.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
            res+=(-S "$dir/res")
            packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
        fi
    done
done

rm -rf "$target/assets" && mkdir -p "$target/assets"
cp -r "$capacitor/assets/." "$top/src/main/assets/." "$target/assets/"

# The app's res comes first, so that it wins over a library's resource of the same name.
r=$target/generated-sources/r
rm -rf "$r" && mkdir -p "$r"
aapt package -f -m --auto-add-overlay \
    -M "$top/src/main/AndroidManifest.xml" \
    -S "$top/src/main/res" -S "$capacitor/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$packages" \
    -A "$target/assets" -J "$r" -F "$target/resources.apk"
# The app's own R is the committed src/main/java/me/valtenix/controller/R.java.
rm -f "$r/me/valtenix/controller/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.apk
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=me.valtenix.controller
EOF
