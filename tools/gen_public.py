#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml, pinning each resource that src/main/res defines to the id
that the hand-written R.java gives it, and ids.xml declaring every R.id (aapt1 checks public.xml
before it collects @+id/ names). Run by the build before aapt."""
import os, re, sys
root = sys.argv[1] if len(sys.argv) > 1 else '.'
res = os.path.join(root, 'src/main/res')
src = open(os.path.join(root, 'src/main/java/com/rallenia/mphunzitsiwanga/R.java')).read()
pins, typ = [], None
for line in src.splitlines():
    m = re.search(r'class (\w+)\s*\{', line)
    if m and m.group(1) != 'R': typ = m.group(1)
    for name, val in re.findall(r'public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+)', line):
        pins.append((typ, name.replace('_', '.') if typ == 'style' else name, val.lower()))
defined = set()
for d in os.listdir(res):
    for f in os.listdir(os.path.join(res, d)):
        if d.split('-')[0] != 'values':
            defined.add((d.split('-')[0], f.split('.')[0]))
        elif f not in ('public.xml', 'ids.xml'):
            text = open(os.path.join(res, d, f)).read()
            for tag, attrs in re.findall(r'<([\w-]+)\s([^>]*\bname="[^"]+"[^>]*)>', text):
                name = re.search(r'\bname="([^"]+)"', attrs).group(1)
                t = re.search(r'\btype="([^"]+)"', attrs)
                t = t.group(1) if tag == 'item' and t else {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
                defined.add((t, name))
out = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- written by tools/gen_public.py from R.java -->', '<resources>']
out += [f'    <public type="{t}" name="{n}" id="{v}" />' for t, n, v in pins if t == 'id' or (t, n) in defined]
open(os.path.join(res, 'values/public.xml'), 'w').write('\n'.join(out + ['</resources>']) + '\n')
open(os.path.join(res, 'values/ids.xml'), 'w').write('<?xml version="1.0" encoding="utf-8"?>\n<!-- written by tools/gen_public.py -->\n<resources>\n'
    + ''.join(f'    <item type="id" name="{n}" />\n' for t, n, v in pins if t == 'id') + '</resources>\n')
