#!/usr/bin/env python3
"""Build step run by Maven (generate-test-resources) for the stand-ins of stubs/.

Makes with keytool, in target/stubs, a PKCS12 key pair (key.p12) for the stand-in servers whose
certificate names every host of stubs/hosts and ip:127.0.0.1, and a truststore (truststore.p12)
holding that certificate, which the JVMs of the tests and of the start command trust.
Both are made again when stubs/hosts changes.
"""
import hashlib, os, subprocess

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
HOSTS = os.path.join(BASE, 'stubs', 'hosts')
OUT = os.path.join(BASE, 'target', 'stubs')
KEY = os.path.join(OUT, 'key.p12')
TRUST = os.path.join(OUT, 'truststore.p12')
CERT = os.path.join(OUT, 'stubs.crt')
STAMP = os.path.join(OUT, 'hosts.stamp')
PASSWORD = 'stubs-pass'


def keytool(*args):
    done = subprocess.run(('keytool',) + args + ('-storetype', 'PKCS12', '-storepass', PASSWORD),
                          capture_output=True, text=True)
    if done.returncode != 0:
        raise SystemExit('keytool failed: ' + done.stdout + done.stderr)


def main():
    with open(HOSTS, 'rb') as f:
        hosts = f.read()
    digest = hashlib.sha1(hosts).hexdigest()
    if os.path.isfile(STAMP) and os.path.isfile(TRUST) and open(STAMP).read() == digest:
        return
    names = []
    for line in hosts.decode().splitlines():
        for name in line.split('#')[0].split()[1:]:
            if name not in names:
                names.append(name)
    os.makedirs(OUT, exist_ok=True)
    for path in (KEY, TRUST, CERT, STAMP):
        if os.path.exists(path):
            os.remove(path)
    san = ','.join(['dns:' + n for n in names] + ['ip:127.0.0.1'])
    keytool('-genkeypair', '-keystore', KEY, '-alias', 'stubs', '-keyalg', 'RSA', '-keysize', '2048',
            '-validity', '3650', '-dname', 'CN=' + names[0], '-ext', 'san=' + san)
    keytool('-exportcert', '-keystore', KEY, '-alias', 'stubs', '-file', CERT)
    keytool('-importcert', '-noprompt', '-keystore', TRUST, '-alias', 'stubs', '-file', CERT)
    with open(STAMP, 'w') as f:
        f.write(digest)


if __name__ == '__main__':
    main()
