#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support library's AARs that
# copy-dependencies left in target/aars, puts their classes on the class path (target/classes,
# androidx.test into target/test-classes), makes R with Debian's aapt and writes the config that
# Robolectric reads in its binary resource mode.
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
cd "$target"
mkdir -p classes test-classes/com/android/tools generated-sources/r
res=() packages=()
for aar in aars/*.aar; do
    dir=${aar%.aar}
    unzip -qo "$aar" -d "$dir"
    case $aar in *androidx.test*) out=test-classes ;; *) out=classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    # a library whose R.txt lists resources gets its own R, even with no res of its own
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
manifest=$(realpath ../src/main/AndroidManifest.xml)
aapt package -f -m --auto-add-overlay -M "$manifest" -S ../src/main/res "${res[@]}" -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$(realpath resources.ap_)
PROPS
