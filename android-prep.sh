#!/usr/bin/env bash
# Run by Maven in generate-sources (after dependency:copy put the AARs in target/aar{,-test}).
# 1) classes.jar of every AAR -> target/classes (main) / target/test-classes (test-only)
# 2) aapt: R.java (app + library packages) and target/app.ap_ (binary resources for Robolectric)
# 3) Robolectric test_config.properties
set -euo pipefail
T=target FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/gen $T/x
S=() P=()
for a in $T/aar/*.aar $T/aar-test/*.aar; do
  d=$T/x/$(basename $a .aar); out=$T/classes; [[ $a == $T/aar-test/* ]] && out=$T/test-classes
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
  if [ -d $d/res ] && [ $out = $T/classes ]; then
    S+=(-S $d/res); P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  fi
done
# aapt v1 lacks aapt2's <id name=".."/> shorthand; framework-res.apk (API 29) lacks android:lStar (API 31)
sed -i -e 's|<id name=\("[^"]*"\) */>|<item name=\1 type="id"/>|' -e '/android:lStar/d' $T/x/*/res/values*/*.xml
# The manifest linked into app.ap_, which Robolectric reads, adds the host activity that Compose UI
# tests launch, as the ui-test-manifest library does in a Gradle test build.
mkdir -p $T/test-manifest
sed "s|</application>|<activity android:name=\"androidx.activity.ComponentActivity\" />\n    </application>|" \
  src/main/AndroidManifest.xml > $T/test-manifest/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/test-manifest/AndroidManifest.xml -S src/main/res "${S[@]}" -A src/main/assets \
  -I $FW --extra-packages "$(IFS=:; echo "${P[*]}")" -J $T/gen -F $T/app.ap_
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/$T/test-manifest/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
EOP
