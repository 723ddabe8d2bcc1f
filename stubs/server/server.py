#!/usr/bin/env python3
"""Stand-in for the sign-in server (OpenID Connect) and the video-management server.

Not the real servers: one small HTTPS program on localhost that lets the app's own code run end to
end. It keeps its state in memory, seeded from data.json beside it, and answers:
  - OpenID Connect: auth (approves at once), token (authorization code with PKCE, refresh token),
    logout;
  - the REST API under /vms-portal/vms-api/v1 and /vms-portal/vms-api/app/v1;
  - placeholder images (one solid colour per camera) and the people-counter page.
Stream URLs point at the stand-in camera (stubs/camera) on --camera-host.

It makes a self-signed certificate for localhost in --state-dir (cert.pem), which the device that
talks to it has to trust.
"""
import argparse
import base64
import hashlib
import json
import os
import re
import secrets
import ssl
import struct
import subprocess
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlsplit

P = '/vms-portal/vms-api/v1'
A = '/vms-portal/vms-api/app/v1'
OIDC = '/auth/realms/PortalRealm/protocol/openid-connect'
TOKEN_LIFETIME = 3600


def now_ms():
    return int(time.time() * 1000)


def png(width, height, rgba):
    """A PNG image of one solid colour."""
    row = b'\x00' + bytes(rgba) * width
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    header = struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', header)
            + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))


def colour(hex_colour, alpha=255):
    return [int(hex_colour[i:i + 2], 16) for i in (1, 3, 5)] + [alpha]


