#!/usr/bin/env bash
# Build step (run by exec-maven-plugin): unpacks the AARs that Maven resolved (their classes go to
# target/classes), links the app's res/ with theirs through aapt against the framework given as $1,
# writes the R classes of the app and of each library, and tells Robolectric where the resources are.
set -euo pipefail
framework="$1"
cd "$(dirname "$0")/.."
t=target
stamp=$t/android-resources.stamp
if [ -f "$stamp" ] && [ -z "$(find pom.xml tools src/main/AndroidManifest.xml src/main/res -newer "$stamp" | head -1)" ]; then
    exit 0
fi

rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/generated-sources/r
res=()
libs=()
i=0
IFS=':' read -r -a aars < $t/aars.txt || true
for aar in "${aars[@]}"; do
    i=$((i + 1))
    d=$t/aar/$i
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d $t/classes -x 'META-INF/*' > /dev/null; fi
    done
    # androidx res clash with the support libraries' attributes: only their R classes are needed
    case "$aar" in */androidx/*) ;; *) if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi ;; esac
    if [ -f "$d/R.txt" ]; then libs+=("$d"); fi
done

aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res[@]}" -m -J $t/generated-sources/r -F $t/resources.ap_ --output-text-symbols $t

# Each library reads its own package's R at run time: write it with the ids linked above.
for d in "${libs[@]}"; do
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    out=$t/generated-sources/r/${pkg//.//}/R.java
    if [ -f "$out" ]; then continue; fi
    mkdir -p "$(dirname "$out")"
    awk -v pkg="$pkg" '
        { key = $2 " " $3; value = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", value) }
        NR == FNR { linked[key] = value; next }
        {
            if (key in linked) value = linked[key]
            if (!($2 in seen)) { seen[$2] = 1; order[++n] = $2 }
            body[$2] = body[$2] "        public static final " $1 " " $3 " = " value ";\n"
        }
        END {
            print "package " pkg ";\n\npublic final class R {"
            for (i = 1; i <= n; i++) printf "    public static final class %s {\n%s    }\n", order[i], body[order[i]]
            print "}"
        }' $t/R.txt "$d/R.txt" > "$out"
done

mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dalnevio.nutrimaxstolite
PROPS
touch "$stamp"
