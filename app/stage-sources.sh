#!/bin/sh
# Stages what is in the build into app/target/sources: src/main/java less the files that
# build-excluded.txt names (one path a line, relative to src/main/java), plus the stand-ins in stubs/java.
set -e
root="$1"; out="$2"
rm -rf "$out"
mkdir -p "$out"
cp -pR "$root/src/main/java/." "$out/"
[ -d "$root/stubs/java" ] && cp -pR "$root/stubs/java/." "$out/"
grep -v '^[[:space:]]*\(#\|$\)' "$root/build-excluded.txt" | while IFS= read -r f; do
  rm -f "$out/$f"
done
