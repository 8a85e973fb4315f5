#!/usr/bin/env python3
"""Stand-in for the servers the app calls, which cannot be had here: its own web servers
(player.example, player-service.example, media-service.example, content-host.example,
ghostlist.example, stream-parser.example:5080, resources.example:5080, vendor.example, band.example)
and Naver's profile API (openapi.naver.com/v1/nid/me). Python 3 standard library only.

It keeps real state (accounts, each account's cash, spent purchase tokens, device records,
uploaded ghosts) in memory and in STATE_DIR/state.json, and serves the files in files/ beside it.
It grants no feature by itself: every feature_info date stays empty, as a licence server's
stand-in always refuses, so the app's own expiry checks decide.

The `authinfo` field the app posts is base64url (no padding) of UTF-8 JSON; every reply the app
passes through BKTools.makeAuthResult is base64url of the JSON text. HTML pages and the Naver
reply are plain.

Usage: server.py [--state-dir DIR] [--cert cert.pem --key key.pem]
                 [--http-ports 80,5080] [--https-ports 443] [--bind 127.0.0.1]
"""
import argparse
import base64
import hashlib
import html
import json
import os
import re
import ssl
import sys
import tempfile
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

import media

HERE = os.path.dirname(os.path.abspath(__file__))
FILES = os.path.join(HERE, 'files')
HOSTS = ['player.example', 'player-service.example', 'media-service.example', 'content-host.example',
         'ghostlist.example', 'stream-parser.example', 'resources.example', 'vendor.example',
         'band.example', 'openapi.naver.com']
FILE_BASE = 'https://content-host.example/player/files/'
UPLOAD_BASE = 'https://content-host.example/player/uploads/'
BRIDGE = 'BKJavaInterface'
REREGISTER_DAYS = 30        # a quit account may not register again before this (login answers -28)

# Cash credited per point SKU (the app shows these as BKProductInfo.cashproduct).
CASH_PRODUCTS = {'buypoint1': 10, 'buypoint2': 30, 'buypoint3': 55, 'buypoint4': 120}
REWARD_CASH = 1             # one watched reward ad (product "viewreward")
# Ghost making prices: uploadprice2 (product2) and uploadtprice (sproduct, the head tracer).
GHOST_PRICES = [
    {'thumb_url': '', 'cash': 10, 'req_quality': 0, 'req_format': 0, 'req_type': 0, 'couponcount': 0, 'available': 1},
    {'thumb_url': '', 'cash': 20, 'req_quality': 0, 'req_format': 0, 'req_type': 1, 'couponcount': 0, 'available': 1},
    {'thumb_url': '', 'cash': 30, 'req_quality': 0, 'req_format': 0, 'req_type': 2, 'couponcount': 0, 'available': 1},
    {'thumb_url': '', 'cash': 50, 'req_quality': 1, 'req_format': 1, 'req_type': 10, 'couponcount': 0, 'available': 1},
]
TRACER_PRICES = [
    {'thumb_url': 'http://resources.example:5080/resource/tracer.gif', 'cash': 30, 'req_quality': 1,
     'req_format': 1, 'req_type': 13, 'couponcount': 0, 'available': 1},
]
FEATURES = ['no_banner_ad', 'text_effect', 'no_watermark', 'unlimited_rectime', 'fhd_record', 'no_fileinfo_ad',
            'no_reward_ad', 'download', 'ghost_download', 'swing_trace', 'protractor']
