#!/usr/bin/env bash
# Installs (if missing) and starts MariaDB and Redis on 127.0.0.1 for the terminal service, without systemd.
# Idempotent: a running server is left as it is. Creates the databases aiot and sec_aiot and the user aiot/aiot.
set -euo pipefail

DATADIR=${TERMINAL_DB_DIR:-/var/lib/mysql-terminal}
SOCKET=/run/mysqld/mysqld.sock

if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server redis-server
fi

# MariaDB: its own data directory, created with lower_case_table_names=1 (the code spells one table two ways).
mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
if [ ! -d "$DATADIR/mysql" ]; then
    mkdir -p "$DATADIR" && chown mysql:mysql "$DATADIR"
    mariadb-install-db --user=mysql --datadir="$DATADIR" --lower-case-table-names=1 \
        --auth-root-authentication-method=socket > /tmp/mariadb-install.log 2>&1
fi
if ! mariadb-admin --socket="$SOCKET" -uroot ping >/dev/null 2>&1; then
    nohup mariadbd --user=mysql --datadir="$DATADIR" --socket="$SOCKET" --bind-address=127.0.0.1 --port=3306 \
        --lower-case-table-names=1 --character-set-server=utf8mb4 --collation-server=utf8mb4_general_ci \
        > /tmp/mariadbd.log 2>&1 &
    for i in $(seq 1 60); do
        mariadb-admin --socket="$SOCKET" -uroot ping >/dev/null 2>&1 && break
        sleep 1
    done
fi
mariadb --socket="$SOCKET" -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS aiot DEFAULT CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS sec_aiot DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'aiot'@'localhost' IDENTIFIED BY 'aiot';
CREATE USER IF NOT EXISTS 'aiot'@'127.0.0.1' IDENTIFIED BY 'aiot';
GRANT ALL PRIVILEGES ON aiot.* TO 'aiot'@'localhost';
GRANT ALL PRIVILEGES ON sec_aiot.* TO 'aiot'@'localhost';
GRANT ALL PRIVILEGES ON aiot.* TO 'aiot'@'127.0.0.1';
GRANT ALL PRIVILEGES ON sec_aiot.* TO 'aiot'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL

# Redis on 127.0.0.1:6379; its data (the device-id sequence) is kept beside MariaDB's, so ids are not handed out twice.
if ! redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1; then
    mkdir -p "$DATADIR-redis"
    redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --dir "$DATADIR-redis" --save '' --appendonly yes --appendfsync always
    for i in $(seq 1 30); do
        redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1 && break
        sleep 1
    done
fi
echo "MariaDB and Redis are up on 127.0.0.1"
