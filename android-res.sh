#!/usr/bin/env bash
# Android build step for Maven (no Gradle, no Android SDK), run by exec-maven-plugin in
# generate-sources with the project directory as working directory.
# Needs: aapt + android-framework-res (Debian packages); unzip (or else the JDK's jar tool).
#  in:  target/aars.txt, target/aars-test.txt   AAR paths, written by dependency:build-classpath
#       src/main/AndroidManifest.xml, src/main/res
#  out: target/classes/**       classes of the compile/runtime AARs (classes.jar + libs/*.jar)
#       target/test-classes/**  classes of the test-scope AARs (androidx.test:monitor, ...)
#       target/generated-sources/r/**/R.java   R of the app and of every AAR package with resources
#       target/resources.ap_    compiled resources + manifest, read by Robolectric
set -euo pipefail
export LC_ALL=C
T=target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN=$T/generated-sources/r
AAR=$T/aar

x() { # x ARCHIVE DESTDIR: extract with unzip, or else with the JDK's jar tool
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else local a; a=$(realpath "$1"); (cd "$2" && jar xf "$a"); fi
}

rm -rf "$AAR" "$GEN"; mkdir -p "$AAR" "$GEN" $T/classes $T/test-classes
RES=() PKGS=() i=0
# Keep Maven's order (a library before its dependencies): on duplicates aapt v1 lets the FIRST -S win.
while read -r a || [ -n "$a" ]; do
  [ -n "$a" ] || continue
  i=$((i+1)); d=$AAR/$(printf %03d $i)-$(basename "$a" .aar)
  x "$a" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then x "$j" $T/classes; fi; done
  if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
  # an AAR with a non-empty R.txt has code that reads <its package>.R
  if [ -s "$d/R.txt" ]; then PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done < <(tr ':' '\n' < $T/aars.txt)

while read -r a || [ -n "$a" ]; do
  [ -n "$a" ] || continue
  d=$AAR/test-$(basename "$a" .aar); x "$a" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then x "$j" $T/test-classes; fi; done
done < <(tr ':' '\n' < $T/aars-test.txt)
rm -f $T/classes/META-INF/MANIFEST.MF $T/test-classes/META-INF/MANIFEST.MF

# aapt v1 rejects some things that aapt2-built AARs contain; rewrite them in the unpacked copies:
#  1. <id name="x"/>                          -> <item type="id" name="x"/>
#  2. <attr name="android:x" format=".."/>    -> drop the format (no re-declaring framework attrs)
#  3. framework attrs newer than Debian's framework-res (API 29), e.g. android:lStar (API 31):
#     <attr name="android:x"/> in a styleable -> local attr "android_x" (keeps the R.styleable
#     field <Styleable>_android_x that library code reads); style items / XML attributes using
#     android:x are dropped.
if ((${#RES[@]})); then
  RESDIRS=$(printf '%s\n' "${RES[@]}" | grep -v '^-S$')
  [ -s $T/fw-attrs.txt ] || aapt dump resources "$FW" | sed -n 's/.*android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > $T/fw-attrs.txt
  SED=$T/aar-fix.sed
  printf '%s\n' 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                '/<attr [^>]*name="android:/ s# format="[^"]*"##' > $SED
  # shellcheck disable=SC2086
  { grep -rhoE '(name="android:[A-Za-z0-9_]+"|android:[A-Za-z0-9_]+=")' --include='*.xml' $RESDIRS || true; } \
    | sed -E 's/^name="android:|^android://; s/[="]+$//' | sort -u | comm -23 - $T/fw-attrs.txt \
    | while read -r u; do
        printf '%s\n' "s#<attr name=\"android:$u\"[[:space:]]*/>#<attr name=\"android_$u\" format=\"string\"/>#g" \
                      "/<item name=\"android:$u\"/d" "s# android:$u=\"[^\"]*\"##g"
        echo "android-res.sh: framework attr android:$u is newer than $FW, renamed/dropped" >&2
      done >> $SED
  # shellcheck disable=SC2086
  find $RESDIRS -name '*.xml' -exec sed -i -E -f $SED {} +
  # 4. aapt2 takes a layout's forward reference "@id/x" to an id declared nowhere else; aapt v1 needs "@+id/x"
  # shellcheck disable=SC2086
  find $RESDIRS -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
fi

EXTRA=()
if ((${#PKGS[@]})); then EXTRA+=(--extra-packages "$(IFS=:; echo "${PKGS[*]}")"); fi
if [ -d src/main/assets ]; then EXTRA+=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I "$FW" -J "$GEN" -F $T/resources.ap_ "${EXTRA[@]}"
