#!/usr/bin/env python3
"""Stand-in for the Google Docs document service (the GData "Documents List" feeds) that the app's
docs/DocsClient calls, written from those calls. It keeps the files it is sent for real: each folder
is a directory under ROOT and each file a file in it, named by its title.

It answers only what DocsClient asks: the folder lookup by title, folder creation, the folder's
contents feed, resumable create and edit (a session POST/PUT answered with a Location, then a PUT
of the bytes), content downloads, batch deletes and zip archives. Every request must carry
"Authorization: OAuth <token>" with one of the tokens given on the command line, else 401.

    python3 docs_server.py --root DIR [--port 8080] [--bind 127.0.0.1] --token TOKEN [--token ...]

--port 0 takes a free port. The first line written to stdout is "listening on http://HOST:PORT".
"""

import argparse
import io
import os
import re
import sys
import threading
import xml.etree.ElementTree as ET
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import escape, quoteattr

ATOM = "http://www.w3.org/2005/Atom"
GD = "http://schemas.google.com/g/2005"
DOCS = "http://schemas.google.com/docs/2007"
BATCH = "http://schemas.google.com/gdata/batch"
FOLDER_KIND = "http://schemas.google.com/docs/2007#folder"
NAMESPACES = ('xmlns="%s" xmlns:gd="%s" xmlns:docs="%s" xmlns:batch="%s"'
              % (ATOM, GD, DOCS, BATCH))
TYPES = {".csv": "text/csv", ".jpg": "image/jpeg", ".jpeg": "image/jpeg", ".png": "image/png",
         ".zip": "application/zip"}


