# Stand-in for the account service (Supabase-style auth/REST) and the store API, for local runs and tests.
# Usage: python3 backend.py [PORT]  (default 54321, binds 127.0.0.1; state is in memory only)
import base64, hashlib, hmac, json, os, re, secrets, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))


def load(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return json.load(f)


CONF = load("users.json")
CATALOG = load("catalog.json")
USERS = {u["id"]: dict(u) for u in CONF["users"]}
REFRESH = {}  # refresh token -> (user id, time it was rotated or None)
REUSE_SECONDS = 10  # as on the real service, a just-rotated refresh token still works briefly
LOCK = threading.Lock()
VIN_RE = re.compile(r"^[A-HJ-NPR-Z0-9]{17}$")


def b64(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def unb64(text):
    return base64.urlsafe_b64decode(text + "=" * (-len(text) % 4))


def sign(msg):
    return hmac.new(CONF["jwt_secret"].encode(), msg.encode(), hashlib.sha256).digest()


def make_jwt(user):
    head = b64(json.dumps({"alg": "HS256", "typ": "JWT"}, separators=(",", ":")).encode())
    body = {"sub": user["id"], "email": user["email"], "role": "authenticated", "exp": int(time.time()) + 3600}
    msg = head + "." + b64(json.dumps(body, separators=(",", ":")).encode())
    return msg + "." + b64(sign(msg))


def check_jwt(token):
    try:
        head, body, sig = token.split(".")
        if not hmac.compare_digest(unb64(sig), sign(head + "." + body)):
            return None
        claims = json.loads(unb64(body))
        if claims.get("exp", 0) <= time.time():
            return None
        return USERS.get(claims.get("sub"))
    except (ValueError, TypeError, AttributeError):
        return None


def session(user):
    token = secrets.token_hex(24)
    REFRESH[token] = (user["id"], None)
    return {"access_token": make_jwt(user), "token_type": "bearer", "expires_in": 3600, "refresh_token": token,
            "user": {"id": user["id"], "email": user["email"], "user_metadata": {}}}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def send(self, code, body, ctype="application/json", headers=None):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def read_body(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            data = json.loads(raw or b"{}")
            return data if isinstance(data, dict) else {}
        except ValueError:
            return {}

    def caller(self):
        auth = self.headers.get("Authorization") or ""
        user = check_jwt(auth[7:].strip()) if auth[:7].lower() == "bearer " else None
        if user is None:
            self.send(401, {"message": "Invalid or expired JWT"})
        return user

    def send_file(self, folder, name, ctype, headers=None):
        path = os.path.join(HERE, folder, name)
        if not name or "/" in name or "\\" in name or ".." in name or not os.path.isfile(path):
            return self.send(404, {"error": "not found"})
        with open(path, "rb") as f:
            self.send(200, f.read(), ctype, headers)

    def route(self):
        url = urlsplit(self.path)
        path, query = url.path, {k: v[-1] for k, v in parse_qs(url.query).items()}
        body = self.read_body()
        if path.startswith(("/auth/", "/rest/")) and self.headers.get("apikey") != CONF["anon_key"]:
            return self.send(401, {"message": "Invalid API key"})
        method = self.command
        if method == "POST" and path == "/auth/v1/token":
            return self.token(query.get("grant_type"), body)
        if method == "GET" and path == "/rest/v1/profiles":
            return self.profiles(query)
        if method == "POST" and path == "/rest/v1/rpc/bind_vin":
            return self.bind_vin(body)
        if method in ("GET", "HEAD") and path == "/v1/phoneapps/catalog":
            if self.caller():
                self.send(200, {k: CATALOG[k] for k in ("version", "updated_at", "apps")})
            return
        for prefix, folder, ctype in (("/v1/phoneapps/icons/", "phoneapps/icons", "image/png"),
                                      ("/v1/phoneapps/apks/", "phoneapps/apks", "application/vnd.android.package-archive")):
            if method in ("GET", "HEAD") and path.startswith(prefix):
                if self.caller():
                    self.send_file(folder, unquote(path[len(prefix):]), ctype)
                return
        if method in ("GET", "HEAD") and path == "/v1/store/apk":
            if self.caller():
                store = CATALOG["store"]
                self.send_file("store", store["apk_file"], "application/vnd.android.package-archive",
                               {"X-Store-Version": store["version"]})
            return
        self.send(404, {"error": "not found"})

    def token(self, grant, body):
        with LOCK:
            if grant == "password":
                email, pw = str(body.get("email") or "").lower(), body.get("password")
                user = next((u for u in USERS.values() if u["email"].lower() == email and u["password"] == pw), None)
                if user:
                    return self.send(200, session(user))
                return self.send(400, {"error": "invalid_grant", "error_description": "Invalid login credentials"})
            if grant == "refresh_token":
                old = str(body.get("refresh_token"))
                uid, rotated = REFRESH.get(old, (None, None))
                if uid in USERS and (rotated is None or time.time() - rotated < REUSE_SECONDS):
                    REFRESH[old] = (uid, rotated or time.time())
                    return self.send(200, session(USERS[uid]))
                return self.send(401, {"error": "invalid_grant",
                                       "error_description": "Invalid Refresh Token: Refresh Token Not Found"})
        self.send(400, {"error": "unsupported_grant_type", "error_description": "Unsupported grant type"})

    def profiles(self, query):
        user = self.caller()
        if not user:
            return
        if query.get("id", "eq." + user["id"]) != "eq." + user["id"]:
            return self.send(200, [])
        cols = [c.strip() for c in query.get("select", "*").split(",") if c.strip()]
        if not cols or "*" in cols:
            cols = ["id", "first_name", "vin"]
        self.send(200, [{c: user.get(c) for c in cols if c in ("id", "first_name", "vin")}])

    def bind_vin(self, body):
        user = self.caller()
        if not user:
            return
        vin = body.get("p_vin")
        with LOCK:
            if not isinstance(vin, str) or not VIN_RE.match(vin):
                msg = "Invalid VIN format"
            elif any(u["vin"] == vin and u["id"] != user["id"] for u in USERS.values()):
                msg = "VIN is already registered to another account"
            elif user["vin"] is not None and user["vin"] != vin:
                msg = "Account VIN is already bound to a different value"
            else:
                user["vin"] = vin
                return self.send(200, True)
        self.send(400, {"code": "P0001", "message": msg})

    do_GET = do_POST = do_HEAD = do_PUT = do_PATCH = do_DELETE = route


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 54321
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"backend ready on 127.0.0.1:{port}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
