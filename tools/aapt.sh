#!/usr/bin/env bash
# Build step run by pom.xml before compiling: unpacks the AARs that Maven copied to target/aar*, puts
# their classes on the class path, links our resources and theirs with Debian's aapt into
# target/resources.ap_ and generates the libraries' R classes (the app's R.java is under src/main/java).
set -euo pipefail
target=target
gen=$target/generated-sources/aapt
rm -rf "$target/aar-unpacked" "$gen"
mkdir -p "$target/classes" "$target/test-classes" "$target/aar-unpacked" "$gen"
args=() packages=()
for file in "$target"/aar/*.aar "$target"/aar-test/*.aar; do
  aar=$target/aar-unpacked/$(basename "$file" .aar)
  unzip -qo "$file" -d "$aar"
  if [[ $file == */aar-test/* ]]; then
    unzip -qo "$aar/classes.jar" -d "$target/test-classes"
    continue
  fi
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
  if [ -d "$aar/res" ]; then
    # aapt 1 reads neither <id name=".."/> nor <macro>/<public> in values files
    find "$aar/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' -e '/<(macro|public) /d' {} +
    args+=(-S "$aar/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" -J "$gen" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)"
rm -f "$gen/com/tellelin/android/R.java"
