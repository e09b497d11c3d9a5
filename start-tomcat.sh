#!/usr/bin/env bash
# Builds the manager's jar and starts Tomcat 7.0.67 (from Maven Central, unpacked under target/)
# on port 8080, with the jar and commons-logging in its lib/ and the manager set for its examples
# webapp by conf/Catalina/localhost/examples.xml. Stop it with: kill "$(cat target/tomcat.pid)"
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
if [ ! -d target/apache-tomcat-7.0.67 ]; then
	mvn -B -q dependency:copy -Dartifact=org.apache.tomcat:tomcat:7.0.67:tar.gz -DoutputDirectory=target
	tar -xzf target/tomcat-7.0.67.tar.gz -C target
fi
home=$(pwd)/target/apache-tomcat-7.0.67
mvn -B -q dependency:copy -Dartifact=commons-logging:commons-logging:1.2 -DoutputDirectory="$home/lib"
cp target/tomcat-space-sessions-*.jar "$home/lib/"
cp -r conf "$home/"
# Java 17 refuses the -Djava.endorsed.dirs of catalina.sh, so java starts Tomcat itself
java --add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.base/java.util=ALL-UNNAMED \
	--add-opens=java.rmi/sun.rmi.transport=ALL-UNNAMED \
	-Dcatalina.home="$home" -Dcatalina.base="$home" \
	-Djava.util.logging.manager=org.apache.juli.ClassLoaderLogManager \
	-Djava.util.logging.config.file="$home/conf/logging.properties" \
	-cp "$home/bin/bootstrap.jar:$home/bin/tomcat-juli.jar" \
	org.apache.catalina.startup.Bootstrap start >"$home/logs/catalina.out" 2>&1 &
echo $! >target/tomcat.pid
echo "Tomcat started, pid $(cat target/tomcat.pid), log $home/logs/catalina.out"
