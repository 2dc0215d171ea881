#!/usr/bin/env bash
# Unpacks the support library AARs (classes onto the class path, resources to aapt) and makes R.java
# and the compiled resource apk (target/resources.apk) that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
aars=target/aars
mkdir -p target/classes target/test-classes target/generated-sources/r
res_args=()
pkgs=()
for aar in "$aars"/main/*.aar "$aars"/test/*.aar; do
  name=$(basename "$aar" .aar)
  [ "$aar" = "$aars/test/$name.aar" ] && [ -f "$aars/main/$name.aar" ] && continue
  dir="$aars/unpacked/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    # Debian's aapt misreads comments inside <attr> definitions, so drop the comments.
    [ -d "$dir/res" ] && find "$dir/res" -path '*/values*/*.xml' -exec perl -0pi -e 's/<!--.*?-->//gs' {} +
  fi
  case "$aar" in "$aars"/main/*) out=target/classes;; *) out=target/test-classes;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*' 2>/dev/null
  if [ "$out" = target/classes ] && [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.apk
