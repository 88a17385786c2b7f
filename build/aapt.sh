#!/usr/bin/env bash
# Resource step of the build (pom.xml, generate-sources): puts the unpacked AARs' classes on the class
# paths, links src/main/res with the AARs' res/ through Debian's aapt into the resource apk that
# Robolectric loads, and writes R.java for the app, br.com.maven.santuario and every library package.
# $1: the stub server's base URL, put into the resources in place of ${stub.url}; $2: framework-res.apk.
set -euo pipefail
url=$1; fw=$2; t=${3:-target}
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
unpack() { # $1: folder of AARs, each unzipped beside it; $2: class folder
  for a in "$1"/*.aar; do
    d=${a%.aar}; sum=$(cksum < "$a"); [ "$(cat "$d/.sum" 2>/dev/null)" = "$sum" ] && continue
    rm -rf "$d"; unzip -qo "$a" -d "$d"; echo "$sum" > "$d/.sum"
    # Forms newer than this aapt: <id name=""/>, a format given again to an android: attribute, and
    # an id used in a layout before it is defined.
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  done
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2" -x module-info.class >/dev/null 2>&1 || true
    done
  done
}
unpack "$t/aars" "$t/classes"
[ -d "$t/test-aars" ] && unpack "$t/test-aars" "$t/test-classes"

rm -rf "$t/res" "$t/assets"; cp -r src/main/res "$t/res"; mkdir -p "$t/assets"
{ grep -rl '${stub.url}' "$t/res" || true; } | xargs -r sed -i "s#\${stub.url}#$url#g"
args=(-S "$t/res"); pkgs=br.com.maven.santuario
for d in "$t"/aars/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$t/assets/"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -d "$d/res" ] && pkgs="$pkgs:$p"
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$fw" \
  "${args[@]}" -A "$t/assets" -J "$t/generated-sources/r" --extra-packages "$pkgs" -F "$t/resources.ap_"
root=$(pwd); case $t in /*) ;; *) t=$root/$t ;; esac
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=com.maven.mavenflip
PROPS
