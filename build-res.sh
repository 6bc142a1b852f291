#!/usr/bin/env bash
# Called by pom.xml (generate-sources): unpacks the support-library AARs that Maven copied to
# target/aar, puts each classes.jar's classes into target/classes, and runs Debian's aapt on the
# manifest, src/main/res and each library's res/, making R.java (the app's and each library's
# package) and the resource apk target/ftv01.ap_ that Robolectric loads.
set -e
target=$(pwd)/target
res=""
pkgs=""
for f in "$target"/aar/*.aar; do
    d="${f%.aar}"
    mkdir -p "$d"
    (cd "$d" && jar xf "$f")
    if [ -f "$d/classes.jar" ]; then
        (cd "$target/classes" && jar xf "$d/classes.jar")
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res="$res -S $d/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "${pkgs#:}" \
    -F "$target/ftv01.ap_"
