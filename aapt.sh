#!/bin/sh
# Run by Maven (generate-sources) after dependency:copy-dependencies put every AAR in target/aars/.
# Unpacks them, copies their classes into target/classes, and runs Debian's aapt: R.java for the
# app (package com.fenrebex), for every AAR package and for com.tapjoy.android, plus the resource
# apk target/app.ap_ that Robolectric loads.
set -e
cd "$(dirname "$0")"
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $FW ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
T=$PWD/target
mkdir -p "$T/classes" "$T/generated-sources/r"
res="" pkgs="com.tapjoy.android"
for a in "$T"/aars/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && mkdir "$d" && (cd "$d" && jar xf "$a")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$T/classes" && jar xf "$j" && rm -rf META-INF module-info.class)
  done
  if [ -d "$d/res" ]; then
    res="$res -S $d/res"
    # AAR res is written for aapt2; three spots that aapt v1 rejects:
    # <id name=".."/>, format= on a styleable's android: attr, forward "@id/" references.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[a-z|]*" name="android:/<attr name="android:/g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
  fi
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"
done
# App res first (it wins), AAR res as overlays. The manifest's package is com.example.fenrebex
# (CountryAdapter looks flags up there); the code imports R from com.fenrebex.
aapt package -f -m --auto-add-overlay --no-crunch --custom-package com.fenrebex \
  -M src/main/AndroidManifest.xml -S src/main/res $res -I $FW \
  --extra-packages "$pkgs" -J "$T/generated-sources/r" -F "$T/app.ap_"
