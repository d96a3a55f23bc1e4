#!/usr/bin/env bash
# Unpacks the support library AARs, puts their classes into target/classes, and runs Debian's aapt
# to make R.java (app and support packages) and the binary resources target/resources.ap_.
# Also makes the stand-in servers' self-signed certificate for the host names in stubs/hosts.
set -euo pipefail
T=target
mkdir -p $T/aar $T/test-aar $T/classes $T/generated-sources/r
unpack() { # dir-of-aars dest
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar)
    [ -d "$2/$n" ] || unzip -qo "$f" -d "$2/$n"
  done
}
unpack $T/aar-files $T/aar
unpack $T/test-aar-files $T/test-aar
res=() pkgs=()
for d in $T/aar/*/; do
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -d $T/classes -x 'META-INF/*' || [ $? -eq 11 ]
  done
  [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ] && res+=(-S "${d}res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -A src/main/assets -J $T/generated-sources/r \
  --extra-packages "$extra" -F $T/resources.ap_
if [ ! -f $T/stand-in.jks ] || [ stubs/hosts -nt $T/stand-in.jks ]; then
  rm -f $T/stand-in.jks
  san=$(awk '!/^#/ && NF>1 {for (i=2;i<=NF;i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' stubs/hosts)
  keytool -genkeypair -alias stub -keyalg RSA -validity 3650 -dname "CN=stand-in" -ext "SAN=$san" \
    -keystore $T/stand-in.jks -storepass changeit -keypass changeit -storetype JKS
fi
