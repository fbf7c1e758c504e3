#!/usr/bin/env bash
# Builds what Gradle's Android plugin would: fetches the libraries into target/libs, unpacks their classes into target/classes,
# links the app's, Capacitor's and the AARs' resources with aapt2 into target/app.ap_ (loaded by Robolectric)
# and writes R classes for Capacitor and each AAR package to target/r. No R is made for the app's own package.
set -e
mkdir -p target && cd target
# Capacitor's AndroidX and Cordova libraries (its build.gradle) and Robolectric's androidx.test monitor, each on its own:
# their POMs name AARs as jars, so Maven can't resolve them as a tree.
if [ ! -d libs ]; then
  rm -rf fetched
  for artifact in \
  androidx.activity:activity:1.9.2:aar \
  androidx.appcompat:appcompat:1.7.0:aar \
  androidx.appcompat:appcompat-resources:1.7.0:aar \
  androidx.arch.core:core-runtime:2.2.0:aar \
  androidx.coordinatorlayout:coordinatorlayout:1.2.0:aar \
  androidx.core:core:1.15.0:aar \
  androidx.customview:customview:1.0.0:aar \
  androidx.drawerlayout:drawerlayout:1.0.0:aar \
  androidx.emoji2:emoji2:1.3.0:aar \
  androidx.emoji2:emoji2-views-helper:1.2.0:aar \
  androidx.fragment:fragment:1.8.4:aar \
  androidx.lifecycle:lifecycle-livedata-core:2.6.1:aar \
  androidx.lifecycle:lifecycle-runtime:2.6.2:aar \
  androidx.lifecycle:lifecycle-viewmodel:2.6.1:aar \
  androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.1:aar \
  androidx.loader:loader:1.0.0:aar \
  androidx.savedstate:savedstate:1.2.1:aar \
  androidx.vectordrawable:vectordrawable:1.1.0:aar \
  androidx.vectordrawable:vectordrawable-animated:1.1.0:aar \
  androidx.webkit:webkit:1.12.1:aar \
  org.apache.cordova:framework:10.1.1:aar \
  androidx.test:monitor:1.8.0:aar \
  androidx.annotation:annotation-jvm:1.8.1 \
  androidx.arch.core:core-common:2.2.0 \
  androidx.collection:collection-jvm:1.4.2 \
  androidx.lifecycle:lifecycle-common:2.6.2 \
  org.jetbrains:annotations:13.0 \
  org.jetbrains.kotlin:kotlin-stdlib:1.8.22 \
  org.jetbrains.kotlinx:kotlinx-coroutines-core-jvm:1.6.4
  do
    mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy -Dartifact="$artifact" -DoutputDirectory=fetched
  done
  mv fetched libs
fi
rm -rf aars flat r && mkdir -p aars flat r classes
for f in libs/*.aar; do
  d=aars/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  unzip -qo "$d/classes.jar" -d classes
done
for f in libs/*.jar; do unzip -qo "$f" -d classes; done
rm -rf classes/META-INF
# framework-res.apk is API 29, which has no lStar (API 31).
sed -i '/android:lStar/d' aars/core-1.15.0/res/values/values.xml
cap=../node_modules/@capacitor/android/capacitor/src/main
overlays=()
for res in aars/*/res "$cap/res" ../src/main/res; do
  [ -d "$res" ] || continue
  zip=flat/${#overlays[@]}.zip
  aapt2 compile --dir "$res" -o "$zip"
  overlays+=(-R "$zip")
done
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aars/*/AndroidManifest.xml | paste -sd:)
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest ../src/main/AndroidManifest.xml \
  "${overlays[@]}" --auto-add-overlay -A "$cap/assets" --java r \
  --custom-package com.getcapacitor.android --extra-packages "$packages" -o app.ap_
