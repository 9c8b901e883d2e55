#!/usr/bin/env python3
"""Stand-in for the app's web server (http://messenger.example/, the URLs in stubs/firebase/database.json)
and for the public-IP page http://www.ip-adress.eu/ that SplashActivity parses.

Python 3 standard library only. Listens on 127.0.0.1:80 (WEB_PORT overrides); the hosts file written by
stubs/xmpp/setup.sh points both host names at this machine. Accounts are those of the local XMPP server
(stubs/xmpp, prosody): they are looked up in its data dir and created with prosodyctl.

  POST /check_username   userId                  -> "exist" if the account exists on the XMPP server, else "free"
  POST /register_user    userId, userPass, email, cDate, rDate, macAdd, ipAdd
                                                 -> "invalid" (id not 6-30 of a-z 0-9 . _ -), "exist",
                                                    "success" (account created), "error" (server refused it)
  POST /upload_image     userId, to, name, image (Base64) -> http://messenger.example/uploads/<file>
  GET  /uploads/<file>   the stored image
  GET  /splash_bg.png    the splash background (one solid square, made at start)
  GET  /forget_password  a plain placeholder page
  GET  / (Host www.ip-adress.eu) the public-IP page: the client's address
"""
import base64
import html
import os
import re
import struct
import subprocess
import sys
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
XMPP_HOME = os.environ.get("XMPP_HOME", os.path.join(os.path.dirname(HERE), "xmpp"))
RUN_DIR = os.environ.get("XMPP_RUN_DIR", "/tmp/xmpp-run")
CONFIG = os.environ.get("PROSODY_CONFIG", os.path.join(XMPP_HOME, "prosody.cfg.lua"))
DOMAIN = "messenger.example"
BASE_URL = "http://" + DOMAIN + "/"
UPLOAD_DIR = os.path.join(RUN_DIR, "web", "uploads")
ID_FORMAT = re.compile(r"[a-z0-9][a-z0-9._-]{5,29}")
register_lock = threading.Lock()


def account_file(user):
    """Where prosody's internal storage keeps the account (its datamanager encodes every non-alphanumeric byte)."""
    enc = lambda s: "".join(chr(b) if chr(b).isalnum() and b < 128 else "%%%02x" % b for b in s.encode("utf-8"))
    return os.path.join(RUN_DIR, "data", enc(DOMAIN), "accounts", enc(user) + ".dat")


def account_exists(user):
    return bool(user) and os.path.isfile(account_file(user.strip().lower()))


def create_account(user, password):
    env = dict(os.environ, XMPP_HOME=XMPP_HOME, XMPP_RUN_DIR=RUN_DIR)
    proc = subprocess.run(["prosodyctl", "--config", CONFIG, "register", user, DOMAIN, password],
                          env=env, stdin=subprocess.DEVNULL, capture_output=True, text=True, timeout=60)
    if proc.returncode != 0:
        sys.stderr.write("register %s failed: %s\n" % (user, (proc.stdout + proc.stderr).strip().splitlines()[-1:]))
    return proc.returncode == 0 and account_exists(user)


def register_user(form):
    user = form.get("userId", "").strip().lower()
    password = form.get("userPass", "")
    if not ID_FORMAT.fullmatch(user):
        return "invalid"
    with register_lock:
        if account_exists(user):
            return "exist"
        if not password:
            return "error"
        return "success" if create_account(user, password) else "error"


def upload_image(form):
    data = base64.b64decode(form.get("image", ""), validate=False)
    if not data:
        return None
    name = re.sub(r"[^A-Za-z0-9._-]", "_", os.path.basename(form.get("name", "")) or "image.jpg")
    owner = re.sub(r"[^A-Za-z0-9._-]", "_", form.get("userId", "anon"))
    file_name = "%s-%d-%s" % (owner, time.time_ns(), name)
    os.makedirs(UPLOAD_DIR, exist_ok=True)
    with open(os.path.join(UPLOAD_DIR, file_name), "wb") as f:
        f.write(data)
    return BASE_URL + "uploads/" + file_name


def make_png(width=96, height=96):
    """One solid square in the app's blue (#0ba8dd), as an RGB PNG."""
    rows = (b"\x00" + bytes((0x0b, 0xa8, 0xdd)) * width) * height

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


SPLASH_PNG = make_png()
FORGET_PAGE = ("<html><head><title>Forgot password</title></head><body>"
               "<p>Forgot-password page of the local web stand-in: no password is reset here.</p></body></html>")
IP_PAGE = ("<html><head><title>What is my IP address</title></head><body>"
           "<a href=\"/\" title=\"Find my IP address\">Your IP address: "
           "<span style=\"font-weight:bold\">%s</span></a></body></html>")


class Handler(BaseHTTPRequestHandler):
    server_version = "MessengerWeb/1.0"

    def answer(self, code, body, kind="text/plain; charset=utf-8"):
        data = body.encode("utf-8") if isinstance(body, str) else body
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def form(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode("utf-8", "replace")
        return {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}

    def do_POST(self):
        path = self.path.split("?")[0]
        form = self.form()
        if path == "/check_username":
            self.answer(200, "exist" if account_exists(form.get("userId", "")) else "free")
        elif path == "/register_user":
            self.answer(200, register_user(form))
        elif path == "/upload_image":
            url = upload_image(form)
            self.answer(200, url) if url else self.answer(400, "error")
        else:
            self.answer(404, "not found")

    def do_GET(self):
        path = self.path.split("?")[0]
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        if host == "www.ip-adress.eu" and path == "/":
            self.answer(200, IP_PAGE % html.escape(self.client_address[0]), "text/html; charset=utf-8")
        elif path == "/splash_bg.png":
            self.answer(200, SPLASH_PNG, "image/png")
        elif path == "/forget_password":
            self.answer(200, FORGET_PAGE, "text/html; charset=utf-8")
        elif path.startswith("/uploads/") and "/" not in path[len("/uploads/"):]:
            file = os.path.join(UPLOAD_DIR, path[len("/uploads/"):])
            if os.path.isfile(file):
                with open(file, "rb") as f:
                    data = f.read()
                self.answer(200, data, "image/png" if data.startswith(b"\x89PNG") else "image/jpeg")
            else:
                self.answer(404, "not found")
        else:
            self.answer(404, "not found")


if __name__ == "__main__":
    port = int(os.environ.get("WEB_PORT", "80"))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    sys.stderr.write("web stand-in listening on 127.0.0.1:%d\n" % port)
    sys.stderr.flush()
    server.serve_forever()
