/*
 * Stands in for libmacsigning, the native Mach-O signer that mac/LibMacSigning.kt loads (System.loadLibrary("macsigning"))
 * and calls from mac/MacBundleSigner.kt and mac/LibMacSigning.kt (injectMacDylib). Built with gcc and libcrypto into
 * target/native/libmacsigning.so.
 *
 * sign_macho_file signs each 64-bit slice of a thin or universal file in place, as Apple's codesign lays it out: two
 * CodeDirectories (SHA-1, then SHA-256 as the alternate) over the slice's 4 KiB pages, with special slots for Info.plist,
 * the requirements, CodeResources and the entitlements; the callback makes the CMS signature over the first one, given
 * the cdhashes plist (line 10: the SHA-256 cdhash) and the arch name. The embedded-signature SuperBlob goes at the end of
 * __LINKEDIT, which grows to hold it, and an LC_CODE_SIGNATURE command (added in the header padding) points at it.
 * inject_dylib adds an LC_LOAD_DYLIB or LC_LOAD_WEAK_DYLIB command. Both return -3 when the header has no room left.
 */
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/x509.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MH_MAGIC_64 0xfeedfacfu
#define FAT_MAGIC 0xcafebabeu
#define LC_SEGMENT_64 0x19u
#define LC_CODE_SIGNATURE 0x1du
#define LC_LOAD_DYLIB 0xcu
#define LC_LOAD_WEAK_DYLIB 0x80000018u
#define PAGE_SHIFT 12
#define CMS_SPACE 20480
#define NO_SPACE (-3)

typedef int (*cms_cb)(const uint8_t *code_directory, int cd_len, const char *cdhashes_plist, int plist_len,
                      const char *arch, uint8_t *out, int out_len);

struct buf { uint8_t *p; size_t len; };

struct sign_request {
    const char *entitlements, *identifier, *code_resources;
    const uint8_t *info_sha256, *info_sha1;
    char team[64];
    cms_cb cb;
};

static void (*log_fn)(const char *);
static int log_level;

static void say(int level, const char *fmt, ...) {
    if (!log_fn || level > log_level) return;
    char msg[1024];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg - 1, fmt, ap);
    va_end(ap);
    strcat(msg, "\n");
    log_fn(msg);
}

void enable_logging(void (*log)(const char *msg), int level) {
    log_fn = log;
    log_level = level;
}

/* Mach-O fields are little-endian here; fat headers and code signing blobs are big-endian. */
static uint32_t le32(const uint8_t *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24; }
static uint64_t le64(const uint8_t *p) { return le32(p) | (uint64_t) le32(p + 4) << 32; }
static void put_le32(uint8_t *p, uint32_t v) { for (int i = 0; i < 4; i++) p[i] = v >> 8 * i; }
static void put_le64(uint8_t *p, uint64_t v) { put_le32(p, (uint32_t) v); put_le32(p + 4, v >> 32); }
static uint32_t be32(const uint8_t *p) { return (uint32_t) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }
static void put_be32(uint8_t *p, uint32_t v) { for (int i = 0; i < 4; i++) p[i] = v >> (24 - 8 * i); }
static void put_be64(uint8_t *p, uint64_t v) { put_be32(p, v >> 32); put_be32(p + 4, (uint32_t) v); }

static void resize(struct buf *b, size_t len) {
    b->p = realloc(b->p, len);
    if (len > b->len) memset(b->p + b->len, 0, len - b->len);
    b->len = len;
}

static void append(struct buf *b, const void *data, size_t len) {
    size_t at = b->len;
    resize(b, at + len);
    memcpy(b->p + at, data, len);
}

/* Returns the first load command of the given type, or NULL. */
static uint8_t *find_cmd(uint8_t *m, uint32_t type, const char *segname) {
    uint8_t *c = m + 32;
    for (uint32_t i = 0, n = le32(m + 16); i < n; i++, c += le32(c + 4))
        if (le32(c) == type && (!segname || strncmp((char *) c + 8, segname, 16) == 0))
            return c;
    return NULL;
}

