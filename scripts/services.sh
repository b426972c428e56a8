#!/usr/bin/env bash
# Installs what is missing and starts every service the outpatient program needs, on this machine:
#   MariaDB 127.0.0.1:3306 (database/user/password: outpatient/outpatient/outpatient),
#   Redis 6379, RabbitMQ 5672 (guest/guest), RocketMQ 4.9.7 name server 9876 and broker 10911,
#   and the stand-ins in stubs/.
# Idempotent: a service already answering on its port is left as it is. Exits non-zero if one fails to come up.
# Usage: bash scripts/services.sh   (as root; RocketMQ jars, store and logs go to $RMQ_DIR, outside git)
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
RMQ_DIR=${RMQ_DIR:-/var/tmp/outpatient-rocketmq}
export DEBIAN_FRONTEND=noninteractive

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_port() { # port seconds name
    for _ in $(seq "$2"); do up "$1" && return 0; sleep 1; done
    echo "services.sh: $3 did not come up on port $1" >&2; exit 1
}

# --- Debian packages (apt-get update only when something is missing) ---
missing=()
for p in mariadb-server redis-server rabbitmq-server; do
    dpkg-query -W -f='${Status}' "$p" 2>/dev/null | grep -q 'ok installed' || missing+=("$p")
done
if [ ${#missing[@]} -gt 0 ]; then
    echo "services.sh: installing ${missing[*]}"
    apt-get update -qq
    apt-get install -y -qq --no-install-recommends "${missing[@]}" >/dev/null
fi

# --- MariaDB ---
if ! up 3306; then
    service mariadb start >/dev/null
    wait_port 3306 60 MariaDB
fi
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS outpatient CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
CREATE USER IF NOT EXISTS 'outpatient'@'localhost' IDENTIFIED BY 'outpatient';
CREATE USER IF NOT EXISTS 'outpatient'@'127.0.0.1' IDENTIFIED BY 'outpatient';
GRANT ALL PRIVILEGES ON outpatient.* TO 'outpatient'@'localhost';
GRANT ALL PRIVILEGES ON outpatient.* TO 'outpatient'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL

# --- Redis ---
if ! up 6379; then
    service redis-server start >/dev/null
    wait_port 6379 30 Redis
fi

# --- RabbitMQ ---
if ! up 5672; then
    service rabbitmq-server start >/dev/null
    wait_port 5672 120 RabbitMQ
fi
rabbitmqctl -q await_startup >/dev/null

# --- Apache RocketMQ 4.9.7: name server 9876, broker 10911 ---
mkdir -p "$RMQ_DIR"/{lib,logs,store/commitlog}
if [ ! -f "$RMQ_DIR/lib/rocketmq-broker-4.9.7.jar" ]; then
    echo "services.sh: fetching RocketMQ 4.9.7 jars into $RMQ_DIR/lib"
    mvn -q -B -Dstyle.color=never -f scripts/rocketmq/pom.xml dependency:copy-dependencies -DoutputDirectory="$RMQ_DIR/lib"
fi
cat > "$RMQ_DIR/broker.conf" <<EOF
brokerClusterName=DefaultCluster
brokerName=broker-a
brokerId=0
brokerRole=ASYNC_MASTER
flushDiskType=ASYNC_FLUSH
namesrvAddr=127.0.0.1:9876
brokerIP1=127.0.0.1
listenPort=10911
autoCreateTopicEnable=true
storePathRootDir=$RMQ_DIR/store
storePathCommitLog=$RMQ_DIR/store/commitlog
mappedFileSizeCommitLog=67108864
mappedFileSizeConsumeQueue=300000
maxHashSlotNum=50000
maxIndexNum=200000
EOF
RMQ_JAVA_OPTS="-Xms256m -Xmx512m -XX:MaxDirectMemorySize=512m -Duser.home=$RMQ_DIR
 --add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/sun.nio.ch=ALL-UNNAMED
 --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/jdk.internal.ref=ALL-UNNAMED"
export ROCKETMQ_HOME=$ROOT/scripts/rocketmq   # conf/ holds logback_namesrv.xml and logback_broker.xml
start_rmq() { # name port main-class [args]: start in the background unless the port answers; wait for "boot success"
    local name=$1 port=$2 log=$RMQ_DIR/logs/$1.log pid; shift 2
    up "$port" && return 0
    # shellcheck disable=SC2086
    nohup java $RMQ_JAVA_OPTS -cp "$RMQ_DIR/lib/*" "$@" >"$log" 2>&1 &
    pid=$!; echo "$pid" >"$RMQ_DIR/$name.pid"
    for _ in $(seq 90); do
        up "$port" && grep -q 'boot success' "$log" && return 0
        kill -0 "$pid" 2>/dev/null || break; sleep 1
    done
    tail -20 "$log" >&2; echo "services.sh: RocketMQ $name did not come up on port $port (log: $log)" >&2; exit 1
}
start_rmq namesrv 9876 org.apache.rocketmq.namesrv.NamesrvStartup
start_rmq broker 10911 org.apache.rocketmq.broker.BrokerStartup -c "$RMQ_DIR/broker.conf"

# --- stand-ins (stubs/): HIS system service, SDK service, medical-insurance platform on 18090 ---
command -v node >/dev/null || { apt-get update -qq; apt-get install -y -qq --no-install-recommends nodejs >/dev/null; }
if ! up 18090; then
    nohup node stubs/server.js >"$RMQ_DIR/logs/stubs.log" 2>&1 &
    wait_port 18090 30 stubs
fi

echo "services.sh: MariaDB 3306, Redis 6379, RabbitMQ 5672, RocketMQ name server 9876 and broker 10911, stand-ins 18090 are up"
