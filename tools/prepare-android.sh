#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class paths, links the app's and
# the libraries' resources with aapt into target/resources.ap_, writes the libraries' R classes,
# checks that the app's ids still equal the hand-written R.java, and tells Robolectric where the
# manifest and the resources are.
set -euo pipefail
base=$1
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-res" "$target/generated-sources/aapt"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/aar-res" "$target/generated-sources/aapt"

unpack() { # aar, classes folder
  local work
  work=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$work" 2>/dev/null || true
  for jar in "$work"/classes.jar "$work"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  echo "$work"
}

resources=() packages=()
for aar in "$target"/aar/main/*.aar; do
  work=$(unpack "$aar" "$target/classes")
  if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
    dir=$target/aar-res/$(basename "$aar" .aar)
    mv "$work/res" "$dir"
    # aapt1 reads neither aapt2's <id name="x"/> nor android:lStar, which Debian's framework (API 29) lacks.
    find "$dir" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' -e 's#<attr name="android:lStar"\s*/>##g' {} +
    resources+=(-S "$dir")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)")
  fi
  rm -rf "$work"
done
for aar in "$target"/aar/test/*.aar; do
  rm -rf "$(unpack "$aar" "$target/test-classes")"
done

aapt package -f -m --auto-add-overlay --non-constant-id --min-sdk-version 30 \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resources[@]}" -I "$framework" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_" -J "$target/generated-sources/aapt"

# The app's R stays the hand-written one; the build stops if aapt's ids drift from it.
generated=$target/generated-sources/aapt/com/landalin/app/R.java
grep -oE 'int [A-Za-z_]+ *= *0x[0-9a-f]+' "$base/src/main/java/com/landalin/app/R.java" | tr -d ' ' | while read -r id; do
  grep -q "$id" <(tr -d ' ' < "$generated") || { echo "R.java's $id differs from aapt's" >&2; exit 1; }
done
rm "$generated"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.landalin.app
EOF
