#!/usr/bin/env bash
# Builds the native stand-ins (the C files beside this script) into <out>/lib<Name>.so.
#   build.sh <out dir> [JDK home]      (the Maven build runs it: out = target/native)
# The JDK (for jni.h) is the argument, else $JAVA_HOME, else the one `javac` belongs to.
# A library is rebuilt only when its source, bkstub.h or this script is newer than it.
set -euo pipefail
src=$(cd "$(dirname "$0")" && pwd)
out=$1
jdk=${2:-${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}}
[ -f "$jdk/include/jni.h" ] || { echo "build.sh: no jni.h under $jdk/include" >&2; exit 1; }
mkdir -p "$out"
build() {  # build <library name> <source>
  local so=$out/lib$1.so
  if [ ! -f "$so" ] || [ "$src/$2" -nt "$so" ] || [ "$src/bkstub.h" -nt "$so" ] || [ "$0" -nt "$so" ]; then
    gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$so" "$src/$2" -lm -lpthread
  fi
}
for name in avutil avformat avcodec swresample swscale openal FNGL; do
  build "$name" empty.c
done
for name in BKCore BKImageList BKSwingTrace BKARenderer BKRenderer BKCoreReader BKCoreWriter; do
  build "$name" "$name.c"
done
