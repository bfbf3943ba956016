#!/usr/bin/env python3
"""Stand-in for the live stream server's SHOUTCAST v1 status page (the server itself can't be
had here): serves /7.html, "<html><body>current,status,peak,max,unique,bitrate,song title
</body></html>", from the values given on the command line. It serves no audio.

Usage: python3 stubs/shoutcast_status.py PORT CURRENT STATUS PEAK MAX UNIQUE BITRATE SONG_TITLE
"""
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

if len(sys.argv) != 9:
    sys.exit(__doc__)
PAGE = ("<html><body>%s</body></html>" % ",".join(sys.argv[2:])).encode("utf-8")


class StatusPage(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path.split("?")[0] != "/7.html":
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Type", "text/html; charset=utf-8")
        self.send_header("Content-Length", str(len(PAGE)))
        self.end_headers()
        self.wfile.write(PAGE)


HTTPServer(("localhost", int(sys.argv[1])), StatusPage).serve_forever()
