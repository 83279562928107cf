#!/usr/bin/env bash
# Makes the Android side of the build that Maven cannot: unpacks each AAR's classes.jar into the class
# output folders (test-scope AARs into the test one), runs aapt once over the SDK's resources and every
# AAR's, writing R.java (for com.ralrevan.face, com.ralrevan.face_cam and each AAR package) and a resource
# apk, and tells Robolectric where they are (com/android/tools/test_config.properties).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$root/target}
work=$target/aar-unpacked
framework=/usr/share/android-framework-res/framework-res.apk
manifest=$root/src/main/AndroidManifest.xml
stamp=$target/aar-unpacked.stamp
inputs=$(cat "$manifest" "$0"; find "$root"/src/main/res "$target/aars" -type f -printf '%p %s %T@\n' | sort)
if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$(printf '%s' "$inputs" | md5sum)" ] && [ -f "$target/resources.ap_" ]; then
    exit 0
fi
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=(-S "$root/src/main/res")
packages=(com.ralrevan.face_cam)
for scope in main test; do
    out=$target/classes
    [ "$scope" = test ] && out=$target/test-classes
    for aar in "$target/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        [ "$scope" = test ] && [ -e "$target/aars/main/$name.aar" ] && continue
        dir=$work/$scope/$name
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
        [ "$scope" = test ] && continue
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # aapt v1 does not know the <id name="x"/> shorthand of newer values files.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
            res_args+=(-S "$dir/res")
            packages+=("$pkg")
        fi
    done
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" -I "$framework" "${res_args[@]}" \
    --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=com.ralrevan.face
PROPS
printf '%s' "$inputs" | md5sum > "$stamp"
