#!/usr/bin/env bash
# Run by Maven (generate-sources). Makes the copied AARs usable without Gradle: their classes go to
# target/classes (those only the tests bring to target/test-classes), and Debian's aapt v1 makes
# R.java for the app and every library package, and the resource apk Robolectric reads, with the
# app's and Capacitor's assets in it.
set -euo pipefail
cd "$(dirname "$0")/.."
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar-x $t/assets $t/generated-sources/r
mkdir -p $t/classes $t/test-classes $t/assets $t/generated-sources/r
res=() packages=com.getcapacitor.android

unpack() { # unpack <folder of .aar files> <classes folder>
  for aar in "$1"/*.aar; do
    local d=$t/aar-x/$(basename "$aar" .aar)
    [ -d "$d" ] && continue # a test copy of a main AAR
    mkdir -p "$d" && (cd "$d" && jar xf "$OLDPWD/$aar")
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$2" && jar xf "$OLDPWD/$jar")
    done
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -d "$d/res" ] || continue
    # aapt v1 links against API 29 and knows neither <id/> tags, nor android:lStar, nor -v30+ folders.
    rm -rf "$d"/res/*-v3[0-9]*
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$d/res")
  done
}
unpack $t/aar $t/classes
unpack $t/test-aar $t/test-classes

cp -r $cap/assets/. src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res -S $cap/res "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r --extra-packages "$packages" -F $t/resources.ap_
