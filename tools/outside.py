#!/usr/bin/env python3
# Lists .kt files under src/main/java not covered by kotlin sourceDirs in pom.xml, grouped by folder.
import re,os,sys,collections
root=sys.argv[1] if len(sys.argv)>1 else '.'
p=open(f'{root}/pom.xml').read()
s=p.index('          <sourceDirs>\n'); e=p.index('</sourceDirs>',s)
src=f'{root}/src/main/java/com/peldavo/claw'
ents=[x.replace('${src}',src).replace('${project.basedir}',root) for x in re.findall(r'<sourceDir>(.*?)</sourceDir>',p[s:e])]
out=collections.Counter(); tot=collections.Counter()
for d,_,fs in os.walk(f'{root}/src/main/java'):
    for f in fs:
        if not f.endswith('.kt'): continue
        path=os.path.join(d,f); rel=os.path.relpath(d,src)
        tot[rel]+=1
        if not any(path==x or path.startswith(x+'/') for x in ents): out[rel]+=1
if '-v' in sys.argv:
    for d in sorted(out): print(f'{d}: {out[d]}/{tot[d]}')
print('out:',sum(out.values()),'of',sum(tot.values()))