/* Bytes free between the end of the load commands and the first segment or section contents. */
static long header_space(uint8_t *m, size_t len) {
    uint64_t first = len;
    uint8_t *c = m + 32;
    for (uint32_t i = 0, n = le32(m + 16); i < n; i++, c += le32(c + 4)) {
        if (le32(c) != LC_SEGMENT_64) continue;
        if (le64(c + 48) && le64(c + 40) && le64(c + 40) < first) first = le64(c + 40);
        for (uint32_t j = 0; j < le32(c + 64); j++) {
            uint8_t *s = c + 72 + 80 * j, type = s[64];
            if (le32(s + 48) && type != 0x1 && type != 0xc && type != 0x12 && le32(s + 48) < first) first = le32(s + 48);
        }
    }
    return (long) first - (32 + (long) le32(m + 20));
}

static int add_cmd(struct buf *s, const uint8_t *cmd, uint32_t size) {
    if (header_space(s->p, s->len) < (long) size) return NO_SPACE;
    memcpy(s->p + 32 + le32(s->p + 20), cmd, size);
    put_le32(s->p + 16, le32(s->p + 16) + 1);
    put_le32(s->p + 20, le32(s->p + 20) + size);
    return 0;
}

static int read_file(const char *path, struct buf *b) {
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    fseek(f, 0, SEEK_END);
    b->len = ftell(f);
    b->p = malloc(b->len + 1);
    fseek(f, 0, SEEK_SET);
    int ok = fread(b->p, 1, b->len, f) == b->len;
    fclose(f);
    return ok ? 0 : -1;
}

static int write_file(const char *path, struct buf *b) {
    FILE *f = fopen(path, "wb");
    if (!f) return -1;
    int ok = fwrite(b->p, 1, b->len, f) == b->len;
    return fclose(f) == 0 && ok ? 0 : -1;
}

/* Runs fn on each slice of a thin or universal file, then writes the file back with the slices it changed. */
static int each_slice(const char *path, int (*fn)(struct buf *, void *), void *arg) {
    struct buf in = {0}, out = {0};
    if (read_file(path, &in)) { say(1, "cannot read %s", path); return -1; }
    int rc = 0;
    if (in.len >= 8 && be32(in.p) == FAT_MAGIC) {
        uint32_t n = be32(in.p + 4);
        append(&out, in.p, 8 + 20 * (size_t) n);
        for (uint32_t i = 0; i < n && !rc; i++) {
            uint8_t *arch = in.p + 8 + 20 * i;
            struct buf slice = {0};
            append(&slice, in.p + be32(arch + 8), be32(arch + 12));
            rc = fn(&slice, arg);
            size_t align = (size_t) 1 << be32(arch + 16);
            resize(&out, (out.len + align - 1) / align * align);
            put_be32(out.p + 8 + 20 * i + 8, (uint32_t) out.len);
            put_be32(out.p + 8 + 20 * i + 12, (uint32_t) slice.len);
            append(&out, slice.p, slice.len);
            free(slice.p);
        }
        free(in.p);
    } else {
        rc = fn(&in, arg);
        out = in;
    }
    if (!rc && write_file(path, &out)) { say(1, "cannot write %s", path); rc = -1; }
    free(out.p);
    return rc;
}

static int check_slice(struct buf *s) {
    if (s->len < 32 || le32(s->p) != MH_MAGIC_64) { say(1, "not a 64-bit Mach-O slice"); return -1; }
    return 0;
}

