#!/usr/bin/env python3
"""Builds the app's resources with Debian's aapt 1 and tells Robolectric where they are.

usage: resources.py ROOT TARGET
- Copies the res/ of each AAR in TARGET/aars into TARGET/res/lib, rewriting the few things aapt 1 refuses
  (aapt2-only syntax, API 30+ attributes and folders); see filter_xml.
- Runs aapt over ROOT/src/main/res (first, so it overrides) and those, writing TARGET/res/resources.apk and R.txt.
- Writes R classes into TARGET/generated-sources/r: for each AAR package the symbols its own R.txt lists, and the
  full set for the app's packages whose R class the first commit lacks (EXTRA_PACKAGES); the first commit's R
  classes stay as they are (their ids are pinned by res/values/public.xml).
- Writes com/android/tools/test_config.properties into TARGET/res/config (a test resource folder).
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MAX_API = 29  # the level of Debian's framework-res.apk
APP_PACKAGE = 'fi.selbenix.maggio.library.standalone'
EXTRA_PACKAGES = ['fi.selbenix.common', 'fi.selbenix.maggio.library', 'fi.selbenix.booklibraryui']
# android attributes newer than MAX_API that libraries' styleables name: dropped for aapt, put back into the R arrays.
NEW_ANDROID_ATTRS = {'lStar': 0x01010647}
FIRST_COMMIT_R = ['fi/selbenix/maggio/library/standalone/R.java', 'fi/selbenix/maggio/R.java', 'fi/selbenix/editions/R.java']


def skip_dir(name):
    """Folders aapt 1 cannot take: API levels past the framework's and BCP 47 (b+) locales."""
    m = re.search(r'-v(\d+)$', name)
    return (m and int(m.group(1)) > MAX_API) or '-b+' in name


def filter_xml(text, folder, macros, dropped):
    if folder.startswith('values'):
        text = re.sub(r'<macro name="[^"]*">[^<]*</macro>\s*', '', text)
        text = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<dimen name="([^"]*)">([^<]*%)</dimen>', r'<item type="dimen" name="\1" format="fraction">\2</item>', text)
        text = re.sub(r'<attr ([^>]*name="android:[^>]*)>',
                      lambda m: '<attr ' + re.sub(r'\s*format="[^"]*"', '', m.group(1)) + '>', text)
        for styleable, body in re.findall(r'<declare-styleable name="([^"]*)">(.*?)</declare-styleable>', text, re.S):
            for attr in NEW_ANDROID_ATTRS:
                if '<attr name="android:%s"/>' % attr in body:
                    dropped.append((styleable, attr))
        for attr in NEW_ANDROID_ATTRS:
            text = re.sub(r'\s*<attr name="android:%s"/>' % attr, '', text)
            text = re.sub(r'\s*<item name="android:%s">[^<]*</item>' % attr, '', text)
    if folder.startswith('layout'):
        text = text.replace('"@id/', '"@+id/')
    for attr in NEW_ANDROID_ATTRS:
        text = re.sub(r'\s+android:%s="[^"]*"' % attr, '', text)
    return re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)


def extract_libraries(target):
    """Copies the AARs' res (filtered) to TARGET/res/lib/NAME/res. Returns [(package, its R.txt lines)], the
    dropped (styleable, android attribute) pairs and the res folders."""
    aars, macros = [], {}
    for name in sorted(os.listdir(os.path.join(target, 'aars'))):
        if not name.endswith('.aar'):
            continue
        z = zipfile.ZipFile(os.path.join(target, 'aars', name))
        res = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/') and n.count('/') == 2]
        package = re.search(r'package="([^"]*)"', z.read('AndroidManifest.xml').decode()).group(1)
        symbols = z.read('R.txt').decode().splitlines() if 'R.txt' in z.namelist() else []
        aars.append((name[:-4], z, res, package, symbols))
        for n in res:
            if n.startswith('res/values') and n.endswith('.xml'):
                macros.update(re.findall(r'<macro name="([^"]*)">([^<]*)</macro>', z.read(n).decode()))
    dropped, libs, dirs = [], [], set()
    for name, z, res, package, symbols in aars:
        if symbols:
            libs.append((package, symbols))
        for n in res:
            folder = n.split('/')[1]
            if skip_dir(folder):
                continue
            out = os.path.join(target, 'res', 'lib', name, n)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            data = z.read(n)
            if n.endswith('.xml'):
                data = filter_xml(data.decode(), folder, macros, dropped).encode()
            with open(out, 'wb') as f:
                f.write(data)
            dirs.add(os.path.join(target, 'res', 'lib', name, 'res'))
    return libs, dropped, sorted(dirs)


