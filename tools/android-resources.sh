#!/usr/bin/env bash
# Build step (Maven's generate-sources): unpacks the AARs that Maven copied into target/aar (their
# classes go into target/classes), then runs Debian's aapt over the app's, Capacitor's and the
# AARs' res to make target/resources.ap_ (read by Robolectric) and the libraries' R classes.
# Usage: android-resources.sh <capacitor module dir>
set -euo pipefail
cap=$1
cd "$(dirname "$0")/.."
t=target x=target/aar-x gen=target/generated-sources/r
rm -rf "$x" "$gen" "$t/aapt"
mkdir -p "$x" "$gen" "$t/classes" "$t/aapt"
res=(-S src/main/res -S "$cap/src/main/res")
pkgs=com.getcapacitor.android
for aar in "$t"/aar/*.aar; do
  d=$x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  if [ -d "$d/res" ]; then
    # aapt1 with the API-29 framework reads neither aapt2's <id name=".."/> nor android:lStar.
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  fi
done
# Robolectric reads the manifest inside the APK. aapt1 knows the API-29 framework, which lacks the
# "microphone" service type (API 30), so that name alone is left out of this copy.
sed 's/|microphone//' src/main/AndroidManifest.xml > "$t/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$t/aapt/AndroidManifest.xml" "${res[@]}" \
  -A src/main/assets -A "$cap/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --extra-packages "$pkgs" -F "$t/resources.ap_"
# The app keeps its hand-written R.java.
rm -f "$gen/ma/cyberx/talkie/R.java"
