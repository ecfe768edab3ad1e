#!/bin/sh
# Levanta un PostgreSQL local para imserver (127.0.0.1, puerto 55432) con las bases de datos
# imserver e imserver_test y su esquema. Se puede correr varias veces.
set -e
cd "$(dirname "$0")"
PGBIN=/usr/lib/postgresql/15/bin
PGDATA=${IMSERVER_PGDATA:-/tmp/imserver-pgdata}
PORT=55432
[ -x $PGBIN/initdb ] || { apt-get update && apt-get install -y postgresql; }
as_postgres() {
    if [ "$(id -u)" = 0 ]; then su postgres -s /bin/sh -c "$*"; else sh -c "$*"; fi
}
mkdir -p "$PGDATA"
[ "$(id -u)" != 0 ] || chown postgres "$PGDATA"
[ -f "$PGDATA/PG_VERSION" ] || as_postgres "$PGBIN/initdb -D $PGDATA -U postgres -A trust >/dev/null"
as_postgres "$PGBIN/pg_ctl -D $PGDATA status >/dev/null" ||
    as_postgres "$PGBIN/pg_ctl -D $PGDATA -w -l $PGDATA/server.log -o \"-p $PORT -k /tmp -c listen_addresses=127.0.0.1\" start >/dev/null"
for DB in imserver imserver_test; do
    $PGBIN/psql -h 127.0.0.1 -p $PORT -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname = '$DB'" | grep -q 1 ||
        $PGBIN/createdb -h 127.0.0.1 -p $PORT -U postgres $DB
    PGOPTIONS="-c client_min_messages=warning" $PGBIN/psql -q -h 127.0.0.1 -p $PORT -U postgres -d $DB -v ON_ERROR_STOP=1 -f imserver.sql
done
