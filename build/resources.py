#!/usr/bin/env python3
"""Links the project's resources and those of its AARs into one table with Debian's aapt, and makes R.

aapt (1:10) knows the framework of API 29 and predates several things that the AARs' res folders
use; so each AAR's res/ is first rewritten into TARGET/aar-res/<aar>/res:
- folders for platform versions above 29 are left out (Robolectric falls back to the base ones);
- `<id name=x/>` becomes `<item type="id" name=x/>`; `<macro>`s are inlined where they are used;
  a `<dimen>` given in percent becomes an item of format fraction;
- android: attributes that API 29's framework lacks are dropped from styles and XML files; a styleable
  names a local attribute `android_X` in their place, so that R keeps its `<styleable>_android_X` index;
- android: attributes that styleables declare lose their format; `@id/` in XML files becomes `@+id/`;
- inline `<aapt:attr>` resources become files of their own, referenced by name.
Then one aapt run writes TARGET/resources.ap_ (the table Robolectric loads) and the R classes into
TARGET/generated-sources/r for the manifest's package, id.entity.app and each AAR's package, but
those whose R the sources already hold. The table is linked with TARGET/AndroidManifest.xml: MANIFEST
with the activities and services of the AARs' manifests merged in, as the platform's manifest merger does.
Usage: resources.py AAR_DIR TARGET FRAMEWORK_RES_APK MANIFEST RES_DIR SOURCE_DIR
"""
import os, re, subprocess, sys
import xml.etree.ElementTree as ET

ANDROID = 'http://schemas.android.com/apk/res/android'
AAPT = 'http://schemas.android.com/aapt'
for p, u in (('android', ANDROID), ('app', 'http://schemas.android.com/apk/res-auto'),
             ('tools', 'http://schemas.android.com/tools'), ('aapt', AAPT),
             ('xliff', 'urn:oasis:names:tc:xliff:document:1.2')):
    ET.register_namespace(p, u)
MAX_API = 29
DROP = {'macro', 'staging-public-group', 'staging-public-group-final', 'overlayable', 'public'}


def framework_attrs(apk):
    dump = subprocess.run(['aapt', 'dump', 'resources', apk], capture_output=True, text=True).stdout
    return set(re.findall(r'android:attr/(\w+)', dump))


def too_new(folder):
    return any(re.fullmatch(r'v(\d+)', q) and int(q[1:]) > MAX_API for q in folder.split('-')[1:])


def unknown(name, known):
    return name.startswith('android:') and name[8:] not in known


def values(root, known, newer):
    for child in list(root):
        if child.tag == 'id':
            child.tag, child.text = 'item', None
            child.attrib = {'type': 'id', 'name': child.get('name')}
        elif child.tag == 'dimen' and (child.text or '').endswith('%'):
            child.tag = 'item'
            child.attrib.update(type='dimen', format='fraction')
        elif child.tag in DROP:
            root.remove(child)
        elif child.tag in ('style', 'declare-styleable'):
            seen = set()
            for item in list(child):
                name = item.get('name', '')
                if name in seen or (child.tag == 'style' and unknown(name, known)):
                    child.remove(item)
                elif unknown(name, known):
                    newer.add(name[8:])
                    item.attrib = {'name': 'android_' + name[8:]}
                elif name.startswith('android:'):
                    item.attrib.pop('format', None)
                seen.add(name)


def xml_file(tree, known, folder, base, out_res):
    count = 0
    for parent in list(tree.iter()):
        for key in [k for k in parent.attrib if k.startswith('{%s}' % ANDROID)]:
            if key.split('}')[1] not in known:
                del parent.attrib[key]
        for key, value in parent.attrib.items():
            if value.startswith('@id/'):
                parent.set(key, '@+' + value[1:])
        for inline in [c for c in parent if c.tag == '{%s}attr' % AAPT]:
            parent.remove(inline)
            attr, body = inline.get('name'), list(inline)[0]
            kind = 'animator' if body.tag in ('objectAnimator', 'set', 'animator') else 'drawable'
            count += 1
            name = '%s_inline%d' % (base, count)
            os.makedirs(os.path.join(out_res, kind), exist_ok=True)
            ET.ElementTree(body).write(os.path.join(out_res, kind, name + '.xml'), 'utf-8', True)
            if attr.startswith('android:') and attr[8:] in known:
                parent.set('{%s}%s' % (ANDROID, attr[8:]), '@%s/%s' % (kind, name))


