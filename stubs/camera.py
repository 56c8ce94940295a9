#!/usr/bin/env python3
"""Stand-in for IP cameras (Axis, Hikvision, Mobotix), written from the agent's callers:
AxisCameraService and HikvisionCameraService (details, firmware upload) and MobotixService
(the /control/camerainfo page). Each camera listens on port 80 of its own 127.0.0.x address.

    python3 stubs/camera.py MAKER@ADDRESS[:USER:PASSWORD] ...
    e.g. python3 stubs/camera.py axis@127.0.0.21 hikvision@127.0.0.22 mobotix@127.0.0.30:admin:meinsm

A camera given USER:PASSWORD checks the login (Digest for Axis and Hikvision, Basic for Mobotix);
one without accepts any login, as a camera with no password set. A firmware image is a file whose
first line is the version it installs: Axis runs it on upload, Hikvision after the reboot that its
upload reply asks for. The camera reports its current version until the next upgrade.
"""
import hashlib, os, re, secrets, sys, threading, time
from base64 import b64decode
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

START_VERSION = {'axis': '5.51.1', 'hikvision': 'V5.4.5', 'mobotix': 'MX-V4.4.2.34'}
MODEL = {'axis': 'P1346', 'hikvision': 'DS-2CD2042WD-I', 'mobotix': 'M16B'}
OUI = {'axis': '00:40:8C', 'hikvision': '44:19:B6', 'mobotix': '00:03:C5'}


class Camera:
    def __init__(self, spec):
        maker, _, rest = spec.partition('@')
        address, _, login = rest.partition(':')
        if maker not in START_VERSION or not address:
            sys.exit('bad camera: %s (MAKER@ADDRESS[:USER:PASSWORD], MAKER axis, hikvision or mobotix)' % spec)
        self.maker, self.address = maker, address
        self.user, _, self.password = login.partition(':')
        self.locked = bool(login)
        self.version = START_VERSION[maker]
        self.pending = None  # Hikvision: uploaded version waiting for the reboot
        self.nonces = set()
        self.started = time.time()
        octets = [int(x) for x in address.split('.')]
        self.mac = OUI[maker] + ''.join(':%02X' % o for o in octets[1:])
        self.serial = self.mac.replace(':', '')
        self.realm = maker.upper() + '_' + self.serial
        self.lock = threading.Lock()


def md5(text):
    return hashlib.md5(text.encode()).hexdigest()


class Handler(BaseHTTPRequestHandler):
    camera = None

    def do_GET(self):
        self.route()

    def do_POST(self):
        self.route()

    def do_PUT(self):
        self.route()

    def route(self):
        cam, url = self.camera, urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        if cam.maker == 'mobotix':
            if url.path != '/control/camerainfo' or self.command != 'GET':
                return self.reply(404, 'text/plain', 'not found\n')
            if not self.basic_ok():
                return self.reply(401, 'text/html', '<html><body>401 Unauthorized</body></html>',
                                  {'WWW-Authenticate': 'Basic realm="MOBOTIX Camera User"'})
            return self.reply(200, 'text/html', camerainfo(cam))
        if not self.digest_ok():
            nonce = secrets.token_hex(16)
            with cam.lock:
                cam.nonces.add(nonce)
            return self.reply(401, 'text/html', '<html><body>401 Unauthorized</body></html>',
                              {'WWW-Authenticate': 'Digest realm="%s", nonce="%s", qop="auth"' % (cam.realm, nonce)})
        if cam.maker == 'axis':
            return self.axis(url, body)
        return self.hikvision(url, body)

    def axis(self, url, body):
        cam = self.camera
        if url.path == '/axis-cgi/view/param.cgi' and self.command == 'GET':
            group = parse_qs(url.query).get('group', [''])[0]
            lines = {
                'Properties.Firmware': ['Properties.Firmware.BuildDate=Mar 02 2021 10:12',
                                        'Properties.Firmware.Version=' + cam.version],
                'Network.eth0': ['Network.eth0.MACAddress=' + cam.mac],
                'Properties.System': ['Properties.System.SerialNumber=' + cam.serial],
                'Brand': ['Brand.ProdFullName=AXIS %s Network Camera' % MODEL['axis'],
                          'Brand.ProdShortName=AXIS ' + MODEL['axis']],
            }.get(group)
            if lines is None:
                return self.reply(200, 'text/plain', '# Error: Error -1 getting param in group \'%s\'\n' % group)
            return self.reply(200, 'text/plain', ''.join('root.%s\n' % l for l in lines))
        if url.path == '/axis-cgi/firmwareupgrade.cgi' and self.command == 'POST':
            image = multipart_file(self.headers.get('Content-Type', ''), body, 'file')
            version = image_version(image)
            if not version:
                return self.reply(200, 'text/plain', 'Error: no firmware file in part "file"\n')
            with cam.lock:
                cam.version = version
            self.log_message('upgraded to %s', version)
            return self.reply(200, 'text/plain', 'OK\n')
        return self.reply(404, 'text/plain', 'not found\n')

    def hikvision(self, url, body):
        cam = self.camera
        if url.path == '/ISAPI/System/deviceInfo' and self.command == 'GET':
            return self.reply(200, 'application/xml', (
                '<?xml version="1.0" encoding="UTF-8"?>\n'
                '<DeviceInfo version="2.0" xmlns="http://www.hikvision.com/ver20/XMLSchema">'
                '<deviceName>IP CAMERA</deviceName><deviceID>%s</deviceID><model>%s</model>'
                '<serialNumber>%s%s</serialNumber><macAddress>%s</macAddress>'
                '<firmwareVersion>%s</firmwareVersion><firmwareReleasedDate>build 170518</firmwareReleasedDate>'
                '<deviceType>IPCamera</deviceType></DeviceInfo>\n')
                % (cam.serial, MODEL['hikvision'], MODEL['hikvision'], cam.serial, cam.mac.lower(), cam.version))
        if url.path == '/ISAPI/System/updateFirmware' and self.command == 'PUT':
            version = image_version(body)
            if not version:
                return self.status(400, 6, 'Invalid Content', 'badFirmwareFile')
            with cam.lock:
                cam.pending = version
            self.log_message('firmware %s stored, reboot required', version)
            return self.status(200, 7, 'Reboot Required', 'rebootRequired')
        if url.path == '/ISAPI/System/reboot' and self.command == 'PUT':
            with cam.lock:
                if cam.pending:
                    cam.version, cam.pending = cam.pending, None
                cam.started = time.time()
            self.log_message('rebooted, version %s', cam.version)
            return self.status(200, 1, 'OK', 'ok')
        return self.reply(404, 'text/plain', 'not found\n')

    def status(self, http, code, text, sub):
        return self.reply(http, 'application/xml', (
            '<?xml version="1.0" encoding="UTF-8"?>\n<ResponseStatus version="2.0">'
            '<requestURL>%s</requestURL><statusCode>%d</statusCode><statusString>%s</statusString>'
            '<subStatusCode>%s</subStatusCode></ResponseStatus>\n') % (urlsplit(self.path).path, code, text, sub))

    def digest_ok(self):
        cam, auth = self.camera, self.headers.get('Authorization', '')
        if not auth.startswith('Digest '):
            return False
        p = dict((k, v1 or v2) for k, v1, v2 in re.findall(r'(\w+)=(?:"([^"]*)"|([^\s,]*))', auth[7:]))
        if p.get('nonce') not in cam.nonces:
            return False
        if not cam.locked:
            return True
        ha1 = md5('%s:%s:%s' % (cam.user, cam.realm, cam.password))
        ha2 = md5('%s:%s' % (self.command, p.get('uri', '')))
        if p.get('qop'):
            expected = md5(':'.join([ha1, p['nonce'], p.get('nc', ''), p.get('cnonce', ''), p['qop'], ha2]))
        else:
            expected = md5('%s:%s:%s' % (ha1, p['nonce'], ha2))
        return p.get('username') == cam.user and p.get('response') == expected

    def basic_ok(self):
        cam, auth = self.camera, self.headers.get('Authorization', '')
        if not auth.startswith('Basic '):
            return False
        if not cam.locked:
            return True
        try:
            return b64decode(auth[6:]).decode() == cam.user + ':' + cam.password
        except ValueError:
            return False

    def reply(self, code, ctype, text, headers=None):
        data = text.encode()
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        sys.stderr.write('%s %s %s\n' % (self.camera.maker, self.camera.address, fmt % args))


