#!/usr/bin/env bash
# Runs a command with the stub backend (server.py, the stand-in for the app's servers) started
# on this machine, and stops the backend when the command ends. Its exit code is the command's.
set -u
cd "$(dirname "$0")/../.."
dir=target/stub-backend
mkdir -p "$dir"
rm -f "$dir/ready"
python3 stubs/backend/server.py "$dir" 2> "$dir/server.log" &
pid=$!
trap 'kill $pid 2> /dev/null' EXIT
for _ in $(seq 100); do
  [ -f "$dir/ready" ] && break
  kill -0 $pid 2> /dev/null || { cat "$dir/server.log"; exit 1; }
  sleep 0.1
done
"$@"
