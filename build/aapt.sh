#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar (classes to the class paths, res/ for aapt),
# then makes the R classes and target/resources.ap_ (resources and assets) with Debian's aapt.
# Argument: Capacitor's src/main folder from node_modules.
set -e
capacitor=$1
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-res" "$t/assets" "$t/lstar" "$t/aapt" "$t/generated-sources/r"
mkdir -p "$t/aar-res" "$t/assets" "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/lstar/res/values" "$t/aapt"
res="-S src/main/res -S $capacitor/res"
packages=com.getcapacitor.android
for aar in "$t"/aar/*.aar; do
  d="$t/aar-res/$(basename "$aar" .aar)"
  mkdir -p "$d" && (cd "$d" && jar xf "$aar")
  [ -f "$d/classes.jar" ] && (cd "$t/classes" && jar xf "$d/classes.jar")
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$t/assets/"
  packages="$packages:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
  if [ -d "$d/res" ]; then
    # aapt v1 knows no <id name="x"/>, which aapt2 allows in values.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
    res="$res -S $d/res"
  fi
done
for aar in "$t"/aar-test/*.aar; do
  d="$t/aar-res/$(basename "$aar" .aar)"
  mkdir -p "$d" && (cd "$d" && jar xf "$aar" classes.jar) && (cd "$t/test-classes" && jar xf "$d/classes.jar")
done
cp -r "$capacitor/assets/." "$t/assets/"
cp -r src/main/assets/. "$t/assets/"
# framework-res.apk is API 29; androidx core uses android:lStar (API 31) under its real id.
cat > "$t/lstar/AndroidManifest.xml" <<'XML'
<manifest package="android"/>
XML
cat > "$t/lstar/res/values/lstar.xml" <<'XML'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
XML
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -I $framework -F "$t/lstar.apk"
# aapt v1 rejects foregroundServiceType="microphone"; Robolectric reads the real manifest.
sed 's/ android:foregroundServiceType="microphone"//' src/main/AndroidManifest.xml > "$t/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$t/aapt/AndroidManifest.xml" $res -A "$t/assets" \
  -I $framework -I "$t/lstar.apk" -J "$t/generated-sources/r" --extra-packages "$packages" -F "$t/resources.ap_"
