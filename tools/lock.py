#!/usr/bin/env python3
"""Resolves the Android dependency graph with Maven (POMs only, via dependency:tree -Dverbose),
emulates Gradle ('highest requested version wins', families aligned, versions the registry lacks
replaced by the nearest served one) and writes the result as a flat list of dependencies, each with
its real type (aar/jar, from the POM's <packaging>) and all transitive dependencies excluded, into
the section of pom.xml between the ANDROID-LOCK markers.
usage: python3 tools/lock.py android-deps.txt pom.xml      (env M2REPO=... to use another local repo)"""
import re, subprocess, sys, os, json
SPEC, POM = sys.argv[1], sys.argv[2]
ROOT = os.path.dirname(os.path.abspath(POM))
HERE = os.path.join(ROOT, 'target', 'lock')
os.makedirs(HERE, exist_ok=True)
M2 = os.environ.get('M2REPO')  # optional -Dmaven.repo.local
MVN = ['mvn', '-B', '-q'] + ([f'-Dmaven.repo.local={M2}'] if M2 else [])
repo = M2 or os.path.expanduser('~/.m2/repository')

def vkey(v):
    return [(1, int(x)) if x.isdigit() else (0, x) for x in re.split(r'[.\-]', v)]

direct, forced, boms, stubrepo, align = [], {}, [], None, []
sec = None
for line in open(SPEC):
    line = line.split('#')[0].strip()
    if not line: continue
    if line.startswith('@'): sec = line[1:]; continue
    p = line.split(':')
    if sec == 'direct': direct.append(p)
    elif sec == 'pin': forced[(p[0], p[1])] = p[2]
    elif sec == 'bom': boms.append(p)
    elif sec == 'align': align.append(line)

def dep(g, a, v, t='jar', extra=''):
    ts = f'<type>{t}</type>' if t != 'jar' else ''
    return f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{ts}{extra}</dependency>\n'

def write_pom(pins):
    dm = ''.join(dep(g, a, v, 'pom', '<scope>import</scope>') for g, a, v in boms)
    for (g, a), v in sorted(pins.items()):
        dm += dep(g, a, v) + dep(g, a, v, 'aar')
    ds = ''.join(dep(d[0], d[1], d[2], d[3] if len(d) > 3 else 'jar',
                     f'<scope>{d[4]}</scope>' if len(d) > 4 else '') for d in direct)
    open(os.path.join(HERE, 'pom.xml'), 'w').write(f'''<?xml version="1.0" encoding="UTF-8"?>
<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
<groupId>lock</groupId><artifactId>deps-spec</artifactId><version>1</version><packaging>pom</packaging>
<repositories><repository><id>stubs</id><url>file://{ROOT}/stubs/m2</url></repository></repositories>
<dependencyManagement><dependencies>
{dm}</dependencies></dependencyManagement>
<dependencies>
{ds}</dependencies></project>''')

served_cache = {}
def served(g, a):
    if (g, a) not in served_cache:
        md = os.path.join(repo, g.replace('.', '/'), a, 'maven-metadata-central.xml')
        if not os.path.exists(md):
            subprocess.run(MVN + ['org.apache.maven.plugins:maven-dependency-plugin:3.8.1:get',
                                  f'-Dartifact={g}:{a}:RELEASE:pom', '-Dtransitive=false'], cwd=HERE, capture_output=True)
        vs = re.findall(r'<version>([^<]+)</version>', open(md).read()) if os.path.exists(md) else []
        served_cache[(g, a)] = [v for v in vs if not re.search(r'alpha|beta|rc|dev', v, re.I)]
    return served_cache[(g, a)]

def pick_served(g, a, want):
    if os.path.exists(os.path.join(repo, g.replace('.', '/'), a, want, f'{a}-{want}.pom')):
        return want   # already fetched, so the registry serves it: no metadata look-up
    sv = served(g, a)
    if want in sv or not sv: return want
    mm = want.split('.')[:2]
    same = [s for s in sv if s.split('.')[:2] == mm and vkey(s) < vkey(want)]
    if same: return max(same, key=vkey)
    higher = [s for s in sv if vkey(s) > vkey(want)]
    return min(higher, key=vkey) if higher else max(sv, key=vkey)

