#!/usr/bin/env bash
# Called by Maven in generate-sources: aapt.sh AARS_DIR R_DIR RESOURCE_APK CLASSES_DIR.
# Unpacks each aar, generates R for the app and for every aar with Debian's aapt, packs the resources
# (with the font assets) for Robolectric, and unzips the aars' classes onto the class path.
set -e
aars=$1; rdir=$2; apk=$3; classes=$4
base=$(cd "$(dirname "$0")" && pwd)
res=(); pkgs=()
mkdir -p "$rdir" "$classes"
for a in "$aars"/*.aar; do
  d=${a%.aar}
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$classes"
  for j in "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$classes"
  done
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$rdir" -F "$apk" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
