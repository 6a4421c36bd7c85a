#!/bin/bash
# Stand-in for the patrol server: builds and runs com.peldatra.patrolserver.PatrolServer from the project's
# base directory (HTTP on 9908, MQTT broker on 1883) until killed.
#   bash stubs/server/run.sh [data dir]                       starts it (records in target/patrol-server-data)
#   bash stubs/server/run.sh send <login id> <title> <content>  sends a message through a running one
set -e
cd "$(dirname "$0")/../.."
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/patrol-server-cp.txt -Dmdep.includeScope=test
CP=$(cat target/patrol-server-cp.txt)
javac -d target/patrol-server -cp "$CP" stubs/server/java/com/peldatra/patrolserver/*.java
exec java -cp "target/patrol-server:$CP" com.peldatra.patrolserver.PatrolServer "$@"
