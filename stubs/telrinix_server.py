#!/usr/bin/env python3
"""Stand-in for the TelriNix server, serving just the endpoints the app calls.

The real TelriNix server can't be had here. This one reads its family from family.json (beside
it, or --data) and computes every answer from that data and today's date:

  GET  /api/app/ping                 server version and members
  GET  /api/app/widget?member_id=ID  daily focus, routines, open tasks and this week's leaderboard
                                     for one member, or for the whole family with "all"
  POST /api/fcm/register             keeps a device's push token (one per token) and prints it
  GET  /api/app/update               the latest app version (--app-version) and its download path
  GET  /                             a plain page naming the family and the section asked for

With --key, every /api request whose X-TelriNix-Token header differs answers 401. It listens on
127.0.0.1 only:  python3 stubs/telrinix_server.py --port 9006 --key cq_demo
"""
import argparse
import datetime
import html
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

SERVER_VERSION = "2.4.0"


def parse_day(text):
    return datetime.date.fromisoformat(text)


def widget_data(family, member_id, today):
    """The widget's snapshot for one member id, or for everyone with "all"."""
    ids = {m["id"] for m in family["members"]}
    known = member_id == "all" or member_id in ids
    mine = lambda owner: known and (member_id == "all" or owner in (None, member_id))

    rotation = family["focus_rotation"]
    focus = dict(rotation[today.toordinal() % len(rotation)])
    done_today = {d["member_id"] for d in family["focus_done"] if parse_day(d["date"]) == today}
    focus["member_completed"] = known and (done_today >= ids if member_id == "all" else member_id in done_today)

    overdue, due_today = [], []
    for r in family["routines"]:
        if not mine(r["member_id"]):
            continue
        next_due = parse_day(r["last_done"]) + datetime.timedelta(days=r["every_days"])
        if next_due < today:
            overdue.append({"name": r["name"], "overdue_days": (today - next_due).days})
        elif next_due == today:
            due_today.append({"name": r["name"]})
    overdue.sort(key=lambda r: -r["overdue_days"])

    tasks = []
    for t in family["tasks"]:
        if t["done"] or not mine(t["member_id"]):
            continue
        days_until = 0 if t["persistent"] else (parse_day(t["due"]) - today).days
        tasks.append({"title": t["title"], "is_persistent": t["persistent"],
                      "is_future": days_until > 0, "days_until": days_until})

    # The week starts on Monday; the leaderboard is the family's, highest first.
    monday = today - datetime.timedelta(days=today.weekday())
    points = {}
    for p in family["points_log"]:
        if known and monday <= parse_day(p["date"]) <= today:
            points[p["member_id"]] = points.get(p["member_id"], 0) + p["points"]
    names = {m["id"]: m["name"] for m in family["members"]}
    leaderboard = [{"name": names.get(mid, mid), "weekly_points": pts}
                   for mid, pts in sorted(points.items(), key=lambda kv: -kv[1])]

    return {"updated_at": datetime.datetime.now().strftime("%H:%M"), "daily_focus": focus,
            "overdue_routines": overdue, "today_routines": due_today,
            "pending_tasks": tasks, "leaderboard": leaderboard}


def make_handler(family, key, app_version):
    registrations = {}

    class Handler(BaseHTTPRequestHandler):
        def send(self, code, body, content_type="application/json; charset=utf-8"):
            data = (body if isinstance(body, str) else json.dumps(body, ensure_ascii=False)).encode("utf-8")
            self.send_response(code)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def allowed(self, path):
            if path.startswith("/api/") and key and self.headers.get("X-TelriNix-Token") != key:
                self.send(401, {"error": "chiave famiglia mancante o errata"})
                return False
            return True

        def do_GET(self):
            url = urlparse(self.path)
            query = {k: v[0] for k, v in parse_qs(url.query).items()}
            if not self.allowed(url.path):
                return
            if url.path == "/api/app/ping":
                self.send(200, {"version": SERVER_VERSION, "members": family["members"]})
            elif url.path == "/api/app/widget":
                self.send(200, widget_data(family, query.get("member_id", "all"), datetime.date.today()))
            elif url.path == "/api/app/update":
                self.send(200, {"version": app_version, "url": "/download/telrinix.apk"})
            elif url.path == "/":
                section = html.escape(query.get("cq_dl", "home"))
                member = html.escape(query.get("cq_member", "tutta la famiglia"))
                self.send(200, f"<html><body><h1>{html.escape(family['family'])}</h1>"
                               f"<p>Sezione: {section} — membro: {member}</p></body></html>",
                          "text/html; charset=utf-8")
            else:
                self.send(404, {"error": "non trovato"})

        def do_POST(self):
            url = urlparse(self.path)
            if not self.allowed(url.path):
                return
            if url.path != "/api/fcm/register":
                self.send(404, {"error": "non trovato"})
                return
            try:
                body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            except ValueError:
                body = {}
            if not isinstance(body, dict) or not body.get("token"):
                self.send(400, {"error": "token mancante"})
                return
            registrations[body["token"]] = {"member_id": body.get("member_id", "all"),
                                            "device_name": body.get("device_name", "")}
            print(f"FCM registrato: {body['token']} -> {registrations[body['token']]}", flush=True)
            self.send(200, {"ok": True, "devices": len(registrations)})

    return Handler


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the TelriNix server")
    parser.add_argument("--port", type=int, default=9006)
    parser.add_argument("--key", default="", help="family key; without it the family is open")
    parser.add_argument("--app-version", default="1.0", help="latest app version offered for update")
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "family.json"))
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        family = json.load(f)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(family, args.key, args.app_version))
    print(f"TelriNix stand-in on http://127.0.0.1:{args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
