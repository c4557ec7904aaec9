#!/usr/bin/env bash
# Run by Maven in target/: unpacks each AAR (classes into classes/), makes R and the resource APK
# with aapt, and tells Robolectric where they are.
set -e
src=$(dirname "$0")/src/main
mkdir -p r classes test-classes/com/android/tools
for a in aar/*.aar; do
  d=aar/$(basename "$a" .aar)
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'; fi
done
# Debian's aapt reads no <id name="…"/>
sed -i 's/<id name=/<item type="id" name=/' aar/*/res/values/values.xml
res=$(ls -d aar/*/res | sed 's/^/-S /')
packages=$(for r in aar/*/res; do sed -n 's/.*package="\([^"]*\)".*/\1/p' "$r/../AndroidManifest.xml"; done | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$src/AndroidManifest.xml" -S "$src/res" $res --extra-packages "$packages" \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F app.apk
javac -nowarn -d classes $(find r -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=tv.daltedor.player\n' \
  "$PWD/app.apk" "$(realpath "$src/AndroidManifest.xml")" > test-classes/com/android/tools/test_config.properties