static int inject_slice(struct buf *s, void *arg) {
    const char *dylib = ((const char **) arg)[0];
    int weak = ((const char **) arg)[1] != NULL;
    if (check_slice(s)) return -1;
    uint8_t *c = s->p + 32;
    for (uint32_t i = 0, n = le32(s->p + 16); i < n; i++, c += le32(c + 4))
        if ((le32(c) == LC_LOAD_DYLIB || le32(c) == LC_LOAD_WEAK_DYLIB) && strcmp((char *) c + le32(c + 8), dylib) == 0)
            return 0;
    uint32_t size = (24 + strlen(dylib) + 1 + 7) & ~7u;
    uint8_t *cmd = calloc(1, size);
    put_le32(cmd, weak ? LC_LOAD_WEAK_DYLIB : LC_LOAD_DYLIB);
    put_le32(cmd + 4, size);
    put_le32(cmd + 8, 24);
    put_le32(cmd + 12, 2);
    put_le32(cmd + 16, 0x10000);
    put_le32(cmd + 20, 0x10000);
    strcpy((char *) cmd + 24, dylib);
    int rc = add_cmd(s, cmd, size);
    free(cmd);
    return rc;
}

int inject_dylib(const char *macho, const char *dylib_load_path, int weak) {
    const char *arg[2] = {dylib_load_path, weak ? "" : NULL};
    int rc = each_slice(macho, inject_slice, arg);
    say(3, "inject %s into %s: %d", dylib_load_path, macho, rc);
    return rc;
}

static void digest(const EVP_MD *md, const void *data, size_t len, uint8_t *out) {
    EVP_Digest(data, len, out, NULL, md, NULL);
}

/* Appends a CodeDirectory (hash type 1 = SHA-1, 2 = SHA-256) over code[0, limit) to out. special[i] is slot -(i+1). */
static void code_directory(struct buf *out, int hash_type, const uint8_t *code, size_t limit, const char *id,
                           const char *team, const struct buf *special, uint32_t nspecial, const uint8_t *info_hash,
                           const uint8_t *text_segment, int main_binary) {
    const EVP_MD *md = hash_type == 1 ? EVP_sha1() : EVP_sha256();
    uint32_t hs = EVP_MD_size(md), ncode = (limit + (1 << PAGE_SHIFT) - 1) >> PAGE_SHIFT;
    uint32_t ident = 88, team_off = *team ? ident + strlen(id) + 1 : 0;
    uint32_t hash_off = ident + strlen(id) + 1 + (*team ? strlen(team) + 1 : 0) + nspecial * hs;
    size_t at = out->len;
    resize(out, at + hash_off + ncode * hs);
    uint8_t *cd = out->p + at;
    put_be32(cd, 0xfade0c02);
    put_be32(cd + 4, hash_off + ncode * hs);
    put_be32(cd + 8, 0x20400);
    put_be32(cd + 12, 0x10000);  /* hardened runtime */
    put_be32(cd + 16, hash_off);
    put_be32(cd + 20, ident);
    put_be32(cd + 24, nspecial);
    put_be32(cd + 28, ncode);
    put_be32(cd + 32, (uint32_t) limit);
    cd[36] = hs;
    cd[37] = hash_type;
    cd[39] = PAGE_SHIFT;
    put_be32(cd + 48, team_off);
    put_be64(cd + 64, le64(text_segment + 40));
    put_be64(cd + 72, le64(text_segment + 48));
    put_be64(cd + 80, main_binary ? 1 : 0);
    strcpy((char *) cd + ident, id);
    if (*team) strcpy((char *) cd + team_off, team);
    for (uint32_t i = 0; i < nspecial; i++) {
        uint8_t *slot = cd + hash_off - (i + 1) * hs;
        if (i == 0 && info_hash) memcpy(slot, info_hash, hs);
        else if (special[i].len) digest(md, special[i].p, special[i].len, slot);
    }
    for (uint32_t i = 0; i < ncode; i++) {
        size_t start = (size_t) i << PAGE_SHIFT, end = start + (1 << PAGE_SHIFT) < limit ? start + (1 << PAGE_SHIFT) : limit;
        digest(md, code + start, end - start, cd + hash_off + i * hs);
    }
}

static void blob(struct buf *b, uint32_t magic, const void *data, size_t len) {
    uint8_t header[8];
    put_be32(header, magic);
    put_be32(header + 4, 8 + (uint32_t) len);
    append(b, header, 8);
    append(b, data, len);
}

