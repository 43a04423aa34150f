#!/usr/bin/env bash
# Étape du build lancée par Maven (phase generate-sources) :
# sort les classes des AAR AndroidX (Maven ne met aucun AAR sur le class path),
# lie leurs ressources avec celles de l'application par l'aapt de Debian
# et écrit les classes R de leurs paquets. Le R.java de l'application reste le sien.
set -euo pipefail
cd "$(dirname "$0")/.."
racine=$(pwd)
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/classes" "$t/test-classes"
ressources=(-S src/main/res)
paquets=()
# principal : portée compile et runtime, classes dans target/classes ; test : target/test-classes
for portee in principal test; do
  sortie="$t/classes"; [ "$portee" = test ] && sortie="$t/test-classes"
  for aar in "$t/aar/$portee"/*.aar; do
    [ -e "$aar" ] || continue
    d="$t/aar-x/$(basename "$aar" .aar)"
    mkdir -p "$d"
    (cd "$d" && jar xf "$racine/$aar")
    [ -f "$d/classes.jar" ] && (cd "$sortie" && jar xf "$racine/$d/classes.jar")
    [ "$portee" = principal ] || continue
    paquets+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res/values" ]; then
      # L'aapt de Debian ne lit <id name="x"/> que sous la forme longue
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$d"/res/values/*.xml
    fi
    [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && ressources+=(-S "$d/res")
  done
done
extras=$(IFS=:; echo "${paquets[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${ressources[@]}" -A src/main/assets \
  -F "$t/akiba.ap_" -J "$t/generated-sources/r" --extra-packages "$extras"
# Le R de l'application est celui de src/main/java
rm -f "$t/generated-sources/r/com/garbelor/akiba/R.java"
