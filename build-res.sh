#!/bin/bash
# Unpacks the AndroidX AARs that Maven copied to target/aar-files, puts their classes on the
# class path (target/classes) and runs Debian's aapt over the app's and the AARs' resources,
# giving R classes in target/generated-sources/r and the resource table in target/resources.ap_.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/aar-res $T/generated-sources/r
mkdir -p $T/aar $T/aar-res $T/classes $T/generated-sources/r
RES=""
PKGS=""
for f in $T/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  unzip -q -o "$f" -d "$T/aar/$n"
  if [ -f "$T/aar/$n/classes.jar" ]; then
    unzip -q -o "$T/aar/$n/classes.jar" -x 'META-INF/*' -d $T/classes
  fi
  if [ -d "$T/aar/$n/res" ]; then
    cp -r "$T/aar/$n/res" "$T/aar-res/$n"
    # Debian's aapt (Android 10) reads neither <id name="x"/> nor android:lStar.
    find "$T/aar-res/$n" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/name="android:lStar"/d' -e 's# android:lStar="[^"]*"##g' {} +
    RES="$RES -S $T/aar-res/$n"
    if [ -s "$T/aar/$n/R.txt" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar/$n/AndroidManifest.xml" | head -1)
      PKGS="$PKGS:$p"
    fi
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${PKGS#:}" \
  -J $T/generated-sources/r -F $T/resources.ap_