class State:
    """Everything the server knows, seeded from the data file; times in it are seconds from now."""

    def __init__(self, data, camera_host, camera_http_port, chunk_seconds):
        start = now_ms()
        self.chunk_ms = chunk_seconds * 1000
        self.lock = threading.Lock()
        self.camera_host = camera_host
        self.camera_http_port = camera_http_port
        self.user = data['user']
        self.customers = data['customers']
        self.cameras = {c['cameraId']: c for c in data['cameras']}
        self.sites = data['sites']
        self.zones = {z['alarmZoneId']: z for site in self.sites for z in site['zones']}
        self.scenarios = {s['scenarioId']: s for s in data['scenarios']}
        self.heatmap_intervals = data['heatmapIntervalsInSeconds']
        self.records = []
        for r in data['records']:
            record = dict(r, beginDate=start + r.pop('begin') * 1000)
            record['endDate'] = record['beginDate'] + record.pop('duration') * 1000
            for e in record.get('events', []):
                e['eventDate'] = start + e.pop('at') * 1000
            self.records.append(record)
        self.markers = [dict(m, eventDate=start + m.pop('at') * 1000) for m in data['markers']]
        self.overlays = [dict(o, overlayDate=start + o.pop('at') * 1000) for o in data['overlays']]
        self.devices = {}
        self.next_device_id = 1
        self.codes = {}
        self.sessions = {}        # refresh token -> {client_id, access}
        self.access_tokens = set()

    # --- sign-in -------------------------------------------------------------------------------

    def issue_tokens(self, client_id, refresh=None):
        access = secrets.token_urlsafe(24)
        refresh = refresh or secrets.token_urlsafe(24)
        old = self.sessions.get(refresh)
        if old:
            self.access_tokens.discard(old['access'])
        self.sessions[refresh] = {'client_id': client_id, 'access': access}
        self.access_tokens.add(access)
        return {'access_token': access, 'token_type': 'Bearer', 'expires_in': TOKEN_LIFETIME,
                'refresh_token': refresh, 'scope': 'offline_access'}

    # --- views of the data ---------------------------------------------------------------------

    def camera_to(self, c):
        return {k: c.get(k) for k in ('cameraId', 'name', 'location', 'resolution', 'resolutionEdge',
                                      'applications', 'groupIds', 'audioEnabled', 'audioInputEnabled',
                                      'audioOutputEnabled', 'ptzCompatible', 'cameraAdvanced', 'status')}

    def record_to(self, r):
        c = self.cameras[r['cameraId']]
        return {'recordId': r['recordId'], 'recordName': r['recordName'], 'cameraId': c['cameraId'],
                'cameraName': c['name'], 'cameraLocation': c['location'], 'beginDate': r['beginDate'],
                'endDate': r['endDate'], 'resolution': c['resolution'], 'comment': r.get('comment'),
                'eventRecordIds': [e['recordEventId'] for e in r.get('events', [])]}

    def permanent_record(self, camera, begin, end):
        return {'recordId': 0, 'recordName': camera['name'], 'cameraId': camera['cameraId'],
                'cameraName': camera['name'], 'cameraLocation': camera['location'],
                'beginDate': begin, 'endDate': end, 'resolution': camera['resolution'],
                'eventRecordIds': []}

    def chunks(self, begin, end, url_types):
        url_type = (url_types or ['RTSP'])[0]
        result, t = [], begin
        while t < end:
            result.append({'beginDate': t, 'endDate': min(t + self.chunk_ms, end), 'urlType': url_type,
                           'seekable': True})
            t += self.chunk_ms
        return result

    def stream_url(self, path, com_type):
        return {'url': 'rtsp://%s%s' % (self.camera_host, path), 'offsetMs': 0,
                'lan': com_type != 'WAN', 'seekable': path.startswith('/record'),
                'streamSource': 'EDGE', 'urlType': 'RTSP'}

    def organization(self, customer):
        return {'organizationId': customer['organizationId'], 'name': customer['name']}

    def customer(self, customer_id):
        return next(c for c in self.customers if c['organizationId'] == customer_id)

    def cameras_of_groups(self, group_ids):
        return [c for c in self.cameras.values() if not group_ids or set(c['groupIds']) & group_ids]


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    state = None

    def log_message(self, fmt, *args):
        print('%s %s' % (self.address_string(), fmt % args), flush=True)

    # --- plumbing ------------------------------------------------------------------------------

    def body(self):
        length = int(self.headers.get('Content-Length') or 0)
        return self.rfile.read(length).decode() if length else ''

    def send(self, status, payload=b'', content_type='application/json', headers=()):
        if isinstance(payload, (dict, list)):
            payload = json.dumps(payload).encode()
        elif isinstance(payload, str):
            payload = payload.encode()
        self.send_response(status)
        for name, value in headers:
            self.send_header(name, value)
        if payload:
            self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def ok(self, data, success=True, message=None):
        self.send(200, {'success': success, 'message': message, 'data': data})

    def error(self, status, message):
        self.send(status, {'status': status, 'message': message, 'developerMessage': self.path})

    def authorized(self):
        header = self.headers.get('Authorization') or ''
        return header.startswith('Bearer ') and header[7:] in self.state.access_tokens

    def do_GET(self):
        self.dispatch('GET')

    def do_POST(self):
        self.dispatch('POST')

    def do_PUT(self):
        self.dispatch('PUT')

    def dispatch(self, method):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        body = self.body()
        with self.state.lock:
            if url.path.startswith(OIDC):
                return self.oidc(method, url.path[len(OIDC):], query, parse_qs(body))
            if url.path == '/vms-webview/peopleCounterApp/index.html':
                return self.send(200, PEOPLE_COUNTER_PAGE, 'text/html')
            if not self.authorized():
                return self.error(403, 'Forbidden')
            for route_method, pattern, action in ROUTES:
                match = re.fullmatch(pattern, url.path)
                if match and route_method == method:
                    try:
                        data = json.loads(body) if body else None
                        return action(self, *[int(g) if g.isdigit() else g for g in match.groups()],
                                      query=query, data=data)
                    except (KeyError, StopIteration):
                        return self.error(404, 'Not found')
            self.error(404, 'Not found')

    # --- OpenID Connect ------------------------------------------------------------------------

    def oidc(self, method, endpoint, query, form):
        s = self.state
        one = lambda d, k: (d.get(k) or [None])[0]
        if endpoint == '/auth' and method == 'GET':
            code = secrets.token_urlsafe(16)
            s.codes[code] = {k: one(query, k) for k in ('client_id', 'redirect_uri', 'code_challenge',
                                                         'code_challenge_method')}
            redirect = one(query, 'redirect_uri')
            params = {'code': code}
            if one(query, 'state'):
                params['state'] = one(query, 'state')
            return self.send(302, headers=[('Location', redirect + '?' + urlencode(params))])
        if endpoint == '/token' and method == 'POST':
            grant = one(form, 'grant_type')
            if grant == 'authorization_code':
                request = s.codes.pop(one(form, 'code'), None)
                verifier = one(form, 'code_verifier') or ''
                if request and request['code_challenge_method'] == 'S256':
                    challenge = base64.urlsafe_b64encode(hashlib.sha256(verifier.encode()).digest())
                    verified = challenge.decode().rstrip('=') == request['code_challenge']
                else:
                    verified = request is not None and request['code_challenge'] in (None, verifier)
                if verified and one(form, 'redirect_uri') == request['redirect_uri']:
                    return self.send(200, s.issue_tokens(request['client_id']))
            elif grant == 'refresh_token':
                refresh = one(form, 'refresh_token')
                if refresh in s.sessions:
                    return self.send(200, s.issue_tokens(s.sessions[refresh]['client_id'], refresh))
            return self.send(400, {'error': 'invalid_grant'})
        if endpoint == '/logout' and method == 'POST':
            session = s.sessions.get(one(form, 'refresh_token'))
            if session is None:
                return self.send(400, {'error': 'invalid_grant', 'error_description': 'Invalid refresh token'})
            if session['client_id'] != one(form, 'client_id'):
                return self.send(400, {'error': 'unauthorized_client',
                                       'error_description': 'Invalid client credentials'})
            s.access_tokens.discard(s.sessions.pop(one(form, 'refresh_token'))['access'])
            return self.send(200, {})
        self.send(404, {'error': 'not_found'})

    # --- REST API ------------------------------------------------------------------------------

    def current_user(self, **_):
        self.ok(self.state.user)

    def cameras(self, **_):
        self.ok([self.state.camera_to(c) for c in self.state.cameras.values()])

    def search_cameras(self, data, **_):
        criteria = data or {}
        found = [c for c in self.state.cameras.values()
                 if (not criteria.get('customerIds') or c['customerId'] in criteria['customerIds'])
                 and (not criteria.get('cameraIds') or c['cameraId'] in criteria['cameraIds'])
                 and (not criteria.get('groupIds') or set(c['groupIds']) & set(criteria['groupIds']))]
        self.ok([self.state.camera_to(c) for c in found])

    def camera(self, camera_id, **_):
        self.ok(self.state.camera_to(self.state.cameras[camera_id]))

    def activate_output(self, camera_id, **_):
        camera = self.state.cameras[camera_id]
        advanced = camera.get('cameraAdvanced') or {}
        if advanced.get('outputType'):
            camera['outputActivations'] = camera.get('outputActivations', 0) + 1
            return self.ok(None)
        self.ok(None, success=False, message='The camera has no output')

    def audio_output_url(self, camera_id, **_):
        if not self.state.cameras[camera_id].get('audioOutputEnabled'):
            return self.error(404, 'The camera has no audio output')
        self.ok('http://%s:%d/audio/%d' % (self.state.camera_host, self.state.camera_http_port, camera_id))

    def live_stream(self, camera_id, url_type, com_type, **_):
        c = self.state.cameras[camera_id]
        if c['status']['connectionStatus'] != 'CONNECTED':
            return self.error(409, 'The camera is not connected')
        width, height = c['resolution'].split('x')
        path = '/live/%d?fps=%d&w=%s&h=%s' % (camera_id, c['fps'], width, height)
        self.ok({'cameraId': camera_id, 'cameraName': c['name'], 'cameraLocation': c['location'],
                 'resolution': c['resolution'], 'rotation': 0, 'audioEnabled': c['audioEnabled'],
                 'outputEnabled': bool((c.get('cameraAdvanced') or {}).get('outputType')),
                 'ptzEnabled': c['ptzCompatible'], 'recordingOnLiveView': False,
                 'playBackUrl': self.state.stream_url(path, com_type)})

    def overlay(self, overlay_id, **_):
        overlay = next(o for o in self.state.overlays if o['overlayId'] == overlay_id)
        svg = base64.b64encode(overlay['svg'].encode()).decode()
        self.ok(dict(self.overlay_to(overlay), data=svg))

    @staticmethod
    def overlay_to(o):
        return {k: o[k] for k in ('overlayId', 'overlayDate', 'beforeDateMs', 'afterDateMs', 'type')}

    def timeline(self, data, **_):
        s = self.state
        result = []
        for camera_id in data['cameras']:
            camera = s.cameras[camera_id]
            start, end = data['start'], data['end']
            within = lambda t: start <= t <= end
            records = [r for r in s.records if r['cameraId'] == camera_id
                       and r['beginDate'] <= end and r['endDate'] >= start]
            hours = camera.get('permanentRecordingHours')
            timeline_records = []
            if hours:
                timeline_records.append(s.permanent_record(camera, max(start, now_ms() - hours * 3600000),
                                                           min(end, now_ms())))
            timeline_records += [s.record_to(r) for r in records]
            events = [dict(e, cameraId=camera_id, cameraName=camera['name'], recordId=r['recordId'])
                      for r in records for e in r.get('events', []) if within(e['eventDate'])]
            result.append({'cameraId': camera_id, 'records': timeline_records, 'events': events,
                           'cameraMarkers': [m for m in s.markers if m['cameraId'] == camera_id
                                             and within(m['eventDate'])],
                           'overlays': [self.overlay_to(o) for o in s.overlays if o['cameraId'] == camera_id
                                        and within(o['overlayDate'])]})
        self.ok(result)

    def permanent_record_chunks(self, data, **_):
        camera = self.state.cameras[data['cameraId']]
        record = self.state.permanent_record(camera, data['beginDate'], data['endDate'])
        self.ok(dict(record, playBackChunks=self.state.chunks(data['beginDate'], data['endDate'],
                                                               data.get('urlTypes'))))

    def permanent_record_stream(self, data, **_):
        camera = self.state.cameras[data['cameraId']]
        record = self.state.permanent_record(camera, data['beginDate'], data['endDate'])
        self.ok(dict(record, playBackUrl=self.record_url(camera['cameraId'], data)))

    def record_url(self, camera_id, data):
        c = self.state.cameras[camera_id]
        width, height = c['resolution'].split('x')
        path = '/record/%d?fps=%d&w=%s&h=%s&begin=%d&end=%d&offset=0' % (
            camera_id, c['fps'], width, height, data['beginDate'], data['endDate'])
        return self.state.stream_url(path, data.get('comType'))

    def ptz(self, camera_id, query, **_):
        camera = self.state.cameras[camera_id]
        if not camera['ptzCompatible']:
            return self.error(400, 'The camera is not PTZ compatible')
        command = urlsplit(self.path).path.split('/')[-2]
        camera['lastPtzCommand'] = dict({k: v[0] for k, v in query.items()}, command=command)
        self.ok(None, message='%s %s' % (command, urlencode(camera['lastPtzCommand'])))

    def records(self, query, **_):
        groups = {int(g) for g in query.get('organizationId', [])}
        cameras = {c['cameraId'] for c in self.state.cameras_of_groups(groups)}
        self.ok([self.state.record_to(r) for r in self.state.records if r['cameraId'] in cameras])

    def record_chunks(self, data, **_):
        record = next(r for r in self.state.records if r['recordId'] == data['recordId'])
        self.ok(dict(self.state.record_to(record),
                     playBackChunks=self.state.chunks(record['beginDate'], record['endDate'], data.get('urlTypes'))))

    def record_stream(self, data, **_):
        record = next(r for r in self.state.records if r['recordId'] == data['recordId'])
        self.ok(dict(self.state.record_to(record), playBackUrl=self.record_url(record['cameraId'], data)))

    def customers(self, **_):
        self.ok([self.state.organization(c) for c in self.state.customers])

    def customers_with(self, access, **_):
        key = {'customers-with-view-images-access': 'viewImages', 'customers-with-alarm-zones': 'alarmZones'}[access]
        self.ok([self.state.organization(c) for c in self.state.customers if c[key]])

    def groups_tree(self, customer_id=None, **_):
        customer_id = customer_id or self.state.user['mainOrganization']['organizationId']
        self.ok([self.state.customer(customer_id)['groups']])

    def customer_scenarios(self, customer_id, **_):
        self.ok([self.scenario_to(s) for s in self.state.scenarios.values() if s['customerId'] == customer_id])

    def scenarios(self, **_):
        self.ok([self.scenario_to(s) for s in self.state.scenarios.values()])

    def toggle_scenario(self, scenario_id, action, **_):
        scenario = self.state.scenarios[scenario_id]
        scenario['active'] = action == 'activate'
        self.ok(self.scenario_to(scenario))

    @staticmethod
    def scenario_to(s):
        return {k: s[k] for k in ('scenarioId', 'name', 'description', 'active')}

    def sites(self, customer_id, **_):
        self.ok([{'siteId': site['siteId'], 'name': site['name']} for site in self.state.sites
                 if site['customerId'] == customer_id])

    def zones(self, query, **_):
        site_id = int(query['customerSiteId'][0])
        site = next(site for site in self.state.sites if site['siteId'] == site_id)
        self.ok([self.zone_to(z, site) for z in site['zones']])

    def set_zone(self, zone_id, action, **_):
        zone = self.state.zones[zone_id]
        zone['configuration'] = {'arm': 'ARMED', 'disarm': 'DISARMED', 'on-schedule': 'ON_SCHEDULE'}[action]
        site = next(site for site in self.state.sites if zone in site['zones'])
        self.ok(self.zone_to(zone, site))

    @staticmethod
    def zone_to(zone, site):
        return dict(zone, customerId=site['customerId'], customerSiteId=site['siteId'],
                    state=zone['configuration'] == 'ARMED')

    def register_device(self, data, **_):
        s = self.state
        device = dict(data, deviceId=s.next_device_id)
        s.devices[device['deviceId']] = device
        s.next_device_id += 1
        self.ok(device)

    def device(self, device_id, **_):
        self.ok(self.state.devices[device_id])

    def unregister_device(self, device_id, **_):
        del self.state.devices[device_id]
        self.ok(device_id)

    def device_notifications(self, device_id, data, **_):
        self.state.devices[device_id]['notificationTypes'] = data
        self.ok(data)

    def heatmap_intervals(self, camera_id, **_):
        self.state.cameras[camera_id]
        self.ok({'intervalsInSeconds': self.state.heatmap_intervals})

    def realtime(self, kind, camera_id, **_):
        counts = self.state.cameras[camera_id]['counts']
        data = {'in': counts['in'], 'out': counts['out']}
        if kind == 'occupancy':
            data.update(occupancy=counts['in'] - counts['out'], date=now_ms())
        self.ok(data)

    # --- images --------------------------------------------------------------------------------

    def image(self, camera_id, alpha=255):
        c = self.state.cameras[camera_id]
        width, height = (int(v) // 4 for v in c['resolution'].split('x'))
        self.send(200, png(width, height, colour(c['colour'], alpha)), 'image/png')

    def thumbnail(self, query, **_):
        self.image(int(query['cameraId'][0]))

    def snapshot(self, camera_id, at, **_):
        self.image(camera_id)

    def record_event_image(self, record_event_id, **_):
        record = next(r for r in self.state.records
                      if record_event_id in [e['recordEventId'] for e in r.get('events', [])])
        self.image(record['cameraId'])

    def heatmap_history(self, camera_id, query, **_):
        int(query['beginDate'][0]), int(query['endDate'][0])
        self.image(camera_id, alpha=128)


ROUTES = [
    ('GET', P + '/userprofile/current-user', Handler.current_user),
    ('GET', P + '/cameras/?', Handler.cameras),
    ('POST', P + '/cameras/search/?', Handler.search_cameras),
    ('GET', P + r'/cameras/(\d+)', Handler.camera),
    ('GET', P + r'/cameras/activate-output/(\d+)', Handler.activate_output),
    ('GET', P + r'/cameras/audio/(\d+)/output/url', Handler.audio_output_url),
    ('GET', P + r'/cameras/live-stream/(\d+)/(RTSP|HTTP)/(BEST|LAN|WAN)', Handler.live_stream),
    ('GET', P + r'/cameras/overlay/(\d+)', Handler.overlay),
    ('POST', P + '/cameras/timeline', Handler.timeline),
    ('POST', P + '/cameras/permanent-record', Handler.permanent_record_chunks),
    ('POST', P + '/cameras/permanent-record/stream', Handler.permanent_record_stream),
    ('GET', P + r'/cameras/(?:continuouspantiltmove|center|continuouszoommove)/(\d+)', Handler.ptz),
    ('GET', P + '/records/?', Handler.records),
    ('POST', P + '/records/?', Handler.record_chunks),
    ('POST', P + '/records/stream', Handler.record_stream),
    ('GET', P + '/customers/?', Handler.customers),
    ('GET', P + '/customers/(customers-with-view-images-access|customers-with-alarm-zones)', Handler.customers_with),
    ('GET', P + '/customers/groupstree', Handler.groups_tree),
    ('GET', P + r'/customers/(\d+)/groupstree', Handler.groups_tree),
    ('GET', P + r'/customers/(\d+)/activables-scenarios', Handler.customer_scenarios),
    ('GET', P + '/scenarios/activables', Handler.scenarios),
    ('GET', P + r'/scenarios/(\d+)/(activate|deactivate)', Handler.toggle_scenario),
    ('GET', P + r'/sites/(\d+)/alarmzones', Handler.sites),
    ('POST', P + '/admin/alarmzones/search-with-schedule-state', Handler.zones),
    ('PUT', P + r'/admin/alarmzones/(\d+)/(arm|disarm|on-schedule)', Handler.set_zone),
    ('POST', P + '/push/?', Handler.register_device),
    ('GET', P + r'/push/(\d+)', Handler.device),
    ('PUT', P + r'/push/(\d+)/unregister', Handler.unregister_device),
    ('PUT', P + r'/push/(\d+)/notification', Handler.device_notifications),
    ('GET', A + r'/heatmap/intervals/(\d+)', Handler.heatmap_intervals),
    ('GET', A + r'/heatmap/history/(\d+)', Handler.heatmap_history),
    ('GET', A + r'/(peoplecounter|occupancy)/realtime/(\d+)', Handler.realtime),
    ('GET', P + '/snapshots/thumbnail', Handler.thumbnail),
    ('GET', P + r'/snapshots/snapshot/(\d+)/(\d+)', Handler.snapshot),
    ('GET', P + r'/snapshots/recordEvents/(\d+)\.jpg', Handler.record_event_image),
]

PEOPLE_COUNTER_PAGE = """<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>People counter</title></head>
<body style="background:#ffffff;color:#222222;font-family:sans-serif">
<h1>People counter</h1>
<p id="view"></p>
<script>document.getElementById('view').textContent = location.hash.split('?')[0];</script>
</body></html>
"""


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def __init__(self, address, context):
        super().__init__(address, Handler)
        self.context = context

    def finish_request(self, request, client_address):
        try:
            request = self.context.wrap_socket(request, server_side=True)
        except (ssl.SSLError, OSError):
            return
        super().finish_request(request, client_address)


def certificate(state_dir):
    """The self-signed certificate for localhost, made once in state_dir."""
    os.makedirs(state_dir, exist_ok=True)
    cert, key = os.path.join(state_dir, 'cert.pem'), os.path.join(state_dir, 'key.pem')
    if not os.path.exists(cert):
        subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '30',
                        '-subj', '/CN=localhost', '-addext', 'subjectAltName=DNS:localhost',
                        '-keyout', key, '-out', cert], check=True, capture_output=True)
    return cert, key


def tls_context(state_dir):
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.minimum_version = ssl.TLSVersion.TLSv1_2
    context.load_cert_chain(*certificate(state_dir))
    return context


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--port', type=int, default=8443)
    parser.add_argument('--data', default=os.path.join(here, 'data.json'))
    parser.add_argument('--state-dir', default=os.path.join(here, '..', '..', 'target', 'stubs'))
    parser.add_argument('--camera-host', default='localhost')
    parser.add_argument('--camera-http-port', type=int, default=8080)
    parser.add_argument('--chunk-seconds', type=int, default=60, help='length of the recorded chunks')
    args = parser.parse_args()
    with open(args.data) as f:
        Handler.state = State(json.load(f), args.camera_host, args.camera_http_port, args.chunk_seconds)
    server = Server(('localhost', args.port), tls_context(args.state_dir))
    print('listening on https://localhost:%d' % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
