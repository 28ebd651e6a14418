#!/bin/sh
# Network namespace for the plain device stand-in: a veth pair on private test addresses of our own.
#
#   stubs/netns.sh up [N]        namespace aldevia-dev; host side 10.231.0.1/24 on aldevia-h,
#                                devices 10.231.0.2 .. 10.231.0.(N+1) (default N=2) on aldevia-d
#   stubs/netns.sh exec CMD...   runs CMD in the namespace (ip netns exec aldevia-dev CMD...)
#   stubs/netns.sh down          removes the namespace and the veth pair
#
# Needs root and iproute2 (Debian package iproute2). The SDK reaches the devices through
# 10.231.0.1; discovery to the subnet's broadcast 10.231.0.255, port 10000, is heard by every
# device started with --broadcast 10.231.0.255, e.g.
#   stubs/netns.sh exec java -cp stubs/target/classes cn.aldevia.stub.device.DeviceStandIn \
#       --mac A0B1C2D30001 --ip 10.231.0.2 --broadcast 10.231.0.255
set -e
NS=${ALDEVIA_NETNS:-aldevia-dev}
HOST_IF=aldevia-h
NS_IF=aldevia-d
NET=10.231.0

if ! command -v ip >/dev/null 2>&1; then
    echo "netns.sh: iproute2 is missing (apt-get install -y iproute2)" >&2
    exit 1
fi

case "$1" in
up)
    count=${2:-2}
    if ip netns list | grep -qw "$NS"; then
        echo "netns.sh: $NS is up already"
        exit 0
    fi
    ip netns add "$NS"
    ip link add "$HOST_IF" type veth peer name "$NS_IF"
    ip link set "$NS_IF" netns "$NS"
    ip addr add "$NET.1/24" brd + dev "$HOST_IF"
    ip link set "$HOST_IF" up
    ip -n "$NS" link set lo up
    i=2
    while [ "$i" -le $((count + 1)) ]; do
        ip -n "$NS" addr add "$NET.$i/24" brd + dev "$NS_IF"
        i=$((i + 1))
    done
    ip -n "$NS" link set "$NS_IF" up
    echo "netns.sh: $NS up, host $NET.1, devices $NET.2..$NET.$((count + 1)), broadcast $NET.255"
    ;;
exec)
    shift
    exec ip netns exec "$NS" "$@"
    ;;
down)
    ip netns del "$NS" 2>/dev/null || true
    ip link del "$HOST_IF" 2>/dev/null || true
    echo "netns.sh: $NS down"
    ;;
*)
    echo "usage: $0 up [N] | exec CMD... | down" >&2
    exit 2
    ;;
esac
