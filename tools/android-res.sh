#!/usr/bin/env bash
# Puts the AARs that maven-dependency-plugin copied to target/aars to work: unpacks each, adds its
# classes to target/classes, and links the app's resources with every library's (the app's first)
# through Debian's aapt into target/resources.ap_, the resources apk that Robolectric loads. The
# libraries' R classes go to target/r; the app's R is the hand-written src R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/r
mkdir -p $t/aar $t/r $t/classes
res=()
packages=()
for f in $t/aars/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  if [ -d "$d/res" ]; then
    # aapt knows neither the <id name=.../> shorthand nor android:lStar, newer than its framework.
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name=("[^"]*")[[:space:]]*/>#<item type="id" name=\1/>#g' \
      -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -m -J $t/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm $t/r/com/prinevik/staff/R.java