class Store:
    """The files under the root. Resource ids carry the path: "folder:" or "file:" and hex."""

    def __init__(self, root):
        self.root = os.path.abspath(root)
        os.makedirs(self.root, exist_ok=True)
        self.lock = threading.Lock()
        self.archives = {}

    @staticmethod
    def valid_title(title):
        return bool(title) and "/" not in title and "\\" not in title and "\0" not in title \
            and not title.startswith(".")

    @staticmethod
    def folder_id(folder):
        return "folder:" + folder.encode("utf-8").hex()

    @staticmethod
    def file_id(folder, title):
        return "file:" + (folder + "/" + title).encode("utf-8").hex()

    def resolve(self, rid):
        """The (folder, title or None) a resource id names, or None if it names nothing valid."""
        kind, _, code = rid.partition(":")
        try:
            parts = bytes.fromhex(code).decode("utf-8").split("/")
        except ValueError:
            return None
        if kind == "folder" and len(parts) == 1 and self.valid_title(parts[0]):
            return parts[0], None
        if kind == "file" and len(parts) == 2 and all(self.valid_title(p) for p in parts):
            return parts[0], parts[1]
        return None

    def path(self, folder, title=None):
        return os.path.join(self.root, folder) if title is None \
            else os.path.join(self.root, folder, title)

    def folders(self):
        return sorted(n for n in os.listdir(self.root)
                      if self.valid_title(n) and os.path.isdir(self.path(n)))

    def files(self, folder):
        d = self.path(folder)
        return sorted(n for n in os.listdir(d)
                      if self.valid_title(n) and os.path.isfile(os.path.join(d, n)))

    def write(self, folder, title, data):
        """Replaces the file whole; readers never see half of it."""
        tmp = self.path(folder, ".upload-%d-%s" % (threading.get_ident(), title))
        with open(tmp, "wb") as f:
            f.write(data)
        os.replace(tmp, self.path(folder, title))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    store = None
    tokens = frozenset()

    # ------------------------------------------------------------ plumbing

    def base(self):
        host = self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]
        return "http://" + host

    def body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline().strip():
                        pass
                    return data
                data += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def send(self, status, data=b"", ctype="application/atom+xml; charset=UTF-8", headers=()):
        if isinstance(data, str):
            data = data.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def fail(self, status, message):
        self.send(status, message + "\n", "text/plain; charset=UTF-8")

    def authorized(self):
        auth = self.headers.get("Authorization", "")
        return auth.startswith("OAuth ") and auth[len("OAuth "):].strip() in self.tokens

    def handle_any(self):
        data = self.body() if self.command in ("POST", "PUT") else b""
        if not self.authorized():
            self.send(401, "Token invalid\n", "text/plain; charset=UTF-8",
                      [("WWW-Authenticate", 'GoogleLogin realm="stand-in"')])
            return
        url = urlsplit(self.path)
        query = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        for method, pattern, action in ROUTES:
            m = re.fullmatch(pattern, url.path)
            if method == self.command and m:
                try:
                    with self.store.lock:
                        action(self, data, query, *m.groups())
                except ET.ParseError as e:
                    self.fail(400, "not XML: %s" % e)
                return
        self.fail(404, "no such resource: %s %s" % (self.command, url.path))

    do_GET = do_POST = do_PUT = do_DELETE = handle_any

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))

    # ------------------------------------------------------------ entries

    def file_entry(self, folder, title):
        base, rid = self.base(), Store.file_id(folder, title)
        ctype = TYPES.get(os.path.splitext(title)[1].lower(), "application/octet-stream")
        return ("<entry><id>%s/feeds/id/%s</id><title>%s</title><gd:resourceId>%s</gd:resourceId>"
                '<category scheme="%s#kind" term="%s#file"/>'
                '<content type=%s src=%s/>'
                '<link rel="%s#resumable-edit-media" href=%s/></entry>'
                % (base, rid, escape(title), rid, GD, DOCS, quoteattr(ctype),
                   quoteattr("%s/feeds/download/%s" % (base, rid)), GD,
                   quoteattr("%s/feeds/upload/create-session/default/private/full/%s?v=3"
                             % (base, rid))))

    def folder_entry(self, folder):
        base, rid = self.base(), Store.folder_id(folder)
        return ("<entry><id>%s/feeds/id/%s</id><title>%s</title><gd:resourceId>%s</gd:resourceId>"
                '<category scheme="%s#kind" term="%s"/>'
                '<content type="application/atom+xml;type=feed" src=%s/></entry>'
                % (base, rid, escape(folder), rid, GD, FOLDER_KIND,
                   quoteattr("%s/feeds/default/private/full/%s/contents?v=3" % (base, rid))))

    def feed(self, title, entries, links=""):
        return ('<?xml version="1.0" encoding="UTF-8"?><feed %s><title>%s</title>%s%s</feed>'
                % (NAMESPACES, escape(title), links, "".join(entries)))

    def entry_document(self, entry):
        return '<?xml version="1.0" encoding="UTF-8"?>' + entry.replace("<entry>",
                                                                       "<entry %s>" % NAMESPACES, 1)

    # ------------------------------------------------------------ requests

    def find_folders(self, data, query):
        """GET .../-/folder?title=T[&title-exact=true]: the folders whose title matches."""
        title = query.get("title", "")
        exact = query.get("title-exact", "false").lower() == "true"
        names = [n for n in self.store.folders()
                 if (n == title if exact else title.lower() in n.lower())]
        self.send(200, self.feed("Folders", [self.folder_entry(n) for n in names]))

    def create_folder(self, data, query):
        """POST .../private/full: an Atom entry of kind folder makes the folder."""
        entry = ET.fromstring(data)
        kinds = [c.get("term") for c in entry.findall("{%s}category" % ATOM)]
        title = (entry.findtext("{%s}title" % ATOM) or "").strip()
        if FOLDER_KIND not in kinds:
            return self.fail(400, "only folders are created here; files go through "
                                  "the resumable-create-media link")
        if not Store.valid_title(title):
            return self.fail(400, "bad folder title")
        os.makedirs(self.store.path(title), exist_ok=True)
        self.send(201, self.entry_document(self.folder_entry(title)))

    def contents(self, data, query, rid):
        """GET .../private/full/<folderId>/contents: the folder's files and its create link."""
        named = self.store.resolve(rid)
        if named is None or named[1] is not None or not os.path.isdir(self.store.path(named[0])):
            return self.fail(404, "no such folder")
        folder = named[0]
        link = ('<link rel="%s#resumable-create-media" href=%s/>'
                % (GD, quoteattr("%s/feeds/upload/create-session/default/private/full/%s/contents?v=3"
                                 % (self.base(), rid))))
        self.send(200, self.feed(folder, [self.file_entry(folder, t)
                                          for t in self.store.files(folder)], link))

    def start_create(self, data, query, rid):
        """POST <resumable-create-media>: names the new file; the bytes go to the Location."""
        named = self.store.resolve(rid)
        if named is None or named[1] is not None or not os.path.isdir(self.store.path(named[0])):
            return self.fail(404, "no such folder")
        title = (ET.fromstring(data).findtext("{%s}title" % ATOM) or "").strip()
        if not Store.valid_title(title):
            return self.fail(400, "bad file title")
        self.send_session(Store.file_id(named[0], title))

    def start_edit(self, data, query, rid):
        """PUT <resumable-edit-media>: the file must exist; the new bytes go to the Location."""
        named = self.store.resolve(rid)
        if named is None or named[1] is None or not os.path.isfile(self.store.path(*named)):
            return self.fail(404, "no such file")
        self.send_session(rid)

    def send_session(self, rid):
        self.send(200, headers=[("Location", "%s/feeds/upload/session/%s?v=3" % (self.base(), rid))])

    def put_content(self, data, query, rid):
        """PUT <Location>: stores the bytes as the file, 201 when new and 200 when replaced."""
        named = self.store.resolve(rid)
        if named is None or named[1] is None or not os.path.isdir(self.store.path(named[0])):
            return self.fail(404, "no such upload session")
        existed = os.path.isfile(self.store.path(*named))
        self.store.write(named[0], named[1], data)
        self.send(200 if existed else 201, self.entry_document(self.file_entry(*named)))

    def download(self, data, query, rid):
        """GET <content src>: the stored bytes, or an archive's zip."""
        if rid in self.store.archives:
            return self.send(200, self.store.archives[rid], "application/zip")
        named = self.store.resolve(rid)
        if named is None or named[1] is None or not os.path.isfile(self.store.path(*named)):
            return self.fail(404, "no such file")
        with open(self.store.path(*named), "rb") as f:
            content = f.read()
        self.send(200, content, TYPES.get(os.path.splitext(named[1])[1].lower(),
                                          "application/octet-stream"))

    def batch(self, data, query):
        """POST .../private/full/batch: runs each entry's delete, reporting each one's status."""
        results = []
        for entry in ET.fromstring(data).findall("{%s}entry" % ATOM):
            op = entry.find("{%s}operation" % BATCH)
            ident = (entry.findtext("{%s}id" % ATOM) or "").strip()
            rid = ident.rsplit("/feeds/id/", 1)[-1]
            named = self.store.resolve(rid)
            if op is None or op.get("type") != "delete":
                code, reason = 400, "only delete is supported"
            elif named is None or named[1] is None or not os.path.isfile(self.store.path(*named)):
                code, reason = 404, "Not Found"
            else:
                os.remove(self.store.path(*named))
                code, reason = 200, "Success"
            results.append('<entry><id>%s</id><batch:operation type=%s/>'
                           '<batch:status code="%d" reason="%s"/></entry>'
                           % (escape(ident), quoteattr(op.get("type") if op is not None else ""),
                              code, reason))
        self.send(200, self.feed("Batch results", results))

    def archive(self, data, query):
        """POST .../private/archive: zips the named files flat, by title; finished at once."""
        ids = [e.text.strip() for e in ET.fromstring(data).findall("{%s}archiveResourceId" % DOCS)
               if e.text]
        buffer = io.BytesIO()
        with zipfile.ZipFile(buffer, "w", zipfile.ZIP_DEFLATED) as z:
            for rid in ids:
                named = self.store.resolve(rid)
                if named and named[1] and os.path.isfile(self.store.path(*named)):
                    z.write(self.store.path(*named), named[1])
        aid = "archive:%d" % (len(self.store.archives) + 1)
        self.store.archives[aid] = buffer.getvalue()
        self.send(201, self.entry_document(self.archive_entry(aid, len(ids))))

    def archive_status(self, data, query, aid):
        """GET <archive edit link>: the archive's entry again."""
        if aid not in self.store.archives:
            return self.fail(404, "no such archive")
        self.send(200, self.entry_document(self.archive_entry(aid, None)))

    def archive_entry(self, aid, count):
        base = self.base()
        return ("<entry><id>%s/feeds/id/%s</id><title>Archive %s</title>"
                "<gd:resourceId>%s</gd:resourceId><docs:archiveStatus>finished</docs:archiveStatus>"
                "%s"
                '<content type="application/zip" src="%s/feeds/download/%s"/>'
                '<link rel="edit" href="%s/feeds/default/private/archive/%s?v=3"/></entry>'
                % (base, aid, aid, aid,
                   "" if count is None else "<docs:archiveResourceCount>%d</docs:archiveResourceCount>" % count,
                   base, aid, base, aid))