static int sign_slice(struct buf *s, void *arg) {
    struct sign_request *r = arg;
    if (check_slice(s)) return -1;
    uint32_t cputype = le32(s->p + 4);
    const char *arch = cputype == 0x01000007 ? "x86_64" : cputype == 0x0100000c ? "arm64" : NULL;
    uint8_t *linkedit = find_cmd(s->p, LC_SEGMENT_64, "__LINKEDIT"), *text = find_cmd(s->p, LC_SEGMENT_64, "__TEXT");
    if (!arch || !linkedit || !text) { say(1, "unsupported slice (cpu type %x) or no __TEXT/__LINKEDIT", cputype); return -1; }

    uint8_t *sig = find_cmd(s->p, LC_CODE_SIGNATURE, NULL);
    size_t limit = sig ? le32(sig + 8) : le64(linkedit + 40) + le64(linkedit + 48);
    limit = (limit + 15) & ~(size_t) 15;
    if (!sig) {
        uint8_t cmd[16] = {0};
        put_le32(cmd, LC_CODE_SIGNATURE);
        put_le32(cmd + 4, 16);
        int rc = add_cmd(s, cmd, 16);
        if (rc) return rc;
        sig = find_cmd(s->p, LC_CODE_SIGNATURE, NULL);
    }

    /* Special slots -1..-5: Info.plist (hashed by the caller), requirements, CodeResources, unused, entitlements. */
    struct buf special[5] = {{0}};
    uint8_t empty_requirements[4] = {0};
    blob(&special[1], 0xfade0c01, empty_requirements, 4);
    if (r->code_resources) append(&special[2], r->code_resources, strlen(r->code_resources));
    int has_entitlements = r->entitlements && *r->entitlements;
    if (has_entitlements) blob(&special[4], 0xfade7171, r->entitlements, strlen(r->entitlements));
    uint32_t nspecial = has_entitlements ? 5 : r->code_resources ? 3 : 2;

    /* Size the signature before hashing, since the header that points at it is hashed too. */
    size_t ncode = (limit + (1 << PAGE_SHIFT) - 1) >> PAGE_SHIFT;
    size_t fixed = 88 + strlen(r->identifier) + 1 + (*r->team ? strlen(r->team) + 1 : 0);
    size_t count = has_entitlements ? 5 : 4;
    size_t size = 12 + 8 * count + 2 * fixed + (nspecial + ncode) * (20 + 32) + special[1].len + special[4].len + 8 + CMS_SPACE;
    size = (size + 15) & ~(size_t) 15;
    put_le32(sig + 8, (uint32_t) limit);
    put_le32(sig + 12, (uint32_t) size);
    uint64_t page = cputype == 0x0100000c ? 0x4000 : 0x1000, linkedit_size = limit + size - le64(linkedit + 40);
    put_le64(linkedit + 48, linkedit_size);
    put_le64(linkedit + 32, (linkedit_size + page - 1) / page * page);
    resize(s, limit);

    text = find_cmd(s->p, LC_SEGMENT_64, "__TEXT");
    int main_binary = le32(s->p + 12) == 2;
    struct buf cd_sha1 = {0}, cd_sha256 = {0};
    code_directory(&cd_sha1, 1, s->p, limit, r->identifier, r->team, special, nspecial, r->info_sha1, text, main_binary);
    code_directory(&cd_sha256, 2, s->p, limit, r->identifier, r->team, special, nspecial, r->info_sha256, text, main_binary);

    uint8_t cdhash_sha1[20], cdhash_sha256[32];
    char cdhash_sha1_base64[64], cdhash_sha256_base64[64], plist[1024];
    digest(EVP_sha1(), cd_sha1.p, cd_sha1.len, cdhash_sha1);
    digest(EVP_sha256(), cd_sha256.p, cd_sha256.len, cdhash_sha256);
    EVP_EncodeBlock((uint8_t *) cdhash_sha1_base64, cdhash_sha1, 20);
    EVP_EncodeBlock((uint8_t *) cdhash_sha256_base64, cdhash_sha256, 20);
    int plist_len = snprintf(plist, sizeof plist,
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
        "<plist version=\"1.0\">\n<dict>\n\t<key>cdhashes</key>\n\t<array>\n"
        "\t\t<data>\n\t\t%s\n\t\t</data>\n\t\t<data>\n\t\t%s\n\t\t</data>\n"
        "\t</array>\n</dict>\n</plist>\n", cdhash_sha1_base64, cdhash_sha256_base64);

    uint8_t *cms = malloc(CMS_SPACE);
    int cms_len = r->cb(cd_sha1.p, (int) cd_sha1.len, plist, plist_len, arch, cms, CMS_SPACE);
    say(4, "%s: code limit %zu, %zu pages, CMS %d bytes", arch, limit, ncode, cms_len);

    int rc = -1;
    if (cms_len > 0 && cms_len <= CMS_SPACE) {
        struct buf parts[5] = {{0}}, super = {0};
        uint32_t types[5] = {0, 2, 5, 0x1000, 0x10000};
        parts[0] = cd_sha1;
        parts[1] = special[1];
        parts[2] = special[4];
        parts[3] = cd_sha256;
        blob(&parts[4], 0xfade0b01, cms, cms_len);
        resize(&super, 12 + 8 * count);
        put_be32(super.p, 0xfade0cc0);
        put_be32(super.p + 8, (uint32_t) count);
        for (int i = 0, k = 0; i < 5; i++) {
            if (i == 2 && !has_entitlements) continue;
            put_be32(super.p + 12 + 8 * k, types[i]);
            put_be32(super.p + 16 + 8 * k++, (uint32_t) super.len);
            append(&super, parts[i].p, parts[i].len);
        }
        put_be32(super.p + 4, (uint32_t) super.len);
        append(s, super.p, super.len);
        resize(s, limit + size);
        free(super.p);
        free(parts[4].p);
        rc = 0;
    }
    free(cms);
    free(cd_sha1.p);
    free(cd_sha256.p);
    for (int i = 0; i < 5; i++) free(special[i].p);
    return rc;
}

