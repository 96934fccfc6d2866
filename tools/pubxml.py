#!/usr/bin/env python3
# Rewrites src/main/res/values/public.xml after resources are added: pins every resource defined under src/main/res
# to its id in the committed R.java (aapt then gives the same ids). Run: python3 tools/pubxml.py
import os,re,glob,sys
root=sys.argv[1] if len(sys.argv)>1 else os.path.join(os.path.dirname(__file__),'..')
rj=open(f'{root}/src/main/java/com/peldavo/claw/R.java').read()
ids={};cur=None
for line in rj.splitlines():
    m=re.search(r'static final class (\w+)',line)
    if m: cur=m.group(1); continue
    m=re.search(r'public static int (\w+) = (\d+);',line)
    if m: ids[(cur,m.group(1))]=int(m.group(2))
defined=set()
res=f'{root}/src/main/res'
for d in os.listdir(res):
    if d.startswith('values'):
        for f in glob.glob(f'{res}/{d}/*.xml'):
            if f.endswith('public.xml'): continue
            t=open(f,encoding='utf-8').read()
            for typ,name in re.findall(r'<(string|color|dimen|style|plurals|array|string-array|integer|bool)\s+name="([^"]+)"',t):
                typ={'string-array':'array'}.get(typ,typ)
                defined.add((typ,name.replace('.','_'),name))
    else:
        typ=d.split('-')[0]
        for f in os.listdir(f'{res}/{d}'):
            n=f.split('.')[0]; defined.add((typ,n,n))
out=['<?xml version="1.0" encoding="utf-8"?>','<!-- Pins every resource defined here to its id in the committed R.java. -->','<resources>']
missing=[]
for typ,key,name in sorted(defined,key=lambda x:(x[0],ids.get((x[0],x[1]),0))):
    i=ids.get((typ,key))
    if i is None: missing.append(f'{typ}/{name}'); continue
    out.append(f'    <public type="{typ}" name="{name}" id="0x{i:08x}"/>')
out.append('</resources>')
open(f'{res}/values/public.xml','w').write('\n'.join(out)+'\n')
if missing: print('not in R.java:',' '.join(missing))
