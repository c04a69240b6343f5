#!/usr/bin/env bash
# Usage: ./services.sh COMMAND...
# Starts a private MariaDB server (localhost:3306, database r2 loaded from db/r2.sql) and the
# MongoDB stand-in (localhost:27017, seeded from stubs/seed.json), runs COMMAND, then stops both.
# Stopping this script (its PID, or Ctrl-C) stops COMMAND and both servers.
set -u
cd "$(dirname "$0")"
top=$(pwd)
work=$(mktemp -d /tmp/r2-services.XXXXXX)
pids=()

stop() {
  for pid in "${pids[@]}"; do kill "$pid" 2>/dev/null; done
  for pid in "${pids[@]}"; do wait "$pid" 2>/dev/null; done
  rm -rf "$work"
}
trap stop EXIT
trap 'exit 130' INT TERM

wait_port() { # port seconds
  for _ in $(seq "$2"); do
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
    sleep 1
  done
  echo "services: nothing answers on port $1" >&2
  return 1
}

cat > "$work/my.cnf" <<CNF
[mysqld]
user=root
datadir=$work/data
socket=$work/mysqld.sock
pid-file=$work/mysqld.pid
port=3306
bind-address=127.0.0.1
lower_case_table_names=1
CNF
mariadb-install-db --defaults-file="$work/my.cnf" --auth-root-authentication-method=normal --skip-test-db > "$work/install.log" 2>&1 \
  || { cat "$work/install.log" >&2; exit 1; }
mariadbd --defaults-file="$work/my.cnf" > "$work/mariadb.log" 2>&1 &
pids+=($!)

mvn -q -B -f stubs/mongo/pom.xml compile exec:java > "$work/mongo.log" 2>&1 &
pids+=($!)

sql() { mariadb --no-defaults --protocol=TCP -h127.0.0.1 -P3306 -uroot "$@"; }
wait_port 3306 60 && for _ in $(seq 30); do sql -e 'SELECT 1' > /dev/null 2>&1 && break; sleep 1; done
sql -e 'CREATE DATABASE r2' && sql r2 < db/r2.sql || { cat "$work/mariadb.log" >&2; exit 1; }
wait_port 27017 180 || { cat "$work/mongo.log" >&2; exit 1; }

"$@" &
cmd=$!
pids=("$cmd" "${pids[@]}")
wait "$cmd"