# get_device_info3.php answers these (the state file's "config" may override any of them).
DEVICE_CONFIG = {
    'uses_errorlogurl': 'https://media-service.example/player/users/error_log.php',
    'extend_menu': [{'menu_title': 'Guide', 'menu_url': 'https://player-service.example/player/menu/guide.html'}],
    'uses_eventitem': 0, 'eventitem_thumb': '', 'eventitem_main_title': '', 'eventitem_sub_title': '',
    'eventitem_url': '',
    'uses_video_banner': 1,
    'uses_eventlink': 0, 'eventlink_id': '', 'eventlink_url': '', 'eventlink_link': '',
    'uses_stream_reward': 0, 'streamreward_freetime': 0,
    'uses_streamparse_url': 0, 'streamparse_url': '', 'streamparse_url_new': '',
    'uses_download': 1, 'download_url': 'https://content-host.example/player/download.php', 'download_waittime': 1,
    'community_url': 'http://player.example/player/community', 'uses_community': 1,
    'customads_url': '', 'uses_customads': 0,
    'uses_ghost_download': 1, 'ghost_download_url': 'https://content-host.example/player/ghost_download.php',
    'ghost_download_waittime': 1,
    'uses_ghost_upload': 1, 'ghost_upload_url': 'https://content-host.example/player/users/ghost_upload.php',
    'mypage_url': '',
}
# Content prices by extension (the state file's "prices" may set one per file name).
DEFAULT_PRICES = {'.mp4': 0, '.big': 10, '.png': 0}


class State:
    def __init__(self, folder):
        self.folder = folder
        self.path = os.path.join(folder, 'state.json')
        self.lock = threading.RLock()
        self.data = {'accounts': {}, 'quits': {}, 'tokens': {}, 'devices': {}, 'ghosts': [], 'next_ghost': 1,
                     'naver_tokens': {}, 'own_ids': {}, 'config': {}, 'prices': {}, 'error_logs': 0}
        if os.path.exists(self.path):
            with open(self.path) as f:
                self.data.update(json.load(f))

    def save(self):
        tmp = self.path + '.tmp'
        with open(tmp, 'w') as f:
            json.dump(self.data, f, indent=1, ensure_ascii=False)
        os.replace(tmp, self.path)


STATE = None


def encode(obj):
    return base64.urlsafe_b64encode(json.dumps(obj, ensure_ascii=False).encode()).decode().rstrip('=')


def decode_authinfo(text):
    """The app's authinfo: base64url (padding optional) of UTF-8 JSON; duplicate keys keep the last."""
    if not text:
        return None
    try:
        raw = base64.urlsafe_b64decode(text + '=' * (-len(text) % 4))
        obj = json.loads(raw.decode('utf-8'))
        return obj if isinstance(obj, dict) else None
    except ValueError:
        return None


def account_key(info):
    if not info or not info.get('user_id') or str(info.get('login_type', '')) in ('', '-1'):
        return None
    return '%s:%s' % (info['login_type'], info['user_id'])


def catalogue():
    """The downloadable files in files/ with their prices (tracer.gif is a resource, not content)."""
    items = []
    for name in sorted(os.listdir(FILES)) if os.path.isdir(FILES) else []:
        ext = os.path.splitext(name)[1].lower()
        if ext in DEFAULT_PRICES and os.path.isfile(os.path.join(FILES, name)):
            price = STATE.data['prices'].get(name, DEFAULT_PRICES[ext])
            items.append({'name': name, 'ext': ext, 'price': price, 'url': FILE_BASE + urllib.parse.quote(name)})
    return items


def own_file(url):
    """The local path of a URL naming one of this server's files (or an uploaded one), else None."""
    try:
        parts = urllib.parse.urlsplit(url)
    except ValueError:
        return None
    if (parts.hostname or '').lower() not in HOSTS:
        return None
    path = urllib.parse.unquote(parts.path)
    for prefix, folder in (('/player/files/', FILES), ('/player/uploads/', os.path.join(STATE.folder, 'uploads'))):
        if path.startswith(prefix):
            rel = path[len(prefix):]
            local = os.path.normpath(os.path.join(folder, rel))
            if local.startswith(folder + os.sep) and os.path.isfile(local):
                return local
    return None


def page(title, body):
    return ('<!DOCTYPE html><html><head><meta charset="utf-8">'
            '<meta name="viewport" content="width=device-width, initial-scale=1">'
            '<title>%s</title></head><body><h3>%s</h3>%s</body></html>' % (html.escape(title), html.escape(title), body))


def js_call(method, *args):
    """A call of the app's JS bridge (escape it with html.escape inside an attribute)."""
    return 'window.%s.%s(%s)' % (BRIDGE, method, ', '.join(json.dumps(a) for a in args))


