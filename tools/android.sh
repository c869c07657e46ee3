#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the library AARs' classes on the class paths,
# compiles the app's and the libraries' resources with aapt into R classes and a resource table,
# writes the test_config.properties that Robolectric reads, and makes the stand-ins' certificate.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/aar-ids/values" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

unpack() { # unpack <aar> <class output>
  local d=$t/aar/$(basename "$1" .aar)
  mkdir -p "$d" && unzip -qo "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  return 0
}

res=() pkgs=()
for a in "$t"/aars/main/*.aar; do
  unpack "$a" "$t/classes"
  d=$t/aar/$(basename "$a" .aar)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for a in "$t"/aars/test/*.aar; do [ -f "$a" ] && unpack "$a" "$t/test-classes"; done

# What aapt 10 refuses in the libraries' resources
find "$t/aar" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
  -e 's/<attr format="[^"]*" \(name="android:\)/<attr \1/g' -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' {} +
{
  echo '<resources>'
  grep -rhoE '@id/[A-Za-z0-9_]+' "$t/aar" --include='*.xml' | sed 's/@id\///' | sort -u |
    sed 's/.*/  <item type="id" name="&"\/>/'
  echo '</resources>'
} > "$t/aar-ids/values/ids.xml"

extra=com.prinodor.montgomery
for p in "${pkgs[@]}"; do extra=$extra:$p; done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$root/src/main/res" "${res[@]}" -S "$t/aar-ids" \
  --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.vptarasov.montgomery_app
EOF

# The stand-ins' self-signed certificate for 127.0.0.1, which the JVM running the app trusts
[ -f "$t/standin.p12" ] || keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=127.0.0.1 -ext SAN=ip:127.0.0.1 -storetype PKCS12 -keystore "$t/standin.p12" \
  -storepass standin -keypass standin >/dev/null 2>&1
