#!/usr/bin/env bash
# Starts the app on Robolectric (the AppHost test class): the launcher first, then one command a
# line from standard input. Arguments are passed to the JVM, e.g. -Dhttp.proxyHost=127.0.0.1.
set -e
cd "$(dirname "$0")"
mvn -q process-test-classes dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false "$@" \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt):target/monitor/classes.jar" \
    org.junit.runner.JUnitCore com.mivorio.dev137436.app280188.AppHost
