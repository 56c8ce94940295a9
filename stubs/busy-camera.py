#!/usr/bin/env python3
# Stand-in for an IP camera that is busy (for example in the middle of an upgrade): it accepts HTTP
# connections on 127.0.0.x and reads the requests, but answers none of them until it is stopped;
# then it closes every connection it holds. The firmware runner's request to it waits meanwhile,
# so the job's targets stay Pending for that time.
# Usage: busy-camera.py [ADDRESS [PORT]]   (default 127.0.0.206 80); it prints "listening" once ready.
import signal
import socket
import sys
import threading

address = sys.argv[1] if len(sys.argv) > 1 else "127.0.0.206"
port = int(sys.argv[2]) if len(sys.argv) > 2 else 80
if not address.startswith("127."):
	sys.exit("listens on 127.0.0.x only")

held = []
server = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
server.bind((address, port))
server.listen(16)


def stop(*_):
	for conn in held:
		conn.close()
	server.close()
	sys.exit(0)


def drain(conn):
	try:
		while conn.recv(4096):
			pass
	except OSError:
		pass


signal.signal(signal.SIGTERM, stop)
signal.signal(signal.SIGINT, stop)
print("listening", flush=True)
while True:
	conn, peer = server.accept()
	held.append(conn)
	print("request from %s:%d held" % peer, flush=True)
	threading.Thread(target=drain, args=(conn,), daemon=True).start()
