/*
 * Stands in for Conveyor's macOS binaries (no macOS toolchain can be had here): writes, for each CPU, minimal valid Mach-O
 * files, each stored XOR 0x37 as mac/Deobfuscation.kt expects:
 *   <out>/<cpu>/launcher            JVM launcher (jvm/JVMLauncher.kt), with the BURNED_IN_DATA token and its 16 KiB
 *   <out>/<cpu>/electron-bootstrap  Electron app bootstrap (tasks/mac/MacAppTask.kt)
 *   <out>/<cpu>/libconveyor         dylib injected into native and Electron apps (MacAppTask.kt, injectMacDylib)
 * cpu is amd64 (x86_64) or aarch64 (arm64). The executables only return 0; their load commands (header padding in
 * __TEXT, __LINKEDIT, LC_LOAD_DYLIB, LC_ID_DYLIB) are what the packaging code reads, edits and signs.
 * Usage: macho-gen <out dir>
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define TOKEN "BURNED_IN_DATA 126fc1c4b3158f8597fb902a2820cd154dba343403648f4038277c79f8345e70"

static uint8_t buf[256 * 1024];
static uint32_t ncmds;
static size_t cmds_end;

static void put32(size_t off, uint32_t v) { memcpy(buf + off, &v, 4); }  /* Mach-O is little-endian on both CPUs. */
static void put64(size_t off, uint64_t v) { memcpy(buf + off, &v, 8); }

static size_t begin_cmd(uint32_t cmd, uint32_t size) {
    size_t at = cmds_end;
    put32(at, cmd);
    put32(at + 4, size);
    cmds_end += size;
    ncmds++;
    return at;
}

static void segment(const char *name, uint64_t vmaddr, uint64_t vmsize, uint64_t fileoff, uint64_t filesize, int prot,
                    const char *sect, uint64_t sect_addr, uint64_t sect_size, uint32_t sect_flags) {
    size_t c = begin_cmd(0x19 /* LC_SEGMENT_64 */, 72 + (sect ? 80 : 0));
    strncpy((char *) buf + c + 8, name, 16);
    put64(c + 24, vmaddr);
    put64(c + 32, vmsize);
    put64(c + 40, fileoff);
    put64(c + 48, filesize);
    put32(c + 56, prot);
    put32(c + 60, prot);
    put32(c + 64, sect ? 1 : 0);
    if (sect) {
        size_t s = c + 72;
        strncpy((char *) buf + s, sect, 16);
        strncpy((char *) buf + s + 16, name, 16);
        put64(s + 32, sect_addr);
        put64(s + 40, sect_size);
        put32(s + 48, (uint32_t) (fileoff + sect_addr - vmaddr));
        put32(s + 52, 2);
        put32(s + 64, sect_flags);
    }
}

static void dylib_cmd(uint32_t cmd, const char *name) {
    uint32_t size = (24 + strlen(name) + 1 + 7) & ~7u;
    size_t c = begin_cmd(cmd, size);
    put32(c + 8, 24);
    put32(c + 12, 2);
    put32(c + 16, 0x10000);
    put32(c + 20, 0x10000);
    strcpy((char *) buf + c + 24, name);
}

/* kind: 0 launcher, 1 electron-bootstrap, 2 libconveyor. */
static size_t build(int arm, int kind) {
    memset(buf, 0, sizeof buf);
    ncmds = 0;
    cmds_end = 32;
    int dylib = kind == 2;
    uint64_t page = arm ? 0x4000 : 0x1000, base = dylib ? 0 : 0x100000000ULL;
    uint64_t data_size = kind == 0 ? (16384 + page - 1) / page * page : 0;
    uint64_t linkedit = page + data_size;

    put32(0, 0xfeedfacf);
    put32(4, arm ? 0x0100000c : 0x01000007);
    put32(8, arm ? 0 : 3);
    put32(12, dylib ? 6 : 2);  /* MH_DYLIB : MH_EXECUTE */
    put32(24, dylib ? 0x100085 : 0x200085);  /* NOUNDEFS|DYLDLINK|TWOLEVEL, + NO_REEXPORTED_DYLIBS or PIE */

    if (!dylib)
        segment("__PAGEZERO", 0, base, 0, 0, 0, NULL, 0, 0, 0);
    segment("__TEXT", base, page, 0, page, 5, "__text", base + page - 8, 8, 0x80000400);
    if (kind == 0)
        segment("__DATA", base + page, data_size, page, data_size, 3, "__data", base + page, 16384, 0);
    segment("__LINKEDIT", base + linkedit, page, linkedit, 8, 1, NULL, 0, 0, 0);
    size_t c = begin_cmd(0x2 /* LC_SYMTAB */, 24);
    put32(c + 16, (uint32_t) linkedit);
    put32(c + 20, 8);
    if (dylib) {
        dylib_cmd(0xd /* LC_ID_DYLIB */, "@executable_path/../Frameworks/libconveyor.dylib");
    } else {
        c = begin_cmd(0xe /* LC_LOAD_DYLINKER */, 32);
        put32(c + 8, 12);
        strcpy((char *) buf + c + 12, "/usr/lib/dyld");
        c = begin_cmd(0x80000028 /* LC_MAIN */, 24);
        put64(c + 8, page - 8);
    }
    c = begin_cmd(0x32 /* LC_BUILD_VERSION */, 24);
    put32(c + 8, 1);
    put32(c + 12, arm ? 0xb0000 : 0xa0d00);
    put32(c + 16, 0xb0000);
    dylib_cmd(0xc /* LC_LOAD_DYLIB */, "/usr/lib/libSystem.B.dylib");
    if (kind == 0)
        dylib_cmd(0xc, "/System/Library/Frameworks/AppKit.framework/Versions/C/AppKit");
    put32(16, ncmds);
    put32(20, (uint32_t) (cmds_end - 32));

    /* The code: return 0. */
    static const uint8_t arm_code[] = {0x00, 0x00, 0x80, 0x52, 0xc0, 0x03, 0x5f, 0xd6};  /* mov w0, #0; ret */
    static const uint8_t x86_code[] = {0x31, 0xc0, 0xc3, 0x90, 0x90, 0x90, 0x90, 0x90};  /* xor eax, eax; ret */
    memcpy(buf + page - 8, arm ? arm_code : x86_code, 8);
    if (kind == 0)
        memcpy(buf + page, TOKEN, sizeof TOKEN);
    return linkedit + 8;
}

int main(int argc, char **argv) {
    if (argc != 2) {
        fprintf(stderr, "usage: macho-gen <out dir>\n");
        return 2;
    }
    static const char *names[] = {"launcher", "electron-bootstrap", "libconveyor"};
    for (int arm = 0; arm < 2; arm++) {
        char path[4096];
        snprintf(path, sizeof path, "%s/%s", argv[1], arm ? "aarch64" : "amd64");
        mkdir(path, 0755);
        for (int kind = 0; kind < 3; kind++) {
            size_t size = build(arm, kind);
            for (size_t i = 0; i < size; i++) buf[i] ^= 0x37;
            snprintf(path, sizeof path, "%s/%s/%s", argv[1], arm ? "aarch64" : "amd64", names[kind]);
            FILE *f = fopen(path, "wb");
            if (!f || fwrite(buf, 1, size, f) != size || fclose(f)) {
                perror(path);
                return 1;
            }
        }
    }
    return 0;
}
