#!/usr/bin/env bash
# Packages the app's resources with Debian's aapt (run by Maven in generate-sources): unpacks the
# AARs that maven-dependency-plugin copied to target/aar, puts their classes on the classpath,
# makes their R classes and the resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
out=target
gen=$out/generated-sources/aapt
rm -rf "$out/aar/unpacked" "$gen"
mkdir -p "$out/aar/unpacked" "$gen" "$out/classes" "$out/test-classes"

res_dirs=()
packages=()
for aar in "$out"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/aar/unpacked/$name
    unzip -q -o "$aar" -d "$dir"
    # Main AARs go to the main classes; those only the tests use (androidx.test) to test-classes.
    classes=$out/test-classes
    [ -e "$out/aar/main/$name.aar" ] && classes=$out/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ "$classes" = "$out/classes" ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # Debian's aapt rejects <id name="x"/> in values.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res_dirs+=(-S "$dir/res")
    fi
done

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$gen" -F "$out/resources.ap_"
# The app's own R is src/main/java/com/example/multichartview/R.java, with fixed ids.
rm "$gen/com/example/multichartview/R.java"
