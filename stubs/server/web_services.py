# Stand-in for Google Drive v3 and the app's web services (news, purchase verification, on-hold check), serving on this machine.
import datetime, gzip, json, os, sys, uuid
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

NEWS_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "news.json")
files = {}  # id -> metadata dict plus "content" (bytes)
news = {}


def load_news():
    with open(NEWS_FILE, "rb") as f:
        news["doc"] = f.read()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                chunk = self.rfile.read(size + 2)[:size]
                if size == 0:
                    break
                data += chunk
        else:
            data = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        return gzip.decompress(data) if self.headers.get("Content-Encoding") == "gzip" else data

    def answer(self, code, data=b"", ctype="application/json; charset=UTF-8"):
        if isinstance(data, (dict, list)):
            data = json.dumps(data).encode()
        self.send_response(code)
        if code != 204:
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if code != 204:
            self.wfile.write(data)

    def not_found(self):
        self.answer(404, {"error": {"code": 404, "message": "File not found: " + self.path}})

    def route(self):
        url = urlsplit(self.path)
        return url.path.rstrip("/"), dict(p.split("=", 1) if "=" in p else (p, "") for p in url.query.split("&") if p)

    def do_GET(self):
        path, query = self.route()
        if path == "/news":
            return self.answer(200, news["doc"])
        if path == "/drive/v3/files":
            return self.answer(200, {"kind": "drive#fileList", "files": [meta(f) for f in files.values()]})
        if path.startswith(("/drive/v3/files/", "/download/drive/v3/files/")):  # the client reads media from /download/...
            f = files.get(path.rsplit("/", 1)[1])
            if f is None:
                return self.not_found()
            if query.get("alt") == "media":
                return self.answer(200, f["content"], f["mimeType"])
            return self.answer(200, meta(f))
        self.not_found()

    def do_POST(self):
        path, query = self.route()
        data = self.body()
        if path == "/upload/drive/v3/files" and query.get("uploadType") == "multipart":
            msg = BytesParser(policy=HTTP).parsebytes(
                b"Content-Type: " + self.headers["Content-Type"].encode() + b"\r\n\r\n" + data)
            parts = list(msg.iter_parts())
            info = json.loads(parts[0].get_content())
            now = datetime.datetime.now(datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%f")[:-3] + "Z"
            f = {"id": uuid.uuid4().hex, "name": info.get("name", "Untitled"),
                 "mimeType": info.get("mimeType") or parts[1].get_content_type(), "modifiedTime": now,
                 "content": parts[1].get_payload(decode=True)}
            files[f["id"]] = f
            return self.answer(200, meta(f))
        if path == "/verify":
            return self.answer(200, {"isValid": False})
        if path == "/onhold":
            return self.answer(200, {"OnHold": False})
        if path == "/news":  # tests replace the news document; /reset restores the file's
            json.loads(data)
            news["doc"] = data
            return self.answer(200, {})
        if path == "/reset":
            files.clear()
            load_news()
            return self.answer(200, {})
        self.not_found()

    def do_DELETE(self):
        path, _ = self.route()
        if path.startswith("/drive/v3/files/") and files.pop(path.rsplit("/", 1)[1], None) is not None:
            return self.answer(204)
        self.not_found()


def meta(f):
    return {"kind": "drive#file", "id": f["id"], "name": f["name"], "mimeType": f["mimeType"], "modifiedTime": f["modifiedTime"]}


if __name__ == "__main__":
    load_news()
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 18080), Handler).serve_forever()
