#!/usr/bin/env python3
"""Proxy-core stand-in (outside code, not Xray): installed as libxray.so and run as
`libxray.so run -c config.json`. It reads the config, logs to stdout, listens on the config's
inbound ports and relays each connection's bytes to the first outbound's vnext address until
killed. No protocol is spoken: it only carries bytes.
"""
import json
import socket
import sys
import threading


def pipe(src, dst):
    try:
        while data := src.recv(65536):
            dst.sendall(data)
    except OSError:
        pass
    finally:
        for s in (src, dst):
            try:
                s.shutdown(socket.SHUT_RDWR)
            except OSError:
                pass


def serve(listener, target):
    while True:
        client, _ = listener.accept()
        try:
            upstream = socket.create_connection(target, timeout=5)
            upstream.settimeout(None)
        except OSError as e:
            print(f"relay to {target[0]}:{target[1]} failed: {e}", flush=True)
            client.close()
            continue
        threading.Thread(target=pipe, args=(client, upstream), daemon=True).start()
        threading.Thread(target=pipe, args=(upstream, client), daemon=True).start()


def main(argv):
    if len(argv) < 3 or argv[0] != "run" or argv[1] != "-c":
        print("usage: run -c <config.json>", flush=True)
        return 2
    with open(argv[2], encoding="utf-8") as f:
        cfg = json.load(f)
    vnext = cfg["outbounds"][0]["settings"]["vnext"][0]
    target = (vnext["address"], int(vnext["port"]))
    print(f"core stand-in: outbound {target[0]}:{target[1]}, dns {cfg['dns']['servers']}", flush=True)
    listeners = []
    for inbound in cfg["inbounds"]:
        if "port" not in inbound:
            print(f"inbound {inbound.get('tag', inbound['protocol'])}: tun", flush=True)
            continue
        s = socket.socket()
        s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        try:
            s.bind((inbound.get("listen", "127.0.0.1"), int(inbound["port"])))
        except OSError as e:
            print(f"failed to listen on {inbound['port']}: {e}", flush=True)
            return 1
        s.listen(64)
        listeners.append(s)
        print(f"inbound {inbound['protocol']} listening on {inbound['port']}", flush=True)
    for s in listeners:
        threading.Thread(target=serve, args=(s, target), daemon=True).start()
    print("core started", flush=True)
    threading.Event().wait()


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
