#!/usr/bin/env python3
"""Stand-in for the shop backend that the monitor downloads its banners and ads from, on a loopback port.
GET shop/banners/{id} and shop/reclama/{id} answer the names of the files in DATA/{id}/banners and
DATA/{id}/reclama as a JSON array, read from the folder each time; GET media/{name} answers that file.
Usage: python3 stubs/shop_backend.py [PORT] [DATA]   (defaults: 8080, stubs/shop)"""
import glob, json, mimetypes, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote

port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
data = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "shop")


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        parts = [unquote(p) for p in self.path.split("?")[0].strip("/").split("/")]
        if len(parts) == 3 and parts[0] == "shop" and parts[1] in ("banners", "reclama"):
            folder = os.path.join(data, parts[2], parts[1])
            body = json.dumps(sorted(os.listdir(folder)) if os.path.isdir(folder) else []).encode()
            kind = "application/json"
        elif len(parts) == 2 and parts[0] == "media":
            found = glob.glob(os.path.join(glob.escape(data), "*", "*", glob.escape(parts[1])))
            if not found:
                return self.send_error(404)
            body = open(found[0], "rb").read()
            kind = mimetypes.guess_type(found[0])[0] or "application/octet-stream"
        else:
            return self.send_error(404)
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


print(f"shop backend stand-in on http://127.0.0.1:{port}, data in {data}", flush=True)
ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
