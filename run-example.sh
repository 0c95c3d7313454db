#!/usr/bin/env bash
# Builds the project, starts the Riak, Facebook, VKontakte and SQS stand-ins on this machine, runs
# example.RegisterExample with the arguments given (groups of: NETWORK ACCESS_TOKEN EXPIRY DEVICE),
# then stops the stand-ins. FB_DATA and VK_DATA name other data files for the network stand-ins.
set -euo pipefail
cd "$(dirname "$0")"
FB_DATA=${FB_DATA:-stubs/data/facebook.json}
VK_DATA=${VK_DATA:-stubs/data/vkontakte.json}
RIAK=18098 FB=18099 VK=18100 SQS=18101

mvn -q -B -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
LOG="-Dorg.slf4j.simpleLogger.defaultLogLevel=warn"

pids=""
trap 'kill $pids 2>/dev/null || true' EXIT
java $LOG -cp "$CP" standin.RiakStandIn $RIAK & pids="$pids $!"
java $LOG -cp "$CP" standin.FacebookStandIn $FB "$FB_DATA" & pids="$pids $!"
java $LOG -cp "$CP" standin.VkontakteStandIn $VK "$VK_DATA" & pids="$pids $!"
java $LOG -cp "$CP" standin.SqsStandIn $SQS & pids="$pids $!"
for port in $RIAK $FB $VK $SQS; do
    until (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null; do sleep 0.2; done
done

java $LOG -cp "$CP" \
    -Driak.url=http://127.0.0.1:$RIAK/riak \
    -Dfacebook.schema=http -Dfacebook.host=127.0.0.1:$FB \
    -Dfacebook.app.id=test-app-id -Dfacebook.app.secret=test-app-secret \
    -Dvkontakte.schema=http -Dvkontakte.host=127.0.0.1:$VK/method \
    -Dsqs.endpoint=http://127.0.0.1:$SQS -Dsqs.queue.url=http://127.0.0.1:$SQS/queue/dna-accounts \
    -Daws.accessKeyId=example -Daws.secretKey=example \
    example.RegisterExample "$@"
