#!/usr/bin/env bash
# Run by pom.xml in generate-sources: puts the classes of the AARs that Maven copied into target/aar
# on the class path (target/classes, or target/test-classes for test-scope ones), makes R and the
# resource apk with Debian's aapt, and writes the config by which Robolectric finds them.
set -e
t=$PWD/target
rm -rf $t/aarx $t/gen && mkdir -p $t/classes $t/test-classes $t/gen
res=() pkgs=()
for a in $t/aar/*/*.aar; do
  d=$t/aarx/$(basename $a .aar); mkdir -p $d && unzip -qo $a -d $d
  out=$t/classes; [[ $a == */test/* ]] && out=$t/test-classes
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $out
  if [ $out = $t/classes ] && [ -d $d/res ]; then
    find $d/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S $d/res) pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/resources.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
mkdir -p $t/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ru.norvilio.buyermonitor\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.apk" > $t/test-classes/com/android/tools/test_config.properties
