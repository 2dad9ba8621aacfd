#!/usr/bin/env python3
"""Card-server stand-in (outside code, not the real server): a small local server for the app's
line protocol, answering from the files it is given.

One request line per connection, one JSON answer line:
  UP            latest version and notes, from --version (a JSON file: {"latest": ..., "notes": [...]})
  NT            the notice, from --notice (a JSON file: {"title": ..., "content": ..., "ts": ...})
  KD            {"code": 0, "size": N} of the --apk file
  KD:<offset>   the same line, then the file's raw bytes from <offset> to its end
  CR:<version>:<model>:<base64>   a crash/diagnostic report: decoded and appended to --reports
  EC:<email>    email code request: answered as sent (nothing is mailed)
  AC:...        activation: always refused
  VO:...        online verification: always refused
Run: python3 stubs/card_server.py --port 7443 [--version F] [--notice F] [--apk F] [--reports F]
"""
import argparse
import base64
import json
import os
import socketserver
import sys


def load(path):
    if not path or not os.path.exists(path):
        return None
    with open(path, encoding="utf-8") as f:
        return json.load(f)


class Handler(socketserver.StreamRequestHandler):
    def answer(self, obj):
        self.wfile.write((json.dumps(obj, ensure_ascii=False) + "\n").encode("utf-8"))

    def handle(self):
        line = self.rfile.readline(1 << 20).decode("utf-8", "replace").strip()
        cfg = self.server.cfg
        cmd, _, arg = line.partition(":")
        if line == "UP":
            v = load(cfg.version)
            self.answer(dict(v, code=0) if v else {"code": 1, "msg": "no version"})
        elif line == "NT":
            n = load(cfg.notice)
            self.answer(dict(n, code=0) if n else {"code": 0})
        elif cmd == "KD":
            if not cfg.apk or not os.path.exists(cfg.apk):
                self.answer({"code": 1, "msg": "no apk"})
                return
            size = os.path.getsize(cfg.apk)
            self.answer({"code": 0, "size": size})
            if arg:
                with open(cfg.apk, "rb") as f:
                    f.seek(int(arg))
                    try:
                        while chunk := f.read(65536):
                            self.wfile.write(chunk)
                    except (BrokenPipeError, ConnectionResetError):
                        pass  # a range reader closes once its segment is in
        elif cmd == "CR":
            version, _, rest = arg.partition(":")
            model, _, b64 = rest.partition(":")
            text = base64.b64decode(b64).decode("utf-8", "replace")
            with open(cfg.reports, "a", encoding="utf-8") as f:
                f.write(f"=== {version} {model}\n{text}\n")
        elif cmd == "EC":
            self.answer({"code": 0, "msg": "sent", "email": arg})
        elif cmd == "AC":
            self.answer({"code": 1, "msg": "卡密无效或未授权"})
        elif cmd == "VO":
            self.answer({"code": 1, "msg": "设备未授权"})
        else:
            self.answer({"code": 1, "msg": "unknown request"})


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def main():
    p = argparse.ArgumentParser()
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--port", type=int, default=7443)
    p.add_argument("--version")
    p.add_argument("--notice")
    p.add_argument("--apk")
    p.add_argument("--reports", default="reports.log")
    cfg = p.parse_args()
    with Server((cfg.host, cfg.port), Handler) as srv:
        srv.cfg = cfg
        print(f"card server stand-in on {cfg.host}:{cfg.port}", flush=True)
        srv.serve_forever()


if __name__ == "__main__":
    sys.exit(main())
