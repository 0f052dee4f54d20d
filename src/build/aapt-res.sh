#!/bin/bash
# 1) unpack target/aars/{main,test}-aar/*.aar into target/aars/{main,test}/<name>/
# 2) compile app res + every main AAR's res with Debian aapt (v1) against framework-res (API 29),
#    generating R.java for the app package and (--extra-packages) for every library package.
# usage: aapt-res.sh <basedir> <builddir> <app package> <framework-res.apk>
set -euo pipefail
BASE=$1; OUT=$2; PKG=$3; FRAMEWORK=$4
for kind in main test; do
  mkdir -p "$OUT/aars/$kind"
  for f in "$OUT/aars/$kind-aar"/*.aar; do
    [ -e "$f" ] || continue
    d="$OUT/aars/$kind/$(basename "$f" .aar)"
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
      # aapt2-only syntax in AAR values that Debian's aapt (v1) rejects:
      #  <id name="x"/>                                   -> <item type="id" name="x"/>
      #  <attr format="dimension" name="android:foo"/>    -> <attr name="android:foo"/>  (no re-declaring framework attrs)
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
          -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
          -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
        #  forward references "@id/x" to ids declared later in a layout -> "@+id/x"
        find "$d/res" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
      fi
    fi
  done
done
# skip aapt (and so javac of the big R.java files) when nothing changed
if [ -f "$OUT/app-res.apk" ] && [ -d "$OUT/generated-sources/r" ] && [ -z "$(find "$BASE/src/main/res" "$BASE/src/main/AndroidManifest.xml" "$BASE/src/main/assets" "$OUT/aars/main-aar" "$0" -newer "$OUT/app-res.apk" -print -quit)" ]; then
  echo "aapt: resources up to date"; exit 0
fi
RES_ARGS=(-S "$BASE/src/main/res")
PKGS=(com.renlalio.baselibrary)
for d in "$OUT/aars/main"/*/; do
  d=${d%/}
  [ -d "$d/res" ] && RES_ARGS+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$PKG" ] && PKGS+=("$p")
done
ASSETS_ARGS=(); [ -d "$BASE/src/main/assets" ] && ASSETS_ARGS=(-A "$BASE/src/main/assets")
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
rm -rf "$OUT/generated-sources/r"; mkdir -p "$OUT/generated-sources/r"
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" \
  ${ASSETS_ARGS[@]+"${ASSETS_ARGS[@]}"} \
  --extra-packages "$EXTRA" \
  -J "$OUT/generated-sources/r" \
  -F "$OUT/app-res.apk"
