#!/usr/bin/env bash
# Build step (generate-sources): explodes the support library AARs that Maven copied to
# target/aars, puts their classes and jars into target/classes (test-only ones into
# target/test-classes), then runs Debian's aapt once: R of the app and of every AAR package,
# and the resources apk (target/resources.ap_) that Robolectric reads.
# Usage: prepare-android.sh <basedir> <target dir> <R source dir>
set -euo pipefail
base=$1 target=$2 gen=$3
exploded=$target/aar-exploded

explode() { # <aar folder> <classes folder>
  local from=$1 to=$2 aar dir
  mkdir -p "$to"
  while IFS= read -r aar; do
    dir=$exploded/${aar#"$target"/aars/}
    dir=${dir%.aar}
    if [ ! -e "$dir/.done" ]; then
      rm -rf "$dir" && mkdir -p "$dir"
      (cd "$dir" && jar xf "$aar")
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$to" && jar xf "$jar" && rm -rf META-INF)
      done
      touch "$dir/.done"
    fi
  done < <(find "$from" -name '*.aar' | sort)
}

explode "$target/aars/main" "$target/classes"
[ -d "$target/aars/test" ] && explode "$target/aars/test" "$target/test-classes"
find "$target/aars/jars" -name '*.jar' 2>/dev/null | while IFS= read -r jar; do
  (cd "$target/classes" && jar xf "$jar" && rm -rf META-INF)
done

res_args=() packages=()
while IFS= read -r manifest; do
  dir=$(dirname "$manifest")
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)")
done < <(find "$exploded/main" -name AndroidManifest.xml | sort)

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -0 dic -F "$target/resources.ap_"
