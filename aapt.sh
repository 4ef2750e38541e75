#!/bin/bash
# Desempaqueta los AAR que copia Maven: sus clases van a target/classes (los de test a
# target/test-classes) y sus recursos, con los de la app, a aapt, que genera R y el apk de recursos.
set -e
t=target
res=()
paquetes=()
for aar in $t/aar/*/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    case "$aar" in
        */test/*) clases=$t/test-classes ;;
        *) clases=$t/classes
           if [ -d "$d/res" ]; then
               res+=(-S "$d/res")
               paquetes+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
           fi ;;
    esac
    mkdir -p "$clases"
    unzip -qo "$d/classes.jar" -d "$clases"
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${paquetes[*]}")" \
    -J $t/generated-sources/r -F $t/esterilizadora.apk
