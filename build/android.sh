#!/usr/bin/env bash
# The Android part of the Maven build (called by maven-antrun-plugin in generate-sources):
#  1. unpacks every AAR that copy-dependencies put in target/aars: its classes into target/classes
#     (androidx.test's into target/test-classes), its res/ into target/aar-res with the two rewrites
#     that API-29 aapt needs (<id name=.../> to <item type="id" .../>; no -v30 and later folders);
#  2. runs Debian's aapt over src/main/res and the AAR res: R.java for the app and every library
#     package, and the resource APK that Robolectric loads;
#  3. writes Robolectric's test_config.properties;
#  4. writes the source lists: every file of src/main/java not named in the build list (build-list.txt);
#     stubs/android is a source root of its own.
set -euo pipefail
base=$1
target=$2
list=${3:-$base/build-list.txt}
framework=/usr/share/android-framework-res/framework-res.apk

command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework is missing: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$target/aar" "$target/aar-res" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/build-lists"

# 1. AARs
packages=()
resdirs=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    if [ ! -f "$dir/.unpacked-2" ]; then
        rm -rf "$dir"
        unzip -q -o "$aar" -d "$dir"
        out=$target/classes
        case "$name" in androidx.test*) out=$target/test-classes ;; esac
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] || continue
            unzip -q -o "$jar" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/MANIFEST.MF' || [ $? -eq 11 ]
        done
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            rm -rf "$target/aar-res/$name"
            cp -r "$dir/res" "$target/aar-res/$name"
            find "$target/aar-res/$name" -maxdepth 1 -type d -regextype posix-extended \
                -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?' -exec rm -rf {} +
            find "$target/aar-res/$name" -path '*/values*/*.xml' -exec \
                sed -i -E 's#<id( name="[^"]+")\s*/>#<item type="id"\1/>#g' {} +
        fi
        touch "$dir/.unpacked-2"
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
    [ -d "$target/aar-res/$name" ] && resdirs+=(-S "$target/aar-res/$name")
done

# 2. aapt: the app's res first (the first match from the left wins)
extra=$(printf '%s\n' "${packages[@]}" com.facebook com.stripe.android com.dorderio.app com.dorderio.core res resources core config \
    | grep -vx com.dorderio.flyers | sort -u | paste -sd:)
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -J "$target/generated-sources/r" \
    -M "$base/src/main/AndroidManifest.xml" \
    -I "$framework" \
    -S "$base/src/main/res" "${resdirs[@]}" "${assets[@]}" \
    --extra-packages "$extra" \
    -F "$target/resources.ap_" 2>&1 | grep -v -e 'nothing matches overlay file' -e '^$' || true
[ -f "$target/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }

# 3. Robolectric reads the manifest, the resource APK and the R package from here
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.dorderio.flyers
EOF

# 4. source lists: the build compiles the real files, so errors name them
(cd "$base" && find src/main/java -type f \( -name '*.kt' -o -name '*.java' \) | sort) > "$target/build-lists/all.txt"
sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' -e 's#^#src/main/java/#' "$list" | sort -u > "$target/build-lists/out.txt"
comm -23 "$target/build-lists/all.txt" "$target/build-lists/out.txt" | sed "s#^#$base/#" > "$target/build-lists/in.txt"
cp "$target/build-lists/in.txt" "$target/build-lists/kotlin.txt"
{ grep '\.java$' "$target/build-lists/in.txt" || true; find "$target/generated-sources/r" "$base/stubs/android" -name '*.java'; } > "$target/build-lists/java.txt"
