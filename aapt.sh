#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources) after the AARs are copied: unpacks them, puts their
# classes on the main and test class paths, then makes R.java for the app and for each library
# that reads its own R, and the compiled resources target/resources.ap_, with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/target"
res=() packages=()
mkdir -p classes test-classes generated-sources/r
for aar in aar/*.aar aar-test/*.aar; do
    dir="${aar%.aar}"
    unzip -qo "$aar" -d "$dir"
    if [[ $aar == aar-test/* ]]; then
        unzip -qo "$dir/classes.jar" -d test-classes
        continue
    fi
    unzip -qo "$dir/classes.jar" -d classes
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -J generated-sources/r -M ../src/main/AndroidManifest.xml \
    -S ../src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.ap_
