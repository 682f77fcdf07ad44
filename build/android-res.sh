#!/usr/bin/env bash
# Android build step that Gradle would do: unpack the AARs' classes onto the class path and build the
# resource table and R classes with Debian's aapt (v1). Run by Maven (generate-sources), from the project root.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$T/aar" "$T/generated-sources/r"

unpack() { # $1: AAR, $2: folder that receives its classes
  local d="$T/aar/$(basename "$1" .aar)"
  [ -f "$d/.done" ] && return 0
  rm -rf "$d"; unzip -qo "$1" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/MANIFEST.MF'; done
  if [ -d "$d/res" ]; then # aapt v1 reads neither <id name=""/> nor API 31's android:lStar
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' {} +
  fi
  touch "$d/.done"
}
for a in "$T"/aars/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/test-aars/*.aar; do [ -f "$a" ] && unpack "$a" "$T/test-classes"; done

# The merged manifest that Robolectric runs the app with (the table below carries it): the app's plus the empty ComponentActivity that Compose tests host content in
# (what androidx.compose.ui:ui-test-manifest adds to a Gradle debug build).
mkdir -p "$T/test-manifest"
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  src/main/AndroidManifest.xml > "$T/test-manifest/AndroidManifest.xml"

res=(-S src/main/res) pkgs=()
for a in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^androidx.core$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$T/test-manifest/AndroidManifest.xml" -I "$FRAMEWORK" "${res[@]}" \
  -F "$T/resources.ap_" -J "$T/generated-sources/r" --custom-package androidx.core --extra-packages "$extra"
