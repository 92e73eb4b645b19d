#!/usr/bin/env python3
"""Takes off build-list.txt every file that compiles now.

Compiles all files of src/main/java except those listed with a reason ("path  # reason"),
drops the files that the compilers name in errors, and repeats until the build is green;
the files still dropped then are the new list (it only shrinks). Offline Maven, own build folder.
Usage: build/shrink.py [--dry-run]
"""
import os, re, subprocess, sys

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(root)
work = os.path.join(root, "target", "shrink")
os.makedirs(work, exist_ok=True)

lines = open("build-list.txt").read().splitlines()
def path_of(line):
    return line.split("#", 1)[0].strip()
listed = {path_of(l) for l in lines if path_of(l)}
kept = {path_of(l) for l in lines if path_of(l) and "#" in l}
trial = set(kept)
src = os.path.join(root, "src", "main", "java")
file_ref = re.compile(r"/src/main/java/([^\s:]+\.(?:kt|java))")
class_ref = re.compile(r"^\s*(?:\[ERROR\]\s*)?class ([\w.$]+), unresolved supertypes")

for round_no in range(1, 60):
    with open(os.path.join(work, "list.txt"), "w") as f:
        f.write("\n".join(sorted(trial)) + "\n")
    log = os.path.join(work, "log.txt")
    with open(log, "w") as out:
        rc = subprocess.call(["mvn", "-B", "-o", "-DskipTests", "-Dbuild.dir=" + os.path.join(work, "build"),
                              "-Dbuild.list=" + os.path.join(work, "list.txt"), "process-classes"], stdout=out, stderr=out)
    if rc == 0:
        break
    text = open(log, errors="replace").read()
    bad = set(file_ref.findall(text))
    for line in text.splitlines():
        m = class_ref.match(line)
        if m:
            base = m.group(1).split("$")[0].replace(".", "/")
            for ext in (".kt", ".java"):
                if os.path.exists(os.path.join(src, base + ext)):
                    bad.add(base + ext)
    bad -= trial
    print(f"round {round_no}: {len(bad)} more files out", flush=True)
    if not bad:
        sys.exit("the build fails without naming a file: see " + log)
    trial |= bad
else:
    sys.exit("no fixpoint")

now_in = listed - trial
print(f"{len(now_in)} files come into the build; {len(listed & trial)} stay listed")
if "--dry-run" in sys.argv:
    print("\n".join(sorted(now_in)))
else:
    with open("build-list.txt", "w") as f:
        f.write("\n".join(l for l in lines if path_of(l) not in now_in) + "\n")