NODE = re.compile(r'([\w.\-]+):([\w.\-]+):(\w+)(?::([\w.\-]+))?:([\w.\-\[\],()]+):(\w+)')
requested = {}
pins = dict(forced)
scopes = {}
for it in range(30):
    write_pom(pins)
    r = subprocess.run(MVN + ['org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree', '-Dverbose',
                              '-DoutputFile=tree.txt'], cwd=HERE, capture_output=True, text=True)
    out = r.stdout + r.stderr
    if r.returncode != 0:
        m = re.search(r'Could not resolve version conflict among \[(.*?)\] ->', out, re.S)
        if not m:
            print(out[-3000:]); sys.exit(1)
        for chain in m.group(1).split(', '):
            g, a, t, v = chain.split(' -> ')[-1].split(':', 3)
            requested.setdefault((g, a), set()).add(v.strip('[]').split(',')[0])
            pins[(g, a)] = pick_served(g, a, max(requested[(g, a)], key=vkey))
        print(f'iteration {it}: conflict -> pins {g}:{a}:{pins[(g, a)]}', file=sys.stderr)
        continue
    tree = open(os.path.join(HERE, 'tree.txt')).read().splitlines()[1:]
    nodes = set()
    scopes = {}
    for line in tree:
        m = NODE.search(line)
        if not m: continue
        g, a, t, cls, v, scope = m.groups()
        if cls: continue
        nodes.add((g, a))
        if not line.lstrip('|+\\- ').startswith('('):      # a node that won (not 'omitted for ...')
            scopes[(g, a)] = scope if scopes.get((g, a), scope) == scope else 'compile'

        vs = {v.strip('[]')}
        mf = re.search(r'version managed from ([^;)]+)', line)
        if mf: vs.add(mf.group(1).strip().strip('[]').split(',')[0])
        requested.setdefault((g, a), set()).update(x for x in vs if x and x != 'unspecified')
    missing = set(re.findall(r'The POM for ([\w.\-]+):([\w.\-]+):\w+:([\w.\-]+) is missing', out))
    newpins = dict(forced)
    for ga in nodes:
        if ga in forced: continue
        want = max(requested.get(ga, {'0'}), key=vkey)
        newpins[ga] = pick_served(ga[0], ga[1], want)
    for g, a, v in missing:
        if (g, a) not in forced and v != 'unspecified':
            newpins[(g, a)] = pick_served(g, a, newpins.get((g, a), v))
    # Gradle-like alignment of families that AndroidX/KotlinX release together
    for spec in align:
        g, _, pre = spec.partition(':'); pre = pre.rstrip('*')
        fam = [ga for ga in newpins if ga[0] == g and ga[1].startswith(pre) and ga not in forced]
        if not fam: continue
        top = max((newpins[ga] for ga in fam), key=vkey)
        for ga in fam:
            newpins[ga] = pick_served(ga[0], ga[1], top)
    changed = {k: (pins.get(k), v) for k, v in newpins.items() if pins.get(k) != v}
    print(f'iteration {it}: {len(nodes)} artifacts, {len(changed)} pins changed', file=sys.stderr)
    pins = newpins
    if not changed and not missing: break

# final: flat list with the type read from each POM's <packaging>
lines = []
for (g, a) in sorted(nodes):
    v = pins[(g, a)]
    pom = os.path.join(repo, g.replace('.', '/'), a, v, f'{a}-{v}.pom')
    pk = re.search(r'<packaging>([^<]+)</packaging>', open(pom).read()) if os.path.exists(pom) else None
    t = pk.group(1) if pk else 'jar'
    if t not in ('aar', 'jar', 'pom'): t = 'jar'   # bundle etc.
    if t != 'pom': lines.append(f'{g}:{a}:{v}:{t}' + (':test' if scopes.get((g, a)) == 'test' else ''))
open(os.path.join(HERE, 'deps.lock'), 'w').write('\n'.join(lines) + '\n')
EX = '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
xml = ''.join('    ' + dep(*l.split(':')[:4], extra=('<scope>test</scope>' if l.endswith(':test') else '') + EX) for l in lines)
pom = open(POM).read()
begin, end = '<!-- BEGIN ANDROID-LOCK', '<!-- END ANDROID-LOCK -->'
i = pom.index(begin); i = pom.index('\n', i) + 1; j = pom.index(end); j = pom.rindex('\n', 0, j) + 1
open(POM, 'w').write(pom[:i] + xml + pom[j:])
print(f'wrote {len(lines)} locked dependencies into {POM}', file=sys.stderr)
