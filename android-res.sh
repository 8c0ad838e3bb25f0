#!/usr/bin/env bash
# Android step of the Maven build (exec-maven-plugin, phase generate-sources). Runs after
# maven-dependency-plugin listed the AAR files in target/aar/main.classpath / test.classpath.
#  1. unpacks every AAR to target/aar/{main,test}/<name>/ and its classes.jar (+ libs/*.jar) into
#     target/classes (test-scoped AARs: target/test-classes), so javac and surefire see them
#  2. compiles the app's and the AARs' res/ with Debian's aapt: R.java for the app and for every
#     AAR package that has resources, plus target/android/resources.ap_ for Robolectric
#  3. removes from the generated R.java the nested classes that hand-written R$<type>.java replace
#  4. writes Robolectric's com/android/tools/test_config.properties
set -euo pipefail
cd "$(dirname "$0")"
base=$PWD
target=${1:-$base/target}
gen=$target/generated-sources/r
out=$target/android
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
app_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n1)

unzip_to() { # <zip> <dir>
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

rm -rf "$gen" "$out" "$target/aar/main" "$target/aar/test"
mkdir -p "$gen" "$out" "$target/classes" "$target/test-classes"

# 1. AARs
for kind in main:classes test:test-classes; do
  IFS=: read -r -a aars < "$target/aar/${kind%%:*}.classpath" || true
  for aar in "${aars[@]}"; do
    dir=$target/aar/${kind%%:*}/$(basename "$aar" .aar)
    unzip_to "$aar" "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip_to "$jar" "$target/${kind#*:}"; fi
    done
    # aapt2-only syntax in AAR values that aapt (v1, API 29) rejects:
    #  <id name="x"/>          -> <item type="id" name="x"/>
    #  <attr name="android:lStar"/> (API 31 attr, androidx.core >= 1.7) -> private attr
    #  "android_lStar": R.styleable.ColorStateListItem_android_lStar keeps existing
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*/*.xml' -exec perl -pi -e '
        s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
        s{<attr name="android:lStar"\s*/>}{<attr name="android_lStar" format="float"/>}g' {} +
    fi
  done
done

# 2. aapt. App resources first: with several -S, the first definition of a resource wins.
res_args=(-S src/main/res)
packages=()
for dir in "$target"/aar/main/*/; do
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  # library R classes only for AARs that have resources (non-empty R.txt)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
  if [ -s "$dir/R.txt" ] && [ -n "$pkg" ]; then packages+=("$pkg"); fi
done
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  "${res_args[@]}" "${assets[@]}" \
  -I "$framework" \
  -J "$gen" \
  -F "$out/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

# 3. A hand-written src/main/java/<pkg>/R$<type>.java (e.g. androidx/fragment/R$id.java) replaces
#    the nested class <type> of the generated <pkg>/R.java: javac rejects both in one compilation
#    (same binary name <pkg>.R$<type>).
while IFS= read -r -d '' f; do
  rel=${f#src/main/java/}
  type=${rel##*/R\$}; type=${type%.java}
  r=$gen/${rel%/*}/R.java
  if [ -f "$r" ]; then
    perl -0pi -e "s/^    public static final class \Q$type\E \{.*?^    \}\n//ms" "$r"
  fi
done < <(find src/main/java -name 'R$*.java' -print0)

# 4. Robolectric (binary resources mode) loads the aapt output through this file.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$app_package
EOF
