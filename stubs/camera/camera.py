#!/usr/bin/env python3
"""Stand-in for the cameras: a small RTSP source on localhost.

Not a camera: it streams an H.264 test pattern that Debian's ffmpeg encodes when it starts, the
way a camera serves the app's streaming library:
  - plain RTSP over TCP (--rtsp-port, 554 as the app dials on the LAN): DESCRIBE with an SDP,
    SETUP with TCP interleaving, PLAY, keep-alive OPTIONS, then RTP over the interleaved channel;
  - the same RTSP tunnelled over HTTPS (--tunnel-port, 443 as the app dials off the LAN): a GET
    connection that carries the replies and the media, and a POST per request with the request in
    base64, both with one session cookie;
  - audio for the camera's speaker (--http-port): a chunked HTTP POST of G.711 mu-law, kept in
    --state-dir as audio-<camera>.ulaw.
Live paths are /live/<camera>; recorded paths /record/<camera>?begin=<ms>&end=<ms>&offset=<ms>,
which end after that span, less the offset they start at. The HTTPS certificate is the stand-in
server's, in --state-dir.
"""
import argparse
import base64
import os
import socket
import ssl
import struct
import subprocess
import sys
import threading
import time
import uuid
from urllib.parse import parse_qs, urlsplit

FPS = 10
CLOCK = 90000
MAX_PAYLOAD = 1400


class Clip:
    """The H.264 test pattern as frames of NAL units, with its SPS and PPS."""

    def __init__(self, state_dir):
        path = os.path.join(state_dir, 'pattern.h264')
        if not os.path.exists(path):
            subprocess.run(['ffmpeg', '-loglevel', 'error', '-y', '-f', 'lavfi',
                            '-i', 'testsrc=size=640x360:rate=%d' % FPS, '-t', '4', '-c:v', 'libx264',
                            '-profile:v', 'baseline', '-pix_fmt', 'yuv420p', '-g', str(FPS), '-bf', '0',
                            '-f', 'h264', path], check=True)
        data = open(path, 'rb').read()
        nals = [n.lstrip(b'\x00') for n in data.split(b'\x00\x00\x01')][1:]
        nals = [n.rstrip(b'\x00') if i + 1 < len(nals) else n for i, n in enumerate(nals)]
        self.sps = next(n for n in nals if n[0] & 0x1f == 7)
        self.pps = next(n for n in nals if n[0] & 0x1f == 8)
        self.frames, frame = [], []
        for nal in nals:
            if nal[0] & 0x1f in (7, 8):
                continue
            frame.append(nal)
            if nal[0] & 0x1f in (1, 5):
                self.frames.append(frame)
                frame = []

    def sdp(self):
        sprop = '%s,%s' % (base64.b64encode(self.sps).decode(), base64.b64encode(self.pps).decode())
        return ('v=0\r\no=- 0 0 IN IP4 0.0.0.0\r\ns=Stand-in camera\r\nt=0 0\r\n'
                'm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n'
                'a=fmtp:96 packetization-mode=1;profile-level-id=42c016;sprop-parameter-sets=%s\r\n'
                'a=framerate:%d\r\na=control:trackID=1\r\n' % (sprop, FPS))


def rtp_packets(nal, sequence, timestamp, last):
    """The RTP packets of one NAL unit: as it is, or split in FU-A fragments."""
    def packet(payload, marker):
        header = struct.pack('>BBHII', 0x80, (0x80 if marker else 0) | 96, sequence[0] & 0xffff, timestamp, 0x5e1f)
        sequence[0] += 1
        return header + payload
    if len(nal) <= MAX_PAYLOAD:
        return [packet(nal, last)]
    indicator = (nal[0] & 0xe0) | 28
    body = nal[1:]
    parts = [body[i:i + MAX_PAYLOAD] for i in range(0, len(body), MAX_PAYLOAD)]
    packets = []
    for i, part in enumerate(parts):
        header = (0x80 if i == 0 else 0) | (0x40 if i == len(parts) - 1 else 0) | (nal[0] & 0x1f)
        packets.append(packet(bytes([indicator, header]) + part, last and i == len(parts) - 1))
    return packets


