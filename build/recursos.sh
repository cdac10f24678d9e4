#!/usr/bin/env bash
# Lo que el plugin de Android de Gradle hace y Maven no: abre los aars (sus clases a target/classes,
# las de androidx.test a target/test-classes), genera con el aapt de Debian las clases R de las
# bibliotecas y target/resources.ap_, y apunta a Robolectric a esos recursos.
set -euo pipefail
T=target; X=$T/aar-x; G=$T/generated-sources/r
rm -rf "$X" "$G"; mkdir -p "$X" "$G" "$T/classes" "$T/test-classes/com/android/tools"
res=(); pkgs=()
for a in "$T"/aar/*.aar; do
  n=$(basename "$a" .aar); d=$X/$n
  unzip -q -o "$a" -d "$d"
  case $n in monitor-*|espresso-idling-resource-*) destino=$T/test-classes ;; *) destino=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$destino"; done
  [ "$destino" = "$T/classes" ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt 1 no entiende <id name="x"/> ni el atributo android:lStar (API 31)
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e 's|<attr name="android:lStar"\s*/>||g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m -J "$G" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$T/resources.ap_"
rm "$G/app/belrevia/R.java"   # la R de la app es la del repositorio
grep -rl 'int ColorStateListItem_lStar' "$G" | xargs -r sed -i \
  's/\(public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9a-fx]*\);\)/\1 public static final int ColorStateListItem_android_lStar=\3;/'
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$T/resources.ap_" \
  "$PWD/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"
