#!/usr/bin/env bash
# Called by the pom in generate-sources (see the pom's header). Steps:
#  1. unpack each AAR that maven-dependency-plugin copied: classes.jar and libs/*.jar into
#     target/classes (main) or target/test-classes (test-only AARs), res/ kept for aapt;
#  2. aapt v1 on src/main/res plus every AAR's res: library R classes and target/flowchat-res.apk;
#     the app's own R stays the given src/main/java/.../R.java, whose ids are checked against aapt's;
#  3. BuildConfig.java;
#  4. the Kotlin sources, less build/excluded.txt, copied into target/flowchat-src.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
GEN=$T/generated-sources/flowchat
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack_classes() { # $1 aar dir, $2 class folder
  mkdir -p "$2"
  for jar in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qqo "$jar" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' \
      'META-INF/*.DSA' 'META-INF/versions/*' 'module-info.class' -d "$2" || [ $? -eq 11 ]; }
  done
  return 0
}

stamp=$T/aar/.stamp
list=$(ls $T/aars/main $T/aars/all | sort | md5sum)
if [ ! -f "$stamp" ] || [ "$(cat "$stamp")" != "$list" ]; then
  rm -rf $T/aar && mkdir -p $T/aar
  for aar in $T/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$T/aar/$name"
    if [ -f "$T/aars/main/$name.aar" ]; then
      unpack_classes "$T/aar/$name" $T/classes
    else
      unpack_classes "$T/aar/$name" $T/test-classes
    fi
  done
  echo "$list" > "$stamp"
fi

# aapt v1 reads neither aapt2-only syntax nor attributes newer than Debian's framework-res:
# the AAR values are rewritten in copies.
rm -rf $T/aar-res $GEN && mkdir -p $T/aar-res $GEN
res_args=(-S src/main/res)
packages=()
for dir in $T/aar/*/; do
  name=$(basename "$dir")
  [ -f "$T/aars/main/$name.aar" ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$T/aar-res/$name"
    find "$T/aar-res/$name" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e '/android:lStar/d'
    res_args+=(-S "$T/aar-res/$name")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I "$FRAMEWORK" -J $GEN --extra-packages "$extra" -F $T/flowchat-res.apk

# The given R.java keeps its ids: every one must be what aapt assigned.
given=src/main/java/ru/bridelio/flowchat/R.java
made=$GEN/ru/bridelio/flowchat/R.java
python3 - "$given" "$made" <<'EOF'
import re, sys
def ids(path):
    out, cls = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"class (\w+)", line)
        if m: cls = m.group(1)
        m = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+)", line)
        if m: out[(cls, m.group(1))] = int(m.group(2), 16)
    return out
given, made = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f"{c}.{n}" for (c, n), v in given.items() if made.get((c, n)) != v]
if bad:
    sys.exit("R.java ids differ from aapt's: " + ", ".join(bad[:20]))
EOF
rm "$made"

cat > $GEN/ru/bridelio/flowchat/BuildConfig.java <<EOF
package ru.bridelio.flowchat;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "ru.bridelio.flowchat";
    public static final int VERSION_CODE = ${FLOWCHAT_VERSION_CODE:-5};
    public static final String VERSION_NAME = "${FLOWCHAT_VERSION_NAME:-0.2.2}";
    public static final String FLOWCHAT_MOBILE_KEY = "${FLOWCHAT_MOBILE_KEY:-}";
}
EOF

mkdir -p $T/flowchat-src
grep -v '^\s*\(#\|$\)' build/excluded.txt | sed 's#^#/#' > $T/excluded.rsync || true
rsync -a --delete --delete-excluded --exclude-from=$T/excluded.rsync src/main/java/ $T/flowchat-src/
