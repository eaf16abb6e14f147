#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AndroidX AARs that the dependency plugin
# copied to target/aars, puts their classes on the class path, and packages src/main/res with their
# resources through Debian's aapt into R.java (target/generated-sources/r) and target/resources.ap_.
set -euo pipefail
framework_res="$1"
t=target
rm -rf "$t/aar-unpacked"
mkdir -p "$t/aar-unpacked" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res_args=()
packages=()
for scope in main test; do
    dest="$t/classes"
    [ "$scope" = test ] && dest="$t/test-classes"
    for aar in "$t/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$t/aar-unpacked/$(basename "$aar" .aar)"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
        done
        [ "$scope" = main ] || continue
        if [ -d "$dir/res" ]; then
            # aapt 1 reads neither of these aapt2 forms
            find "$dir/res" -name '*.xml' -path '*/values*' -exec perl -pi -e '
                s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
                s/(<attr\b[^>]*name="android:[^"]*"[^>]*?)\s+format="[^"]*"/$1/g;
                s/<attr\b([^>]*?)\s+format="[^"]*"([^>]*name="android:)/<attr$1$2/g;' {} +
            res_args+=(-S "$dir/res")
        fi
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    done
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework_res" -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$extra"