class Session:
    """One RTSP session; replies and media go out through send."""

    def __init__(self, clip, send, close, transport):
        self.clip, self.send, self.close, self.transport = clip, send, close, transport
        self.id = uuid.uuid4().hex[:12].upper()
        self.streaming = False
        self.ended = threading.Event()

    def handle(self, request):
        head = request.split('\r\n')
        method, url = head[0].split(' ')[:2]
        headers = {line.split(':', 1)[0].strip().lower(): line.split(':', 1)[1].strip()
                   for line in head[1:] if ':' in line}
        reply = ['RTSP/1.0 200 OK', 'CSeq: %s' % headers.get('cseq', '0')]
        body = ''
        if method == 'DESCRIBE':
            body = self.clip.sdp()
            reply += ['Content-Base: %s/' % url, 'Content-Type: application/sdp']
        elif method == 'SETUP':
            reply += ['Transport: %s' % headers.get('transport', ''), 'Session: %s;timeout=60' % self.id]
        elif method == 'PLAY':
            self.target = urlsplit(url)
            start = headers.get('range', 'npt=now-')
            reply += ['Session: %s' % self.id, 'Range: %s' % start,
                      'RTP-Info: url=%s/trackID=1;seq=0;rtptime=0' % url]
        elif method == 'OPTIONS':
            reply += ['Public: DESCRIBE, SETUP, PLAY, PAUSE, OPTIONS, TEARDOWN']
        elif method == 'TEARDOWN':
            self.ended.set()
        else:
            reply[0] = 'RTSP/1.0 405 Method Not Allowed'
        if body:
            reply.append('Content-Length: %d' % len(body))
        self.send(('\r\n'.join(reply) + '\r\n\r\n' + body).encode())
        if method == 'PLAY' and not self.streaming:
            print('PLAY %s over %s' % (url.split('://', 1)[-1].split('/', 1)[-1], self.transport), flush=True)
            self.streaming = True
            threading.Thread(target=self.stream, daemon=True).start()

    def stream(self):
        """Sends the frames in real time, over and over; a record ends after what is left of its span."""
        query = parse_qs(self.target.query)
        span = None
        if self.target.path.startswith('/record') and 'begin' in query and 'end' in query:
            span = (int(query['end'][0]) - int(query['begin'][0]) - int(query.get('offset', ['0'])[0])) / 1000.0
        sequence, started, count = [0], time.time(), 0
        try:
            while not self.ended.is_set():
                if span is not None and count / FPS >= span:
                    break
                frame = self.clip.frames[count % len(self.clip.frames)]
                for i, nal in enumerate(frame):
                    for packet in rtp_packets(nal, sequence, count * CLOCK // FPS, i == len(frame) - 1):
                        self.send(b'$\x00' + struct.pack('>H', len(packet)) + packet)
                count += 1
                delay = started + count / FPS - time.time()
                if delay > 0:
                    self.ended.wait(delay)
        except OSError:
            pass
        print('END %s over %s' % (self.target.path.lstrip('/'), self.transport), flush=True)
        self.close()


def read_message(stream):
    """One RTSP or HTTP message from a file-like stream: its head, and its body if it has one."""
    head = b''
    while not head.endswith(b'\r\n\r\n'):
        byte = stream.read(1)
        if not byte:
            return None, None
        head += byte
    text = head.decode('latin-1')
    length = 0
    for line in text.split('\r\n'):
        if line.lower().startswith('content-length:'):
            length = int(line.split(':', 1)[1])
    return text, stream.read(length) if length else b''


def locked_sender(connection):
    lock = threading.Lock()

    def send(data):
        with lock:
            connection.sendall(data)
    return send


def closer(connection):
    def close():
        try:
            connection.shutdown(socket.SHUT_RDWR)
        except OSError:
            pass
        connection.close()
    return close


def serve_rtsp(connection, clip):
    session = Session(clip, locked_sender(connection), closer(connection), 'tcp')
    stream = connection.makefile('rb')
    try:
        while True:
            head, _ = read_message(stream)
            if head is None:
                break
            session.handle(head)
    except OSError:
        pass
    session.ended.set()


class Tunnel:
    """RTSP over HTTPS: GET connections by session cookie, each with its RTSP session."""

    def __init__(self, clip):
        self.clip = clip
        self.sessions = {}

    def serve(self, connection):
        stream = connection.makefile('rb')
        head, body = read_message(stream)
        if head is None:
            return connection.close()
        cookie = next((line.split(':', 1)[1].strip() for line in head.split('\r\n')
                       if line.lower().startswith('x-sessioncookie:')), None)
        if head.startswith('GET'):
            connection.sendall(b'HTTP/1.0 200 OK\r\nContent-Type: application/x-rtsp-tunnelled\r\n'
                               b'Cache-Control: no-store\r\nPragma: no-cache\r\n\r\n')
            session = Session(self.clip, locked_sender(connection), closer(connection), 'tunnel')
            self.sessions[cookie] = session
            try:
                while stream.read(1):
                    pass
            except OSError:
                pass
            session.ended.set()
            self.sessions.pop(cookie, None)
        elif head.startswith('POST'):
            session = self.sessions.get(cookie)
            if session is not None and body:
                for request in base64.b64decode(body).decode('latin-1').split('\r\n\r\n'):
                    if request.strip():
                        session.handle(request + '\r\n\r\n')
            connection.close()


def serve_audio(connection, state_dir):
    """Keeps the mu-law samples of a chunked POST /audio/<camera> until the sender disconnects."""
    stream = connection.makefile('rb')
    head, _ = read_message(stream)
    if head is None or not head.startswith('POST /audio/'):
        return connection.close()
    camera = head.split(' ')[1].rsplit('/', 1)[1]
    with open(os.path.join(state_dir, 'audio-%s.ulaw' % camera), 'ab') as out:
        try:
            while True:
                size = int(stream.readline().strip() or b'0', 16)
                if size == 0:
                    break
                out.write(stream.read(size))
                out.flush()
                stream.readline()
        except (OSError, ValueError):
            pass
    try:
        connection.sendall(b'HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n')
    except OSError:
        pass
    connection.close()


def listen(port, handler, context=None):
    server = socket.create_server(('localhost', port), reuse_port=False)
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)

    def accept():
        while True:
            connection, _ = server.accept()

            def run(connection=connection):
                try:
                    if context is not None:
                        connection = context.wrap_socket(connection, server_side=True)
                    handler(connection)
                except (OSError, ssl.SSLError):
                    connection.close()
            threading.Thread(target=run, daemon=True).start()
    threading.Thread(target=accept, daemon=True).start()


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--rtsp-port', type=int, default=554)
    parser.add_argument('--tunnel-port', type=int, default=443)
    parser.add_argument('--http-port', type=int, default=8080)
    parser.add_argument('--state-dir', default=os.path.join(here, '..', '..', 'target', 'stubs'))
    args = parser.parse_args()
    os.makedirs(args.state_dir, exist_ok=True)
    clip = Clip(args.state_dir)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.minimum_version = ssl.TLSVersion.TLSv1_2
    sys.path.insert(0, os.path.join(here, '..', 'server'))
    from server import certificate
    context.load_cert_chain(*certificate(args.state_dir))
    tunnel = Tunnel(clip)
    listen(args.rtsp_port, lambda c: serve_rtsp(c, clip))
    listen(args.tunnel_port, tunnel.serve, context)
    listen(args.http_port, lambda c: serve_audio(c, args.state_dir))
    print('streaming on rtsp://localhost:%d and https://localhost:%d' % (args.rtsp_port, args.tunnel_port), flush=True)
    threading.Event().wait()


if __name__ == '__main__':
    main()
