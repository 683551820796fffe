#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that Maven copied to target/aar, puts their
# classes in target/classes and links the app's, Capacitor's and every AAR's resources with Debian's
# aapt into target/resources.ap_ (read by Robolectric) and the library packages' R classes. The
# app's own R is src/main/java's R.java, so aapt's R for the manifest package goes to Capacitor's.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar-x $t/generated-sources/aapt
mkdir -p $t/aar-x $t/classes $t/generated-sources/aapt
res=(-S src/main/res -S $cap/res)
pkgs=()
for aar in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d $t/classes; fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    if [ -d "$d/res" ]; then
        # aapt v1 does not know the short form <id name="x"/>.
        find "$d/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' {} +
        res+=(-S "$d/res")
    fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -A src/main/assets -A $cap/assets -I $t/android-all.jar -F $t/resources.ap_ \
    -m -J $t/generated-sources/aapt --custom-package com.getcapacitor.android \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