def download_rows(items):
    rows = ''
    for it in items:
        rows += ('<li>%s (%s) <button onclick="%s">Download</button></li>'
                 % (html.escape(it['name']), 'free' if it['price'] == 0 else '%d cash' % it['price'],
                    html.escape(js_call('onclickDownload', it['url'], it['name'], str(it['price'])))))
    return '<ul>%s</ul>' % rows if rows else '<p>No files.</p>'


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    server_version = 'StandIn/1.0'

    timeout = 30

    def setup(self):
        super().setup()
        if isinstance(self.connection, ssl.SSLSocket):
            self.connection.do_handshake()

    def log_message(self, fmt, *args):
        sys.stderr.write('%s %s\n' % (self.headers.get('Host', '-') if self.headers else '-', fmt % args))

    # ---- plumbing ----
    def read_fields(self):
        parts = urllib.parse.urlsplit(self.path)
        fields = {k: v[-1] for k, v in urllib.parse.parse_qs(parts.query, keep_blank_values=True).items()}
        files = {}
        if 'chunked' in self.headers.get('Transfer-Encoding', '').lower():
            body = b''
            while True:
                size = int(self.rfile.readline().split(b';')[0].strip() or b'0', 16)
                body += self.rfile.read(size)
                self.rfile.readline()
                if size == 0:
                    break
        else:
            length = int(self.headers.get('Content-Length') or 0)
            body = self.rfile.read(length) if length else b''
        ctype = self.headers.get('Content-Type', '')
        if ctype.startswith('multipart/form-data'):
            boundary = re.search(r'boundary="?([^";]+)"?', ctype)
            for part in body.split(b'--' + boundary.group(1).encode())[1:] if boundary else []:
                if part.startswith(b'--'):
                    break
                head, _, data = part[2:].partition(b'\r\n\r\n')
                data = data[:-2] if data.endswith(b'\r\n') else data
                disp = re.search(rb'(?i)content-disposition:[^\r\n]*', head)
                name = re.search(rb'\bname="([^"]*)"', disp.group(0)) if disp else None
                fname = re.search(rb'\bfilename="([^"]*)"', disp.group(0)) if disp else None
                if name is None:
                    continue
                if fname is not None:
                    files[name.group(1).decode()] = (fname.group(1).decode('utf-8', 'replace'), data)
                else:
                    fields[name.group(1).decode()] = data.decode('utf-8', 'replace')
        elif body:
            fields.update({k: v[-1] for k, v in urllib.parse.parse_qs(body.decode('utf-8', 'replace'),
                                                                         keep_blank_values=True).items()})
        return parts.path, fields, files

    def send(self, code, body, ctype='text/plain; charset=utf-8', headers=None):
        data = body.encode() if isinstance(body, str) else body
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(data)

    def reply(self, obj):
        self.send(200, encode(obj))

    def send_page(self, title, body):
        self.send(200, page(title, body), 'text/html; charset=utf-8')

    def do_GET(self):
        self.route()

    def do_POST(self):
        self.route()

    def do_HEAD(self):
        self.route()

    def route(self):
        path, fields, files = self.read_fields()
        self.fields, self.files = fields, files
        self.info = decode_authinfo(fields.get('authinfo'))
        for pattern, name in ROUTES:
            m = re.fullmatch(pattern, path)
            if m:
                with STATE.lock:
                    getattr(self, name)(*m.groups())
                return
        self.send(404, 'not found\n')

    def authed(self):
        """The authinfo JSON of an app-server call, or None after answering its error."""
        if self.info is None:
            self.reply({'return': -1, 'retDesc': 'bad authinfo', 'retDescKor': ''})
        return self.info

    def account(self):
        key = account_key(self.info)
        return key, STATE.data['accounts'].get(key) if key else None

    def touch_device(self, **values):
        if not self.info or not self.info.get('uuid'):
            return
        dev = STATE.data['devices'].setdefault(self.info['uuid'], {'first_seen': int(time.time())})
        for k in ('package', 'version', 'lang'):
            if k in self.info:
                dev[k] = self.info[k]
        dev.update(values)
        dev['last_seen'] = int(time.time())

    # ---- app server: account, cash, device ----
    def login(self):
        """login.php: 0 with the account's data, -20 unknown (the app shows registration), -28 a
        quit account inside the re-registration period; a registration (agreeterm present) creates it."""
        info = self.authed()
        if info is None:
            return
        key, acc = self.account()
        if key is None:
            return self.reply({'return': -1, 'retDesc': 'no user_id', 'retDescKor': ''})
        quit_at = STATE.data['quits'].get(key)
        if acc is None and quit_at and time.time() - quit_at < REREGISTER_DAYS * 86400:
            return self.reply({'return': -28, 'retDesc': 'registration period error', 'retDescKor': ''})
        if acc is None and 'agreeterm' not in info:
            return self.reply({'return': -20, 'retDesc': 'new member', 'retDescKor': ''})
        if acc is None:
            if not info.get('name') or not info.get('wheretouse') or info.get('agreeterm') != '1' \
                    or info.get('agreeprivate') != '1':
                return self.reply({'return': -22, 'retDesc': 'required items missing', 'retDescKor': ''})
            acc = {'login_type': str(info['login_type']), 'user_id': info['user_id'], 'cash': 0,
                   'created': int(time.time())}
            for k in ('name', 'wheretouse', 'phone', 'email', 'knownfrom', 'recommender', 'agreeterm',
                      'agreeprivate', 'agreemarketing', 'proplayer'):
                if k in info:
                    acc[k] = info[k]
            STATE.data['accounts'][key] = acc
            STATE.data['quits'].pop(key, None)
        if info.get('push_token'):
            acc['push_token'] = info['push_token']
        acc['last_login'] = int(time.time())
        acc['uuid'] = info.get('uuid', '')
        self.touch_device(user=key)
        STATE.save()
        self.reply({'return': 0, 'retDesc': 'ok', 'retDescKor': '', 'cash': acc['cash'], 'msg': acc.get('name', '')})

    def device_info(self):
        """get_device_info3.php: records the device, answers the app's settings (no feature granted)."""
        info = self.authed()
        if info is None:
            return
        key, acc = self.account()
        self.touch_device(push_token=info.get('push_token', ''), purchase=info.get('purchase', ''),
                          user=key if acc else '')
        STATE.save()
        reply = {'return': 0, 'retDesc': 'ok', 'retDescKor': ''}
        reply.update(DEVICE_CONFIG)
        reply.update(STATE.data['config'])
        reply['feature_info'] = {k: '' for k in FEATURES}
        self.reply(reply)

    def cash_info(self):
        """user_cash_info.php: the account's cash, the point products and the ghost prices."""
        info = self.authed()
        if info is None:
            return
        key, acc = self.account()
        if acc is not None:
            acc['subscribe'] = info.get('subscribe', '')
        self.touch_device(purchase=info.get('purchase', ''))
        STATE.save()
        self.reply({'return': 0 if acc else -20, 'retDesc': 'ok' if acc else 'not logged in', 'retDescKor': '',
                    'msg': '', 'cash': acc['cash'] if acc else 0, 'uses_chargecash_url': '',
                    'cashproduct': [{'name': k, 'cash': v} for k, v in CASH_PRODUCTS.items()],
                    'uploadprice': GHOST_PRICES, 'uploadprice2': GHOST_PRICES, 'uploadtprice': TRACER_PRICES})

    def cash_update(self):
        """user_cash_update.php: a store purchase (its token counts once; point SKUs add their cash),
        a watched reward ("viewreward" adds), or a content purchase ("buycontent" spends its price)."""
        info = self.authed()
        if info is None:
            return
        key, acc = self.account()
        if acc is None:
            return self.reply({'return': -20, 'retDesc': 'not logged in', 'retDescKor': ''})
        product = info.get('product', '')
        if product == 'buycontent':
            item = next((it for it in catalogue() if it['url'] == info.get('product_url')), None)
            if item is None:
                return self.reply({'return': -31, 'retDesc': 'unknown content', 'retDescKor': '', 'cash': acc['cash']})
            if item['price'] > acc['cash']:
                return self.reply({'return': -30, 'retDesc': 'not enough cash', 'retDescKor': '', 'cash': acc['cash']})
            acc['cash'] -= item['price']
            acc.setdefault('bought', []).append({'url': item['url'], 'price': item['price'], 'at': int(time.time())})
        elif product == 'viewreward':
            acc['cash'] += REWARD_CASH
        else:
            token = info.get('product_token', '')
            if not token:
                return self.reply({'return': -1, 'retDesc': 'no purchase token', 'retDescKor': '', 'cash': acc['cash']})
            if token not in STATE.data['tokens']:
                STATE.data['tokens'][token] = {'account': key, 'product': product, 'order': info.get('product_id', ''),
                                               'cash': CASH_PRODUCTS.get(product, 0), 'at': int(time.time())}
                acc['cash'] += CASH_PRODUCTS.get(product, 0)
        STATE.save()
        self.reply({'return': 0, 'retDesc': 'ok', 'retDescKor': '', 'cash': acc['cash']})

    def notice(self):
        """main_ad_m2.html: the daily ping (GET, plain query); the app ignores the page."""
        f = self.fields
        if f.get('uid'):
            dev = STATE.data['devices'].setdefault(f['uid'], {'first_seen': int(time.time())})
            dev.update({'package': f.get('pkg', ''), 'version': f.get('version', ''), 'last_notice': int(time.time()),
                        'notice_method': f.get('method', '')})
            if f.get('firstrun') == '1':
                dev['firstrun'] = int(time.time())
            STATE.save()
        self.send_page('Notice', '<p>No notice today.</p>')

    def my_page(self):
        """my_page.php (WebView POST): the account page; its quit form asks confirm() first."""
        key, acc = self.account()
        if acc is not None and self.fields.get('action') == 'quit':
            del STATE.data['accounts'][key]
            STATE.data['quits'][key] = int(time.time())
            STATE.save()
            return self.send_page('My page', '<p>Your account was closed.</p><script>%s;</script>' % js_call('forceLogout'))
        if acc is None:
            return self.send_page('My page', '<p>Not logged in.</p><script>%s;</script>' % js_call('forceLogout'))
        auth = html.escape(self.fields.get('authinfo', ''))
        body = ('<p>%s</p><p>Cash: <b id="cash">%d</b></p>'
                '<p><button onclick="%s">Charge cash</button> <button onclick="%s">Watch an ad for cash</button></p>'
                '<p><button onclick="%s">Log out</button></p>'
                '<form method="post" action="my_page.php" onsubmit="return confirm(\'quit\')">'
                '<input type="hidden" name="authinfo" value="%s"><input type="hidden" name="action" value="quit">'
                '<button type="submit">Close my account</button></form>'
                % (html.escape(acc.get('name', '')), acc['cash'], html.escape(js_call('onclickChargeCash')),
                   html.escape(js_call('onclickViewReward')), html.escape(js_call('onclickLogout')), auth))
        self.send_page('My page', body)

    def own_login(self):
        """The own-account sign-in page (login type 4) that BKWebViewPopup shows: an id's first
        sign-in sets its password; on success the page hands id and email to the app through
        the bridge's loginResult(userId, email, ret). The app then calls login.php as for any type."""
        uid, pw, mail = self.fields.get('id', ''), self.fields.get('password', ''), self.fields.get('email', '')
        note = ''
        if self.command == 'POST' and uid and pw:
            known = STATE.data['own_ids'].get(uid)
            digest = hashlib.sha256((uid + ':' + pw).encode()).hexdigest()
            if known is None:
                known = STATE.data['own_ids'][uid] = {'password': digest, 'email': mail}
                STATE.save()
            if known['password'] == digest:
                return self.send_page('Sign in', '<p>Signed in.</p><script>%s;</script>'
                                      % js_call('loginResult', uid, known['email'], 0).replace('</', '<\\/'))
            note = '<p>Wrong id or password.</p>'
        self.send_page('Sign in', note + '<form method="post" action="account_login.php">'
                       '<p>ID <input name="id"></p><p>Password <input name="password" type="password"></p>'
                       '<p>E-mail <input name="email"></p><button type="submit">Sign in</button></form>')

    def error_log(self):
        """uses_errorlogurl: stores an uploaded error log (any form or multipart fields and files)."""
        n = STATE.data['error_logs'] = STATE.data['error_logs'] + 1
        folder = os.path.join(STATE.folder, 'error_logs', str(n))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, 'fields.json'), 'w') as f:
            json.dump({k: v for k, v in self.fields.items() if k != 'authinfo'} | {'authinfo': self.info}, f)
        for name, (fname, data) in self.files.items():
            with open(os.path.join(folder, os.path.basename(fname) or name), 'wb') as f:
                f.write(data)
        STATE.save()
        self.reply({'return': 0, 'retDesc': 'ok', 'retDescKor': ''})

    # ---- ghosts ----
    def ghost_upload(self):
        """ghost_upload_url (multipart: authinfo with req_format/req_type/req_quality/filename, files
        "image" and "video"): charges the product's price and keeps the upload."""
        info = self.authed()
        if info is None:
            return
        key, acc = self.account()
        if acc is None:
            return self.reply({'return': -20, 'retDesc': 'not logged in', 'retDescKor': ''})
        try:
            want = (int(info.get('req_type')), int(info.get('req_format')), int(info.get('req_quality')))
        except (TypeError, ValueError):
            return self.reply({'return': -1, 'retDesc': 'bad request', 'retDescKor': ''})
        product = next((p for p in GHOST_PRICES + TRACER_PRICES
                        if (p['req_type'], p['req_format'], p['req_quality']) == want), None)
        if product is None or product['available'] < 1:
            return self.reply({'return': -32, 'retDesc': 'service not available', 'retDescKor': ''})
        if 'image' not in self.files and 'video' not in self.files:
            return self.reply({'return': -33, 'retDesc': 'no file', 'retDescKor': ''})
        if product['cash'] > acc['cash']:
            return self.reply({'return': -30, 'retDesc': 'not enough cash', 'retDescKor': ''})
        gid = STATE.data['next_ghost']
        STATE.data['next_ghost'] = gid + 1
        folder = os.path.join(STATE.folder, 'uploads', str(gid))
        os.makedirs(folder, exist_ok=True)
        ghost = {'id': gid, 'account': key, 'title': urllib.parse.unquote_plus(info.get('filename', '')) or 'ghost%d' % gid,
                 'req_type': want[0], 'req_format': want[1], 'req_quality': want[2], 'price': product['cash'],
                 'at': int(time.time())}
        for part in ('image', 'video'):
            if part in self.files:
                fname = re.sub(r'[^A-Za-z0-9._-]', '_', os.path.basename(self.files[part][0])) or part
                with open(os.path.join(folder, fname), 'wb') as f:
                    f.write(self.files[part][1])
                ghost[part] = '%d/%s' % (gid, fname)
        acc['cash'] -= product['cash']
        STATE.data['ghosts'].append(ghost)
        STATE.save()
        self.reply({'return': 0, 'retDesc': 'ok', 'retDescKor': '', 'cash': acc['cash']})

    def user_ghosts(self, key):
        items = []
        for g in STATE.data['ghosts']:
            if g['account'] != key:
                continue
            main = g.get('video') or g.get('image')
            items.append({'id': str(g['id']), 'title': g['title'], 'subtitle': 'req_type %d' % g['req_type'],
                          'price': 0, 'thumbnail': UPLOAD_BASE + g['image'] if g.get('image') else '',
                          'file_url': UPLOAD_BASE + main, 'type': os.path.splitext(main)[1].lstrip('.')})
        return items

    def ghost_list(self):
        """ghost_download_list.php (reqBKURLQuery): req_type 0 = the ghost files (.big/.png) offered
        for download, 1 = the caller's uploaded ghosts."""
        info = self.authed()
        if info is None:
            return
        req = str(info.get('req_type', ''))
        key, acc = self.account()
        ret, items = 0, []
        if req == '0':
            for it in catalogue():
                if it['ext'] in ('.big', '.png'):
                    items.append({'id': it['name'], 'title': it['name'], 'subtitle': '', 'price': it['price'],
                                  'thumbnail': it['url'] if it['ext'] == '.png' else '', 'file_url': it['url'],
                                  'type': it['ext'].lstrip('.')})
        elif req == '1':
            ret = 0 if acc else -20
            items = self.user_ghosts(key) if acc else []
        else:
            ret = -1
        self.reply({'req_type': req, 'return': ret, 'retDesc': 'ok' if ret == 0 else 'error', 'retDescKor': '',
                    'list': items})

    def user_ghost_page(self):
        """user_ghost_list.php (WebView): the caller's uploaded ghosts."""
        key, acc = self.account()
        if acc is None:
            return self.send_page('My ghosts', '<p>Not logged in.</p>')
        rows = ''
        for it in self.user_ghosts(key):
            img = '<img src="%s" width="64"> ' % html.escape(it['thumbnail']) if it['thumbnail'] else ''
            name = it['title'] + '.' + it['type']
            button = ('<button onclick="%s">Download</button>' % html.escape(js_call('onclickDownload', it['file_url'], name, '0'))
                      if it['type'] in ('mp4', 'big', 'png') else '(received)')
            rows += '<li>%s%s %s</li>' % (img, html.escape(it['title']), button)
        self.send_page('My ghosts', '<ul>%s</ul>' % rows if rows else '<p>No ghosts yet.</p>')

    # ---- web pages ----
    def download_page(self):
        """download_url (WebView POST): the videos offered for download."""
        self.send_page('Download', download_rows([it for it in catalogue() if it['ext'] == '.mp4']))

    def ghost_download_page(self):
        """ghost_download_url (WebView): the ghost files (.big, .png) offered for download."""
        self.send_page('Ghost download', download_rows([it for it in catalogue() if it['ext'] in ('.big', '.png')]))

    def community(self, lang):
        key, acc = self.account()
        self.send_page('Community (%s)' % lang, '<p>%s</p>' % html.escape(acc.get('name', '') if acc else 'Guest'))

    def policy(self, name):
        self.send_page(name.replace('_', ' ').title(), '<p>Stand-in text of the %s page.</p>' % html.escape(name))

    def guide(self):
        self.send_page('Guide', '<p>Open a clip, then use the player tools.</p>')

    def band(self, bid):
        self.send_page('Band %s' % bid, '<p>No posts.</p>')

    # ---- stream links ----
    def parse_full(self):
        """parse_full.php: a link to one of this server's videos becomes its stream data; any other
        link gets the app's content error form (-999 with retDesc)."""
        info = self.authed()
        if info is None:
            return
        url = info.get('url', '')
        local = own_file(url)
        if local is None or not local.lower().endswith('.mp4'):
            return self.reply({'return': -999, 'retDesc': 'This link cannot be played: %s' % url, 'retDescKor': ''})
        name = os.path.basename(local)
        stream = (FILE_BASE + urllib.parse.quote(name)) if os.path.dirname(local) == FILES \
            else UPLOAD_BASE + os.path.relpath(local, os.path.join(STATE.folder, 'uploads'))
        thumb = next((it['url'] for it in catalogue() if it['ext'] == '.png'), '')
        self.reply({'return': 0, 'retDesc': '', 'retDescKor': '', 'id': name, 'title': os.path.splitext(name)[0],
                    'url': stream, 'thumbnail': thumb})

    # ---- Naver ----
    def naver_me(self):
        """openapi.naver.com/v1/nid/me: the profile of a token this stand-in issued (state
        "naver_tokens": {token: {"id": ..., ...}}); otherwise Naver's 401 error form."""
        auth = self.headers.get('Authorization', '')
        token = auth[7:] if auth.startswith('Bearer ') else ''
        profile = STATE.data['naver_tokens'].get(token) if token else None
        if profile is None:
            return self.send(401, json.dumps({'resultcode': '024', 'message': 'Authentication failed'}),
                             'application/json; charset=utf-8')
        self.send(200, json.dumps({'resultcode': '00', 'message': 'success', 'response': profile}),
                  'application/json; charset=utf-8')

    # ---- files ----
    def serve(self, folder, rel):
        rel = urllib.parse.unquote(rel)
        local = os.path.normpath(os.path.join(folder, rel))
        if not local.startswith(folder + os.sep) or not os.path.isfile(local):
            return self.send(404, 'not found\n')
        types = {'.mp4': 'video/mp4', '.png': 'image/png', '.gif': 'image/gif', '.jpg': 'image/jpeg'}
        with open(local, 'rb') as f:
            self.send(200, f.read(), types.get(os.path.splitext(local)[1].lower(), 'application/octet-stream'))

    def serve_files(self, rel):
        self.serve(FILES, rel)

    def serve_uploads(self, rel):
        self.serve(os.path.join(STATE.folder, 'uploads'), rel)

    def serve_resource(self, rel):
        self.serve(FILES, rel)


