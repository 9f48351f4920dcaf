#!/usr/bin/env python3
"""Stand-in for the outside AI service that 002_com's AI index sync talks to (ai.tordevel.integration.client:
OAuth2Client and TordevelClient). It cannot be had here; this small HTTP server takes what the client sends:

  POST /oauth/token         client-credentials token request -> {"access_token": <JWT with the claim
                            "tordevel://sid">, "token_type": "Bearer", "expires_in": 3600}
  POST /ai/index            an index request ({"system_id", "resources": [...]}, Bearer token) -> 200
  POST /storage/upload-url  -> {"url": <PUT address on this server>, "key": <key>} for payloads over the size limit
  PUT  /storage/<key>       the payload itself -> 200
  GET  /requests            what it received so far, as JSON (for checking by hand or by a test)

Every request is also appended as one JSON line to the log file (--log). The application's settings
(general.xml, element <iqnox><tordevel .../></iqnox>) point at it:
  <tordevel url="http://localhost:8095" tokenUrl="http://localhost:8095/oauth/token" clientId="cb" clientSecret="secret"/>

Run: python3 stubs/servers/ai_index_stand_in.py [--port 8095] [--log /tmp/ai-index-requests.jsonl]
"""
import argparse
import base64
import json
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

SYSTEM_ID = "local-stand-in"
received = []
lock = threading.Lock()


def b64(data):
    return base64.urlsafe_b64encode(json.dumps(data).encode()).rstrip(b"=").decode()


def token():
    # an unsigned-looking JWT: the client only decodes it to read the system id claim
    now = int(time.time())
    return ".".join([b64({"alg": "HS256", "typ": "JWT"}), b64({"tordevel://sid": SYSTEM_ID, "iat": now, "exp": now + 3600}),
                     base64.urlsafe_b64encode(b"stand-in").rstrip(b"=").decode()])


class Handler(BaseHTTPRequestHandler):
    log_file = None

    def record(self, body):
        entry = {"time": time.strftime("%Y-%m-%dT%H:%M:%S"), "method": self.command, "path": self.path,
                 "authorization": self.headers.get("Authorization"), "body": body}
        with lock:
            received.append(entry)
            if self.log_file:
                with open(self.log_file, "a") as out:
                    out.write(json.dumps(entry) + "\n")

    def answer(self, status, data=None):
        payload = json.dumps(data if data is not None else {}).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def read_body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length).decode("utf-8") if length else ""

    def do_POST(self):
        body = self.read_body()
        if self.path == "/oauth/token":
            form = parse_qs(body)
            self.record({k: v[0] for k, v in form.items() if k != "client_secret"})
            if form.get("grant_type", [""])[0] != "client_credentials":
                return self.answer(400, {"error": "unsupported_grant_type"})
            return self.answer(200, {"access_token": token(), "token_type": "Bearer", "expires_in": 3600})
        if self.path == "/ai/index":
            if not (self.headers.get("Authorization") or "").startswith("Bearer "):
                return self.answer(401, {"error": "missing token"})
            self.record(json.loads(body) if body else None)
            return self.answer(200, {"accepted": True})
        if self.path == "/storage/upload-url":
            key = uuid.uuid4().hex
            self.record(None)
            return self.answer(200, {"url": "http://%s:%d/storage/%s" % (self.server.server_address[0], self.server.server_address[1], key), "key": key})
        self.answer(404, {"error": "unknown path"})

    def do_PUT(self):
        body = self.read_body()
        if self.path.startswith("/storage/"):
            self.record(json.loads(body) if body else None)
            return self.answer(200)
        self.answer(404, {"error": "unknown path"})

    def do_GET(self):
        if self.path == "/requests":
            with lock:
                return self.answer(200, received)
        self.answer(404, {"error": "unknown path"})

    def log_message(self, fmt, *args):
        print("ai-stand-in: " + fmt % args, flush=True)


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="Stand-in for the outside AI index service")
    parser.add_argument("--port", type=int, default=8095)
    parser.add_argument("--log", default=None)
    args = parser.parse_args()
    Handler.log_file = args.log
    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()
