#!/usr/bin/env bash
# Starts (or stops) the servers that runs and tests use, each on 127.0.0.1 with its data in a fresh
# temporary folder: ZooKeeper on 2181, Redis in cluster mode on 7000 owning all 16384 slots, and
# the FastDFS stand-in (stubs/FastDfsServer.java) on 22122.
#   bash stubs/servers.sh start | stop | run COMMAND...  (run: start, run the command, stop)
set -euo pipefail
here=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
pids=$here/.pids

wait_for() { # name, command that succeeds once the server answers
    for _ in $(seq 1 60); do
        if eval "$2" >/dev/null 2>&1; then echo "$1 is up"; return 0; fi
        sleep 1
    done
    echo "$1 did not answer" >&2
    return 1
}

start() {
    if ! command -v redis-server >/dev/null || [ ! -f /usr/share/java/zookeeper.jar ]; then
        apt-get update -q
        DEBIAN_FRONTEND=noninteractive apt-get install -y -q redis-server zookeeper
    fi
    stop
    data=$(mktemp -d)

    mkdir -p "$data/zk"
    printf 'dataDir=%s\nclientPort=2181\nclientPortAddress=127.0.0.1\nadmin.enableServer=false\n4lw.commands.whitelist=ruok\n' \
        "$data/zk" > "$data/zoo.cfg"
    java -cp /etc/zookeeper/conf:/usr/share/java/zookeeper.jar \
        org.apache.zookeeper.server.ZooKeeperServerMain "$data/zoo.cfg" > "$data/zk.log" 2>&1 &
    echo $! >> "$pids"

    mkdir -p "$data/redis"
    redis-server --port 7000 --bind 127.0.0.1 --dir "$data/redis" --cluster-enabled yes \
        --cluster-config-file nodes.conf --cluster-announce-ip 127.0.0.1 --save '' --appendonly no \
        > "$data/redis.log" 2>&1 &
    echo $! >> "$pids"

    java "$here/FastDfsServer.java" 22122 > "$data/fastdfs.log" 2>&1 &
    echo $! >> "$pids"

    wait_for ZooKeeper "[ \"\$(exec 3<>/dev/tcp/127.0.0.1/2181; printf ruok >&3; head -c4 <&3)\" = imok ]" \
        || { cat "$data/zk.log"; exit 1; }
    wait_for Redis "redis-cli -p 7000 ping | grep -q PONG"
    redis-cli -p 7000 cluster addslots $(seq 0 16383) > /dev/null
    wait_for "Redis cluster" "redis-cli -p 7000 cluster info | grep -q cluster_state:ok"
    wait_for FastDFS "exec 3<>/dev/tcp/127.0.0.1/22122"
    echo "data in $data"
}

stop() {
    if [ -f "$pids" ]; then
        while read -r pid; do kill "$pid" 2>/dev/null || true; done < "$pids"
        rm -f "$pids"
        sleep 1
    fi
}

run() {
    start
    trap stop EXIT
    "$@"
}

"${@:?start, stop or run COMMAND}"
