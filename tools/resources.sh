#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to $1/aar, puts their classes on the class path ($1/classes; the test-only
# AARs in $1/aar-test go to $1/test-classes), and runs Debian's aapt over src/main/res and every AAR's res:
# R for the app, for com.raltenia.wmf and for each library package (one set of ids), and the resources .ap_
# that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
out=$(readlink -f "$1")
root=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # aar-folder classes-folder
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        dir="${aar%.aar}"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
            [ -f "$dir/classes.jar" ] && (cd "$2" && jar xf "$dir/classes.jar")
        fi
    done
    return 0
}
unpack "$out/aar" "$out/classes"
unpack "$out/aar-test" "$out/test-classes"
rm -rf "$out/classes/META-INF" "$out/test-classes/META-INF"

res=() packages=com.raltenia.wmf
for dir in "$out"/aar/*/; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done

mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
if [ ! -f "$out/resources.ap_" ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml -newer "$out/resources.ap_" | head -n 1)" ]; then
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
        -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$packages"
fi
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.raltenia.wmf.huamanage101k
PROPS
