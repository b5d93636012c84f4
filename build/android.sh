#!/usr/bin/env bash
# Run by Maven (phase initialize): unpacks the AARs that pom.xml copied into target/aars, puts their
# classes on the class path, makes the resource APK and every R class with aapt, and tells
# Robolectric where the app's manifest and resources are.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
res_dirs=() packages=()
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  mkdir -p "$out"
  for aar in "$T/aars/$kind"/*.aar; do
    dir=$T/aar/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    if [ $kind = main ] && [ -d "$dir/res" ]; then
      # aapt v1 knows neither API 31's android:lStar nor <id name=".."/> in values files.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e '/<attr name="android:lStar"\/>/d' -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' {} +
      res_dirs+=(-S "$dir/res")
    fi
    if [ $kind = main ] && [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $T/resources.ap_
find $T/generated-sources/r -name R.java | xargs javac -nowarn --release 17 -d $T/classes
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.syvozo.yardsaleevaluator
PROPS
