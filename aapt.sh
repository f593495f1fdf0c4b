#!/usr/bin/env bash
# Maven puts no AAR on a classpath: unpack each one's classes into target/classes, then let
# Debian's aapt make R (app and libraries) and the resource package that Robolectric loads.
set -euo pipefail
t=target; res=(-S src/main/res); pkgs=()
for aar in $(tr ':' ' ' < $t/aars.txt); do
  d=$t/aar/$(basename "$aar" .aar)
  rm -rf "$d"; mkdir -p "$d" $t/classes; unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] || continue
  # aapt v1 does not know the <id name=…/> shorthand
  find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S "$d/res"); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
rm -rf $t/gen; mkdir -p $t/gen $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/ergou.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d $t/classes $(find $t/gen -name '*.java')
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/ergou.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=online.renvanor.ergou
P