class TLSServer(ThreadingHTTPServer):
    """HTTPS: the TLS handshake runs in the request's thread (Handler.setup), not in accept()."""
    ctx = None

    def handle_error(self, request, client_address):
        if not isinstance(sys.exc_info()[1], (ssl.SSLError, ConnectionError)):    # e.g. a port probe
            super().handle_error(request, client_address)

    def get_request(self):
        sock, addr = self.socket.accept()
        return self.ctx.wrap_socket(sock, server_side=True, do_handshake_on_connect=False), addr


ROUTES = [
    (r'/player/users/login\.php', 'login'),
    (r'/player/get_device_info3\.php', 'device_info'),
    (r'/player/users/user_cash_info\.php', 'cash_info'),
    (r'/player/users/user_cash_update\.php', 'cash_update'),
    (r'/player/main_ad_m2\.html', 'notice'),
    (r'/player/users/my_page\.php', 'my_page'),
    (r'/player/users/error_log\.php', 'error_log'),
    (r'/player/users/account_login\.php', 'own_login'),
    (r'/player/users/ghost_upload\.php', 'ghost_upload'),
    (r'/player/users/ghost_download_list\.php', 'ghost_list'),
    (r'/player/users/user_ghost_list\.php', 'user_ghost_page'),
    (r'/player/download\.php', 'download_page'),
    (r'/player/ghost_download\.php', 'ghost_download_page'),
    (r'/player/community/golf/(\w+)', 'community'),
    (r'/player/policy/(\w+)\.html', 'policy'),
    (r'/player/menu/guide\.html', 'guide'),
    (r'/band/(\w+)', 'band'),
    (r'/parse_full\.php', 'parse_full'),
    (r'/v1/nid/me', 'naver_me'),
    (r'/player/files/(.+)', 'serve_files'),
    (r'/player/uploads/(.+)', 'serve_uploads'),
    (r'/resource/(.+)', 'serve_resource'),
]