def read_symbols(path):
    """R.txt -> {(type, name): value string} in file order."""
    symbols = {}
    for line in open(path):
        m = re.match(r'(int(?:\[\])?) (\w+) (\w+) (.*)$', line.strip())
        if m:
            symbols[(m.group(2), m.group(3))] = m.group(4)
    return symbols


def put_back(symbols, dropped):
    """Adds the dropped android attributes to their styleable arrays (sorted by id) with their index fields."""
    for styleable, attr in sorted(set(dropped)):
        key = ('styleable', styleable)
        if key not in symbols:
            continue
        ids = [int(v, 16) for v in re.findall(r'0x[0-9a-fA-F]+', symbols[key])]
        ids.append(NEW_ANDROID_ATTRS[attr])
        ids.sort()
        symbols[key] = '{ %s }' % ', '.join('0x%08x' % i for i in ids)
        shift = ids.index(NEW_ANDROID_ATTRS[attr])
        for n, v in list(symbols.items()):
            if n[0] == 'styleable' and n[1].startswith(styleable + '_') and not v.startswith('{'):
                if int(v) >= shift:
                    symbols[n] = str(int(v) + 1)
        symbols[('styleable', '%s_android_%s' % (styleable, attr))] = str(shift)


def check_pinned(root, symbols):
    """Fails when a resource the first commit's R classes name got another id than theirs. aapt 1 always makes
    attr the package's first type (0x7f01), where those classes have anim: the anim ids cannot be kept."""
    wrong = []
    for path in FIRST_COMMIT_R:
        kind = None
        for line in open(os.path.join(root, 'src', 'main', 'java', path)):
            m = re.search(r'class (\w+) \{', line)
            kind = m.group(1) if m and m.group(1) != 'R' else kind
            m = re.search(r'int (\w+) = (\d+);', line)
            if m and kind != 'anim' and (kind, m.group(1)) in symbols and int(symbols[(kind, m.group(1))], 16) != int(m.group(2)):
                wrong.append('%s %s.%s' % (path, kind, m.group(1)))
    if wrong:
        sys.exit('resource ids differ from the first commit\'s R classes (pin them in res/values/public.xml): '
                 + ', '.join(wrong))


def write_r(out_dir, package, symbols, wanted=None):
    by_type = {}
    for (t, n), v in symbols.items():
        if wanted is None or (t, n) in wanted:
            by_type.setdefault(t, []).append((n, v))
    lines = ['package %s;' % package, '', '/** Generated by app/resources.py from aapt\'s R.txt. */',
             'public final class R {', '  private R() {}']
    for t in sorted(by_type):
        lines.append('  public static final class %s {' % t)
        for n, v in by_type[t]:
            java_type = 'int[]' if v.startswith('{') else 'int'
            lines.append('    public static %s %s = %s;' % (java_type, n, v))
        lines.append('  }')
    lines.append('}')
    path = os.path.join(out_dir, *package.split('.'), 'R.java')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w') as f:
        f.write('\n'.join(lines) + '\n')


def main(root, target):
    for d in ('res', os.path.join('generated-sources', 'r')):
        shutil.rmtree(os.path.join(target, d), ignore_errors=True)
    libs, dropped, lib_dirs = extract_libraries(target)
    work = os.path.join(target, 'res')
    os.makedirs(os.path.join(work, 'gen'))
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay',
           '-M', os.path.join(root, 'src', 'main', 'AndroidManifest.xml'), '-I', FRAMEWORK,
           '-S', os.path.join(root, 'src', 'main', 'res')]
    for d in lib_dirs:
        cmd += ['-S', d]
    assets = os.path.join(root, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-F', os.path.join(work, 'resources.apk'), '-J', os.path.join(work, 'gen'),
            '--output-text-symbols', work]
    subprocess.run(cmd, check=True)
    symbols = read_symbols(os.path.join(work, 'R.txt'))
    check_pinned(root, symbols)
    put_back(symbols, dropped)
    out = os.path.join(target, 'generated-sources', 'r')
    done = {p[:-len('/R.java')].replace('/', '.') for p in FIRST_COMMIT_R}
    for package in EXTRA_PACKAGES:
        write_r(out, package, symbols)
        done.add(package)
    for package, lib_symbols in libs:
        if package not in done:
            wanted = {tuple(l.split()[1:3]) for l in lib_symbols if l.strip()}
            write_r(out, package, symbols, wanted)
            done.add(package)
    config = os.path.join(work, 'config', 'com', 'android', 'tools')
    os.makedirs(config)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % os.path.abspath(os.path.join(root, 'src', 'main', 'AndroidManifest.xml')))
        f.write('android_resource_apk=%s\n' % os.path.abspath(os.path.join(work, 'resources.apk')))
        f.write('android_custom_package=%s\n' % APP_PACKAGE)


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
