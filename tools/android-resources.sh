#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by exec-maven-plugin in generate-sources:
# unpacks the AAR dependencies (classes onto the class paths, resources for aapt), runs Debian's aapt to make R for
# the app and every library package plus the binary resources file that Robolectric reads, and writes BuildConfig.
# Usage: android-resources.sh <basedir> <package> <flavor> <server url> [NAME=path under the server ...]
set -euo pipefail
base=$1 pkg=$2 flavor=$3 server=$4
shift 4
fields=("$@")
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-unpacked" "$t/generated-sources/aapt" "$t/generated-test-resources/aapt"
mkdir -p "$t/aar-unpacked" "$t/classes" "$t/test-classes" "$t/generated-sources/aapt" \
  "$t/generated-test-resources/aapt/com/android/tools"

res_args=() packages=()
for aar in "$t"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-unpacked/$name
  unzip -q -o "$aar" -d "$dir"
  dest=$t/test-classes
  [ -e "$t/aar/main/$name.aar" ] && dest=$t/classes
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'
  done
  [ -e "$t/aar/main/$name.aar" ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 reads neither aapt2's shorthand nor API 30+ framework names: rewrite the unpacked copy.
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"( /|/)>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr [^>]*name="android:[^"]*"[^>]*) format="[^"]*"#\1#g; s#(<attr) format="[^"]*"( name="android:)#\1\2#g' \
      -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$pkg" ] && packages+=("$p")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  "${assets[@]}" -I "$framework" -J "$t/generated-sources/aapt" --extra-packages "$extra" -F "$t/resources.ap_"

cat > "$t/generated-test-resources/aapt/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=$pkg
EOF

mkdir -p "$t/generated-sources/aapt/${pkg//.//}"
{
  cat <<EOF
package $pkg;

/**
 * Build settings. The shop's services are reached under the server that the build names, or under the one that the
 * system property mytao.server names (tests and the start command point it at the stand-in server they start).
 */
public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "$pkg";
  public static final String FLAVOR = "$flavor";
  public static final String SERVER_DOMAIN = System.getProperty("mytao.server", "$server");
EOF
  for field in "${fields[@]}"; do
    echo "  public static final String ${field%%=*} = SERVER_DOMAIN + \"${field#*=}\";"
  done
  echo "}"
} > "$t/generated-sources/aapt/${pkg//.//}/BuildConfig.java"
