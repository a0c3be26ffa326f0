#!/bin/bash
# Build step (generate-sources): unpacks the support AARs' classes onto the class paths and makes R.java
# and the resource package with Debian's aapt from src/main/res and the AARs' res/.
set -e
cd "$(dirname "$0")/.."
t=target
for a in $t/aars/*.aar $t/test-aars/*.aar; do
  d=${a%.aar}; unzip -qo "$a" -d "$d"
  case $a in $t/aars/*) c=$t/classes ;; *) c=$t/test-classes ;; esac
  mkdir -p $c; unzip -qo "$d/classes.jar" -d $c
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res \
  -S $t/aars/com.android.support.support-compat/res -S $t/aars/com.android.support.support-media-compat/res -S $t/aars/com.android.support.coordinatorlayout/res \
  -S $t/aars/com.android.support.recyclerview-v7/res \
  --extra-packages android.support.compat:android.support.mediacompat:android.support.coordinatorlayout:android.support.v7.recyclerview \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
# the first commit's com/ralsatix/coach/Manifest.java stays; aapt's own copy is not compiled
rm -f $t/generated-sources/r/com/ralsatix/coach/Manifest.java
