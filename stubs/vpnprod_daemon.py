#!/usr/bin/python3
"""Stand-in for the root vpnprod daemon (replaces the native WireGuard backend service).

Listens on /run/vipon/vpnprod.sock (/run/vipon-dev/vpnprod.sock when VIPON_ENV=dev), newline-delimited
JSON: {"id","method","params"} -> {"id","result"} or {"id","error"}. Keeps interfaces, tunnels, peers and
routes from the wg-quick configs it is sent; no real interface is made. A peer has handshaken while its
Endpoint (loopback only) accepts a TCP connection. While a tunnel is up whose default peer (first with
0.0.0.0/0) accepts, it opens the tunnel-check target VIPON_TUNNEL_CHECK (host:port, default 1.1.1.1:443)
as a TCP listener, but only when that is a loopback address.

Test control: VPNPROD_STUB_FAIL=createInterface,turnOn makes those calls fail; the extra method
stubSetFail {"methods": "createInterface,turnOn"} sets the same list at run time ("" clears it).
"""
import base64
import ipaddress
import json
import os
import socket
import socketserver
import threading
import time
import urllib.error
import urllib.parse
import urllib.request

RUN_DIR = "/run/vipon-dev" if os.environ.get("VIPON_ENV", "").lower() == "dev" else "/run/vipon"
SOCK = os.path.join(RUN_DIR, "vpnprod.sock")

lock = threading.RLock()
interfaces = {}        # ifName -> {"config": parsed, "killSwitch": bool}
tunnels = {}           # handle -> {"ifName", "privateKey", "peers": [peer]}
routes = {}            # ifName -> [prefix]
excluded = {}          # ifName -> [prefix]
next_handle = [0]
fail_methods = set(m for m in os.environ.get("VPNPROD_STUB_FAIL", "").split(",") if m)


def log(msg):
    print(time.strftime("%H:%M:%S"), msg, flush=True)


def parse_config(text):
    """wg-quick text -> {"privateKey", "peers": [{publicKey, presharedKey, allowedIps, endpoint}]}."""
    cfg = {"privateKey": None, "peers": []}
    section = None
    for raw in text.splitlines():
        line = raw.split("#", 1)[0].strip()
        if not line:
            continue
        if line.startswith("["):
            section = line.lower()
            if section == "[peer]":
                cfg["peers"].append({"publicKey": None, "presharedKey": None, "allowedIps": [], "endpoint": None})
            elif section != "[interface]":
                raise ValueError("unknown section " + line)
            continue
        if "=" not in line or section is None:
            raise ValueError("bad line: " + line)
        k, v = (s.strip() for s in line.split("=", 1))
        k = k.lower()
        if section == "[interface]":
            if k == "privatekey":
                cfg["privateKey"] = key_hex(v)
        else:
            p = cfg["peers"][-1]
            if k == "publickey":
                key_hex(v)
                p["publicKey"] = v
            elif k == "presharedkey":
                key_hex(v)
                p["presharedKey"] = v
            elif k == "allowedips":
                p["allowedIps"] = [str(ipaddress.ip_network(a.strip(), strict=False)) for a in v.split(",") if a.strip()]
            elif k == "endpoint":
                host, port = v.rsplit(":", 1)
                p["endpoint"] = (host.strip("[]"), int(port))
    if cfg["privateKey"] is None:
        raise ValueError("no [Interface] PrivateKey")
    if any(p["publicKey"] is None for p in cfg["peers"]):
        raise ValueError("peer without PublicKey")
    return cfg


def key_hex(b64):
    raw = base64.b64decode(b64, validate=True)
    if len(raw) != 32:
        raise ValueError("key is not 32 bytes")
    return raw.hex()


def is_loopback(host):
    """Literal loopback addresses and localhost only; no name is looked up (no DNS traffic)."""
    if host == "localhost":
        return True
    try:
        return ipaddress.ip_address(host.split("%")[0]).is_loopback
    except ValueError:
        return False


def accepts(endpoint, timeout=0.5):
    """True when the endpoint takes a TCP connection. Only loopback endpoints are tried."""
    if endpoint is None or not is_loopback(endpoint[0]):
        return False
    try:
        socket.create_connection(endpoint, timeout=timeout).close()
        return True
    except OSError:
        return False


def tunnel_on(ifname):
    return next((t for t in tunnels.values() if t["ifName"] == ifname), None)


def new_peer(p):
    return dict(p, handshake=0)


# --- methods -------------------------------------------------------------------------------------

def m_createInterface(ifName, config, killSwitchEnabled=False):
    try:
        cfg = parse_config(config)
    except (ValueError, TypeError) as e:
        log("createInterface %s: bad config: %s" % (ifName, e))
        return -22
    interfaces[ifName] = {"config": cfg, "killSwitch": bool(killSwitchEnabled)}
    return 0


def m_destroyInterface(ifName):
    for h in [h for h, t in tunnels.items() if t["ifName"] == ifName]:
        del tunnels[h]
    interfaces.pop(ifName, None)
    routes.pop(ifName, None)
    excluded.pop(ifName, None)
    return 0


