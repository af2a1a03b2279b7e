#!/usr/bin/env bash
# Fetches the Android libraries of build/libs.txt, unzips their classes into target/classes (where
# kotlinc, javac and surefire see them), and runs aapt: R classes for the libraries and the
# resource APK that Robolectric loads. The app's ids are kept as the committed R.java gives them.
set -e
cd "$(dirname "$0")/.."
T=target; mkdir -p $T/classes $T/libs $T/res/values $T/generated-sources/r
if [ ! -f $T/libs/.done ]; then
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>libs</artifactId><version>1</version><build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration><outputDirectory>libs</outputDirectory><artifactItems>'
    sed -E 's#(.*):(.*):(.*):(.*)#<artifactItem><groupId>\1</groupId><artifactId>\2</artifactId><version>\3</version><type>\4</type></artifactItem>#' build/libs.txt
    echo '</artifactItems></configuration></plugin></plugins></build></project>'; } > $T/libs.xml
  mvn -q -B -f $T/libs.xml dependency:copy
  for f in $T/libs/*; do
    n=$(basename "$f" | sed -E 's/\.[a-z]+$//')
    if [[ $f == *.aar ]]; then
      mkdir -p $T/aar/$n; unzip -q -o "$f" -d $T/aar/$n
      for j in $T/aar/$n/classes.jar $T/aar/$n/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes; done
    else unzip -q -o "$f" -d $T/classes; fi
  done
  touch $T/libs/.done
fi
# public.xml from the committed R.java, so that aapt gives the app's resources exactly those ids
awk '/static final class/{t=$5} /public static int/{sub(/;/,"",$6); n=$4; if(t=="style") gsub(/_/,".",n); printf "<public type=\"%s\" name=\"%s\" id=\"0x%x\"/>\n", t, n, $6}' src/main/java/app/sybelio/R.java \
  | { echo '<resources>'; cat; echo '</resources>'; } > $T/res/values/public.xml
args=(); pkgs=()
for d in $T/aar/*/; do
  [ -d $d/res ] || continue
  sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#; /android:lStar/d' $(grep -rlE '<id name=|android:lStar' $d/res || true) 2>/dev/null || true
  args+=(-S $d/res); pkgs+=($(sed -nE 's/.*package="([^"]*)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S $T/res -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_
rm -f $T/generated-sources/r/app/sybelio/R.java
