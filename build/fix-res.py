"""Rewrites, in place, the parts of a library's res/ that Debian's aapt (Android 10) can't read.

- Material's values.xml defines <macro> resources and uses them as @macro/name: each use is
  replaced by the macro's value and the definitions are dropped.
- <id name="x"/> is written <item type="id" name="x"/>.
- A declare-styleable that gives a format to a framework attribute (android:alpha) loses the format.
- A fraction written as a <dimen> becomes an <item type="dimen" format="fraction">.
- @id/x used before its @+id/x is written @+id/x.
- android:lStar (API 31) leaves androidx.core's ColorStateListItem; resources.sh gives its R field
  the index of the library's own lStar, which the colours here use.
- Folders for API levels above 29 (what framework-res knows) are dropped.
Runs once per folder (a marker file beside it).
"""
import os
import re
import shutil
import sys

res = sys.argv[1]
marker = res.rstrip('/') + '.fixed'
if os.path.exists(marker):
    sys.exit(0)
for name in os.listdir(res):
    if re.search(r'-v(3\d|[4-9]\d)$', name):
        shutil.rmtree(os.path.join(res, name))
macros = {}
files = []
for folder, _, names in os.walk(res):
    for name in names:
        if name.endswith('.xml'):
            path = os.path.join(folder, name)
            text = open(path, encoding='utf-8').read()
            for key, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                macros[key] = value
            files.append(path)
for path in files:
    text = open(path, encoding='utf-8').read()
    fixed = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    fixed = re.sub(r'<id name=', '<item type="id" name=', fixed)
    fixed = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', fixed)
    fixed = re.sub(r'\s*<attr name="android:lStar"/>', '', fixed)
    fixed = re.sub(r'="@id/', '="@+id/', fixed)
    fixed = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                   r'<item name="\1" type="dimen" format="fraction">\2</item>', fixed)
    for _ in range(5):
        fixed = re.sub(r'@macro/([A-Za-z0-9_]+)', lambda m: macros[m.group(1)], fixed)
    if fixed != text:
        open(path, 'w', encoding='utf-8').write(fixed)
open(marker, 'w').close()
