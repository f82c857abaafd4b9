#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin) in generate-sources: unpacks the AARs that
# maven-dependency-plugin copied to target/aars, puts their classes beside the app's, and links the
# libraries', Capacitor's and the app's resources with Debian's aapt2 into target/resources.apk,
# which Robolectric loads. The R classes go to target/generated-sources/aapt. Argument: Capacitor's
# src/main folder in node_modules.
set -eu
capacitor=$1
out=target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$out/aar" "$out/compiled-res" "$out/generated-sources/aapt"
mkdir -p "$out/aar" "$out/compiled-res" "$out/generated-sources/aapt" "$out/classes"

overlays=()
packages=()
for aar in "$out"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aar/$name"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$out/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$out/compiled-res/$name.zip"
        overlays+=(-R "$out/compiled-res/$name.zip")
    fi
    # Each library whose R.txt lists resources reads them from an R class in its own package.
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt2 compile --dir "$capacitor/res" -o "$out/compiled-res/capacitor.zip"
aapt2 compile --dir src/main/res -o "$out/compiled-res/app.zip"

# The app's R.java gives these resources their ids; the link keeps them.
cat > "$out/stable-ids.txt" <<IDS
com.sollenia.app:style/AppTheme.NoActionBar = 0x7f0e0006
com.sollenia.app:xml/file_paths = 0x7f100001
IDS

# Later overlays win: the libraries first, then Capacitor, then the app. The app's R.java is its
# own, so the generated R classes are Capacitor's package and the libraries'.
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$out/resources.apk" -I "$framework" --manifest src/main/AndroidManifest.xml \
    "${overlays[@]}" -R "$out/compiled-res/capacitor.zip" -R "$out/compiled-res/app.zip" --auto-add-overlay \
    --stable-ids "$out/stable-ids.txt" \
    -A "$capacitor/assets" -A src/main/assets \
    --java "$out/generated-sources/aapt" --custom-package com.getcapacitor.android --extra-packages "$extra"
