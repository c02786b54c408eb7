#!/usr/bin/env bash
# Run by the example profile (pom.xml, phase generate-test-resources) after tools/aar.sh. Packs the example host
# game's app as a Gradle build would: its manifest merged into the SDK's (the game's <application> attributes and
# entries added to the SDK's application, the game's package and version, the SDK's classes named in full), and the
# resource table of the SDK's and the libraries' resources under the game's package, with the ids of the SDK's R.
# Writes the Robolectric settings that ExampleRun reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
E=$T/example
FW=/usr/share/android-framework-res/framework-res.apk
GAME=example/AndroidManifest.xml
mkdir -p $E $T/test-classes/example

attr() { grep -o -m1 "$1=\"[^\"]*\"" $GAME | cut -d'"' -f2; }
app=$(grep -o -m1 '<application [^>]*' $GAME | sed 's/^<application //')
awk '/<application[ >]/ { inside = 1; next } /<\/application>/ { inside = 0 } inside' $GAME > $E/entries.xml
awk -v attrs="$app" -v entries=$E/entries.xml '
    /<application>/ { sub(/<application>/, "<application " attrs ">"); print
                      while ((getline line < entries) > 0) print line; next }
    { print }' src/main/AndroidManifest.xml \
    | sed -e "s/package=\"com\.ralledor\.sdk\"/package=\"$(attr package)\"/" \
        -e 's/android:name="\./android:name="com.ralledor.sdk./' > $E/AndroidManifest.xml

resdirs=()
for aar in $(cd $T/aar-files/main && ls -- *.aar); do
    if [ -d "$T/aar/res/${aar%.aar}/res" ]; then resdirs+=(-S "$T/aar/res/${aar%.aar}/res"); fi
done
aapt package -f --auto-add-overlay -M $E/AndroidManifest.xml -I $FW -S $T/aar/ids -S src/main/res "${resdirs[@]}" \
    --version-code "$(attr android:versionCode)" \
    --version-name "$(attr android:versionName)" -F $E/resources.ap_ > $E/aapt.log 2>&1 \
    || { grep -v 'nothing matches overlay file' $E/aapt.log >&2; exit 1; }

cat > $T/test-classes/example/test_config.properties <<EOF
android_merged_manifest=$PWD/$E/AndroidManifest.xml
android_resource_apk=$PWD/$E/resources.ap_
android_custom_package=com.ralledor.sdk
EOF
