#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack the Android libraries that maven-dependency-plugin copied to
# target/aar, put their classes in target/classes, compile their resources and the manifest with Debian's
# aapt into target/res.apk and R classes, and tell Robolectric where they are.
set -e
cd target/aar
S= P=
for f in *.aar; do
  d=${f%.aar}; rm -rf "$d"; unzip -q "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d ../classes; done
  if [ -d "$d/res" ]; then S="$S -S $d/res"; P="$P:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"; fi
done
# Forms that Debian's aapt rejects and newer tools accept
find . -path '*/res/values*/*.xml' -print0 | xargs -0 sed -i -E \
  's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" (name="android:)/<attr \1/g; s/(<attr name="android:[^"]*") format="[^"]*"/\1/g'
find . -path '*/res/*/*.xml' ! -path '*/res/values*' -print0 | xargs -0 sed -i 's#"@id/#"@+id/#g'
rm -rf ../r && mkdir -p ../r ../test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $S --extra-packages "${P#:}" -J ../r -F ../res.apk
javac -nowarn -d ../classes $(find ../r -name R.java)
cd ..
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=id.sch.alirsyad.ujian\n' \
  "$PWD/../src/main/AndroidManifest.xml" "$PWD/res.apk" > test-classes/com/android/tools/test_config.properties
