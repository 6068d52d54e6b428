#!/usr/bin/env bash
# Starts the app in its host (Robolectric) and reads one action a line from standard input (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
# </dev/null: mvn must not eat our stdin
mvn -q -B -Dstyle.color=never test-compile dependency:build-classpath \
  -Dmdep.outputFile=target/test.cp -Dmdep.excludeTypes=aar </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging=stdout \
  -cp "target/test-classes:target/classes:$(cat target/test.cp)" \
  org.junit.runner.JUnitCore host.AppConsole
