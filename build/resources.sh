#!/usr/bin/env bash
# Run by Maven (generate-sources), after the AARs are copied to target/aars: puts each AAR's classes
# into target/classes, links the libraries' and the app's resources with aapt2 into target/app.apk
# (the app's ids pinned at the values of src R.java), writes the libraries' R classes, and tells
# Robolectric where the apk and the manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
PKG=com.ralvilia.telecanvasusb
rm -rf $T/aar $T/res $T/generated-sources/r
mkdir -p $T/aar $T/res $T/classes $T/generated-sources/r $T/classes/com/android/tools

overlays=() packages=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    unzip -q -o "$aar" -d "$dir"
    unzip -q -o "$dir/classes.jar" -d $T/classes
    for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -q -o "$jar" -d $T/classes; done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    # Folders qualified -v31 name API 31 attributes, which the API 29 framework lacks.
    rm -rf "$dir"/res/*-v31
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$T/res/$name.zip"
        overlays+=(-R "$T/res/$name.zip")
    fi
done

# src R.java gives the app's ids; style names there stand for names with dots.
awk -v pkg=$PKG '/static final class/ { type = $5 }
    /static final int/ { name = $5; if (type == "style") gsub("_", ".", name);
                         sub(";", "", $7); print pkg ":" type "/" name " = " $7 }' \
    src/main/java/com/ralvilia/telecanvasusb/R.java > $T/stable-ids.txt

aapt2 compile --dir src/main/res -o $T/res/app.zip
aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml "${overlays[@]}" -R $T/res/app.zip \
    --auto-add-overlay --stable-ids $T/stable-ids.txt \
    --java $T/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -o $T/app.apk
rm $T/generated-sources/r/com/ralvilia/telecanvasusb/R.java

cat > $T/classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.apk
android_custom_package=$PKG
EOF
