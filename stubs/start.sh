#!/usr/bin/env bash
# Starts what the service needs on this machine, each skipped when its port already listens:
# Redis (Debian's redis-server) on 6379, the real Kafka broker (stubs/kafka) on 9092, the real
# Eureka server (stubs/eureka) on 8761 and the third platform stand-in (stubs/platform) on 7611.
# Logs go to /tmp/f3-stubs.
set -e
cd "$(dirname "$0")"
logs=/tmp/f3-stubs
mkdir -p $logs
listening() { (echo > /dev/tcp/localhost/$1) 2>/dev/null; }

if ! listening 6379; then
  command -v redis-server > /dev/null || { apt-get update && apt-get install -y redis-server; }
  redis-server --port 6379 --daemonize yes --logfile $logs/redis.log
fi
if ! listening 9092; then
  (cd kafka && mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt)
  cp=$(cat kafka/target/classpath.txt)
  java -cp "$cp" kafka.tools.StorageTool format -t sVi14qmgReuyYTzgeVL5zA -c kafka/server.properties --ignore-formatted
  nohup java -cp "$cp" kafka.Kafka kafka/server.properties > $logs/kafka.log 2>&1 &
fi
if ! listening 8761; then
  (cd eureka && mvn -B -q package)
  nohup java -jar eureka/target/eureka.jar --server.port=8761 --eureka.client.register-with-eureka=false \
    --eureka.client.fetch-registry=false > $logs/eureka.log 2>&1 &
fi
if ! listening 7611; then
  nohup java platform/Platform.java 7611 > $logs/platform.log 2>&1 &
fi
for port in 6379 9092 8761 7611; do
  for i in $(seq 120); do listening $port && break; sleep 1; done
  listening $port || { echo "nothing listens on port $port: see $logs" >&2; exit 1; }
done
