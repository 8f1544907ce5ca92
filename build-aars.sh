#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin) before compile: makes the AAR dependencies usable.
# Unpacks each AAR's classes.jar into target/classes, links the app's res and every AAR's res
# with aapt into target/resources.ap_ (the resource apk that Robolectric loads), and compiles
# the R classes that the AARs read and that no jar holds.
set -euo pipefail
cd "$(dirname "$0")"
out=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aar" "$out/r"
mkdir -p "$out/aar" "$out/r" "$out/classes"

overlays=()
for aar in "$out"/aars/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$out/classes" && jar xf "$dir/classes.jar" && rm -rf META-INF)
    fi
    if [ -d "$dir/res" ]; then
        # Debian's aapt takes neither <id name=.../> nor the API 31 attribute android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' \
            -e '/name="android:lStar"/d' {} +
        overlays+=(-S "$dir/res")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${overlays[@]}" \
    -I "$framework" -F "$out/resources.ap_" -J "$out/r"

app_r=$out/r/br/com/alnomex/player/R.java
sources=()
for package in androidx.core androidx.customview.poolingcontainer androidx.media3.exoplayer androidx.media3.ui; do
    dir=$out/r/${package//.//}
    mkdir -p "$dir"
    sed "s/^package br\.com\.alnomex\.player;/package $package;/" "$app_r" > "$dir/R.java"
    sources+=("$dir/R.java")
done
javac -nowarn -d "$out/classes" "${sources[@]}"
