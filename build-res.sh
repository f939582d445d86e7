#!/usr/bin/env bash
# Called by Maven (generate-sources) with the resolved AAR files: unpacks their classes onto the
# class path, merges their manifests, makes R with Debian's aapt and compiles the AIDL stand-in.
set -euo pipefail
T=target
rm -rf $T/aar $T/r
mkdir -p $T/aar $T/r $T/classes $T/test-classes/com/android/tools $T/generated-sources/aidl
ress=() pkgs=() entries=""
for aar in "$@"; do
  name=$(basename "$aar" .aar)
  d=$T/aar/$name
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*'; done
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && ress+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  entries+=$(python3 - "$d/AndroidManifest.xml" <<'PY'
import re, sys
m = re.search(r"<application[^>]*?(?<!/)>(.*)</application>", open(sys.argv[1]).read(), re.S)
print(m.group(1) if m else "")
PY
)
done
python3 - "$entries" <<'PY'
import sys
src = open("src/main/AndroidManifest.xml").read()
merged = src.replace("</application>", sys.argv[1].replace("${applicationId}", "com.example.peyman.parsian") + "</application>", 1)
open("target/AndroidManifest.xml", "w").write(merged)
PY
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml -S src/main/res "${ress[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $T/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/app.ap_
find $T/r -name R.java > $T/r/files
javac -nowarn -encoding UTF-8 -d $T/classes @$T/r/files
for f in $(find stubs -name '*.aidl'); do aidl -Istubs -o$T/generated-sources/aidl "$f"; done
root=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$root/$T/AndroidManifest.xml
android_resource_apk=$root/$T/app.ap_
android_custom_package=com.example.peyman.parsian
P
