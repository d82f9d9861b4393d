#!/usr/bin/env python3
"""Stand-in for the IP lookup server: GET /json answers {"countryCode": ...} for the caller's address
from ip_table.txt, or 404 {"status": "fail"}. Usage: python3 stubs/ip_lookup_server.py [port=8089]"""
import json, os, sys
from http.server import BaseHTTPRequestHandler, HTTPServer

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'ip_table.txt')) as f:
    TABLE = dict(line.split() for line in f if line.strip())


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        country = TABLE.get(self.client_address[0]) if self.path.split('?')[0] == '/json' else None
        body = json.dumps({'status': 'success', 'countryCode': country} if country else {'status': 'fail'}).encode()
        self.send_response(200 if country else 404)
        self.send_header('Content-Type', 'application/json')
        self.end_headers()
        self.wfile.write(body)


HTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 8089), Handler).serve_forever()
