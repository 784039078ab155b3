#!/usr/bin/env bash
# Does the part of Android's Gradle plugin that this Maven build needs: unpacks the AARs that
# maven-dependency-plugin copied to target/aars (classes.jar and libs/*.jar into the class
# folders), then runs Debian's aapt once over the app's, the AARs' and Capacitor's resources. aapt
# writes every library's R class and the resource apk that Robolectric loads; the app's own R.java
# is the committed one, whose ids res/values/public.xml pins.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
CAP=node_modules/@capacitor/android/capacitor/src/main
GEN=$T/generated-sources/aapt

rm -rf "$T/aar" "$GEN"
mkdir -p "$T/aar" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

packages=com.getcapacitor.android
res_dirs=()
for aar in "$T"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  # An AAR that only the tests ask for (androidx.test:monitor) goes to the test classes.
  out=$T/test-classes
  [ -e "$T/aars/main/$name.aar" ] && out=$T/classes
  dir=$T/aar/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' {} +
    res_dirs+=(-S "$dir/res")
  fi
done

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res -S "$CAP/res" "${res_dirs[@]}" -A "$CAP/assets" \
  --extra-packages "$packages" -J "$GEN" -F "$T/resources.ap_"
rm -f "$GEN/com/torvivex/iptv/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.torvivex.iptv
PROPS
