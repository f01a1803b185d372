#!/usr/bin/env bash
# Run by Maven (generate-sources): installs Capacitor from npm, unpacks the AARs that
# maven-dependency-plugin copied to target/aars (classes onto the class path), and has aapt
# package every resource into target/resources.ap_ and write the libraries' R classes.
set -euo pipefail
npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/classes target/test-classes target/generated-sources/r
res=() pkgs=com.getcapacitor.android
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    classes=target/classes
    case "$aar" in */monitor-*) classes=target/test-classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    if [ -d "$dir/res" ]; then
        # Two forms that aapt 1 can't read.
        [ -f "$dir/res/values/values.xml" ] && sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
            -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' "$dir/res/values/values.xml"
        res+=(-S "$dir/res")
        pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -S src/main/res -S $cap/res "${res[@]}" -A $cap/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F target/resources.ap_ -J target/generated-sources/r --extra-packages "$pkgs"
# The app's own R.java is in src and pins these ids (res/values/public.xml).
rm -r target/generated-sources/r/systems
