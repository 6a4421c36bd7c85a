#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied to target/aar (compile) and target/test-aar (test),
# puts their classes on the class path and builds R and target/resources.ap_ with Debian's aapt.
set -euo pipefail
T=target
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res_args=()
packages=()
for aar in "$T"/aar/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qqo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -d "$T/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qqo "$jar" -d "$T/classes"; done
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in "$T"/test-aar/*.aar; do
  [ -f "$aar" ] && [ ! -f "$T/aar/$(basename "$aar")" ] || continue
  dir="${aar%.aar}"
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qqo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -d "$T/test-classes"
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
