#!/usr/bin/env bash
# Android steps that Maven has no plugin for here: puts the AARs' classes on the class path,
# makes R and the resources apk with Debian's aapt, and builds the engine stand-in library.
# Usage: android.sh <target dir> <java home>
set -euo pipefail
target=$1 jhome=$2
base=$(cd "$(dirname "$0")/.." && pwd)

unpack() { # unpack <aar dir> <classes dir>
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
    done
  done
  return 0
}
mkdir -p "$target/classes" "$target/test-classes"
unpack "$target/aars" "$target/classes"
unpack "$target/test-aars" "$target/test-classes"

# aapt 1 can't read some of the AndroidX libraries' newer resource syntax.
for f in $(grep -rlE 'lStar|<id name=' "$target"/aar/*/res); do
  sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
         -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' \
         -e 's/ android:lStar="[^"]*"//g' "$f"
done

res=(-S "$base/src/main/res") pkgs=(com.google.android.vending.expansion.downloader)  # the downloader stand-in reads its strings from the app
for dir in "$target"/aar/*/; do
  case "$dir" in */support-v4-*) continue;; esac   # its AndroidX successor holds the same attributes
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -A "$base/src/main/assets" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra"

mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" \
  "$base/stubs/native/mpmovie.c" -o "$target/native/libmpmovie.so" -lpthread
