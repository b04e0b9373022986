#!/usr/bin/env bash
# Run by the build: puts the Android libraries in target/classes and makes R with aapt.
set -e
cd "$(dirname "$0")"
mkdir -p target/aar target/gen && cd target
if [ ! -f libs/.done ]; then
  for a in androidx.activity:activity{,-compose}:1.9.3:aar \
    androidx.compose.{ui:ui{,-geometry,-graphics,-text,-unit,-util},foundation:foundation{,-layout},animation:animation{,-core},runtime:runtime{,-saveable},material:material-{icons-core,icons-extended,ripple}}-android:1.7.6:aar \
    androidx.compose.material3:material3-android:1.3.1:aar \
    androidx.lifecycle:lifecycle-{runtime,viewmodel,runtime-compose}-android:2.8.7:aar \
    androidx.lifecycle:lifecycle-{viewmodel-savedstate:2.8.7:aar,common-jvm:2.8.7:jar} \
    androidx.arch.core:core-{runtime:2.2.0:aar,common:2.2.0:jar} androidx.core:core:1.13.1:aar \
    androidx.savedstate:savedstate:1.2.1:aar androidx.customview:customview-poolingcontainer:1.0.0:aar \
    androidx.emoji2:emoji2:1.3.0:aar androidx.graphics:graphics-path:1.0.1:aar androidx.test:monitor:1.8.0:aar \
    androidx.annotation:annotation-jvm:1.8.1:jar androidx.collection:collection-jvm:1.4.4:jar \
    com.journeyapps:zxing-android-embedded:4.3.0:aar com.google.zxing:core:3.4.1:jar \
    org.jetbrains.kotlinx:kotlinx-coroutines-{android,core-jvm}:1.7.3:jar; do
    mvn -q dependency:copy -Dartifact=$a -DoutputDirectory=libs
  done
  for f in libs/*.aar; do unzip -qo "$f" -d aar/$(basename "$f" .aar); done
  for f in libs/*.jar aar/*/classes.jar aar/*/libs/*.jar; do unzip -qo "$f" -d classes; done
  find aar -path '*/res/values*.xml' -exec sed -i -E 's/<id name="([^"]+)"\s*\/>/<item name="\1" type="id"\/>/; /android:lStar/d' {} +
  touch libs/.done
fi
res= pkgs=
for d in aar/*; do
  [ ! -d $d/res ] || res+=" -S $d/res"
  pkgs+=:$(sed -nE 's/.*package="([^"]+)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J gen --extra-packages ${pkgs#:} -F app.ap_
