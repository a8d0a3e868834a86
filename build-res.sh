#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the classes of each support AAR onto the class path
# (androidx.test ones for the tests only), keeps their res/, and has Debian's aapt make R and the
# resource table that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
target=target
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
# One build at a time may write these.
exec 9>"$target/build-res.lock"
flock 9

if [ ! -f "$target/aar-res/.done" ]; then
    rm -rf "$target/aar-res"
    mkdir -p "$target/aar-res"
    for aar in "$target"/aar/*.aar; do
        name=$(basename "$aar" .aar)
        tmp=$(mktemp -d)
        unzip -q -o "$aar" -d "$tmp"
        out="$target/classes"
        case "$name" in androidx.test*) out="$target/test-classes" ;; esac
        if [ -f "$tmp/classes.jar" ]; then
            unzip -q -o "$tmp/classes.jar" '*.class' -d "$out" 2>/dev/null || true
        fi
        if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
            mv "$tmp/res" "$target/aar-res/$name"
        fi
        rm -rf "$tmp"
    done
    touch "$target/aar-res/.done"
fi

res_args=()
for res in "$target"/aar-res/*/; do
    res_args+=(-S "${res%/}")
done

aapt package -f -m --auto-add-overlay \
    -J "$target/generated-sources/r" \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    --extra-packages android.support.v7.appcompat:android.support.v7.preference:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_"
