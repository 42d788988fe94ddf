"""Stub backend: a small stand-in for the app's servers, which can't be had here.

It answers for every host in data.json (Config's HOST_PA, HOST_DTT and HOST_DL and the fixed
hosts in the app's code) on 127.0.0.1, http on port 80 and https on port 443, computing each
answer from the request and data.json; the lists that take a login token answer over https only.
At start it writes into the folder given as its argument a JVM hosts file that points those hosts
here, a self-signed certificate for them and a trust store holding it, then the file "ready".

    python3 stubs/backend/server.py target/stub-backend
"""
import json
import os
import secrets
import ssl
import struct
import subprocess
import sys
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8"))
PAGE = DATA["page_size"]
USERS = {u["name"]: u for u in DATA["users"]}
TOKENS = {u["token"]: u for u in DATA["users"]}
LOCK = threading.Lock()


def png(seed):
    """A small solid image whose colour comes from its name."""
    rgb = bytes((zlib.crc32(seed.encode()) >> s) & 0xFF for s in (16, 8, 0))
    raw = b"".join(b"\x00" + rgb * 16 for _ in range(12))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 16, 12, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def page_of(items, query):
    page = int(query.get("page", ["1"])[0])
    return items[(page - 1) * PAGE:page * PAGE] if page >= 1 else []


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, kind="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def base(self):
        return "http://" + self.headers.get("Host", "localhost").split(":")[0]

    def user(self):
        return TOKENS.get(self.headers.get("token", ""))

    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        path = url.path
        base = self.base()
        if path == "/api/feeds":
            rows = DATA["feeds"].get(query.get("cate", [""])[0], [])
            self.send(200, [{"id": i, "title": t, "author_name": a, "created_at": c,
                             "images": ["%s/static/img/%d-%d.png" % (base, i, n) for n in range(k)]}
                            for i, t, a, c, k in page_of(rows, query)])
        elif path == "/api/videos":
            videos = DATA["videos"].get(query.get("cate", [""])[0])
            rows = []
            if videos:
                clips = videos["clips"]
                rows = [{"title": "%s #%d" % (clips[n % len(clips)], n + 1),
                         "covers": ["%s/static/img/video-%d.png" % (base, n + 1)],
                         "url": "%s/videos/%d.mp4" % (base, n + 1)}
                        for n in page_of(range(videos["count"]), query)]
            self.send(200, rows)
        elif path == "/api/app-info":
            self.send(200, DATA["app_info"])
        elif path in ("/api/rating-info", "/api/withdraws/users/self"):
            user = self.user()
            if not isinstance(self.connection, ssl.SSLSocket):
                self.send(403, {"error": "tokens are taken over https only"})
            elif user is None:
                self.send(401, {"error": "unknown token"})
            else:
                self.send(200, user.get("ratings" if path == "/api/rating-info" else "withdraws", []))
        elif path.startswith("/feeds/"):
            feed_id = path[len("/feeds/"):]
            found = [f for rows in DATA["feeds"].values() for f in rows if str(f[0]) == feed_id]
            if found:
                _, title, author, created, _ = found[0]
                self.send(200, ("<html><body><h1>%s</h1><p>%s %s</p></body></html>" % (title, author, created))
                          .encode("utf-8"), "text/html; charset=utf-8")
            else:
                self.send(404, b"no such article", "text/plain")
        elif path.startswith("/static/img/") and path.endswith(".png"):
            self.send(200, png(path), "image/png")
        elif path.endswith(".apk") or path.endswith(".mp4"):
            self.send(200, ("stub file " + path).encode(), "application/octet-stream")
        elif path == "/pengan.html":
            self.send(200, ("<html><body><a href='%s/pa.apk'>download</a></body></html>" % base).encode(),
                      "text/html; charset=utf-8")
        else:
            self.send(404, b"not found", "text/plain")

    def do_POST(self):
        path = urlparse(self.path).path
        body = self.rfile.read(int(self.headers.get("Content-Length", "0") or 0))
        with LOCK:
            if path == "/api/register":
                form = json.loads(body or b"{}")
                name = form.get("username", "")
                if not name or name in USERS:
                    self.send(200, {"code": 1})
                    return
                user = {"name": name, "password": form.get("password", ""), "token": secrets.token_hex(16)}
                USERS[name] = TOKENS[user["token"]] = user
                self.send(200, {"code": 0, "token": user["token"]})
            elif path == "/api/auth-refresh":
                user = TOKENS.pop(self.headers.get("token", ""), None)
                if user is None:
                    self.send(200, {"code": 1})
                    return
                user["token"] = secrets.token_hex(16)
                TOKENS[user["token"]] = user
                self.send(200, {"token": user["token"]})
            else:
                self.send(404, b"not found", "text/plain")

    def log_message(self, fmt, *args):
        sys.stderr.write("stub backend: %s\n" % (fmt % args))


def prepare(folder):
    """The hosts file, certificate and trust store that let the JVM reach this backend."""
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "hosts"), "w") as hosts:
        hosts.write("127.0.0.1 localhost\n" + "".join("127.0.0.1 %s\n" % h for h in DATA["hosts"]))
    cert, key, store = (os.path.join(folder, n) for n in ("cert.pem", "key.pem", "trust.p12"))
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30", "-subj", "/CN=stub",
                    "-addext", "subjectAltName=" + ",".join("DNS:" + h for h in DATA["hosts"]),
                    "-keyout", key, "-out", cert], check=True, capture_output=True)
    if os.path.exists(store):
        os.remove(store)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stub", "-file", cert, "-keystore", store,
                    "-storetype", "PKCS12", "-storepass", "stubpass"], check=True, capture_output=True)
    return cert, key


def main():
    folder = sys.argv[1]
    cert, key = prepare(folder)
    plain = ThreadingHTTPServer(("127.0.0.1", 80), Handler)
    secure = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    secure.socket = context.wrap_socket(secure.socket, server_side=True)
    threading.Thread(target=secure.serve_forever, daemon=True).start()
    open(os.path.join(folder, "ready"), "w").close()
    plain.serve_forever()


if __name__ == "__main__":
    main()
