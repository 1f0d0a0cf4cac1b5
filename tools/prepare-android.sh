#!/bin/bash
# Unpacks the AAR dependencies (copied by Maven to target/aars, test ones to target/aars-all) onto the
# class path and makes R and target/resources.ap_ with Debian's aapt from the app's and the AARs' resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
res_args=()
packages=()
for aar in $T/aars-all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  out=$T/classes
  [ -f "$T/aars/$name.aar" ] || out=$T/test-classes
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # aapt v1 does not read the value form <id name="x"/>
    if [ -d "$dir/res" ]; then
      grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' || true
    fi
    if [ -f "$dir/classes.jar" ]; then unzip -qq -o "$dir/classes.jar" -d $out -x 'META-INF/*' || true; fi
    for jar in "$dir"/libs/*.jar; do if [ -f "$jar" ]; then unzip -qq -o "$jar" -d $out -x 'META-INF/*' || true; fi; done
    touch "$dir/.done"
  fi
  if [ "$out" = "$T/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # androidx.core's R is src/main/java/androidx/core/R.java
    if [ "$pkg" != "androidx.core" ]; then packages+=("$pkg"); fi
  fi
done
# The provider's authority is RobotProvider.AUTHORITY; the manifest takes it from there.
authority=$(sed -n 's/.*String AUTHORITY = "\([^"]*\)".*/\1/p' src/main/java/com/quadanex/cleanrobot/database/RobotProvider.java)
sed "s/ROBOT_PROVIDER_AUTHORITY/$authority/" src/main/AndroidManifest.xml > $T/AndroidManifest.xml
extra=$(IFS=:; echo "${packages[*]}"):com.dorrorix
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
