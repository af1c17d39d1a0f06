#!/usr/bin/env bash
# Starts what the program needs on this machine and runs it or its tests.
#   scripts/dev.sh start   MariaDB (Debian's server, own data dir), s3rver (MinIO stand-in),
#                          the OpenList and TMDB stand-ins from stubs/
#   scripts/dev.sh run     start, then the program on http://127.0.0.1:8080
#   scripts/dev.sh test    start, then the tests (mvn test)
#   scripts/dev.sh stop    stop what start started
# Installs (apt-get mariadb-server, npm s3rver 3.7.1) where they are missing. State lives in .run/.
set -euo pipefail
export PATH="$PATH:/usr/sbin:/sbin"
cd "$(dirname "$0")/.."
ROOT=$PWD
RUN=$ROOT/.run
DB_PORT=${DB_PORT:-3306}
S3_PORT=${S3_PORT:-9000}
OPENLIST_PORT=${OPENLIST_PORT:-5244}
TMDB_PORT=${TMDB_PORT:-8091}
TMDB_KEY=${TMDB_STUB_API_KEY:-stub-api-key}

export SPRING_DATASOURCE_URL="jdbc:mariadb://127.0.0.1:$DB_PORT/prinemex?createDatabaseIfNotExist=true"
export MINIO_ENDPOINT="http://127.0.0.1:$S3_PORT"
export TMDB_API_BASE="http://127.0.0.1:$TMDB_PORT/3"
export TMDB_IMAGE_BASE="http://127.0.0.1:$TMDB_PORT/t/p/original"
export OPENLIST_STUB_URL="http://127.0.0.1:$OPENLIST_PORT"
export OPENLIST_STUB_ACCOUNT="$RUN/openlist-account.json"
export TMDB_STUB_API_KEY="$TMDB_KEY"

wait_port() {  # name port
    for _ in $(seq 1 60); do
        (exec 3<>"/dev/tcp/127.0.0.1/$2") 2>/dev/null && return 0
        sleep 0.5
    done
    echo "$1 did not start; see $RUN/$1.log" >&2
    exit 1
}

running() { [ -f "$RUN/$1.pid" ] && kill -0 "$(cat "$RUN/$1.pid")" 2>/dev/null; }

launch() {  # name port command...
    local name=$1 port=$2
    shift 2
    if ! running "$name"; then
        "$@" >"$RUN/$name.log" 2>&1 &
        echo $! >"$RUN/$name.pid"
    fi
    wait_port "$name" "$port"
}

install() {
    if ! command -v mariadbd >/dev/null && ! command -v mysqld >/dev/null; then
        apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
        service mariadb stop >/dev/null 2>&1 || true  # this script runs its own server
    fi
    if [ ! -x "$RUN/s3rver/node_modules/.bin/s3rver" ]; then
        npm install --silent --no-audit --no-fund --prefix "$RUN/s3rver" s3rver@3.7.1 >/dev/null
    fi
}

start() {
    mkdir -p "$RUN/s3data"
    install
    local mariadbd
    mariadbd=$(command -v mariadbd || command -v mysqld)
    if [ ! -d "$RUN/mariadb/mysql" ]; then
        mariadb-install-db --no-defaults --datadir="$RUN/mariadb" --user=root --auth-root-authentication-method=socket >/dev/null
    fi
    launch mariadb "$DB_PORT" "$mariadbd" --no-defaults --datadir="$RUN/mariadb" --socket="$RUN/mariadb.sock" \
        --port="$DB_PORT" --bind-address=127.0.0.1 --user=root --pid-file="$RUN/mariadb.server.pid"
    mariadb --no-defaults --socket="$RUN/mariadb.sock" -uroot -e "CREATE DATABASE IF NOT EXISTS prinemex;
        CREATE USER IF NOT EXISTS 'prinemex'@'localhost' IDENTIFIED BY 'prinemex';
        GRANT ALL PRIVILEGES ON *.* TO 'prinemex'@'localhost'; FLUSH PRIVILEGES;"
    launch s3rver "$S3_PORT" node "$RUN/s3rver/node_modules/.bin/s3rver" -d "$RUN/s3data" -a 127.0.0.1 -p "$S3_PORT" --silent
    [ -f "$OPENLIST_STUB_ACCOUNT" ] || cp stubs/openlist/account.json "$OPENLIST_STUB_ACCOUNT"
    launch openlist "$OPENLIST_PORT" node stubs/openlist/server.js --port "$OPENLIST_PORT" \
        --root stubs/openlist/sample --account "$OPENLIST_STUB_ACCOUNT"
    launch tmdb "$TMDB_PORT" node stubs/tmdb/server.js --port "$TMDB_PORT" --api-key "$TMDB_KEY"
    echo "hosts up: MariaDB :$DB_PORT, s3rver :$S3_PORT, OpenList stand-in :$OPENLIST_PORT, TMDB stand-in :$TMDB_PORT"
}

stop() {
    for name in tmdb openlist s3rver mariadb; do
        if running "$name"; then
            kill "$(cat "$RUN/$name.pid")" 2>/dev/null || true
            for _ in $(seq 1 40); do running "$name" || break; sleep 0.25; done
        fi
        rm -f "$RUN/$name.pid"
    done
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    run) start; exec mvn -q -B spring-boot:run ;;
    test) start; mvn -B test ;;
    *) echo "usage: $0 start|run|test|stop" >&2; exit 2 ;;
esac
