#!/usr/bin/env bash
# Run by Maven once it has copied the AARs to target/aar. Maven puts no AAR on a class path, so each
# AAR's classes are unpacked into target/classes, which is on the compile and test class paths, as an
# Android build merges them into the app. Then Debian's aapt links the app's and the libraries'
# resources into one resource APK and one R class per package (the libraries read <their package>.R
# at run time), javac compiles them, and Robolectric is told where the linked resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
res=()
packages=()
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    # unzip ends with 11 when the AAR holds no res/.
    unzip -q -o "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2> /dev/null || [ $? = 11 ]
    # This aapt links against the API 29 framework: <id> tags become the items they stand for, the
    # API 31 attribute android:lStar becomes a local one (R keeps its styleable index), and the
    # splash screen's values for API 30 and up, which name newer framework attributes, are left out.
    rm -rf "$dir"/res/values-v3[0-9] "$dir"/res/values-night-v3[0-9]
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
        -e 's/<id name=/<item type="id" name=/' \
        -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
    fi
  fi
  unzip -q -o "$dir/classes.jar" -d "$target/classes"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done

rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r" "$target/assets" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d "$target/classes" $(find "$target/generated-sources/r" -name R.java)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=in.telvidor.samparksetu
PROPERTIES
