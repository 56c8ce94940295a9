# Stand-in for "core", the recording process of an exacqVision server (ExacqVisionInfoLinux reports
# it as the server's critical process). install.sh runs it under a copy of the Python interpreter
# named "core", so that the process's executable has that name. It writes its pid file, reads the
# cameras of the server's XML files (again on SIGHUP) and logs them, and runs until SIGTERM.
import glob
import os
import signal
import sys
import time
import xml.etree.ElementTree as ET

DIR = os.path.dirname(os.path.abspath(__file__))
PIDFILE = sys.argv[1] if len(sys.argv) > 1 else "/run/edvrserver.pid"


def log(text):
	print(time.strftime("%Y-%m-%d %H:%M:%S"), text, flush=True)


def load_cameras(*_):
	cameras = []
	for path in sorted(glob.glob(os.path.join(DIR, "*.xml"))):
		try:
			for elem in ET.parse(path).iter():
				if ("cam" in elem.tag.lower() or "device" in elem.tag.lower()) and elem.get("IP"):
					cameras.append("%s %s (%s)" % (elem.get("IP"), elem.get("Name"), "enabled" if elem.get("Enabled") == "1" else "disabled"))
		except ET.ParseError as e:
			log("cannot read %s: %s" % (path, e))
	log("serving %d streams: %s" % (len(cameras), "; ".join(cameras)))


def stop(*_):
	log("stopping")
	try:
		os.remove(PIDFILE)
	except OSError:
		pass
	sys.exit(0)


with open(PIDFILE, "w") as f:
	f.write("%d\n" % os.getpid())
signal.signal(signal.SIGTERM, stop)
signal.signal(signal.SIGHUP, load_cameras)
log("started, pid %d" % os.getpid())
load_cameras()
while True:
	signal.pause()