def m_turnOn(ifName, config, dnsConfig="", uapiPath=""):
    if ifName not in interfaces:
        return -19
    try:
        cfg = parse_config(config)
    except (ValueError, TypeError) as e:
        log("turnOn %s: bad config: %s" % (ifName, e))
        return -22
    # One tunnel per interface: a new turnOn replaces the old one.
    for h in [h for h, t in tunnels.items() if t["ifName"] == ifName]:
        del tunnels[h]
    handle = next_handle[0]
    next_handle[0] += 1
    tunnels[handle] = {"ifName": ifName, "privateKey": cfg["privateKey"], "peers": [new_peer(p) for p in cfg["peers"]]}
    return handle


def m_turnOff(handle):
    if tunnels.pop(handle, None) is None:
        return -1
    # Routes go with the tunnel, including those set on the exits' own interface names.
    up = {t["ifName"] for t in tunnels.values()}
    for d in (routes, excluded):
        for k in [k for k in d if k not in up]:
            del d[k]
    return 0


def m_getConfig(handle):
    t = tunnels.get(handle)
    if t is None:
        raise KeyError("no tunnel with handle %s" % handle)
    out = ["private_key=" + (t["privateKey"] or "")]
    for p in t["peers"]:
        # A handshake lasts while the endpoint answers; a dead endpoint reads as never handshaken.
        p["handshake"] = (p["handshake"] or int(time.time())) if accepts(p["endpoint"]) else 0
        out.append("public_key=" + key_hex(p["publicKey"]))
        if p["presharedKey"]:
            out.append("preshared_key=" + key_hex(p["presharedKey"]))
        if p["endpoint"]:
            out.append("endpoint=%s:%d" % (fmt_host(p["endpoint"][0]), p["endpoint"][1]))
        out.append("last_handshake_time_sec=%d" % p["handshake"])
        out.append("last_handshake_time_nsec=0")
        out.extend("allowed_ip=" + a for a in p["allowedIps"])
    out.append("errno=0")
    return "\n".join(out) + "\n"


def fmt_host(h):
    return "[%s]" % h if ":" in h else h


def m_getActiveHandle():
    return max(tunnels) if tunnels else -1


def prefixes(csv):
    """The CSV's prefixes, or None when one is not an address/prefix (a real route table refuses it)."""
    try:
        return [str(ipaddress.ip_network(p.strip(), strict=False)) for p in csv.split(",") if p.strip()]
    except ValueError:
        return None


def m_updateRoutes(ifName, prefixesCsv):
    ps = prefixes(prefixesCsv)
    if ps is None:
        log("updateRoutes %s: bad prefix in %r" % (ifName, prefixesCsv))
        return -22
    routes[ifName] = ps
    return 0


def m_updateExcludedRoutes(ifName, prefixesCsv):
    ps = prefixes(prefixesCsv)
    if ps is None:
        log("updateExcludedRoutes %s: bad prefix in %r" % (ifName, prefixesCsv))
        return -22
    excluded[ifName] = ps
    return 0


def m_updateTunnelPeers(handle, settings):
    t = tunnels.get(handle)
    if t is None:
        return -1
    try:
        cfg = parse_config(settings)
    except (ValueError, TypeError) as e:
        log("updateTunnelPeers: bad config: %s" % e)
        return -22
    for p in cfg["peers"]:
        cur = next((c for c in t["peers"] if c["publicKey"] == p["publicKey"]), None)
        if cur is None:
            t["peers"].append(new_peer(p))
            continue
        cur["allowedIps"] = p["allowedIps"]
        if p["endpoint"] is not None:
            cur["endpoint"] = p["endpoint"]
        if p["presharedKey"] is not None:
            cur["presharedKey"] = p["presharedKey"]
    return 0


def m_ipv6ProtectionStatus(ifName):
    """1 while a tunnel on ifName routes ::/0 (IPv6 cannot leak), else 0."""
    t = tunnel_on(ifName)
    return 1 if t and any("::/0" in p["allowedIps"] for p in t["peers"]) else 0


def m_fetchBypassed(url, bearerToken):
    host = urllib.parse.urlsplit(url).hostname or ""
    if not is_loopback(host):
        log("fetchBypassed: refusing non-loopback host %s" % host)
        return ""
    req = urllib.request.Request(url, headers={"Authorization": "Bearer " + bearerToken})
    try:
        with urllib.request.urlopen(req, timeout=10) as r:
            return r.read().decode("utf-8", "replace")
    except urllib.error.HTTPError as e:
        return e.read().decode("utf-8", "replace")
    except (OSError, ValueError) as e:
        log("fetchBypassed %s: %s" % (url, e))
        return ""


