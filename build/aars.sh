#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied into
# target/aar, puts their classes into target/classes, then links the app's and the libraries'
# resources with Debian's aapt into target/evdarix.apk and compiles the libraries' R classes.
# The app keeps its own src/main/java/.../R.java; res/values/public.xml pins the same ids.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-x" "$t/gen"
mkdir -p "$t/classes" "$t/aar-x" "$t/gen"
res=() pkgs=()
for aar in "$t"/aar/*.aar; do
  d="$t/aar-x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$t/classes"
  if [ -d "$d/res" ]; then
    # aapt1 lacks the short <id/> form and API 31's android:lStar (framework-res is API 29).
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's# android:lStar="[^"]*"##g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/gen" -F "$t/evdarix.apk"
rm "$t/gen/com/evdarix/television/R.java"
find "$t/gen" -name R.java > "$t/gen/sources.txt"
javac -nowarn -d "$t/classes" @"$t/gen/sources.txt"
