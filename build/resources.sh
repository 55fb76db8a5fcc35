#!/usr/bin/env bash
# Links the app's resources with Debian's aapt against the libraries' res (unpacked by libs/), makes R for the app and
# every library package, the resources package and test_config.properties that Robolectric reads, and the view bindings.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target; gen=$out/generated-sources; libres=$out/libres
rm -rf "$gen/r" "$gen/binding" "$libres"; mkdir -p "$gen/r" "$gen/binding" "$libres" "$out/test-classes/com/android/tools"
args=(); pkgs=()
for lib in libs/target/aar/*/; do
  name=$(basename "$lib")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)")
  [ -d "$lib/res" ] && [ -n "$(ls -A "$lib/res")" ] || continue
  cp -r "$lib/res" "$libres/$name"
  # Debian's aapt wants ids declared where they are used, no format on android: attributes, and <item type="id">.
  find "$libres/$name" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  find "$libres/$name" -path '*/values*/*.xml' -exec sed -i -E -e 's/(<attr name="android:[^"]*")[^>]*format="[^"]*"/\1/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e 's/<id name=/<item type="id" name=/g' {} +
  args+=(-S "$libres/$name")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^com.dorsafen.goalswizard$' | paste -sd:)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen/r" --extra-packages "$extra" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.dorsafen.goalswizard
PROPS
python3 build/bindings.py src/main/res/layout "$gen/binding"
