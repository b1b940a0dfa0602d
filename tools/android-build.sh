#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, gives their classes to the compiler and their resources to
# Debian's aapt, which makes R and the resources APK that Robolectric reads; then makes the key
# store of the site stand-in (stubs/).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar/x $t/generated-sources/r && mkdir -p $t/aar/x $t/generated-sources/r $t/classes $t/test-classes
res=() packages=()
unpack() {  # $1 aar, $2 where its classes go
    local d=$t/aar/x/$(basename "$1" .aar)
    unzip -qo "$1" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt 1 does not read aapt2's short form of an id
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
}
for aar in $t/aar/main/*.aar; do unpack "$aar" $t/classes; done
for aar in $t/aar/test/*.aar; do unpack "$aar" $t/test-classes; done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
    -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra"
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=pelvara.com.adminapp_android
PROPS
if [ ! -f $t/stub-keystore.p12 ]; then
    keytool -genkeypair -alias site -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
        -keystore $t/stub-keystore.p12 -storepass changeit -dname CN=demo.cms.test \
        -ext SAN=dns:demo.cms.test,dns:shortlink.example
fi
