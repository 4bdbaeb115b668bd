#!/usr/bin/env bash
# Stand-in for the Paper server's start script: runs the stand-in server (stubs/server) in a folder
# (default run/) with the built plug-in jar copied into its plugins/; further words name stand-in
# plug-ins to copy there too (worldguard, shopkeepers: stubs/<name>/). Console lines come from
# standard input; "stop" or the end of input stops it. Run from the project root after the build
# (mvn -B verify, or mvn -B package -DskipTests).
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
folder="${1:-run}"
server="$root/stubs/server/target/standin-server.jar"
plugin=$(ls "$root"/plugin/target/SentientMobs-*.jar 2>/dev/null | grep -v original | head -n 1 || true)
if [ ! -f "$server" ] || [ -z "$plugin" ]; then
    echo "start.sh: build first (mvn -B package -DskipTests)" >&2
    exit 1
fi
java_bin=java
if [ -n "${JAVA_HOME:-}" ]; then
    java_bin="$JAVA_HOME/bin/java"
elif ! java -version 2>&1 | grep -qE 'version "(2[1-9]|[3-9][0-9])'; then
    jdk=$(ls -d /usr/lib/jvm/temurin-25-jdk-* 2>/dev/null | head -n 1 || true)
    [ -n "$jdk" ] && java_bin="$jdk/bin/java"
fi
mkdir -p "$folder/plugins"
rm -f "$folder"/plugins/SentientMobs-*.jar
cp "$plugin" "$folder/plugins/"
for standin in "${@:2}"; do
    jar=$(ls "$root"/stubs/"$standin"/target/*-standin.jar 2>/dev/null | head -n 1 || true)
    [ -n "$jar" ] || { echo "start.sh: no stand-in plug-in built in stubs/$standin" >&2; exit 1; }
    cp "$jar" "$folder/plugins/"
done
# The stand-in has no network: outbound HTTP (the update check's default addresses, bStats) goes to a
# closed port on this machine; 127.* and localhost, such as stubs/version-api, are reached directly.
exec "$java_bin" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=9 -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=9 \
    -jar "$server" "$folder"
