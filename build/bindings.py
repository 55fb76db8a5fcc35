"""Writes a view-binding class (com.dorsafen.goalswizard.databinding.*Binding) for each layout:
the root, a field per view with an id, a nested binding for an <include> with an id, inflate() and bind()."""
import os, re, sys
import xml.etree.ElementTree as ET

A = '{http://schemas.android.com/apk/res/android}'
PKG = 'com.dorsafen.goalswizard'
VIEW_PKG = {'View': 'android.view', 'ViewGroup': 'android.view', 'ViewStub': 'android.view', 'SurfaceView': 'android.view',
            'TextureView': 'android.view', 'WebView': 'android.webkit'}


def camel(name, upper):
    parts = [p for p in re.split(r'[_\W]+', name) if p]
    s = ''.join(p[:1].upper() + p[1:] for p in parts)
    return s if upper else s[:1].lower() + s[1:]


def view_type(tag):
    if tag == 'view':
        return 'android.view.View'
    if '.' not in tag:
        return VIEW_PKG.get(tag, 'android.widget') + '.' + tag
    if tag.startswith(('android.', 'androidx.', 'com.google.android.material.')):
        return tag
    # A view class of the project or of a stand-in that is not in the build yet (still in pending/) is typed View.
    path = tag.replace('.', '/')
    built = any(os.path.exists(f'{root}/{path}.{ext}') for root in ('src/main/java', 'stubs') for ext in ('kt', 'java'))
    return tag if built else 'android.view.View'


def fields(root):
    found = []
    for el in root.iter():
        ident = el.get(A + 'id', '')
        if not ident.startswith('@+id/') and not ident.startswith('@id/'):
            continue
        ident = ident.split('/', 1)[1]
        if el.tag == 'include':
            found.append((camel(el.get('layout').split('/')[-1], True) + 'Binding', ident, True))
        elif el.tag not in ('fragment', 'requestFocus', 'merge'):
            found.append((view_type(el.tag), ident, False))
    seen, unique = set(), []
    for f in found:
        if f[1] not in seen:
            seen.add(f[1]); unique.append(f)
    return unique


def write(layout, out):
    name = camel(os.path.basename(layout)[:-4], True) + 'Binding'
    root = ET.parse(layout).getroot()
    merge = root.tag == 'merge'
    root_type = 'android.view.View' if merge else view_type(root.tag)
    fs = fields(root)
    lines = [f'package {PKG}.databinding;', '', f'public final class {name} {{',
             f'  private final {root_type} rootView;']
    lines += [f'  public final {t} {camel(i, False)};' for t, i, _ in fs]
    lines += [f'  private {name}({root_type} rootView) {{', '    this.rootView = rootView;']
    for t, i, inc in fs:
        find = f'rootView.findViewById({PKG}.R.id.{i})'
        lines.append(f'    this.{camel(i, False)} = ' + (f'{t}.bind({find});' if inc else f'({t}) {find};'))
    lines += ['  }', f'  public {root_type} getRoot() {{ return rootView; }}']
    if merge:
        lines += [f'  public static {name} inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent) {{',
                  f'    inflater.inflate({PKG}.R.layout.{os.path.basename(layout)[:-4]}, parent);',
                  '    return bind(parent);', '  }']
    else:
        lines += [f'  public static {name} inflate(android.view.LayoutInflater inflater) {{ return inflate(inflater, null, false); }}',
                  f'  public static {name} inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent, boolean attachToParent) {{',
                  f'    android.view.View root = inflater.inflate({PKG}.R.layout.{os.path.basename(layout)[:-4]}, parent, false);',
                  '    if (attachToParent) parent.addView(root);', '    return bind(root);', '  }']
    lines += [f'  public static {name} bind(android.view.View rootView) {{ return new {name}(({root_type}) rootView); }}', '}', '']
    with open(os.path.join(out, name + '.java'), 'w') as f:
        f.write('\n'.join(lines))


def main(src, out):
    out = os.path.join(out, *PKG.split('.'), 'databinding')
    os.makedirs(out, exist_ok=True)
    if os.path.isdir(src):
        for f in sorted(os.listdir(src)):
            if f.endswith('.xml'):
                write(os.path.join(src, f), out)


main(*sys.argv[1:])
