#!/usr/bin/env python3
# Regenerates src/main/res/values/public.xml and ids.xml: pins every resource that exists under
# src/main/res to its id in the given R.java (run after adding a resource).
import re, os, glob, sys
root = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
rjava = open(f'{root}/src/main/java/com/tellelin/android/R.java').read()
ids = {}
cls = None
for line in rjava.splitlines():
    m = re.match(r'\s*public static final class (\w+)', line)
    if m: cls = m.group(1); continue
    m = re.match(r'\s*public static final int (\w+) = (\d+);', line)
    if m and cls != 'styleable': ids[(cls, m.group(1))] = int(m.group(2))
res = f'{root}/src/main/res'
exist = set()
for d in os.listdir(res):
    typ = d.split('-')[0]
    for f in os.listdir(f'{res}/{d}'):
        path = f'{res}/{d}/{f}'
        if typ == 'values':
            if f in ('public.xml', 'ids.xml'): continue
            txt = open(path).read()
            for tag, name in re.findall(r'<(string|bool|color|dimen|integer|string-array|array|style|attr|item type="id"|declare-styleable)\s+name="([^"]+)"', txt):
                t = {'string-array':'array','item type="id"':'id','declare-styleable':None}.get(tag, tag)
                if t: exist.add((t, name))
            for name in re.findall(r'<item name="([^"]+)" type="id"', txt): exist.add(('id', name))
        else:
            exist.add((typ, f.split('.')[0]))
            if f.endswith('.xml'):
                for name in re.findall(r'@\+id/(\w+)', open(path).read()): exist.add(('id', name))
out = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- Pins each resource to its id in R.java. -->', '<resources>']
missing = []
for (t, n) in sorted(exist):
    key = (t, n.replace('.', '_'))
    if key in ids:
        out.append(f'    <public type="{t}" name="{n}" id="0x{ids[key]:08x}"/>')
    else:
        missing.append((t, n))
out.append('</resources>')
idnames = sorted(n for (t, n) in exist if t == 'id' and (t, n) in ids)
open(f'{res}/values/ids.xml', 'w').write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n'
    + ''.join(f'    <item type="id" name="{n}" />\n' for n in idnames) + '</resources>\n')
open(f'{res}/values/public.xml', 'w').write('\n'.join(out) + '\n')
if missing: print('not in R.java:', missing, file=sys.stderr)
