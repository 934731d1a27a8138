#!/usr/bin/env bash
# Prepares what javac and Robolectric need from the AARs and the app's resources:
#   target/classes/              the classes of every AAR's classes.jar (the output folder is on
#                                every class path Maven builds; an AAR can't be a dependency there)
#   target/aar-classes.jar       the same classes as one jar
#   target/generated-sources/r   R.java for the app's packages and the libraries' (Debian's aapt)
#   target/resources.ap_         the resource table and manifest that Robolectric loads
# Usage: build/resources.sh <target dir>
set -euo pipefail
target=${1:-target}
framework=/usr/share/android-framework-res/framework-res.apk
app_packages=com.lorsalor.explorer:app.browser:com.lanmebex.nexususb:com.lorsalor.widget

mkdir -p "$target/aar-unpacked" "$target/generated-sources/r" "$target/generated-test-resources/com/android/tools"
libs=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-unpacked/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  fi
  libs+=("$name")
done

# One class path entry for all AAR classes.
aars=$(cd "$target/aar/" && ls -l *.aar | md5sum)
if [ "$(cat "$target/aar-classes.done" 2>/dev/null)" != "$aars" ]; then
  rm -rf "$target/aar-classes" && mkdir -p "$target/aar-classes"
  for name in "${libs[@]}"; do
    [ -f "$target/aar-unpacked/$name/classes.jar" ] && unzip -qo "$target/aar-unpacked/$name/classes.jar" -d "$target/aar-classes" -x 'META-INF/*'
  done
  (cd "$target/aar-classes" && jar cf ../aar-classes.jar .)
  echo "$aars" > "$target/aar-classes.done"
fi
if [ ! -f "$target/classes/.aar-classes" ] || [ "$target/aar-classes.done" -nt "$target/classes/.aar-classes" ]; then
  mkdir -p "$target/classes" && cp -r "$target/aar-classes/." "$target/classes/" && touch "$target/classes/.aar-classes"
fi

# The libraries' resources, with what this aapt can't read rewritten: material's <macro>
# definitions are expanded where they are used.
res_args=(-S src/main/res)
packages=$app_packages
for name in "${libs[@]}"; do
  dir="$target/aar-unpacked/$name"
  [ -d "$dir/res" ] || continue
  python3 build/fix-res.py "$dir/res"
  res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  packages="$packages:$pkg"
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$framework" \
  -J "$target/generated-sources/r" --extra-packages "$packages" \
  -F "$target/resources.ap_"

cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_resource_apk=$(realpath "$target/resources.ap_")
android_custom_package=com.lanmebex.nexususb.viewer
PROPS

# androidx.core reads R.styleable.ColorStateListItem_android_lStar, which this aapt can't make (see
# fix-res.py): it gets the index of ColorStateListItem_lStar.
for r in $(grep -rl 'int ColorStateListItem_lStar *=' "$target/generated-sources/r"); do
  grep -q 'ColorStateListItem_android_lStar' "$r" ||
    sed -i -E 's/^( *public static (final )?int )ColorStateListItem_lStar *= *([0-9]+);$/&\n\1ColorStateListItem_android_lStar=\3;/' "$r"
done
