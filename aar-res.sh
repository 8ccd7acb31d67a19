#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# wrote the AAR files in dependency order to target/aars-main.txt (compile+runtime) and
# target/aars-test.txt (all scopes).
#  1. unpacks every AAR; its classes.jar and libs/*.jar go into target/classes (main AARs)
#     or target/test-classes (test-only AARs), which are on Maven's class paths;
#  2. compiles app + AAR resources with aapt2 into target/resources.ap_ and writes R.java
#     for the app package and every AAR package into target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")"
B=target
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT2=${AAPT2:-aapt2}

IFS=: read -r -a MAIN <<<"$(cat "$B/aars-main.txt")"
IFS=: read -r -a ALL <<<"$(cat "$B/aars-test.txt")"

rm -rf "$B/aar" "$B/generated-sources/r"
mkdir -p "$B/aar" "$B/classes" "$B/test-classes" "$B/generated-sources/r"

# Debian's aapt2 (Android 10) predates <macro> resources (material >= 1.7 has them):
# inline every @macro/NAME and drop the definitions
expand_macros() {
  grep -rqs '<macro ' "$1" || return 0
  grep -rl --include='*.xml' . "$1" | xargs perl -e '
    my (%m, %src);
    for my $f (@ARGV) { local $/; open my $h, "<", $f or die; $src{$f} = <$h>;
      $m{$1} = $2 while $src{$f} =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g }
    for my $f (@ARGV) { my $s = $src{$f};
      $s =~ s/^[ \t]*<macro name="[^"]+">[^<]*<\/macro>[ \t]*\n//mg;
      1 while $s =~ s/\@macro\/([\w.]+)/$m{$1}/g;
      if ($s ne $src{$f}) { open my $h, ">", $f or die; print $h $s } }'
}

# framework-res.apk is Android 10 (API 29): drop the AARs' resources for API 30+ (values-v31, ...)
strip_newer_api() {
  find "$1" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
}

# ... and it lacks android:attr/lStar (API 31), which androidx.core >= 1.7 declares in a styleable
# and reads at run time: link against a one-attribute "android" package that carries its real ID
mkdir -p "$B/aar/android-extra/res/values"
cat >"$B/aar/android-extra/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float" />
    <public type="attr" name="lStar" id="0x01010647" />
</resources>
XML
echo '<manifest package="android" />' >"$B/aar/android-extra/AndroidManifest.xml"
"$AAPT2" compile --dir "$B/aar/android-extra/res" -o "$B/aar/android-extra.flata"
"$AAPT2" link -o "$B/aar/android-extra.apk" --auto-add-overlay --manifest "$B/aar/android-extra/AndroidManifest.xml" -R "$B/aar/android-extra.flata"

res_args=()
packages=()
for aar in "${ALL[@]}"; do
  [ -n "$aar" ] || continue
  name=$(basename "$aar" .aar)
  d="$B/aar/$name"
  unzip -q -o "$aar" -d "$d"
  dest="$B/test-classes"
  case " ${MAIN[*]} " in *" $aar "*) dest="$B/classes" ;; esac
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
  done
  if [ "$dest" = "$B/classes" ]; then
    if [ -d "$d/res" ]; then
      expand_macros "$d/res"
      strip_newer_api "$d/res"
      "$AAPT2" compile --dir "$d/res" -o "$B/aar/$name.flata"
      res_args=(-R "$B/aar/$name.flata" "${res_args[@]}")   # prepend: first AAR gets the last word
    fi
    # an AAR whose R.txt lists symbols has classes that use <its package>.R
    if [ -s "$d/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)=$d/R.txt")
    fi
  fi
done

"$AAPT2" compile --dir src/main/res -o "$B/aar/app.flata"
# -R = overlay: the last one given wins, so AARs from last to first in dependency order, the app last
"$AAPT2" link -o "$B/resources.ap_" --auto-add-overlay \
  -I "$FRAMEWORK_RES" -I "$B/aar/android-extra.apk" \
  --manifest src/main/AndroidManifest.xml \
  "${res_args[@]}" -R "$B/aar/app.flata" \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) \
  --java "$B/generated-sources/r" --output-text-symbols "$B/aar/R.txt"

# AAR classes.jar files hold no R classes: write one for every library package, with only the
# symbols of its own R.txt and the ids of the link above (a full R per package is ~2 MB of source)
declare -A txts   # two AARs may share one package
for pkg_txt in "${packages[@]}"; do txts[${pkg_txt%%=*}]+=" ${pkg_txt#*=}"; done
for pkg in "${!txts[@]}"; do
  dir="$B/generated-sources/r/${pkg//.//}"
  mkdir -p "$dir"
  awk -v pkg="$pkg" '
    FNR == NR { key = $2 " " $3; line = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", line); val[key] = line; typ[key] = $1; next }
    { key = $2 " " $3; if (key in val && !(key in seen)) { seen[key] = 1; cls[$2] = cls[$2] "    public static final " typ[key] " " $3 " = " val[key] ";\n" } }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (c in cls) printf "  public static final class %s {\n%s  }\n", c, cls[c]
      print "}"
    }' "$B/aar/R.txt" ${txts[$pkg]} >"$dir/R.java"
done
