/*
 * Stand-in for the native gateway library "barabbridge" (libbarabbridge.so), which can't be had
 * here. It exports the five JNI methods of com.welvolix.gateway.network.GoGatewayBridge.
 *
 * - The LAN gateway itself (a game-network proxy) is a plain stand-in: nativeStart checks the
 *   config and hands out a handle, nativeStatus reports "Starting LAN gateway" once and then
 *   "Broadcasting LAN transfer portal", and invents no consoles, counts or addresses.
 * - nativeReplaceManifest does the real work: it writes a zip copy of a pack whose manifest entry
 *   (the one PackManifests' rules choose) holds the given JSON, every other entry unchanged.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <zlib.h>

#define MAX_GATEWAYS 64

struct gateway {
    jlong handle;
    int polls;
    int stopped;
};

static struct gateway gateways[MAX_GATEWAYS];
static jlong next_handle = 1;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---- a small reader for the flat JSON config ---- */

static const char *skip_ws(const char *p, const char *end) {
    while (p < end && (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r')) p++;
    return p;
}

static void put_utf8(char *out, size_t *len, size_t cap, unsigned cp) {
    char buf[4];
    size_t n;
    if (cp < 0x80) { buf[0] = (char) cp; n = 1; }
    else if (cp < 0x800) { buf[0] = (char) (0xc0 | (cp >> 6)); buf[1] = (char) (0x80 | (cp & 0x3f)); n = 2; }
    else if (cp < 0x10000) {
        buf[0] = (char) (0xe0 | (cp >> 12)); buf[1] = (char) (0x80 | ((cp >> 6) & 0x3f));
        buf[2] = (char) (0x80 | (cp & 0x3f)); n = 3;
    } else {
        buf[0] = (char) (0xf0 | (cp >> 18)); buf[1] = (char) (0x80 | ((cp >> 12) & 0x3f));
        buf[2] = (char) (0x80 | ((cp >> 6) & 0x3f)); buf[3] = (char) (0x80 | (cp & 0x3f)); n = 4;
    }
    if (out != NULL && *len + n < cap) memcpy(out + *len, buf, n);
    *len += n;
}

static int hex4(const char *p, const char *end, unsigned *value) {
    unsigned v = 0;
    if (end - p < 4) return 0;
    for (int i = 0; i < 4; i++) {
        char c = p[i];
        v <<= 4;
        if (c >= '0' && c <= '9') v |= (unsigned) (c - '0');
        else if (c >= 'a' && c <= 'f') v |= (unsigned) (c - 'a' + 10);
        else if (c >= 'A' && c <= 'F') v |= (unsigned) (c - 'A' + 10);
        else return 0;
    }
    *value = v;
    return 1;
}

/* Parses a JSON string at p (on its opening quote); writes the decoded text to out when out is
 * not NULL. Returns the position after the closing quote, or NULL when malformed. */
static const char *parse_string(const char *p, const char *end, char *out, size_t cap) {
    size_t len = 0;
    if (p >= end || *p != '"') return NULL;
    p++;
    while (p < end && *p != '"') {
        unsigned cp;
        if (*p != '\\') {
            if (out != NULL && len + 1 < cap) out[len] = *p;
            len++;
            p++;
            continue;
        }
        if (++p >= end) return NULL;
        switch (*p) {
            case 'b': cp = '\b'; break;
            case 'f': cp = '\f'; break;
            case 'n': cp = '\n'; break;
            case 'r': cp = '\r'; break;
            case 't': cp = '\t'; break;
            case 'u':
                if (!hex4(p + 1, end, &cp)) return NULL;
                p += 4;
                if (cp >= 0xd800 && cp < 0xdc00 && end - p > 6 && p[1] == '\\' && p[2] == 'u') {
                    unsigned low;
                    if (hex4(p + 3, end, &low) && low >= 0xdc00 && low < 0xe000) {
                        cp = 0x10000 + ((cp - 0xd800) << 10) + (low - 0xdc00);
                        p += 6;
                    }
                }
                break;
            default: cp = (unsigned char) *p; break;
        }
        put_utf8(out, &len, cap, cp);
        p++;
    }
    if (p >= end) return NULL;
    if (out != NULL) out[len < cap ? len : cap - 1] = '\0';
    return p + 1;
}

/* Skips any JSON value; returns the ',' or closing bracket after it, or NULL when malformed. */
static const char *skip_value(const char *p, const char *end) {
    int depth = 0;
    while (p < end) {
        if (*p == '"') {
            p = parse_string(p, end, NULL, 0);
            if (p == NULL) return NULL;
            continue;
        }
        if ((*p == ',' || *p == '}' || *p == ']') && depth == 0) return p;
        if (*p == '{' || *p == '[') depth++;
        else if (*p == '}' || *p == ']') depth--;
        p++;
    }
    return NULL;
}

/* Finds a top-level key of a JSON object and returns where its value starts, or NULL. */
static const char *find_key(const char *json, size_t size, const char *key) {
    const char *end = json + size;
    const char *p = skip_ws(json, end);
    char name[64];
    if (p >= end || *p != '{') return NULL;
    p++;
    for (;;) {
        p = skip_ws(p, end);
        if (p >= end || *p == '}') return NULL;
        p = parse_string(p, end, name, sizeof(name));
        if (p == NULL) return NULL;
        p = skip_ws(p, end);
        if (p >= end || *p != ':') return NULL;
        p = skip_ws(p + 1, end);
        if (strcmp(name, key) == 0) return p;
        p = skip_value(p, end);
        if (p == NULL) return NULL;
        p = skip_ws(p, end);
        if (p < end && *p == ',') p++;
    }
}

static int string_field(const char *json, size_t size, const char *key, char *out, size_t cap) {
    const char *value = find_key(json, size, key);
    out[0] = '\0';
    return value != NULL && parse_string(value, json + size, out, cap) != NULL;
}

static long long number_field(const char *json, size_t size, const char *key) {
    const char *value = find_key(json, size, key);
    if (value == NULL || (*value != '-' && (*value < '0' || *value > '9'))) return -1;
    return strtoll(value, NULL, 10);
}

/* ---- JNI helpers ---- */

static char *copy_bytes(JNIEnv *env, jbyteArray array, size_t *size) {
    jsize length = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
    char *copy = malloc((size_t) length + 1);
    if (copy == NULL) return NULL;
    if (length > 0) (*env)->GetByteArrayRegion(env, array, 0, length, (jbyte *) copy);
    copy[length] = '\0';
    if (size != NULL) *size = (size_t) length;
    return copy;
}

static jbyteArray to_bytes(JNIEnv *env, const char *text) {
    jsize length = (jsize) strlen(text);
    jbyteArray array = (*env)->NewByteArray(env, length);
    if (array != NULL) (*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) text);
    return array;
}

static struct gateway *find_gateway(jlong handle) {
    for (int i = 0; i < MAX_GATEWAYS; i++) {
        if (handle != 0 && gateways[i].handle == handle) return &gateways[i];
    }
    return NULL;
}

/* ---- the gateway stand-in ---- */

JNIEXPORT jlong JNICALL Java_com_welvolix_gateway_network_GoGatewayBridge_nativeStart(
        JNIEnv *env, jclass clazz, jbyteArray config_json) {
    size_t size;
    char *json = copy_bytes(env, config_json, &size);
    char address[512];
    char pack_path[4096];
    jlong handle = 0;
    (void) clazz;
    if (json == NULL) return 0;
    long long port = number_field(json, size, "port");
    int ok = string_field(json, size, "address", address, sizeof(address)) && address[0] != '\0'
            && port >= 1 && port <= 65535;
    if (ok && string_field(json, size, "resourcePackPath", pack_path, sizeof(pack_path)) && pack_path[0] != '\0') {
        FILE *pack = fopen(pack_path, "rb");
        ok = pack != NULL;
        if (pack != NULL) fclose(pack);
    }
    free(json);
    if (!ok) return 0;

    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_GATEWAYS; i++) {
        if (gateways[i].handle == 0) {
            gateways[i].handle = next_handle++;
            gateways[i].polls = 0;
            gateways[i].stopped = 0;
            handle = gateways[i].handle;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return handle;
}

JNIEXPORT jbyteArray JNICALL Java_com_welvolix_gateway_network_GoGatewayBridge_nativeStatus(
        JNIEnv *env, jclass clazz, jlong handle) {
    const char *message = "LAN gateway stopped";
    int running = 0;
    char status[512];
    (void) clazz;
    pthread_mutex_lock(&lock);
    struct gateway *gateway = find_gateway(handle);
    if (gateway != NULL && !gateway->stopped) {
        running = gateway->polls > 0;
        message = running ? "Broadcasting LAN transfer portal" : "Starting LAN gateway";
        gateway->polls++;
    }
    pthread_mutex_unlock(&lock);
    snprintf(status, sizeof(status),
            "{\"running\":%s,\"message\":\"%s\",\"remoteReachable\":false,\"localIp\":\"\","
            "\"clientCount\":0,\"acceptedSessions\":0,\"transferPackets\":0,\"lastConsole\":\"\","
            "\"resourcePackProgress\":-1}",
            running ? "true" : "false", message);
    return to_bytes(env, status);
}

JNIEXPORT void JNICALL Java_com_welvolix_gateway_network_GoGatewayBridge_nativeStop(
        JNIEnv *env, jclass clazz, jlong handle) {
    (void) env;
    (void) clazz;
    pthread_mutex_lock(&lock);
    struct gateway *gateway = find_gateway(handle);
    if (gateway != NULL) gateway->stopped = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_welvolix_gateway_network_GoGatewayBridge_nativeRelease(
        JNIEnv *env, jclass clazz, jlong handle) {
    (void) env;
    (void) clazz;
    pthread_mutex_lock(&lock);
    struct gateway *gateway = find_gateway(handle);
    if (gateway != NULL) memset(gateway, 0, sizeof(*gateway));
    pthread_mutex_unlock(&lock);
}

/* ---- manifest rewrite ---- */

static unsigned u16(const unsigned char *p) { return (unsigned) p[0] | ((unsigned) p[1] << 8); }

static unsigned long u32(const unsigned char *p) {
    return (unsigned long) p[0] | ((unsigned long) p[1] << 8) | ((unsigned long) p[2] << 16)
            | ((unsigned long) p[3] << 24);
}

static void w16(unsigned char *p, unsigned v) { p[0] = (unsigned char) v; p[1] = (unsigned char) (v >> 8); }

static void w32(unsigned char *p, unsigned long v) {
    for (int i = 0; i < 4; i++) p[i] = (unsigned char) (v >> (8 * i));
}

/* PackManifests' rules: "manifest.json" as a whole final name (any case, backslashes as
 * slashes, leading slashes dropped); returns the number of slashes, or -1 when not a manifest. */
static int manifest_depth(const unsigned char *name, size_t length) {
    static const char target[] = "manifest.json";
    size_t target_length = sizeof(target) - 1;
    size_t start = 0;
    int depth = 0;
    while (start < length && (name[start] == '/' || name[start] == '\\')) start++;
    if (length - start < target_length) return -1;
    for (size_t i = 0; i < target_length; i++) {
        char c = (char) name[length - target_length + i];
        if (c >= 'A' && c <= 'Z') c = (char) (c - 'A' + 'a');
        if (c != target[i]) return -1;
    }
    if (length - start > target_length) {
        unsigned char before = name[length - target_length - 1];
        if (before != '/' && before != '\\') return -1;
    }
    for (size_t i = start; i < length; i++) {
        if (name[i] == '/' || name[i] == '\\') depth++;
    }
    return depth;
}

static jbyteArray replace_result(JNIEnv *env, const char *error) {
    char result[256];
    if (error == NULL) return to_bytes(env, "{\"ok\":true}");
    snprintf(result, sizeof(result), "{\"ok\":false,\"error\":\"%s\"}", error);
    return to_bytes(env, result);
}

static const char *rewrite_pack(const char *pack_path, const char *manifest, size_t manifest_size,
        const char *output_path) {
    FILE *input = fopen(pack_path, "rb");
    unsigned char *zip = NULL;
    long size = -1;
    const char *error = NULL;
    if (input != NULL && fseek(input, 0, SEEK_END) == 0) size = ftell(input);
    if (size >= 0 && fseek(input, 0, SEEK_SET) == 0) {
        zip = malloc((size_t) size + 1);
        if (zip != NULL && fread(zip, 1, (size_t) size, input) != (size_t) size) {
            free(zip);
            zip = NULL;
        }
    }
    if (input != NULL) fclose(input);
    if (zip == NULL) return "Could not read the resource pack";

    long eocd = -1;
    for (long at = size - 22; at >= 0 && at >= size - 22 - 65535; at--) {
        if (u32(zip + at) == 0x06054b50UL) {
            eocd = at;
            break;
        }
    }
    unsigned long cd_size = eocd < 0 ? 0 : u32(zip + eocd + 12);
    unsigned long cd_offset = eocd < 0 ? 0 : u32(zip + eocd + 16);
    unsigned entries = eocd < 0 ? 0 : u16(zip + eocd + 10);
    if (eocd < 0 || cd_offset + cd_size > (unsigned long) eocd) {
        free(zip);
        return "The resource pack is not a zip";
    }

    /* Walk the central directory once to check it and find the manifest. */
    unsigned long *records = calloc(entries + 1, sizeof(unsigned long));
    long manifest_index = -1;
    int manifest_best = -1;
    unsigned long at = cd_offset;
    for (unsigned i = 0; records != NULL && i < entries; i++) {
        if (at + 46 > cd_offset + cd_size || u32(zip + at) != 0x02014b50UL
                || u32(zip + at + 42) >= cd_offset) {
            error = "The resource pack is not a zip";
            break;
        }
        unsigned name_length = u16(zip + at + 28);
        unsigned long record_length = 46UL + name_length + u16(zip + at + 30) + u16(zip + at + 32);
        if (at + record_length > cd_offset + cd_size) {
            error = "The resource pack is not a zip";
            break;
        }
        int depth = manifest_depth(zip + at + 46, name_length);
        if (depth >= 0 && (manifest_best < 0 || depth < manifest_best)) {
            manifest_best = depth;
            manifest_index = (long) i;
        }
        records[i] = at;
        at += record_length;
    }
    if (records == NULL) error = "Could not read the resource pack";
    if (error == NULL && manifest_index < 0) error = "The resource pack has no manifest";

    FILE *output = error == NULL ? fopen(output_path, "wb") : NULL;
    if (error == NULL && output == NULL) error = "Could not write the resource pack";
    unsigned long *new_offsets = error == NULL ? calloc(entries + 1, sizeof(unsigned long)) : NULL;
    if (error == NULL && new_offsets == NULL) error = "Could not write the resource pack";
    unsigned long written = 0;
    unsigned long crc = crc32(0L, (const Bytef *) manifest, (uInt) manifest_size);
    int write_ok = 1;

    /* Local entries: each one is copied from its header up to the next entry (or the central
     * directory), so data descriptors come along; the manifest gets a new stored entry. */
    for (unsigned i = 0; error == NULL && i < entries; i++) {
        const unsigned char *record = zip + records[i];
        unsigned long local = u32(record + 42);
        unsigned long local_end = cd_offset;
        for (unsigned j = 0; j < entries; j++) {
            unsigned long other = u32(zip + records[j] + 42);
            if (other > local && other < local_end) local_end = other;
        }
        new_offsets[i] = written;
        if ((long) i != manifest_index) {
            write_ok &= fwrite(zip + local, 1, local_end - local, output) == local_end - local;
            written += local_end - local;
            continue;
        }
        unsigned name_length = u16(record + 28);
        unsigned char header[30];
        w32(header, 0x04034b50UL);
        w16(header + 4, 20);
        w16(header + 6, u16(record + 8) & 0x0800);
        w16(header + 8, 0);
        memcpy(header + 10, record + 12, 4);
        w32(header + 14, crc);
        w32(header + 18, (unsigned long) manifest_size);
        w32(header + 22, (unsigned long) manifest_size);
        w16(header + 26, name_length);
        w16(header + 28, 0);
        write_ok &= fwrite(header, 1, 30, output) == 30;
        write_ok &= fwrite(record + 46, 1, name_length, output) == name_length;
        write_ok &= fwrite(manifest, 1, manifest_size, output) == manifest_size;
        written += 30UL + name_length + manifest_size;
    }

    /* Central directory: the same records with the new offsets; the manifest's record describes
     * the stored entry. */
    unsigned long new_cd_offset = written;
    for (unsigned i = 0; error == NULL && i < entries; i++) {
        unsigned char *record = zip + records[i];
        unsigned long record_length = 46UL + u16(record + 28) + u16(record + 30) + u16(record + 32);
        w32(record + 42, new_offsets[i]);
        if ((long) i == manifest_index) {
            w16(record + 6, 20);
            w16(record + 8, u16(record + 8) & 0x0800);
            w16(record + 10, 0);
            w32(record + 16, crc);
            w32(record + 20, (unsigned long) manifest_size);
            w32(record + 24, (unsigned long) manifest_size);
        }
        write_ok &= fwrite(record, 1, record_length, output) == record_length;
        written += record_length;
    }
    if (error == NULL) {
        unsigned char *end_record = zip + eocd;
        w32(end_record + 12, written - new_cd_offset);
        w32(end_record + 16, new_cd_offset);
        write_ok &= fwrite(end_record, 1, (size_t) (size - eocd), output) == (size_t) (size - eocd);
    }
    if (output != NULL && fclose(output) != 0) write_ok = 0;
    if (error == NULL && !write_ok) error = "Could not write the resource pack";
    free(new_offsets);
    free(records);
    free(zip);
    return error;
}

JNIEXPORT jbyteArray JNICALL Java_com_welvolix_gateway_network_GoGatewayBridge_nativeReplaceManifest(
        JNIEnv *env, jclass clazz, jbyteArray pack_path_utf8, jbyteArray manifest_json_utf8,
        jbyteArray output_path_utf8) {
    size_t manifest_size;
    char *pack_path = copy_bytes(env, pack_path_utf8, NULL);
    char *manifest = copy_bytes(env, manifest_json_utf8, &manifest_size);
    char *output_path = copy_bytes(env, output_path_utf8, NULL);
    const char *error = "Could not read the resource pack";
    (void) clazz;
    if (pack_path != NULL && manifest != NULL && output_path != NULL) {
        error = rewrite_pack(pack_path, manifest, manifest_size, output_path);
    }
    free(pack_path);
    free(manifest);
    free(output_path);
    return replace_result(env, error);
}
