#!/usr/bin/python3
"""Stand-in for the Vipon API server and its Mercure hub (replaces the backend at
https://api.vipon.app and its hub), for development and tests on this machine only.

Keeps accounts, device slots, tokens, servers, sites and hub subscriptions in memory.
Each server it hands out gets a real TCP listener on 127.0.0.1 as its endpoint; the
server is "alive" while that listener accepts. Listens on 127.0.0.1 only.

    /usr/bin/python3 stubs/api_server.py --port 18080 [--device-limit 2] [--token-ttl 3600]
        [--country DE] [--latest-version 1.1.0] [--tampered-update]

Test controls (no auth):
    POST /_stub/message {"text": "..."}            publish a Mercure `message` to every account
    POST /_stub/servers/<id>/down                   close that server's endpoint listener
    POST /_stub/expire-tokens {"refresh": bool}     expire every access token (and drop refresh tokens)
    POST /_stub/country {"country": "NL"}           the real country reported from now on
    POST /_stub/update {"tampered": bool, "downloadHost": "localhost"}
                                                    serve a bad .deb / point downloadUrl at another host
"""
import argparse
import base64
import hashlib
import json
import os
import queue
import secrets
import socket
import subprocess
import tempfile
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

ZONES = ["de", "nl", "us"]
# Documentation prefixes: only strings handed to the daemon, never contacted.
ZONE_RANGES = {"de": ["192.0.2.0/25"], "nl": ["192.0.2.128/25"], "us": ["198.51.100.0/24"]}
BYPASS = ["203.0.113.0/24"]

lock = threading.Lock()
args = None
accounts = {}        # code -> account dict
access_tokens = {}   # token -> {"code", "device", "expires"}
refresh_tokens = {}  # token -> {"code", "device"}
sub_tokens = {}      # Mercure subscriber token -> code
subscribers = []     # (set of topics, queue)
servers_by_id = {}   # id -> server dict (with its listener)
update = {"tampered": False, "downloadHost": None, "deb": b"", "sha256": ""}
server_count = 0


def b64key():
    return base64.b64encode(secrets.token_bytes(32)).decode()


def accept_loop(sock):
    # Accept and close: enough for a TCP "is it alive" check.
    while True:
        try:
            conn, _ = sock.accept()
        except OSError:
            return
        conn.close()


