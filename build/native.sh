#!/usr/bin/env bash
# Build step (process-classes): compiles the stand-in for the native engine library "atok"
# (stubs/atok) into <native dir>/libatok.so with the JNI headers that javac wrote.
# Usage: native.sh <source dir> <JNI header dir> <java.home> <native dir>
set -euo pipefail
src=$1 headers=$2 jhome=$3 out=$4
sources=("$src"/*.c)
[ -e "${sources[0]}" ] || exit 0
mkdir -p "$headers" "$out"
gcc -shared -fPIC -O2 -Wall -o "$out/libatok.so" "${sources[@]}" \
  -I"$headers" -I"$jhome/include" -I"$jhome/include/linux"
