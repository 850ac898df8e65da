#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied into $T/aar/<scope>/ and runs Debian's aapt (v1).
#  - classes.jar (+ libs/*.jar) of compile/runtime AARs -> target/classes (so javac and surefire see them)
#  - classes.jar of test-scope AARs (androidx.test:monitor, ...) -> target/test-classes
#  - res/ of compile/runtime AARs -> extra -S dirs; their packages -> --extra-packages (one R class each)
# Usage: aar-prep.sh TARGET_DIR MANIFEST APP_RES_DIR FRAMEWORK_RES_APK
set -eu
T=$1; MANIFEST=$2; APP_RES=$3; FW=$4
X=$T/aar/unpacked; GEN=$T/generated-sources/r
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes"
set --            # collects the extra "-S dir" arguments
PKGS=base            # the code imports base.R (MainActivity.3) besides the app's own R
for aar in "$T"/aar/*/*.aar; do
  [ -e "$aar" ] || continue
  scope=$(basename "$(dirname "$aar")"); n=$(basename "$aar" .aar); d=$X/$n
  mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  case $scope in test) dest=$T/test-classes ;; *) dest=$T/classes ;; esac
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qqo "$j" -d "$dest"
  done
  [ "$scope" = test ] && continue
  if [ -d "$d/res" ]; then
    # aapt v1 does not know the <id name=".."/> shorthand that aapt2 accepts
    grep -rlE '<id name=' "$d/res" | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    # android:lStar (API 31) is missing from Debian's framework-res.apk (API 29): keep the styleable
    # field name (ColorStateListItem_android_lStar) but point it at a local attr
    grep -rl '"android:lStar"' "$d/res" | xargs -r sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g'
    set -- "$@" -S "$d/res"
  fi
  if [ -s "$d/R.txt" ]; then
    PKGS=$PKGS${PKGS:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  fi
done
ASSETS=$(dirname "$APP_RES")/assets   # the app's assets (the report page), packaged beside the resources
[ -d "$ASSETS" ] && set -- "$@" -A "$ASSETS"
exec aapt package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FW" -J "$GEN" \
  -S "$APP_RES" "$@" ${PKGS:+--extra-packages "$PKGS"} -F "$T/resources.ap_"