/* The team ID is the organisational unit of the signing certificate, picked from the PEM file by its SHA-1. */
static void find_team(const char *cert_pem_path, const uint8_t *cert_sha1, char *team, size_t len) {
    FILE *f = fopen(cert_pem_path, "r");
    X509 *cert;
    while (f && (cert = PEM_read_X509(f, NULL, NULL, NULL))) {
        uint8_t sha1[20];
        unsigned n;
        X509_digest(cert, EVP_sha1(), sha1, &n);
        if (cert_sha1 && memcmp(sha1, cert_sha1, 20) == 0)
            X509_NAME_get_text_by_NID(X509_get_subject_name(cert), NID_organizationalUnitName, team, (int) len);
        X509_free(cert);
    }
    if (f) fclose(f);
}

int sign_macho_file(const char *macho_path, const char *cert_pem_path, const char *key_path,
                    const char *entitlements_xml, const uint8_t *infoplist_sha256, const uint8_t *infoplist_sha1,
                    const char *identifier, const char *code_resources_xml, const uint8_t *dev_cert_sha1, cms_cb cb) {
    (void) key_path;  /* The private key stays in Java: the callback signs. */
    struct sign_request r = {entitlements_xml, identifier, code_resources_xml, infoplist_sha256, infoplist_sha1, "", cb};
    if (!r.identifier) r.identifier = strrchr(macho_path, '/') ? strrchr(macho_path, '/') + 1 : macho_path;
    find_team(cert_pem_path, dev_cert_sha1, r.team, sizeof r.team);
    int rc = each_slice(macho_path, sign_slice, &r);
    say(3, "sign %s as %s (team '%s'): %d", macho_path, r.identifier, r.team, rc);
    return rc;
}
