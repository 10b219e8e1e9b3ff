#!/usr/bin/env bash
# Called by the build (maven-antrun-plugin) with the AARs the app depends on: puts their classes in
# target/classes, makes R and target/resources.ap_ with aapt, and the backend stub's certificate and hosts file.
set -e
mkdir -p target/aar target/r target/classes
packages=
resources=
for aar in "$@"; do
    dir=target/aar/$(basename "$aar" .aar)
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
    if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id /<item type="id" /g' {} +
        resources="$resources -S $dir/res"
    fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/resources.ap_ \
    --extra-packages "${packages#:}" -S src/main/res $resources
javac -nowarn -encoding UTF-8 -d target/classes $(find target/r -name '*.java')

[ -f target/backend.p12 ] || keytool -genkeypair -alias backend -keyalg RSA -validity 30 \
    -dname CN=backend.example -ext SAN=dns:backend.example -storetype PKCS12 \
    -keystore target/backend.p12 -storepass backend -keypass backend
printf '127.0.0.1 backend.example\n127.0.0.1 localhost\n' > target/hosts
