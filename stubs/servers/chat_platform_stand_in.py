#!/usr/bin/env python3
"""Stand-in for the outside chat platform (Slack) of the chatops integration (/rest/chatops/*). The platform
cannot be had here; this script plays its two roles towards the application on this machine:

  send     post a slash command to the application as the platform does (form fields token, team_id, user_id,
           user_name, command, text, response_url) and print the application's answer:
             python3 stubs/servers/chat_platform_stand_in.py send --app http://localhost:8080/cb \
                 --token <verificationToken> --team T0LOCAL --user U0LOCAL "details 1001"
  serve    take the messages that the application posts to the response_url of a command (delayed answers),
           print them and keep them; GET /messages lists them as JSON:
             python3 stubs/servers/chat_platform_stand_in.py serve --port 8096 [--log /tmp/chat-messages.jsonl]

The application's settings (general.xml: <slack enabled="true"><slackWorkspaceConfig teamId="T0LOCAL"
verificationToken="..."/></slack>) hold the token the commands carry; the commands' response_url points here.
"""
import argparse
import json
import sys
import threading
import time
import urllib.error
import urllib.parse
import urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

messages = []
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    log_file = None

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode("utf-8") if length else ""
        try:
            data = json.loads(body)
        except ValueError:
            data = body
        entry = {"time": time.strftime("%Y-%m-%dT%H:%M:%S"), "path": self.path, "message": data}
        with lock:
            messages.append(entry)
            if self.log_file:
                with open(self.log_file, "a") as out:
                    out.write(json.dumps(entry) + "\n")
        print("chat-stand-in received: " + json.dumps(entry), flush=True)
        self.send_response(200)
        self.send_header("Content-Type", "text/plain")
        self.end_headers()
        self.wfile.write(b"ok")

    def do_GET(self):
        if self.path != "/messages":
            self.send_response(404)
            self.end_headers()
            return
        with lock:
            payload = json.dumps(messages).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.end_headers()
        self.wfile.write(payload)

    def log_message(self, fmt, *args):
        pass


def send(args):
    form = {"token": args.token, "team_id": args.team, "team_domain": "local", "channel_id": "C0LOCAL",
            "channel_name": "general", "user_id": args.user, "user_name": args.user_name, "command": args.command,
            "text": args.text, "response_url": args.response_url}
    request = urllib.request.Request(args.app.rstrip("/") + "/rest/chatops/command", data=urllib.parse.urlencode(form).encode(),
                                     headers={"Content-Type": "application/x-www-form-urlencoded"})
    try:
        with urllib.request.urlopen(request, timeout=60) as response:
            status, body = response.status, response.read().decode("utf-8")
    except urllib.error.HTTPError as error:
        status, body = error.code, error.read().decode("utf-8", "replace")
    print("HTTP %d" % status)
    print(body)
    return 0 if 200 <= status < 300 else 1


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="Stand-in for the chat platform of the chatops integration")
    sub = parser.add_subparsers(dest="mode", required=True)
    s = sub.add_parser("send")
    s.add_argument("--app", default="http://localhost:8080/cb")
    s.add_argument("--token", required=True)
    s.add_argument("--team", default="T0LOCAL")
    s.add_argument("--user", default="U0LOCAL")
    s.add_argument("--user-name", default="local.user")
    s.add_argument("--command", default="/cb")
    s.add_argument("--response-url", default="http://localhost:8096/response")
    s.add_argument("text")
    v = sub.add_parser("serve")
    v.add_argument("--port", type=int, default=8096)
    v.add_argument("--log", default=None)
    args = parser.parse_args()
    if args.mode == "send":
        sys.exit(send(args))
    Handler.log_file = args.log
    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()
