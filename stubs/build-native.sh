#!/usr/bin/env bash
# Builds the launcher and native stand-ins (README, "Stand-ins") into <target>/classes/launchers and <target>/native:
# the Linux JVM launchers (gcc and Debian's cross compiler), launcher.jar and control.jar, the Windows launcher and MSIX
# install stub (mingw-w64), the Mac binaries (macho-gen), libmacsigning.so and the Apple CA (apple-ca.sh). The pom runs
# it in generate-resources; a compiler that isn't installed is skipped with a message (.ci/run installs them).
# Usage: build-native.sh [target dir]
set -euo pipefail
stubs="$(cd "$(dirname "$0")" && pwd)"
target="$(mkdir -p "${1:-$stubs/../target}" && cd "${1:-$stubs/../target}" && pwd)"
out="$target/classes/launchers"
work="$target/native-build"
stamp="$work/built"
if [[ -f "$stamp" && -f "$out/launcher.jar" && -z "$(find "$stubs" -type f -newer "$stamp")" ]]; then exit 0; fi
mkdir -p "$out" "$target/native" "$work"

skip() { skipped=1; echo "build-native: $1 is not installed, so $2 is not built (apt-get install $3)" >&2; }
java_home="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
jni=(-I"$java_home/include" -I"$java_home/include/linux")

# A 16x16 PNG and an icon holding it, for the Windows resources.
cd "$work"
base64 -d > logo.png <<< 'iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAGUlEQVR42mMwSDjwnxLMMGrAqAGjBgwXAwBb0U8fTzFNQQAAAABJRU5ErkJggg=='
base64 -d > app.ico <<< 'AAABAAEAEBAAAAEAIABSAAAAFgAAAIlQTkcNChoKAAAADUlIRFIAAAAQAAAAEAgGAAAAH/P/YQAAABlJREFUeNpjMEg48J8SzDBqwKgBowYMFwMAW9FPH08xTUEAAAAASUVORK5CYII='

# Linux JVM launchers.
for cpu in amd64:x86_64 aarch64:aarch64; do
    gcc_name="${cpu#*:}-linux-gnu-gcc"
    cc="$(command -v "$gcc_name" || { [[ "$(uname -m)" == "${cpu#*:}" ]] && command -v gcc; } || true)"
    if [[ -z "$cc" ]]; then skip "$gcc_name" "the ${cpu%:*} Linux launcher" "gcc-${cpu#*:}-linux-gnu"; continue; fi
    mkdir -p "$out/linux/${cpu%:*}/glibc"
    "$cc" -O2 -s "${jni[@]}" -o "$out/linux/${cpu%:*}/glibc/launcher" "$stubs/launcher.c" -ldl -lpthread
done

# The launcher and control modules, with fixed timestamps: JVMTask keys its cache on their hash.
rm -rf classes-launcher classes-control
javac --release 17 -d classes-launcher $(find "$stubs/launcher-jar" -name '*.java')
javac --release 17 -d classes-control "$stubs/control-jar/module-info.java"
rm -f "$out/launcher.jar" "$out/control.jar"
jar --create --date=2000-01-01T00:00:00Z --file "$out/launcher.jar" -C classes-launcher .
jar --create --date=2000-01-01T00:00:00Z --file "$out/control.jar" -C classes-control .

# Windows launcher and MSIX install stub.
if command -v x86_64-w64-mingw32-gcc > /dev/null && command -v x86_64-w64-mingw32-windres > /dev/null; then
    mkdir -p "$out/windows/amd64"
    x86_64-w64-mingw32-windres -I "$work" -I "$stubs" -O coff -o launcher-res.o "$stubs/launcher.rc"
    x86_64-w64-mingw32-gcc -O2 -s "${jni[@]}" -o "$out/windows/amd64/launcher.exe" "$stubs/launcher.c" launcher-res.o
    x86_64-w64-mingw32-windres -I "$work" -O coff -o msix-res.o "$stubs/msix-install-stub.rc"
    x86_64-w64-mingw32-gcc -O2 -s -mwindows -o "$out/windows/amd64/MSIXInstallStub.exe" "$stubs/msix-install-stub.c" msix-res.o -lshell32
else
    skip x86_64-w64-mingw32-gcc "the Windows launcher and MSIX stub" "gcc-mingw-w64-x86-64 binutils-mingw-w64-x86-64"
fi

# Mac binaries, stored XOR 0x37.
gcc -O2 -o macho-gen "$stubs/macho-gen.c"
mkdir -p "$out/mac"
./macho-gen "$out/mac"

# libmacsigning.
if [[ -f /usr/include/openssl/evp.h ]]; then
    gcc -O2 -shared -fPIC -o "$target/native/libmacsigning.so" "$stubs/libmacsigning.c" -lcrypto
else
    skip "libssl-dev" "libmacsigning" "libssl-dev"
fi

# Apple's certificate authority.
if command -v openssl > /dev/null; then "$stubs/apple-ca.sh" init "$target"; else skip openssl "the Apple CA stand-in" openssl; fi
[[ -n "${skipped:-}" ]] || touch "$stamp"