def main():
    global STATE
    ap = argparse.ArgumentParser(description=__doc__.split('\n')[0])
    ap.add_argument('--state-dir', default=None)
    ap.add_argument('--cert', default=os.path.join(HERE, 'tls', 'cert.pem'))
    ap.add_argument('--key', default=os.path.join(HERE, 'tls', 'key.pem'))
    ap.add_argument('--http-ports', default='80,5080')
    ap.add_argument('--https-ports', default='443')
    ap.add_argument('--bind', default='127.0.0.1')
    args = ap.parse_args()
    folder = args.state_dir or tempfile.mkdtemp(prefix='standin-state-')
    os.makedirs(folder, exist_ok=True)
    STATE = State(os.path.abspath(folder))
    media.ensure(FILES)
    servers = [ThreadingHTTPServer((args.bind, int(p)), Handler) for p in filter(None, args.http_ports.split(','))]
    https = [p for p in args.https_ports.split(',') if p]
    if https:
        TLSServer.ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        TLSServer.ctx.load_cert_chain(args.cert, args.key)
        servers += [TLSServer((args.bind, int(p)), Handler) for p in https]
    for srv in servers[1:]:
        threading.Thread(target=srv.serve_forever, daemon=True).start()
    print('stand-in server: state %s, ports %s' % (STATE.folder, ', '.join(str(s.server_address[1]) for s in servers)),
          flush=True)
    servers[0].serve_forever()


if __name__ == '__main__':
    main()
