#!/usr/bin/env bash
# Build step (run by Maven): unpacks each AAR, puts its classes on the class path and makes R
# and the resource table with Debian's aapt. Arguments: basedir, build directory, framework-res.apk.
set -euo pipefail
base=$1 build=$2 framework=$3
res='' pkgs=''
classes() { unzip -qn "$1" -x 'META-INF/*' -d "$2" || [ $? = 11 ]; }  # 11: the jar has no META-INF
cd "$build/aar"
for a in *.aar; do
  d=${a%.aar}; [ -d "$d" ] || { mkdir "$d"; unzip -qo "$a" -d "$d"; }
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && classes "$j" "$build/classes"
  done
  if [ -d "$d/res" ]; then
    res="$res -S $build/aar/$d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
mkdir -p "$build/test-classes"
for a in "$build"/test-aar/*.aar; do
  unzip -p "$a" classes.jar > "$a.jar"
  classes "$a.jar" "$build/test-classes"
done
rm -rf "$build/r-new"; mkdir -p "$build/r-new" "$build/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" -S "$base/src/main/res" $res -J "$build/r-new" \
  --extra-packages "${pkgs#:}" -F "$build/resources.ap_"
# R files keep their dates unless they change, so that an unchanged tree is not compiled again
(cd "$build/r-new" && find . -name '*.java') | while read -r f; do
  cmp -s "$build/r-new/$f" "$build/generated-sources/r/$f" || { mkdir -p "$(dirname "$build/generated-sources/r/$f")"; cp "$build/r-new/$f" "$build/generated-sources/r/$f"; }
done
