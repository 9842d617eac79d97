#!/usr/bin/env bash
# The Android steps that Maven has no plugin for. pom.xml runs it in generate-sources, from the
# project directory, after maven-dependency-plugin has copied the AARs to target/aar/{main,test}/.
# Needs Debian's aapt, android-framework-res and unzip.
#  1. Unpacks every AAR and puts its classes on the class path (main: target/classes,
#     test: target/test-classes).
#  2. Links the app's resources (src/main/res, then src/test/res: the first one wins) and every
#     AAR's res/ with aapt into target/android/resources.ap_. Resources named in the app's own
#     R.java keep the ids written there (through a generated public.xml). The libraries' R classes
#     are written from each AAR's R.txt, with the final ids, to target/generated-sources/aapt.
#  3. Stages src/main/java, less the files still left out of the build, under target/staged.
#  4. Writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
set -euo pipefail
PKG=com.oblelor.dialer
APP_R=src/main/java/com/oblelor/dialer/R.java
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
T=target OUT=target/android GEN=target/generated-sources/aapt
rm -rf "$OUT" "$GEN"
mkdir -p "$OUT/public/values" "$GEN" "$T/classes/META-INF" "$T/test-classes/META-INF"

# 1. AARs
libs=()
for scope in main test; do
  classes=$T/classes; [ $scope = main ] || classes=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"; libs+=("$d")
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -qo "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.kotlin_module' 2>/dev/null
      # Kotlin module files of two AARs may share a name: keep each under its AAR's name.
      for m in $(unzip -Z1 "$jar" 'META-INF/*.kotlin_module' 2>/dev/null); do
        unzip -p "$jar" "$m" > "$classes/META-INF/${d##*/}-${m#META-INF/}"
      done
    done
    # This aapt (Android 10) knows neither the <id> tag nor android:lStar (API 31).
    if [ -d "$d/res" ]; then
      grep -rlE --include='*.xml' '<id |"android:lStar"' "$d/res" | xargs -r sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr format="float" name="android_lStar"/>#g' || true
    fi
  done
done

# 2. Resources. The manifest: src/main's (or a bare one), plus the <application> children of
#    src/test/AndroidManifest.xml (test-only activities).
man=$OUT/AndroidManifest.xml
if [ -f src/main/AndroidManifest.xml ]; then cp src/main/AndroidManifest.xml "$man"; else
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s">\n<application>\n</application>\n</manifest>\n' $PKG > "$man"
fi
if [ -f src/test/AndroidManifest.xml ]; then
  awk '/^[[:space:]]*<\/application>/{s=0} s==2; s==1&&/>/{s=/\/>/?0:2}
       /^[[:space:]]*<application/{s=/<application[^>]*\/>/?0:/<application[^>]*>/?2:1}' \
    src/test/AndroidManifest.xml > "$OUT/test-components.xml"
  awk -v f="$OUT/test-components.xml" '/^[[:space:]]*<\/application>/{while ((getline l < f) > 0) print l} 1' \
    "$man" > "$man.tmp" && mv "$man.tmp" "$man"
fi
res=()
for r in src/main/res src/test/res; do [ -d $r ] && res+=(-S $r); done
app_res=${#res[@]}
for d in "${libs[@]}"; do [ -d "$d/res" ] && res+=(-S "$d/res"); done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
link() {
  aapt package -f --auto-add-overlay -M "$man" -I $FRAMEWORK "$@" "${assets[@]}" "${res[@]}" \
    -J "$OUT" --output-text-symbols "$OUT" -F "$OUT/resources.ap_"
}
# A first link tells which resources exist; those named in the app's R.java get its ids.
echo '<resources/>' > "$OUT/public/values/public.xml"
if [ -f $APP_R ] && [ $app_res -gt 0 ]; then
  link -S "$OUT/public"
  aapt dump resources "$OUT/resources.ap_" |
    sed -n 's/^ *spec resource 0x[0-9a-f]* [^:]*:\([^/]*\)\/\([^:]*\):.*/\1 \2/p' |
    awk 'FNR==NR { if (/static final class/) { t=$0; sub(/.*class /,"",t); sub(/[^a-z].*/,"",t) }
                   else if (/static (final )?int .*= *[0-9]+/) { f=$0; sub(/.*static (final )?int /,"",f); v=f
                     sub(/[ =].*/,"",f); sub(/.*= */,"",v); id[t" "f]=v+0 }
                   next }
         { f=$2; gsub(/[.-]/,"_",f)
           if (!(($1" "f) in id)) next
           if ($1 == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", $2   # @+id in an overlay is too late
           printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", $1, $2, id[$1" "f] }
         BEGIN { print "<resources>" } END { print "</resources>" }' $APP_R - > "$OUT/public/values/public.xml.new"
  mv "$OUT/public/values/public.xml.new" "$OUT/public/values/public.xml"
fi
link -S "$OUT/public"
rm -f "$OUT/R.java"   # the app keeps its own R.java

# The libraries' R classes, from each AAR's R.txt with the ids in the app's full table.
for d in "${libs[@]}"; do
  [ -s "$d/R.txt" ] || continue
  p=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  mkdir -p "$GEN/${p//.//}"
  awk -v pkg="$p" -v lib="${d##*/}" '
    FNR==NR { v=$0; sub(/^[^ ]+ [^ ]+ [^ ]+ /,"",v); full[$2" "$3]=v; next }
    !(($2" "$3) in full) { missing++; next }   # gone from newer versions of its dependencies
    !($2 in body) { types[++n]=$2 }
    { body[$2]=body[$2] "\n    public static final " $1 " " $3 " = " full[$2" "$3] ";" }
    END { print "package " pkg ";\n\npublic final class R {"
          for (i=1; i<=n; i++) print "  public static final class " types[i] " {" body[types[i]] "\n  }"
          print "}"
          if (missing) print lib ": " missing " names of its R.txt are not in the app, left out" > "/dev/stderr" }' "$OUT/R.txt" "$d/R.txt" > "$GEN/${p//.//}/R.java"
done

# 3. The sources that kotlinc and javac compile: src/main/java less the files that pom.xml's
#    app.leftOut lists (paths under src/main/java/com/oblelor/dialer/), handed over as LEFT_OUT.
rm -rf $T/staged && mkdir -p $T/staged && cp -r src/main/java $T/staged/
for f in ${LEFT_OUT:-}; do rm -f "$T/staged/java/${PKG//.//}/$f"; done

# 4. Robolectric finds the app's manifest and resources through this file (keys read by
#    org.robolectric.internal.DefaultManifestFactory).
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/$man
android_resource_apk=$PWD/$OUT/resources.ap_
android_custom_package=$PKG
EOF