ROUTES = [
    ("GET", r"/feeds/default/private/full/-/folder", Handler.find_folders),
    ("POST", r"/feeds/default/private/full", Handler.create_folder),
    ("POST", r"/feeds/default/private/full/batch", Handler.batch),
    ("GET", r"/feeds/default/private/full/([^/]+)/contents", Handler.contents),
    ("POST", r"/feeds/upload/create-session/default/private/full/([^/]+)/contents", Handler.start_create),
    ("PUT", r"/feeds/upload/create-session/default/private/full/([^/]+)", Handler.start_edit),
    ("PUT", r"/feeds/upload/session/([^/]+)", Handler.put_content),
    ("GET", r"/feeds/download/([^/]+)", Handler.download),
    ("POST", r"/feeds/default/private/archive", Handler.archive),
    ("GET", r"/feeds/default/private/archive/([^/]+)", Handler.archive_status),
]


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n\n")[0])
    parser.add_argument("--root", required=True, help="folder that holds the stored files")
    parser.add_argument("--port", type=int, default=8080, help="port to listen on; 0 takes a free one")
    parser.add_argument("--bind", default="127.0.0.1", help="address to listen on")
    parser.add_argument("--token", action="append", required=True,
                        help="an OAuth token the server accepts (repeatable)")
    args = parser.parse_args()
    Handler.store = Store(args.root)
    Handler.tokens = frozenset(args.token)
    server = ThreadingHTTPServer((args.bind, args.port), Handler)
    server.daemon_threads = True
    print("listening on http://%s:%d" % server.server_address[:2], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
