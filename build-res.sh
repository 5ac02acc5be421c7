#!/bin/sh
# Unpacks the support AARs (classes into <build dir>/classes) and runs Debian's aapt to make R.java and
# <build dir>/resources.ap_. The build dir is the first argument (target by default).
set -e
cd "$(dirname "$0")"
out=$(mkdir -p "${1:-target}" && cd "${1:-target}" && pwd)
mkdir -p $out/classes $out/generated-sources/r $out/aar-x
res=""
pkgs=""
for aar in $out/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/aar-x/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$out/aar/$name.aar")
    fi
    if [ -f "$dir/classes.jar" ]; then
        (cd $out/classes && jar xf "$out/aar-x/$name/classes.jar")
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res="$res -S $dir/res"
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        pkgs="$pkgs${pkgs:+:}$pkg"
    fi
done
rm -rf $out/classes/META-INF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    --extra-packages "$pkgs" -I /usr/share/android-framework-res/framework-res.apk \
    -A src/main/assets -J $out/generated-sources/r -F $out/resources.ap_