def main(aar_dir, target, apk, manifest, res_dir, sources):
    out_dir = os.path.join(target, 'aar-res')
    known = framework_attrs(apk)
    macros, newer = {}, set()
    aars = sorted(d for d in os.listdir(aar_dir)
                  if os.path.isdir(os.path.join(aar_dir, d, 'res')) and os.path.getsize(os.path.join(aar_dir, d, 'R.txt')) > 0)
    for aar in aars:
        for folder in os.listdir(os.path.join(aar_dir, aar, 'res')):
            if folder.startswith('values'):
                for f in os.listdir(os.path.join(aar_dir, aar, 'res', folder)):
                    for m in ET.parse(os.path.join(aar_dir, aar, 'res', folder, f)).getroot().iter('macro'):
                        macros[m.get('name')] = (m.text or '').strip()
    def inline(text):
        for _ in range(5):
            text = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], text)
        return text
    folders, packages = [], ['id.entity.app']
    for aar in aars:
        res, out_res = os.path.join(aar_dir, aar, 'res'), os.path.join(out_dir, aar, 'res')
        for folder in sorted(os.listdir(res)):
            if too_new(folder):
                continue
            os.makedirs(os.path.join(out_res, folder), exist_ok=True)
            for f in os.listdir(os.path.join(res, folder)):
                src, dst = os.path.join(res, folder, f), os.path.join(out_res, folder, f)
                if not f.endswith('.xml'):
                    with open(src, 'rb') as i, open(dst, 'wb') as o:
                        o.write(i.read())
                    continue
                with open(src, encoding='utf-8') as i:
                    text = inline(i.read())
                tree = ET.ElementTree(ET.fromstring(text))
                if folder.startswith('values'):
                    values(tree.getroot(), known, newer)
                else:
                    xml_file(tree, known, folder, f[:-4], out_res)
                tree.write(dst, 'utf-8', True)
        if not os.path.isdir(out_res):
            continue
        package = re.search(r'package="([^"]+)"', open(os.path.join(aar_dir, aar, 'AndroidManifest.xml'),
                                                       encoding='utf-8').read()).group(1)
        folders += ['-S', out_res]
        if not os.path.exists(os.path.join(sources, package.replace('.', '/'), 'R.java')):
            packages.append(package)
    attrs = os.path.join(out_dir, 'newer-framework-attrs', 'res')
    os.makedirs(os.path.join(attrs, 'values'), exist_ok=True)
    with open(os.path.join(attrs, 'values', 'attrs.xml'), 'w') as o:
        o.write('<resources>\n%s</resources>\n' % ''.join(
            '  <attr name="android_%s" format="reference|string|integer|boolean|color|float|dimension|fraction" />\n' % a
            for a in sorted(newer)))
    folders += ['-S', attrs]
    r_dir = os.path.join(target, 'generated-sources', 'r')
    os.makedirs(r_dir, exist_ok=True)
    merged = os.path.join(target, 'AndroidManifest.xml')
    merge_activities(aar_dir, manifest, merged)
    subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', merged, '-S', res_dir]
                   + folders + ['-I', apk, '-J', r_dir, '--extra-packages', ':'.join(packages),
                                '-F', os.path.join(target, 'resources.ap_')], check=True)


def merge_activities(aar_dir, manifest, out):
    tree = ET.parse(manifest)
    app = tree.getroot().find('application')
    names = {a.get('{%s}name' % ANDROID) for a in app}
    for aar in sorted(os.listdir(aar_dir)):
        path = os.path.join(aar_dir, aar, 'AndroidManifest.xml')
        if not os.path.exists(path):
            continue
        lib = ET.parse(path).getroot()
        for activity in lib.iterfind('application/activity'):
            name = activity.get('{%s}name' % ANDROID)
            if name.startswith('.'):
                name = lib.get('package') + name
            if name not in names and '${' not in ET.tostring(activity, 'unicode'):
                activity.set('{%s}name' % ANDROID, name)
                app.append(activity)
                names.add(name)
        # A service that several manifests declare is one service holding all their meta-data.
        for service in lib.iterfind('application/service'):
            name = service.get('{%s}name' % ANDROID)
            own = next((s for s in app.iterfind('service') if s.get('{%s}name' % ANDROID) == name), None)
            if own is None and '${' not in ET.tostring(service, 'unicode'):
                app.append(service)
            elif own is not None:
                own.extend(service.iterfind('meta-data'))
    tree.write(out, 'utf-8', True)


if __name__ == '__main__':
    main(*sys.argv[1:7])