def multipart_file(ctype, body, name):
    """The content of the part called name of a multipart/form-data body, or None."""
    m = re.search(r'boundary="?([^";]+)"?', ctype)
    if not m:
        return None
    for part in body.split(b'--' + m.group(1).encode()):
        head, sep, content = part.partition(b'\r\n\r\n')
        if sep and re.search(rb'[;\s]name="%s"' % name.encode(), head):
            return content[:-2] if content.endswith(b'\r\n') else content
    return None


def image_version(image):
    """The version a firmware image installs: its first line."""
    if not image:
        return None
    return image.split(b'\n', 1)[0].strip().decode('utf-8', 'replace') or None


def camerainfo(cam):
    """The camera info page of a Mobotix camera: tables of label and value cells."""
    now = datetime.now()
    up = int(time.time() - cam.started)
    rows = [
        ('Camera Name', 'mx' + cam.serial[-6:]), ('Model', MODEL['mobotix']), ('Software', cam.version),
        ('IP Address', cam.address), ('Date and Time', now.strftime('%Y-%m-%d %H:%M:%S') + ' CET'),
        ('Current Uptime', '%d days, %02d:%02d:%02d' % (up // 86400, up % 86400 // 3600, up % 3600 // 60, up % 60)),
        ('Statistics', 'Dropped: 0.2%', 'Collisions: 0.0%'),
        ('Temporary Buffer Usage', '12% now, 10% average, 37% max'), ('Lost Event Images', '0'),
        ('Camera Temperature', '38.5'), ('Illumination', '212.0 lux'), ('Current Frame Rate', '12.5 fps'),
        ('Video Codec', 'MxPEG'), ('Image Properties', '1280x960 (MEGA)'), ('Active Clients', '1 and 0'),
        ('Arm Recording', 'enabled'), ('Path', 'smb://127.0.0.1/mobotix'), ('Status', 'ok'),
        ('Sequences', '4711'), ('Current Usage', '42%'),
        ('Oldest Sequence', (now - timedelta(days=6)).strftime('%Y-%m-%d %H:%M:%S')),
        ('Newest Sequence', (now - timedelta(seconds=30)).strftime('%Y-%m-%d %H:%M:%S')),
    ]
    html = ''.join('<tr><td>%s</td><td>%s</td></tr>' % (r[0], r[1])
                   + ''.join('<tr><td></td><td>%s</td></tr>' % v for v in r[2:]) for r in rows)
    return '<html><head><title>Camera Info</title></head><body><table>%s</table></body></html>\n' % html


def main(specs):
    if not specs:
        sys.exit(__doc__)
    servers = []
    for spec in specs:
        cam = Camera(spec)
        server = ThreadingHTTPServer((cam.address, 80), type('H', (Handler,), {'camera': cam}))
        servers.append(server)
        print('%s camera on http://%s/ version %s' % (cam.maker, cam.address, cam.version), flush=True)
    for server in servers[1:]:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    servers[0].serve_forever()


if __name__ == '__main__':
    main(sys.argv[1:])