def new_server(zone):
    global server_count
    server_count += 1
    n = server_count
    sock = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    sock.bind(("127.0.0.1", 0))
    sock.listen(16)
    threading.Thread(target=accept_loop, args=(sock,), daemon=True).start()
    info = {
        "id": secrets.token_hex(8),
        "zone": zone,
        "publicKey": b64key(),
        "presharedKey": b64key(),
        "interfaceName": "wg-" + zone,
        "ip": "10.8.%d.%d" % (n // 250, n % 250 + 2),
        "ipv6": "fd08::%x" % n,
        "endpoint": "127.0.0.1:%d" % sock.getsockname()[1],
    }
    servers_by_id[info["id"]] = {"info": info, "sock": sock}
    return info


def server_down(server_id):
    s = servers_by_id.get(server_id)
    if s:
        # shutdown first: a close alone leaves the socket listening while accept() blocks on it.
        try:
            s["sock"].shutdown(socket.SHUT_RDWR)
        except OSError:
            pass
        s["sock"].close()
    return s is not None


def new_account():
    code = "".join(secrets.choice("0123456789") for _ in range(12))
    accounts[code] = {
        "code": code,
        "slots": [],  # device ids, oldest first
        "servers": {z: new_server(z) for z in ZONES},
        "sites": [{"id": secrets.token_hex(4), "domain": "localhost"}],
        "topic": "https://vipon.app/accounts/" + secrets.token_hex(8),
    }
    return accounts[code]


def issue_tokens(code, device):
    token = secrets.token_urlsafe(24)
    refresh = secrets.token_urlsafe(32)
    access_tokens[token] = {"code": code, "device": device, "expires": time.time() + args.token_ttl}
    expiration = int(time.time()) + args.refresh_ttl
    refresh_tokens[refresh] = {"code": code, "device": device, "expires": expiration}
    return {"token": token, "refreshToken": refresh, "refreshTokenExpiration": expiration}


def publish(topic, type_, data):
    frame = json.dumps({"type": type_, "data": data})
    for topics, q in list(subscribers):
        if topic in topics:
            q.put(frame)


def build_deb(version):
    with tempfile.TemporaryDirectory(prefix="vipon-stub-deb-") as d:
        os.makedirs(os.path.join(d, "pkg", "DEBIAN"))
        with open(os.path.join(d, "pkg", "DEBIAN", "control"), "w") as f:
            f.write("Package: vipon-update-test\nVersion: %s\nArchitecture: all\n"
                    "Maintainer: Vipon test <test@localhost>\n"
                    "Description: empty package served by the API stand-in\n" % version)
        out = os.path.join(d, "update.deb")
        subprocess.run(["dpkg-deb", "--root-owner-group", "--build", os.path.join(d, "pkg"), out],
                       check=True, stdout=subprocess.DEVNULL)
        with open(out, "rb") as f:
            return f.read()


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *a):
        if args.verbose:
            super().log_message(fmt, *a)

    def send_json(self, status, obj):
        body = json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body_json(self):
        n = int(self.headers.get("Content-Length") or 0)
        try:
            return json.loads(self.rfile.read(n) or b"{}") or {}
        except ValueError:
            return {}

    def bearer(self):
        h = self.headers.get("Authorization", "")
        return h[7:] if h.startswith("Bearer ") else None

    def base(self):
        return "http://" + self.headers.get("Host", "127.0.0.1:%d" % args.port)

    def session(self):
        """The token's session, or None after answering 401."""
        t = access_tokens.get(self.bearer())
        if t is None or t["expires"] < time.time():
            self.send_json(401, {"error": "unauthorized"})
            return None
        return t

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path == "/.well-known/mercure":
            return self.hub(parse_qs(url.query).get("match", []))
        if url.path == "/api/app-versions/latest":
            with lock:
                host = update["downloadHost"]
                base = "http://%s:%d" % (host, args.port) if host else self.base()
                return self.send_json(200, {"version": args.latest_version, "sha256": update["sha256"],
                                            "downloadUrl": base + "/downloads/vipon_%s.deb" % args.latest_version})
        if url.path.startswith("/downloads/"):
            with lock:
                data = update["deb"] + (b"tampered" if update["tampered"] else b"")
            self.send_response(200)
            self.send_header("Content-Type", "application/vnd.debian.binary-package")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            return self.wfile.write(data)
        with lock:
            s = self.session()
            if s is None:
                return
            acct = accounts[s["code"]]
            if url.path == "/api/servers":
                if s["device"] not in acct["slots"]:
                    return self.send_json(403, {"error": "device_limit", "limit": args.device_limit})
                return self.send_json(200, list(acct["servers"].values()))
            if url.path == "/api/sites":
                return self.send_json(200, acct["sites"])
            if url.path == "/api/bypass-ranges":
                return self.send_json(200, {"zones": [{"zone": z, "ranges": ZONE_RANGES[z]} for z in ZONES],
                                            "bypass": BYPASS})
            if url.path == "/api/me/country":
                return self.send_json(200, {"country": args.country})
            if url.path == "/api/mercure/token":
                sub = secrets.token_urlsafe(24)
                sub_tokens[sub] = s["code"]
                return self.send_json(200, {"mercureUrl": self.base() + "/.well-known/mercure",
                                            "subscriberToken": sub, "topics": [acct["topic"]]})
        self.send_json(404, {"error": "not_found"})

    def do_POST(self):
        path = urlsplit(self.path).path
        req = self.body_json()
        with lock:
            if path.startswith("/_stub/"):
                return self.control(path, req)
            if path == "/api/auth/login":
                return self.login(req)
            if path == "/api/auth/refresh":
                # Rotation: a refresh token is good for one use.
                r = refresh_tokens.pop(req.get("refreshToken"), None)
                if r is None or r["expires"] < time.time():
                    return self.send_json(401, {"error": "unauthorized"})
                return self.send_json(200, issue_tokens(r["code"], r["device"]))
            s = self.session()
            if s is None:
                return
            acct = accounts[s["code"]]
            if path == "/api/devices/claim":
                if s["device"] not in acct["slots"]:
                    if len(acct["slots"]) >= args.device_limit:
                        acct["slots"].pop(0)
                    acct["slots"].append(s["device"])
                return self.send_json(200, {})
            if path == "/api/servers/replace":
                zone = req.get("zone")
                old = acct["servers"].get(zone)
                if old is None:
                    return self.send_json(404, {"error": "no_server_in_zone", "zone": zone})
                server_down(old["id"])
                del servers_by_id[old["id"]]
                acct["servers"][zone] = new_server(zone)
                publish(acct["topic"], "remove", {"id": old["id"]})
                publish(acct["topic"], "add", acct["servers"][zone])
                return self.send_json(200, {})
        self.send_json(404, {"error": "not_found"})

    def login(self, req):
        code = req.get("code")
        device = req.get("deviceId")
        if not device:
            return self.send_json(400, {"error": "bad_request", "message": "deviceId is required"})
        if code:
            acct = accounts.get(code)
            if acct is None:
                return self.send_json(403, {"error": "invalid_code", "message": "Unknown access code"})
        else:
            acct = new_account()
        # A new device gets a free slot if there is one; otherwise it has to claim one.
        if device not in acct["slots"] and len(acct["slots"]) < args.device_limit:
            acct["slots"].append(device)
        out = issue_tokens(acct["code"], device)
        out.update(realCountry=args.country, code=acct["code"])
        self.send_json(200, out)

    def control(self, path, req):
        parts = path.strip("/").split("/")
        if path == "/_stub/message":
            for acct in accounts.values():
                publish(acct["topic"], "message", req.get("text", ""))
            return self.send_json(200, {})
        if len(parts) == 4 and parts[1] == "servers" and parts[3] == "down":
            return self.send_json(200 if server_down(parts[2]) else 404, {})
        if path == "/_stub/expire-tokens":
            for t in access_tokens.values():
                t["expires"] = 0
            if req.get("refresh"):
                refresh_tokens.clear()
            return self.send_json(200, {})
        if path == "/_stub/country":
            args.country = req.get("country")
            return self.send_json(200, {})
        if path == "/_stub/update":
            update["tampered"] = bool(req.get("tampered"))
            update["downloadHost"] = req.get("downloadHost")
            return self.send_json(200, {})
        self.send_json(404, {"error": "not_found"})

    def hub(self, topics):
        with lock:
            code = sub_tokens.get(self.bearer())
            allowed = {accounts[code]["topic"]} if code in accounts else set()
        wanted = set(topics) & allowed
        if not wanted:
            return self.send_json(401, {"error": "unauthorized"})
        q = queue.Queue()
        entry = (wanted, q)
        subscribers.append(entry)
        try:
            # No Content-Length: the stream lasts until either side closes it.
            self.send_response(200)
            self.send_header("Content-Type", "text/event-stream")
            self.send_header("Cache-Control", "no-cache")
            self.end_headers()
            self.wfile.write(b": connected\n\n")
            self.wfile.flush()
            while True:
                try:
                    frame = "data: %s\n\n" % q.get(timeout=15)
                except queue.Empty:
                    frame = ": keep-alive\n\n"
                self.wfile.write(frame.encode())
                self.wfile.flush()
        except OSError:
            pass
        finally:
            subscribers.remove(entry)


def main():
    global args
    p = argparse.ArgumentParser(description="Vipon API server and Mercure hub stand-in")
    p.add_argument("--port", type=int, default=18080)
    p.add_argument("--device-limit", type=int, default=2)
    p.add_argument("--token-ttl", type=int, default=3600, help="access token lifetime, seconds")
    p.add_argument("--refresh-ttl", type=int, default=30 * 86400, help="refresh token lifetime, seconds")
    p.add_argument("--country", default="DE")
    p.add_argument("--latest-version", default="1.1.0")
    p.add_argument("--tampered-update", action="store_true", help="serve a .deb whose sha256 does not match")
    p.add_argument("--verbose", action="store_true")
    args = p.parse_args()
    update["deb"] = build_deb(args.latest_version)
    update["sha256"] = hashlib.sha256(update["deb"]).hexdigest()
    update["tampered"] = args.tampered_update
    httpd = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    httpd.daemon_threads = True
    print("api stand-in on http://127.0.0.1:%d" % args.port, flush=True)
    httpd.serve_forever()


if __name__ == "__main__":
    main()
