#!/usr/bin/env bash
# Makes the app's resources with Debian's aapt, keeping every id that R.java (first-commit code)
# gives: src/main/res is copied to target/res with a values/public.xml made from R.java for the
# resources res/ defines, and every R.java id declared. Also puts the support AARs' classes on
# the class path and tells Robolectric where the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
RJAVA=src/main/java/com/mitaza/mbloads/R.java
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"
rm -rf "$T/res" && cp -r src/main/res "$T/res"

# The AARs: classes.jar onto the class path, res/ folders for aapt.
overlays=() packages=()
for aar in "$T"/aar/*.aar; do
  [ -e "$aar" ] || continue
  dir="$T/aar/$(basename "$aar" .aar)"
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    overlays+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# What res/ defines, as "type name" lines (styles keep their dots).
defined=$( {
  for d in "$T"/res/*/; do
    type=$(basename "$d"); type=${type%%-*}
    [ "$type" = values ] && continue
    for f in "$d"*; do [ -e "$f" ] && b=$(basename "$f") && echo "$type ${b%%.*}"; done
  done
  cat "$T"/res/values*/*.xml | tr '\n' ' ' | grep -o '<[a-z-]* [^>]*name="[^":]*"' |
    sed -E 's/^<item [^>]*type="([a-z]+)"[^>]*name="([^"]*)"$/\1 \2/;
            s/^<(string-array|integer-array|array)[^>]*name="([^"]*)"$/array \2/;
            s/^<(string|color|dimen|style|attr|integer|bool|plurals)[^>]*name="([^"]*)"$/\1 \2/' | grep -v '^<'
} | sort -u )

# public.xml and ids.xml from R.java
awk -v defined="$defined" '
  BEGIN { n = split(defined, d, "\n"); for (i = 1; i <= n; i++) { split(d[i], p, " "); key = p[1] " " p[2]; gsub(/\./, "_", key); have[key] = p[2] } }
  /public static final class/ { type = $5 }
  type != "styleable" && /public static final int [A-Za-z0-9_]+ = 0x/ {
    name = $5; id = $7; sub(/;/, "", id)
    if (type == "id") { ids = ids "  <item type=\"id\" name=\"" name "\"/>\n"; have["id " name] = name }
    if (("" type " " name) in have) pub = pub "  <public type=\"" type "\" name=\"" have[type " " name] "\" id=\"" id "\"/>\n"
  }
  END { printf "<resources>\n%s</resources>\n", pub > "'"$T"'/res/values/public.xml"
        printf "<resources>\n%s</resources>\n", ids > "'"$T"'/res/values/ids_generated.xml" }' "$RJAVA"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S "$T/res" "${overlays[@]}" \
  -I "$FRAMEWORK" -F "$T/resources.ap_" -m -J "$T/generated-sources/aapt" ${extra:+--extra-packages "$extra"}
rm -rf "$T/generated-sources/aapt/com/mitaza"   # R.java in src/main/java is the app's R

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.mitaza.mbloads
PROPS
