#!/usr/bin/env bash
# android-libs/android-prep.sh APP_DIR TARGET_DIR
# Runs in Maven's initialize phase (exec-maven-plugin), after maven-dependency-plugin copied every AAR to
# TARGET/aar/all/ (and the compile-scope ones also to TARGET/aar/main/, used only to tell main from test-only).
#  1. unpacks each AAR to TARGET/aar/x/<g.a-v>/ and merges its classes.jar (+libs/*.jar) into
#     TARGET/classes (main) or TARGET/test-classes (test-only AARs)
#  2. patches AAR resources that API-29 aapt cannot read (android:lStar, aapt2's <id/> shorthand)
#  3. runs aapt: R.java for the app package and every library package + TARGET/resources.ap_
#  4. writes com/android/tools/test_config.properties into TARGET/test-classes for Robolectric
set -euo pipefail
BASE=$(cd "$1" && pwd); TARGET=$2
mkdir -p "$TARGET"; TARGET=$(cd "$TARGET" && pwd)
ALL=$TARGET/aar/all; MAIN=$TARGET/aar/main
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

# Unpack each AAR once into target/aar/x/<file>/ and merge its classes into the right output dir.
X=$TARGET/aar/x
mkdir -p "$X" "$TARGET/classes" "$TARGET/test-classes"
for aar in "$ALL"/*.aar; do
  name=$(basename "$aar" .aar); d=$X/$name
  if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
    touch "$d/.done"
  fi
  if [ -f "$MAIN/$name.aar" ]; then out=$TARGET/classes; else out=$TARGET/test-classes; fi
  if [ ! -f "$d/.merged" ] || [ ! -d "$out/META-INF" ]; then
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$out"
    done
    touch "$d/.merged"
  fi
done

# --- resources ---
RES_ARGS=(); PKGS=()
for d in "$X"/*/; do
  m="$d"AndroidManifest.xml
  [ -f "$m" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)
  [ -n "$pkg" ] && PKGS+=("$pkg")
  if [ -d "$d"res ]; then
    # aapt 10 (API 29) does not know android:lStar (API 31) used by androidx.core >= 1.7
    { grep -rl 'android:lStar' "$d"res || true; } | xargs -r sed -i '/android:lStar/d'
    # aapt 1 does not know aapt2's <id name="x"/> shorthand
    { grep -rlE '<id name=' "$d"res || true; } | xargs -r sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g'
    RES_ARGS+=(-S "$d"res)
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
GEN=$TARGET/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
ASSETS=$BASE/src/main/assets
[ -d "$ASSETS" ] || { ASSETS=$TARGET/empty-assets; mkdir -p "$ASSETS"; }
# aapt 10 (API 29) does not know foregroundServiceType="specialUse" (API 34): it compiles a copy without it.
sed 's/android:foregroundServiceType="specialUse"//' "$BASE/src/main/AndroidManifest.xml" > "$TARGET/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$TARGET/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  -A "$ASSETS" \
  -J "$GEN" --extra-packages "$EXTRA" \
  -F "$TARGET/resources.ap_"

# androidx.core's ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar, which the
# lStar patch above removed: alias it to the library's own ColorStateListItem_lStar (the fallback it also reads).
find "$GEN" -name R.java -print0 | xargs -0 sed -i -E \
  's/^( *)public static int ColorStateListItem_lStar *= *([0-9]+);/&\n\1public static int ColorStateListItem_android_lStar = \2;/'

CFG=$TARGET/test-classes/com/android/tools
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_resources=$BASE/src/main/res
android_merged_assets=$ASSETS
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
PROPS
echo "android-prep: ${#PKGS[@]} AAR packages, R classes: $(find "$GEN" -name R.java | wc -l)"
