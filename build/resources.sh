#!/usr/bin/env bash
# Run by Maven (generate-sources). Puts the classes of the AARs that Maven copied to target/aars
# on the class paths, links the app's and the libraries' resources with aapt into
# target/resources.ap_ with an R.java for each library, and writes Robolectric's test config.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aars/x $T/generated-sources/r

# Each AAR's classes.jar and libs/*.jar go into the classes folder of its scope.
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aars/$scope/*.aar; do
    dir=$T/aars/x/$(basename "$aar" .aar)
    [ -d "$dir" ] && continue
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -qo "$jar" -d $out -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; }
    done
  done
done

# Library resources, with the two things that aapt 1 can't read mended on the copies:
# aapt2's <id name=".."/> and android:lStar (API 31, newer than the framework aapt links against).
res_args=(-S src/main/res)
packages=()
for dir in $T/aars/x/*/; do
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ "$pkg" != androidx.recyclerview ] && packages+=("$pkg")
  [ -d "$dir/res" ] || continue
  [ -d "$dir/res-fixed" ] || {
    cp -r "$dir/res" "$dir/res-fixed"
    { grep -rlE '<id name=|android:lStar' "$dir/res-fixed" || true; } | xargs -r sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' -e 's# android:lStar="[^"]*"##g'
  }
  res_args+=(-S "$dir/res-fixed")
done

rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -A src/main/assets -I $FRAMEWORK --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_
# The app's own R is committed, with the ids that public.xml pins.
rm $T/generated-sources/r/com/quasatra/R.java

# Give ColorStateListItem back the android:lStar that was dropped, as androidx.core reads it.
grep -rl 'ColorStateListItem = {' $T/generated-sources/r | xargs -r perl -0pi -e '
  s/(ColorStateListItem = \{\s*0x010101a5, 0x0101031f),/$1, 0x0101063d,/;
  s/(ColorStateListItem_alpha = )(\d+)/$1.($2+1)/e;
  s/(ColorStateListItem_lStar = )(\d+)/$1.($2+1).";\n        public static final int ColorStateListItem_android_lStar = 2"/e;'

# Kotlin compiles against a copy of Activity whose android.annotation.Nullable is renamed, so that
# findViewById gives a platform type as it does on a device; it is removed once compiled.
mkdir -p $T/classes/android/app
unzip -p $T/aars/android-all.jar android/app/Activity.class \
  | perl -0777 -pe 's#Landroid/annotation/Nullable;#Landroid/annotation/Nullablx;#g' \
  > $T/classes/android/app/Activity.class

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.quasatra
EOF