def m_debugSnapshot():
    out = ["--- vpnprod stand-in snapshot %s ---" % time.strftime("%Y-%m-%dT%H:%M:%S")]
    for name, i in sorted(interfaces.items()):
        out.append("interface %s killSwitch=%s peers=%d" % (name, i["killSwitch"], len(i["config"]["peers"])))
    for h, t in sorted(tunnels.items()):
        out.append("tunnel %d on %s" % (h, t["ifName"]))
        for p in t["peers"]:
            ep = "%s:%d" % (fmt_host(p["endpoint"][0]), p["endpoint"][1]) if p["endpoint"] else "-"
            out.append("  peer %s endpoint=%s allowedIps=%s" % (p["publicKey"], ep, ",".join(p["allowedIps"])))
    for name, r in sorted(routes.items()):
        out.append("routes %s: %s" % (name, ",".join(r)))
    for name, r in sorted(excluded.items()):
        out.append("excluded %s: %s" % (name, ",".join(r)))
    out.append("tunnel check: %s" % ("open" if check.sock else "closed"))
    return "\n".join(out) + "\n"


def m_stubSetFail(methods):
    fail_methods.clear()
    fail_methods.update(m for m in methods.split(",") if m)
    return 0


METHODS = {name[2:]: f for name, f in globals().items() if name.startswith("m_")}
# What a failing call returns, for the test-control list.
FAIL_RC = {"createInterface": -5, "turnOn": -5}


def handle_line(line):
    req = json.loads(line)
    rid = req.get("id")
    method = req.get("method")
    params = req.get("params") or {}
    f = METHODS.get(method)
    if f is None:
        return {"id": rid, "error": "unknown method %s" % method}
    if method in fail_methods:
        return {"id": rid, "result": FAIL_RC.get(method, -1)}
    try:
        # fetchBypassed and the endpoint probes can take a while; only the state is under the lock.
        if method == "fetchBypassed":
            result = f(**params)
        else:
            with lock:
                result = f(**params)
    except Exception as e:
        return {"id": rid, "error": "%s: %s" % (type(e).__name__, e)}
    if method not in ("getConfig", "debugSnapshot", "getActiveHandle", "ipv6ProtectionStatus"):
        log("%s -> %s" % (method, result if not isinstance(result, str) else "%d chars" % len(result)))
    check.poke()
    return {"id": rid, "result": result}


class Client(socketserver.StreamRequestHandler):
    def handle(self):
        try:
            for line in self.rfile:
                if not line.strip():
                    continue
                try:
                    resp = handle_line(line)
                except (ValueError, AttributeError) as e:
                    resp = {"id": None, "error": "bad request: %s" % e}
                self.wfile.write((json.dumps(resp) + "\n").encode())
                self.wfile.flush()
        except OSError:
            pass  # the client went away; nothing is kept per client


class Server(socketserver.ThreadingMixIn, socketserver.UnixStreamServer):
    daemon_threads = True


class TunnelCheck:
    """The tunnel-check target: open only while the default peer of an up tunnel answers."""

    def __init__(self):
        self.sock = None
        self.wake = threading.Event()
        host, _, port = os.environ.get("VIPON_TUNNEL_CHECK", "1.1.1.1:443").rpartition(":")
        self.addr = (host.strip("[]"), int(port))
        self.allowed = is_loopback(self.addr[0])
        if not self.allowed:
            log("tunnel check target %s:%d is not loopback; it is never opened" % self.addr)

    def poke(self):
        self.wake.set()

    def wanted(self):
        with lock:
            eps = []
            for t in tunnels.values():
                d = next((p for p in t["peers"] if "0.0.0.0/0" in p["allowedIps"]), None)
                if d is not None:
                    eps.append(d["endpoint"])
        return any(accepts(ep) for ep in eps)

    def run(self):
        while True:
            want = self.allowed and self.wanted()
            if want and self.sock is None:
                try:
                    s = socket.socket(socket.AF_INET6 if ":" in self.addr[0] else socket.AF_INET)
                    s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
                    s.bind(self.addr)
                    s.listen(16)
                    self.sock = s
                    threading.Thread(target=self.accept_loop, args=(s,), daemon=True).start()
                    log("tunnel check target %s:%d open" % self.addr)
                except OSError as e:
                    log("tunnel check target: %s" % e)
            elif not want and self.sock is not None:
                s, self.sock = self.sock, None
                # shutdown wakes the thread blocked in accept().
                try:
                    s.shutdown(socket.SHUT_RDWR)
                except OSError:
                    pass
                s.close()
                log("tunnel check target closed")
            self.wake.wait(1.0)
            self.wake.clear()

    def accept_loop(self, s):
        while True:
            try:
                c, _ = s.accept()
            except OSError:
                return
            c.close()


check = TunnelCheck()


def main():
    os.makedirs(RUN_DIR, exist_ok=True)
    if os.path.exists(SOCK):
        os.unlink(SOCK)
    srv = Server(SOCK, Client)
    os.chmod(SOCK, 0o666)
    threading.Thread(target=check.run, daemon=True).start()
    log("vpnprod stand-in listening on %s (pid %d)" % (SOCK, os.getpid()))
    srv.serve_forever()


if __name__ == "__main__":
    main()
