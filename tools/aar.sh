#!/usr/bin/env bash
# Run by the Maven build (pom.xml, phase generate-sources) once maven-dependency-plugin has copied the AARs into
# target/aar-files/main (compile and runtime) and target/aar-files/test (test only). Needs Debian's aapt,
# android-framework-res and unzip.
#  1. Unpacks each AAR's classes.jar and libs/*.jar: main AARs into target/classes, test-only ones into
#     target/test-classes, since Maven puts no AAR on a class path.
#  2. Builds the resource table target/resources.ap_ and R with aapt from src/main/AndroidManifest.xml,
#     src/main/res (first, so it wins) and the AARs' res. R is made for com.ralledor.sdk and for each library
#     whose classes read their own R. Each resource type gets an id from 0x7f16 on, above those in
#     com/m2/showbiz/R.java, so that no id here equals one there. What the API 29 framework-res that aapt
#     compiles against lacks (newer attributes such as android:lStar) is rewritten in each AAR's res first.
#  3. Writes Robolectric's test_config.properties, which points it at the manifest and target/resources.ap_.
# Steps 1 and 2 are skipped when their inputs have not changed.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
PACKAGE=com.ralledor.sdk

aars() { (cd "$1" 2>/dev/null && ls -- *.aar 2>/dev/null) || true; }

# unzip that accepts an empty archive (exit 1) and a pattern that matched nothing (exit 11)
unz() {
    local status=0
    unzip -qo "$@" 2>/dev/null || status=$?
    case $status in 0|1|11) ;; *) echo "unzip $* failed ($status)" >&2; return 1;; esac
}

# unpack DIR DEST: the classes of the AARs in DIR into DEST, unless the same AARs were unpacked there before.
# When they differ, DEST is emptied first (the compilers fill it again), so no class of a former AAR stays.
unpack() {
    local list stamp=$2/META-INF/aar-classes.list aar jar tmp
    list=$(aars "$1")
    if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$list" ]; then return; fi
    rm -rf "$2" && mkdir -p "$2/META-INF"
    for aar in $list; do
        tmp=$T/aar/jars/${aar%.aar}
        rm -rf "$tmp" && mkdir -p "$tmp"
        unz "$1/$aar" classes.jar 'libs/*.jar' -d "$tmp"
        for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
            if [ -f "$jar" ]; then unz "$jar" -d "$2" -x META-INF/MANIFEST.MF; fi
        done
    done
    echo "$list" > "$stamp"
}

unpack $T/aar-files/main $T/classes
unpack $T/aar-files/test $T/test-classes

# Each main AAR's res, manifest and R.txt, unpacked once per version into target/aar/res/NAME.
mkdir -p $T/aar/res
# The framework's public attributes at API 29, which newer AARs' res outgrows (android:lStar).
attrs=$T/aar/framework-attrs.txt
if [ ! -s $attrs ]; then
    aapt dump resources $FW | sed -n 's|.* spec resource 0x0101[0-9a-f]* android:attr/\([A-Za-z0-9_]*\): flags=0x40000000$|\1|p' \
        | LC_ALL=C sort -u > $attrs
fi
resdirs=()
packages=()
main=$(aars $T/aar-files/main)
for aar in $main; do
    d=$T/aar/res/${aar%.aar}
    if [ ! -d "$d" ]; then
        rm -rf "$d.tmp" && mkdir -p "$d.tmp"
        unz $T/aar-files/main/"$aar" 'res/*' AndroidManifest.xml R.txt -d "$d.tmp"
        # Debian's aapt rejects <id name=".."/> in values; <item type="id" name=".."/> says the same.
        { grep -rlZ '<id name=' "$d.tmp"/res/values* 2>/dev/null || true; } \
            | xargs -0 -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
        # Each android:X that framework-res lacks: a styleable's <attr name="android:X"/> becomes the library's own
        # attribute android_X, so that the R field its classes read (Styleable_android_X) stays and is never set;
        # an android:X="..." attribute or <item name="android:X"> is dropped, as on a device older than X.
        for x in $({ grep -rhoE 'android:[A-Za-z0-9_]+[="]' "$d.tmp"/res 2>/dev/null || true; } \
            | sed -E 's/^android:|[="]$//g' | LC_ALL=C sort -u | LC_ALL=C comm -23 - $attrs); do
            { grep -rlZ "android:$x\b" "$d.tmp"/res || true; } | xargs -0 -r sed -i \
                -e "s#<attr name=\"android:$x\"\s*/>#<attr name=\"android_$x\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>#g" \
                -e "s#<item name=\"android:$x\">[^<]*</item>##g" -e "s#\s*android:$x=\"[^\"]*\"##g"
        done
        pkg=$(grep -o -m1 'package="[^"]*"' "$d.tmp/AndroidManifest.xml" | cut -d'"' -f2)
        # The library needs its own R when its classes name it.
        if [ -s "$d.tmp/R.txt" ]; then
            unz $T/aar-files/main/"$aar" classes.jar -d "$d.tmp"
            if [ -f "$d.tmp/classes.jar" ] \
                && [ "$(unzip -p "$d.tmp/classes.jar" | grep -ac "${pkg//.//}/R\\\$")" != 0 ]; then
                echo "$pkg" > "$d.tmp/r-package"
            fi
            rm -f "$d.tmp/classes.jar"
        fi
        mv "$d.tmp" "$d"
    fi
    if [ -d "$d/res" ]; then resdirs+=(-S "$d/res"); fi
    if [ -f "$d/r-package" ]; then packages+=("$(cat "$d/r-package")"); fi
done

# aapt runs again when the AARs, the manifest or anything under src/main/res changed.
stamp=$T/aar/resources.list
if [ ! -f $T/resources.ap_ ] || [ ! -f "$stamp" ] || [ "$(cat "$stamp")" != "$main" ] \
    || [ -n "$(find src/main/res src/main/AndroidManifest.xml -newer $T/resources.ap_ | head -1)" ]; then
    aapt_run() {
        local log=$T/aar/aapt.log status=0
        aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW "$@" > $log 2>&1 || status=$?
        grep -v 'nothing matches overlay file' $log >&2 || true
        return $status
    }
    # First pass: which types there are, and the first resource of each.
    aapt_run -S src/main/res "${resdirs[@]}" -F $T/aar/types.ap_
    ids=$T/aar/ids/values
    mkdir -p $ids
    aapt dump resources $T/aar/types.ap_ | awk -v pkg=$PACKAGE '
        BEGIN { print "<resources>"; n = 22 }
        $1 == "spec" && $3 ~ /0x7f[0-9a-f][0-9a-f]0000/ {
            split(substr($4, length(pkg) + 2), tn, "/"); sub(/:$/, "", tn[2])
            printf "    <public type=\"%s\" name=\"%s\" id=\"0x7f%02x0000\"/>\n", tn[1], tn[2], n++
        }
        END { print "</resources>" }' > $ids/public.xml
    # Second pass: the same resources with the types placed as public.xml says; R and the resource table.
    rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
    extra=$(printf '%s\n' "${packages[@]}" | { grep -vx "$PACKAGE" || true; } | sort -u | paste -sd: -)
    aapt_run -m -S $T/aar/ids -S src/main/res "${resdirs[@]}" -J $T/generated-sources/r \
        ${extra:+--extra-packages "$extra"} -F $T/resources.ap_
    echo "$main" > "$stamp"
fi

config=$T/test-classes/com/android/tools/test_config.properties
mkdir -p "$(dirname $config)"
cat > $config <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$PACKAGE
EOF
