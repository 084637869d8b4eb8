#!/bin/sh
# Links the app's resources with those of the AARs that Maven copied to target/aar, using Debian's aapt:
# R for the app and for every library package, and the .ap_ (resources, manifest, assets) that
# Robolectric loads. It also unpacks each AAR's classes.jar into target/classes, as Maven puts no AAR
# on a class path. Run by Maven in generate-sources, from the project's root.
set -e
t=target
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "missing $framework: apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf $t/aar-res $t/generated-sources/r
mkdir -p $t/aar-res $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
resources="" packages=""
for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-res/$name
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir" 'res/*' AndroidManifest.xml classes.jar 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $t/classes
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  if [ -d "$dir/res" ]; then
    # aapt v1 reads ids only as items, and knows no attribute newer than its framework (API 29).
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
    resources="$resources -S $dir/res"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $resources \
  --extra-packages "${packages#:}" -I $framework -A stubs/assets -J $t/generated-sources/r -F $t/app.ap_
here=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$here/$t/app.ap_
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_merged_assets=$here/stubs/assets
android_custom_package=dev.editor.companion
PROPS
