#!/usr/bin/env bash
# Run by Maven at generate-sources (exec-maven-plugin), after copy-dependencies has put every AAR
# in target/aars. Puts each AAR's classes into target/classes and runs Debian's aapt over
# src/main/res plus every AAR's res/, writing R classes to target/generated-sources/r and the
# resource package that Robolectric reads to target/xxwkt.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
rdir=$target/generated-sources/r
work=$target/aar-unpacked
rm -rf "$work" "$rdir"
mkdir -p "$work" "$rdir" "$target/classes"

resdirs=()
packages=(com.alvoro.playerlibrary_ijk)
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
    if [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${resdirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$rdir" -F "$target/xxwkt.ap_" \
    --extra-packages "$extra"
