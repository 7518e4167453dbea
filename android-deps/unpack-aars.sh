#!/usr/bin/env bash
# Unzips each copied AAR to target/aar/{main,test}/<group.artifact>/ and its classes.jar and
# libs/*.jar into target/classes (main) or target/test-classes (test).
set -euo pipefail
target=$1
for kind in main test; do
  classes=$target/classes; [ $kind = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target"/aar-files/$kind/*.aar; do
    dir=$target/aar/$kind/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
  done
done
