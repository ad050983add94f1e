#!/usr/bin/env python3
"""Stand-in ESC/POS receipt printer: a plain replacement for a device these machines lack.

It listens on a TCP port on this machine (--port, default 9100) and, given --serial PATH, on a
serial device such as one end of a socat pseudo-terminal pair. It appends every byte it receives
to a file (--out) and answers the status requests DLE EOT 2, DLE EOT 4 and GS r n from its own
state, which --cover-open, --paper-near-end and --paper-out set, in the bit layout that
core/PrinterStatus.kt decodes. It prints nothing on paper and keeps no other state.
"""
import argparse
import os
import socketserver
import sys
import threading
import tty

FIXED_BITS = 0x12  # bits 1 and 4 of every real-time status byte are fixed at 1


class Printer:
    def __init__(self, args):
        self.args = args
        self.lock = threading.Lock()
        self.out = open(args.out, "ab")

    def offline_byte(self):
        return FIXED_BITS | (0x04 if self.args.cover_open else 0)

    def paper_byte(self):
        near_end = 0x0C if self.args.paper_near_end else 0
        return FIXED_BITS | near_end | (0x60 if self.args.paper_out else 0)

    def keep(self, data):
        with self.lock:
            self.out.write(data)
            self.out.flush()

    def status_reply(self, command):
        """The reply to a status request, or None for any other command."""
        if command[:2] == b"\x10\x04":
            return {2: self.offline_byte(), 4: self.paper_byte()}.get(command[2])
        if command[:2] == b"\x1d\x72":  # GS r 1 asks for the paper sensors, any other n the offline byte
            return self.paper_byte() if command[2] == 1 else self.offline_byte()
        return None


def command_length(buf):
    """Length of the command at the start of buf, or None until enough bytes are in to tell."""
    def need(n, then=lambda: n):
        return then() if len(buf) >= n else None

    first = buf[0]
    second = buf[1] if len(buf) > 1 else None
    if first in (0x10, 0x1B, 0x1D) and second is None:
        return None
    if first == 0x10 and second == 0x04:
        return 3
    if first == 0x1B:
        if second == 0x40:
            return 2
        if second in (0x4A, 0x33):
            return 3
        if second == 0x70:
            return 5
        if second == 0x2A:  # ESC * m nL nH, then nL + 256 nH columns of 1 or 3 bytes
            return need(5, lambda: 5 + (buf[3] | buf[4] << 8) * (3 if buf[2] in (32, 33) else 1))
    if first == 0x1D:
        if second == 0x72:
            return 3
        if second == 0x56:  # GS V m, with a feed byte after m 65 and 66
            return need(3, lambda: 4 if buf[2] in (65, 66) else 3)
        if second == 0x76:  # GS v 0 m xL xH yL yH, then the rows
            return need(8, lambda: 8 + (buf[4] | buf[5] << 8) * (buf[6] | buf[7] << 8))
    return 1


def serve(printer, read, write):
    """Read until the peer goes away, keeping the bytes and answering status requests."""
    pending = bytearray()
    while True:
        try:
            data = read()
        except OSError:
            return
        if not data:
            return
        printer.keep(data)
        pending += data
        while pending:
            length = command_length(pending)
            if length is None or length > len(pending):
                break
            reply = printer.status_reply(bytes(pending[:length]))
            if reply is not None:
                write(bytes([reply]))
            del pending[:length]


class Connection(socketserver.BaseRequestHandler):
    def handle(self):
        serve(self.server.printer, lambda: self.request.recv(65536), self.request.sendall)


def serve_serial(printer, path):
    fd = os.open(path, os.O_RDWR | os.O_NOCTTY)
    tty.setraw(fd)
    serve(printer, lambda: os.read(fd, 65536), lambda data: os.write(fd, data))


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--host", default="localhost")
    parser.add_argument("--port", type=int, default=9100)
    parser.add_argument("--serial", help="serial device path to listen on as well")
    parser.add_argument("--out", default="stand-in-printer.bin", help="file that keeps the bytes")
    parser.add_argument("--cover-open", action="store_true")
    parser.add_argument("--paper-near-end", action="store_true")
    parser.add_argument("--paper-out", action="store_true")
    args = parser.parse_args()

    printer = Printer(args)
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    socketserver.ThreadingTCPServer.daemon_threads = True
    server = socketserver.ThreadingTCPServer((args.host, args.port), Connection)
    server.printer = printer
    if args.serial:
        threading.Thread(target=serve_serial, args=(printer, args.serial), daemon=True).start()
    print(f"stand-in printer on {args.host}:{args.port}"
          + (f" and {args.serial}" if args.serial else "") + f", keeping bytes in {args.out}",
          flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        sys.exit(0)


if __name__ == "__main__":
    main()
