/*
 * Stand-in for the native library ubnt_mp4parser_jni, which com.alvavia.mediaformats.mp4.Parser
 * and Utils load: a small ISO MP4 box parser with only the JNI members that the Java calls.
 * It holds the whole input in memory and builds the sample list of every track from stbl, and
 * from moof/traf in a fragmented file.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ERR_GENERIC  -1
#define ERR_ARGUMENT -2
#define ERR_FILE     -3
#define ERR_BOX      -4
#define ERR_NO_MOOV  -5
#define ERR_MEMORY   -6

#define TYPE_UNKNOWN -1
#define TYPE_AAC      0
#define TYPE_H264     1

#define PKG "com/alvavia/mediaformats/mp4/"

static int _logging = 0;

typedef struct { uint64_t off, size; } bounds_t;
typedef struct { bounds_t c, m, t, d; } cmtd_t;

typedef struct {
    uint64_t offset;
    uint32_t size, duration, flags;
    int64_t dts, cts;
} sample_t;

typedef struct {
    uint32_t id, timescale, trex_duration, trex_size, trex_flags, max_size;
    int type;
    cmtd_t tkhd, mdhd;
    uint64_t codec, codec_len;
    sample_t *samples;
    uint32_t count, cap;
    int64_t next_dts;
} track_t;

typedef struct { uint32_t id; bounds_t tfdt; int64_t duration; } traf_t;
typedef struct { bounds_t seq; traf_t *trafs; int ntrafs; } moof_t;

typedef struct {
    uint8_t *data;
    uint64_t len, cap;
    int result;              /* 0 once parsed, else the error of the last feed */
    uint64_t first_moof, payload_end;
    uint64_t box;            /* start of the box that next_box() found last */
    int has_moof;
    cmtd_t mvhd;
    track_t *tracks;
    int ntracks;
    moof_t *moofs;
    int nmoofs;
} parser_t;

static uint32_t rd32(const uint8_t *b) { return (uint32_t) b[0] << 24 | b[1] << 16 | b[2] << 8 | b[3]; }
static uint64_t rd64(const uint8_t *b) { return (uint64_t) rd32(b) << 32 | rd32(b + 4); }

static int is_container(const uint8_t *t)
{
    static const char *names[] = {"moov", "trak", "mdia", "minf", "stbl", "mvex", "moof", "traf", "edts", "dinf"};
    for (size_t i = 0; i < sizeof(names) / sizeof(names[0]); i++)
        if (!memcmp(t, names[i], 4))
            return 1;
    return 0;
}

/* Checks every box of [pos, end) and of the containers in it, printing each when logging. */
static int walk(parser_t *p, uint64_t pos, uint64_t end, int depth)
{
    while (pos < end) {
        uint64_t size, hdr = 8;
        if (end - pos < 8)
            return ERR_BOX;
        size = rd32(p->data + pos);
        if (size == 1) {
            if (end - pos < 16)
                return ERR_BOX;
            size = rd64(p->data + pos + 8);
            hdr = 16;
        } else if (size == 0) {
            size = end - pos;
        }
        if (size < hdr || size > end - pos)
            return ERR_BOX;
        if (_logging)
            fprintf(stderr, "%*s%.4s at %llu, %llu bytes\n", depth * 2, "", (const char *) p->data + pos + 4,
                    (unsigned long long) pos, (unsigned long long) size);
        if (is_container(p->data + pos + 4)) {
            int rv = walk(p, pos + hdr, pos + size, depth + 1);
            if (rv)
                return rv;
        }
        pos += size;
    }
    return 0;
}

/* Steps through the boxes of [*pos, end), checked by walk(); returns 1 with the next box of the
 * given type (of any type when type is null), its payload offset and its end, and keeps its start
 * in p->box. */
static int next_box(parser_t *p, uint64_t *pos, uint64_t end, const char *type, uint64_t *pay, uint64_t *bend)
{
    while (*pos + 8 <= end) {
        uint64_t at = *pos, size = rd32(p->data + at), hdr = 8;
        if (size == 1) {
            size = rd64(p->data + at + 8);
            hdr = 16;
        } else if (size == 0) {
            size = end - at;
        }
        *pos += size;
        if (!type || !memcmp(p->data + at + 4, type, 4)) {
            p->box = at;
            *pay = at + hdr;
            *bend = at + size;
            return 1;
        }
    }
    return 0;
}

/* Follows a path such as "mdia/minf/stbl" down from [start, end); returns the payload offset of
 * the last box and sets *bend to its end, or returns 0 when a box is missing. */
static uint64_t find(parser_t *p, uint64_t start, uint64_t end, const char *path, uint64_t *bend)
{
    uint64_t pay = 0;
    for (; *path; path += path[4] ? 5 : 4) {
        uint64_t pos = start;
        if (!next_box(p, &pos, end, path, &pay, bend))
            return 0;
        start = pay;
        end = *bend;
    }
    return pay;
}

/* Creation, modification, timescale and duration of an mvhd or mdhd box. */
static cmtd_t header_fields(parser_t *p, uint64_t q)
{
    cmtd_t h;
    if (p->data[q] == 1) {
        h.c = (bounds_t) {q + 4, 8};
        h.m = (bounds_t) {q + 12, 8};
        h.t = (bounds_t) {q + 20, 4};
        h.d = (bounds_t) {q + 24, 8};
    } else {
        h.c = (bounds_t) {q + 4, 4};
        h.m = (bounds_t) {q + 8, 4};
        h.t = (bounds_t) {q + 12, 4};
        h.d = (bounds_t) {q + 16, 4};
    }
    return h;
}

static int add_sample(track_t *t, sample_t s)
{
    if (t->count == t->cap) {
        uint32_t cap = t->cap ? t->cap * 2 : 256;
        sample_t *grown = realloc(t->samples, cap * sizeof(sample_t));
        if (!grown)
            return ERR_MEMORY;
        t->samples = grown;
        t->cap = cap;
    }
    t->samples[t->count++] = s;
    if (s.size > t->max_size)
        t->max_size = s.size;
    t->next_dts = s.dts + s.duration;
    return 0;
}

/* Reads a descriptor's tag and length at pos; returns its payload offset, or 0 for another tag. */
static uint64_t descriptor(parser_t *p, uint64_t pos, uint64_t end, int tag, uint64_t *len)
{
    if (pos >= end || p->data[pos++] != tag)
        return 0;
    *len = 0;
    for (int i = 0; i < 4 && pos < end; i++) {
        uint8_t b = p->data[pos++];
        *len = *len << 7 | (b & 0x7F);
        if (!(b & 0x80))
            break;
    }
    return *len <= end - pos ? pos : 0;
}

/* Sets the track type and codec data from the first sample entry of stsd. */
static void sample_entry(parser_t *p, track_t *t, uint64_t stsd, uint64_t end)
{
    uint64_t pos = stsd + 8, pay, bend, q, qend, len;
    t->type = TYPE_UNKNOWN;
    if (stsd + 8 > end || !next_box(p, &pos, end, NULL, &pay, &bend))
        return;
    const uint8_t *type = p->data + p->box + 4;
    if (!memcmp(type, "avc1", 4) || !memcmp(type, "avc3", 4)) {
        t->type = TYPE_H264;
        if (pay + 78 <= bend && (q = find(p, pay + 78, bend, "avcC", &qend))) {
            t->codec = q;
            t->codec_len = qend - q;
        }
    } else if (!memcmp(type, "mp4a", 4)) {
        t->type = TYPE_AAC;
        /* sound sample entry versions 1 and 2 carry 16 and 36 more bytes */
        int version = pay + 10 <= bend ? p->data[pay + 9] : 0;
        uint64_t skip = version == 1 ? 16 : version == 2 ? 36 : 0;
        if (pay + 28 + skip > bend || !(q = find(p, pay + 28 + skip, bend, "esds", &qend)))
            return;
        if (!(q = descriptor(p, q + 4, qend, 3, &len)) || q + 3 > qend)
            return;
        uint8_t flags = p->data[q + 2];
        q += 3 + (flags & 0x80 ? 2 : 0) + (flags & 0x20 ? 2 : 0);
        if (flags & 0x40)
            q += q < qend ? 1 + p->data[q] : 0;
        if (!(q = descriptor(p, q, qend, 4, &len)) || !(q = descriptor(p, q + 13, qend, 5, &len)))
            return;
        t->codec = q;
        t->codec_len = len;
    }
}

/* Builds the samples that stbl lists. */
static int stbl_samples(parser_t *p, track_t *t, uint64_t stbl, uint64_t end)
{
    uint64_t stsz, stts, stsc, stco, ctts, stss, e_stsz, e_stts, e_stsc, e_stco, e_ctts, e_stss;
    int wide = 0;
    if (!(stsz = find(p, stbl, end, "stsz", &e_stsz)) || e_stsz - stsz < 12 || rd32(p->data + stsz + 8) == 0)
        return 0;
    if (!(stts = find(p, stbl, end, "stts", &e_stts)) || !(stsc = find(p, stbl, end, "stsc", &e_stsc)))
        return ERR_BOX;
    if (!(stco = find(p, stbl, end, "stco", &e_stco))) {
        if (!(stco = find(p, stbl, end, "co64", &e_stco)))
            return ERR_BOX;
        wide = 1;
    }
    ctts = find(p, stbl, end, "ctts", &e_ctts);
    stss = find(p, stbl, end, "stss", &e_stss);

    uint32_t fixed = rd32(p->data + stsz + 4), n = rd32(p->data + stsz + 8);
    uint32_t n_stts = rd32(p->data + stts + 4), n_stsc = rd32(p->data + stsc + 4), n_chunks = rd32(p->data + stco + 4);
    uint32_t n_ctts = ctts && e_ctts - ctts >= 8 ? rd32(p->data + ctts + 4) : 0;
    uint32_t n_stss = stss && e_stss - stss >= 8 ? rd32(p->data + stss + 4) : 0;
    if ((!fixed && (e_stsz - stsz - 12) / 4 < n) || (e_stts - stts - 8) / 8 < n_stts || (e_stsc - stsc - 8) / 12 < n_stsc
        || (e_stco - stco - 8) / (wide ? 8 : 4) < n_chunks || (n_ctts && (e_ctts - ctts - 8) / 8 < n_ctts)
        || (n_stss && (e_stss - stss - 8) / 4 < n_stss))
        return ERR_BOX;

    uint32_t i_stts = 0, left_stts = 0, i_ctts = 0, left_ctts = 0, i_stss = 0, i_stsc = 0, chunk = 0, in_chunk = 0;
    uint64_t offset = 0;
    int64_t dts = 0;
    for (uint32_t i = 0; i < n; i++) {
        sample_t s = {0};
        while (!left_stts && i_stts < n_stts)
            left_stts = rd32(p->data + stts + 8 + 8 * i_stts++);
        s.duration = i_stts ? rd32(p->data + stts + 8 * i_stts + 4) : 0;
        left_stts -= left_stts > 0;
        while (!left_ctts && i_ctts < n_ctts)
            left_ctts = rd32(p->data + ctts + 8 + 8 * i_ctts++);
        s.cts = i_ctts ? (int32_t) rd32(p->data + ctts + 8 * i_ctts + 4) : 0;
        left_ctts -= left_ctts > 0;
        /* chunks: the stsc entry whose first chunk is the next one gives samples per chunk */
        if (in_chunk == 0) {
            if (chunk >= n_chunks)
                return ERR_BOX;
            offset = wide ? rd64(p->data + stco + 8 + 8 * chunk) : rd32(p->data + stco + 8 + 4 * chunk);
            chunk++;
            while (i_stsc + 1 < n_stsc && rd32(p->data + stsc + 8 + 12 * (i_stsc + 1)) <= chunk)
                i_stsc++;
            in_chunk = n_stsc ? rd32(p->data + stsc + 8 + 12 * i_stsc + 4) : 0;
            if (in_chunk == 0)
                return ERR_BOX;
        }
        in_chunk--;
        s.size = fixed ? fixed : rd32(p->data + stsz + 12 + 4 * i);
        s.offset = offset;
        offset += s.size;
        s.dts = dts;
        dts += s.duration;
        if (!stss || (i_stss < n_stss && rd32(p->data + stss + 8 + 4 * i_stss) == i + 1)) {
            s.flags = 0x02000000;
            i_stss += stss != 0;
        } else {
            s.flags = 0x01010000;
        }
        if (s.offset + s.size > p->len)
            return ERR_BOX;
        int rv = add_sample(t, s);
        if (rv)
            return rv;
    }
    return 0;
}

static track_t *track_by_id(parser_t *p, uint32_t id)
{
    for (int i = 0; i < p->ntracks; i++)
        if (p->tracks[i].id == id)
            return &p->tracks[i];
    return NULL;
}

static int parse_moov(parser_t *p, uint64_t moov, uint64_t end)
{
    uint64_t pos = moov, pay, bend, q, qend;
    if (!(q = find(p, moov, end, "mvhd", &qend)) || qend - q < 28)
        return ERR_BOX;
    p->mvhd = header_fields(p, q);
    while (next_box(p, &pos, end, "trak", &pay, &bend)) {
        track_t *grown = realloc(p->tracks, (p->ntracks + 1) * sizeof(track_t));
        if (!grown)
            return ERR_MEMORY;
        p->tracks = grown;
        track_t *t = &p->tracks[p->ntracks++];
        memset(t, 0, sizeof(*t));
        if (!(q = find(p, pay, bend, "tkhd", &qend)) || qend - q < 36)
            return ERR_BOX;
        int v1 = p->data[q] == 1;
        t->id = rd32(p->data + q + (v1 ? 20 : 12));
        t->tkhd.c = (bounds_t) {q + 4, v1 ? 8 : 4};
        t->tkhd.m = (bounds_t) {q + (v1 ? 12 : 8), v1 ? 8 : 4};
        t->tkhd.t = (bounds_t) {0, 0};
        t->tkhd.d = (bounds_t) {q + (v1 ? 28 : 20), v1 ? 8 : 4};
        if (!(q = find(p, pay, bend, "mdia/mdhd", &qend)) || qend - q < 24)
            return ERR_BOX;
        t->mdhd = header_fields(p, q);
        t->timescale = rd32(p->data + t->mdhd.t.off);
        if (!(q = find(p, pay, bend, "mdia/minf/stbl", &qend)))
            return ERR_BOX;
        uint64_t stsd, stsd_end;
        if ((stsd = find(p, q, qend, "stsd", &stsd_end)))
            sample_entry(p, t, stsd, stsd_end);
        else
            t->type = TYPE_UNKNOWN;
        int rv = stbl_samples(p, t, q, qend);
        if (rv)
            return rv;
    }
    if ((q = find(p, moov, end, "mvex", &qend))) {
        while (next_box(p, &q, qend, "trex", &pay, &bend)) {
            track_t *t = bend - pay >= 24 ? track_by_id(p, rd32(p->data + pay + 4)) : NULL;
            if (t) {
                t->trex_duration = rd32(p->data + pay + 12);
                t->trex_size = rd32(p->data + pay + 16);
                t->trex_flags = rd32(p->data + pay + 20);
            }
        }
    }
    return 0;
}

static int parse_moof(parser_t *p, uint64_t moof, uint64_t pay_start, uint64_t end)
{
    uint64_t pos = pay_start, pay, bend, q, qend, base_end = moof;
    moof_t *grown = realloc(p->moofs, (p->nmoofs + 1) * sizeof(moof_t));
    if (!grown)
        return ERR_MEMORY;
    p->moofs = grown;
    moof_t *m = &p->moofs[p->nmoofs++];
    memset(m, 0, sizeof(*m));
    if (!(q = find(p, pay_start, end, "mfhd", &qend)) || qend - q < 8)
        return ERR_BOX;
    m->seq = (bounds_t) {q + 4, 4};
    while (next_box(p, &pos, end, "traf", &pay, &bend)) {
        if (!(q = find(p, pay, bend, "tfhd", &qend)) || qend - q < 8)
            return ERR_BOX;
        uint32_t flags = rd32(p->data + q) & 0xFFFFFF;
        track_t *t = track_by_id(p, rd32(p->data + q + 4));
        if (!t)
            return ERR_BOX;
        uint64_t f = q + 8, base = (flags & 0x20000) ? moof : base_end;
        if (qend - f < (uint64_t) ((flags & 1 ? 8 : 0) + (flags & 2 ? 4 : 0) + (flags & 8 ? 4 : 0) + (flags & 0x10 ? 4 : 0) + (flags & 0x20 ? 4 : 0)))
            return ERR_BOX;
        if (flags & 1) { base = rd64(p->data + f); f += 8; }
        if (flags & 2) f += 4;
        uint32_t def_duration = t->trex_duration, def_size = t->trex_size, def_flags = t->trex_flags;
        if (flags & 8) { def_duration = rd32(p->data + f); f += 4; }
        if (flags & 0x10) { def_size = rd32(p->data + f); f += 4; }
        if (flags & 0x20) def_flags = rd32(p->data + f);

        traf_t *tg = realloc(m->trafs, (m->ntrafs + 1) * sizeof(traf_t));
        if (!tg)
            return ERR_MEMORY;
        m->trafs = tg;
        traf_t *traf = &m->trafs[m->ntrafs++];
        memset(traf, 0, sizeof(*traf));
        traf->id = t->id;
        int64_t dts = t->next_dts;
        if ((q = find(p, pay, bend, "tfdt", &qend)) && qend - q >= 8) {
            int v1 = p->data[q] == 1;
            traf->tfdt = (bounds_t) {q + 4, v1 ? 8 : 4};
            dts = v1 ? (int64_t) rd64(p->data + q + 4) : rd32(p->data + q + 4);
        }

        uint64_t tpos = pay, tr, tr_end, data = base;
        while (next_box(p, &tpos, bend, "trun", &tr, &tr_end)) {
            uint32_t tf = rd32(p->data + tr) & 0xFFFFFF, n;
            uint64_t r = tr + 8, first_flags = 0, fixed = 8 + (tf & 1 ? 4 : 0) + (tf & 4 ? 4 : 0);
            int has_first = 0, each = (tf & 0x100 ? 4 : 0) + (tf & 0x200 ? 4 : 0) + (tf & 0x400 ? 4 : 0) + (tf & 0x800 ? 4 : 0);
            if (tr_end - tr < fixed || (each && (tr_end - tr - fixed) / each < rd32(p->data + tr + 4)))
                return ERR_BOX;
            n = rd32(p->data + tr + 4);
            if (tf & 1) { data = base + (int32_t) rd32(p->data + r); r += 4; }
            if (tf & 4) { first_flags = rd32(p->data + r); has_first = 1; r += 4; }
            for (uint32_t i = 0; i < n; i++) {
                sample_t s = {0};
                s.duration = def_duration;
                s.size = def_size;
                s.flags = (i == 0 && has_first) ? first_flags : def_flags;
                if (tf & 0x100) { s.duration = rd32(p->data + r); r += 4; }
                if (tf & 0x200) { s.size = rd32(p->data + r); r += 4; }
                if (tf & 0x400) { s.flags = rd32(p->data + r); r += 4; }
                if (tf & 0x800) { s.cts = (int32_t) rd32(p->data + r); r += 4; }
                s.offset = data;
                s.dts = dts;
                data += s.size;
                dts += s.duration;
                traf->duration += s.duration;
                if (s.offset + s.size > p->len)
                    return ERR_BOX;
                int rv = add_sample(t, s);
                if (rv)
                    return rv;
            }
        }
        t->next_dts = dts;
        base_end = data;
    }
    return 0;
}

static void clear(parser_t *p)
{
    for (int i = 0; i < p->ntracks; i++)
        free(p->tracks[i].samples);
    for (int i = 0; i < p->nmoofs; i++)
        free(p->moofs[i].trafs);
    free(p->tracks);
    free(p->moofs);
    p->tracks = NULL;
    p->moofs = NULL;
    p->ntracks = p->nmoofs = p->has_moof = 0;
    p->first_moof = p->payload_end = 0;
    p->result = ERR_GENERIC;
}

static int parse(parser_t *p)
{
    uint64_t pos = 0, pay, bend, moov = 0, moov_end = 0;
    int rv = walk(p, 0, p->len, 0);
    if (rv)
        return p->result = rv;
    while (next_box(p, &pos, p->len, NULL, &pay, &bend)) {
        const uint8_t *type = p->data + p->box + 4;
        if (!memcmp(type, "moov", 4) && !moov) {
            moov = pay;
            moov_end = bend;
        } else if (!memcmp(type, "moof", 4) && !p->has_moof) {
            p->has_moof = 1;
            p->first_moof = p->box;
        }
        if (p->has_moof && (!memcmp(type, "moof", 4) || !memcmp(type, "mdat", 4)))
            p->payload_end = bend;
    }
    if (!moov)
        return p->result = ERR_NO_MOOV;
    if ((rv = parse_moov(p, moov, moov_end)))
        return p->result = rv;
    pos = 0;
    while (next_box(p, &pos, p->len, "moof", &pay, &bend))
        if ((rv = parse_moof(p, p->box, pay, bend)))
            return p->result = rv;
    return p->result = 0;
}

static parser_t *handle(jlong h) { return (parser_t *) (intptr_t) h; }

JNIEXPORT jstring JNICALL Java_com_alvavia_mediaformats_mp4_Parser_version(JNIEnv *env, jclass c, jboolean detailed)
{
    return (*env)->NewStringUTF(env, detailed ? "ubnt_mp4parser_jni stand-in 1.0 (stubs/ubnt_mp4parser_jni.c, ISO MP4 box parser)"
                                              : "ubnt_mp4parser_jni stand-in 1.0");
}

JNIEXPORT void JNICALL Java_com_alvavia_mediaformats_mp4_Parser_activateInternalLogging(JNIEnv *env, jclass c, jboolean enable)
{
    _logging = enable;
}

JNIEXPORT jlong JNICALL Java_com_alvavia_mediaformats_mp4_Parser_MP4ParserInit(JNIEnv *env, jclass c)
{
    parser_t *p = calloc(1, sizeof(parser_t));
    if (p)
        p->result = ERR_GENERIC;
    return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL Java_com_alvavia_mediaformats_mp4_Parser_MP4ParserFree(JNIEnv *env, jclass c, jlong h)
{
    parser_t *p = handle(h);
    if (!p)
        return;
    clear(p);
    free(p->data);
    free(p);
}

/* Makes room for len more bytes of input. */
static int reserve(parser_t *p, uint64_t len)
{
    if (p->len + len <= p->cap)
        return 0;
    uint64_t cap = p->cap ? p->cap : 65536;
    while (cap < p->len + len)
        cap *= 2;
    uint8_t *grown = realloc(p->data, cap);
    if (!grown)
        return ERR_MEMORY;
    p->data = grown;
    p->cap = cap;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_alvavia_mediaformats_mp4_Parser_FeedFile(JNIEnv *env, jclass c, jlong h, jstring path)
{
    parser_t *p = handle(h);
    if (!p || !path)
        return ERR_ARGUMENT;
    clear(p);
    p->len = 0;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (!f)
        return p->result = ERR_FILE;
    int rv = 0;
    size_t n;
    do {
        if ((rv = reserve(p, 65536)))
            break;
        n = fread(p->data + p->len, 1, 65536, f);
        p->len += n;
    } while (n > 0);
    if (!rv && ferror(f))
        rv = ERR_FILE;
    fclose(f);
    return rv ? (p->result = rv) : parse(p);
}

JNIEXPORT void JNICALL Java_com_alvavia_mediaformats_mp4_Parser_FeedDataBegin(JNIEnv *env, jclass c, jlong h)
{
    parser_t *p = handle(h);
    if (!p)
        return;
    clear(p);
    p->len = 0;
}

JNIEXPORT jint JNICALL Java_com_alvavia_mediaformats_mp4_Parser_FeedDataChunk(JNIEnv *env, jclass c, jlong h, jbyteArray bytes, jint off, jint len)
{
    parser_t *p = handle(h);
    if (!p || !bytes || off < 0 || len < 0 || off > (*env)->GetArrayLength(env, bytes) - len)
        return ERR_ARGUMENT;
    int rv = reserve(p, len);
    if (rv)
        return rv;
    (*env)->GetByteArrayRegion(env, bytes, off, len, (jbyte *) p->data + p->len);
    p->len += len;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_alvavia_mediaformats_mp4_Parser_FeedDataEnd(JNIEnv *env, jclass c, jlong h)
{
    parser_t *p = handle(h);
    return p ? parse(p) : ERR_ARGUMENT;
}

JNIEXPORT jint JNICALL Java_com_alvavia_mediaformats_mp4_Parser_FeedCompleteData(JNIEnv *env, jclass c, jlong h, jbyteArray bytes, jint off, jint len)
{
    Java_com_alvavia_mediaformats_mp4_Parser_FeedDataBegin(env, c, h);
    int rv = Java_com_alvavia_mediaformats_mp4_Parser_FeedDataChunk(env, c, h, bytes, off, len);
    return rv ? rv : Java_com_alvavia_mediaformats_mp4_Parser_FeedDataEnd(env, c, h);
}

JNIEXPORT jobject JNICALL Java_com_alvavia_mediaformats_mp4_Parser_GetJNIBuffer(JNIEnv *env, jclass c, jlong h)
{
    parser_t *p = handle(h);
    return p && p->data ? (*env)->NewDirectByteBuffer(env, p->data, p->len) : NULL;
}

/* ---- Java objects ---- */

static jobject make(JNIEnv *env, const char *name)
{
    jclass cls = (*env)->FindClass(env, name);
    jobject o = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->DeleteLocalRef(env, cls);
    return o;
}

static void set_object(JNIEnv *env, jobject o, const char *name, const char *sig, jobject value)
{
    jclass cls = (*env)->GetObjectClass(env, o);
    (*env)->SetObjectField(env, o, (*env)->GetFieldID(env, cls, name, sig), value);
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, value);
}

static void set_long(JNIEnv *env, jobject o, const char *name, jlong value)
{
    jclass cls = (*env)->GetObjectClass(env, o);
    (*env)->SetLongField(env, o, (*env)->GetFieldID(env, cls, name, "J"), value);
    (*env)->DeleteLocalRef(env, cls);
}

static void set_int(JNIEnv *env, jobject o, const char *name, jint value)
{
    jclass cls = (*env)->GetObjectClass(env, o);
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, cls, name, "I"), value);
    (*env)->DeleteLocalRef(env, cls);
}

static jobject bounds(JNIEnv *env, bounds_t b)
{
    jobject o = make(env, PKG "info/Bounds");
    set_long(env, o, "_offset", b.off);
    set_long(env, o, "_size", b.size);
    return o;
}

#define BOUNDS_SIG "L" PKG "info/Bounds;"

static jobject cmtd(JNIEnv *env, cmtd_t h)
{
    jobject o = make(env, PKG "info/CMTD");
    set_object(env, o, "_creation", BOUNDS_SIG, bounds(env, h.c));
    set_object(env, o, "_modification", BOUNDS_SIG, bounds(env, h.m));
    set_object(env, o, "_timescale", BOUNDS_SIG, bounds(env, h.t));
    set_object(env, o, "_duration", BOUNDS_SIG, bounds(env, h.d));
    return o;
}

/* map.put(Long.valueOf(key), value) */
static void put(JNIEnv *env, jobject map, jlong key, jobject value)
{
    jclass lc = (*env)->FindClass(env, "java/lang/Long");
    jobject k = (*env)->CallStaticObjectMethod(env, lc, (*env)->GetStaticMethodID(env, lc, "valueOf", "(J)Ljava/lang/Long;"), key);
    jclass mc = (*env)->GetObjectClass(env, map);
    jobject old = (*env)->CallObjectMethod(env, map, (*env)->GetMethodID(env, mc, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"), k, value);
    (*env)->DeleteLocalRef(env, old);
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, lc);
    (*env)->DeleteLocalRef(env, mc);
    (*env)->DeleteLocalRef(env, value);
}

JNIEXPORT jobject JNICALL Java_com_alvavia_mediaformats_mp4_Parser_GetInfo(JNIEnv *env, jclass c, jlong h)
{
    parser_t *p = handle(h);
    if (!p || p->result)
        return NULL;
    jobject info = make(env, PKG "info/Info");
    set_object(env, info, "_header", BOUNDS_SIG, bounds(env, (bounds_t) {0, p->has_moof ? p->first_moof : p->len}));
    set_object(env, info, "_payload", BOUNDS_SIG, p->has_moof ? bounds(env, (bounds_t) {p->first_moof, p->payload_end - p->first_moof})
                                                              : bounds(env, (bounds_t) {p->len, 0}));
    jobject moov = make(env, PKG "info/MOOV");
    set_object(env, moov, "_mvhd", "L" PKG "info/CMTD;", cmtd(env, p->mvhd));
    jobject tracks = make(env, "java/util/TreeMap");
    for (int i = 0; i < p->ntracks; i++) {
        jobject trak = make(env, PKG "info/TRAK");
        set_object(env, trak, "_tkhd", "L" PKG "info/CMTD;", cmtd(env, p->tracks[i].tkhd));
        set_object(env, trak, "_mdhd", "L" PKG "info/CMTD;", cmtd(env, p->tracks[i].mdhd));
        set_long(env, trak, "_trackID", p->tracks[i].id);
        put(env, tracks, p->tracks[i].id, trak);
    }
    set_object(env, moov, "_tracks", "Ljava/util/TreeMap;", tracks);
    set_object(env, info, "_moov", "L" PKG "info/MOOV;", moov);
    if (p->nmoofs) {
        jobject list = make(env, "java/util/ArrayList");
        jclass lc = (*env)->GetObjectClass(env, list);
        jmethodID add = (*env)->GetMethodID(env, lc, "add", "(Ljava/lang/Object;)Z");
        for (int i = 0; i < p->nmoofs; i++) {
            moof_t *m = &p->moofs[i];
            jobject moof = make(env, PKG "info/MOOF");
            set_object(env, moof, "_mfhd_sequence_number", BOUNDS_SIG, bounds(env, m->seq));
            jobject trafs = make(env, "java/util/TreeMap");
            for (int j = 0; j < m->ntrafs; j++) {
                jobject traf = make(env, PKG "info/TRAF");
                set_object(env, traf, "_tfdt_baseMediaDecodeTime", BOUNDS_SIG, bounds(env, m->trafs[j].tfdt));
                set_long(env, traf, "_trackID", m->trafs[j].id);
                set_long(env, traf, "_duration", m->trafs[j].duration);
                put(env, trafs, m->trafs[j].id, traf);
            }
            set_object(env, moof, "_trafs", "Ljava/util/TreeMap;", trafs);
            (*env)->CallBooleanMethod(env, list, add, moof);
            (*env)->DeleteLocalRef(env, moof);
        }
        (*env)->DeleteLocalRef(env, lc);
        set_object(env, info, "_moofs", "Ljava/util/ArrayList;", list);
    }
    return info;
}

JNIEXPORT jintArray JNICALL Java_com_alvavia_mediaformats_mp4_Parser_GetTrackIds(JNIEnv *env, jclass c, jlong h)
{
    parser_t *p = handle(h);
    if (!p || p->result)
        return NULL;
    jintArray ids = (*env)->NewIntArray(env, p->ntracks);
    for (jint i = 0; i < p->ntracks; i++) {
        jint id = p->tracks[i].id;
        (*env)->SetIntArrayRegion(env, ids, i, 1, &id);
    }
    return ids;
}

static void fill_frame(JNIEnv *env, track_t *t, uint32_t idx, jobject track, jobject frame)
{
    sample_t *s = &t->samples[idx];
    set_object(env, frame, "_track", "L" PKG "Track;", (*env)->NewLocalRef(env, track));
    set_long(env, frame, "_flags", s->flags);
    set_long(env, frame, "_dataOffset", s->offset);
    set_int(env, frame, "_dataLength", s->size);
    set_long(env, frame, "_clockRate", t->timescale);
    set_long(env, frame, "_dts", s->dts);
    set_long(env, frame, "_cts", s->cts);
    set_long(env, frame, "_logicalDuration", s->duration);
}

static jboolean fill_frames(JNIEnv *env, track_t *t, jobject track)
{
    jclass fc = (*env)->FindClass(env, PKG "InternalFrame");
    jobjectArray frames = (*env)->NewObjectArray(env, t->count, fc, NULL);
    (*env)->DeleteLocalRef(env, fc);
    if (!frames)
        return JNI_FALSE;
    for (uint32_t i = 0; i < t->count; i++) {
        jobject frame = make(env, PKG "InternalFrame");
        fill_frame(env, t, i, track, frame);
        (*env)->SetObjectArrayElement(env, frames, i, frame);
        (*env)->DeleteLocalRef(env, frame);
    }
    set_object(env, track, "_frames", "[L" PKG "InternalFrame;", frames);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_alvavia_mediaformats_mp4_Parser_GetTrack(JNIEnv *env, jclass c, jlong h, jint id, jboolean loadFrames, jobject track)
{
    parser_t *p = handle(h);
    track_t *t = p && !p->result && track ? track_by_id(p, id) : NULL;
    if (!t)
        return JNI_FALSE;
    set_int(env, track, "_id", t->id);
    set_int(env, track, "_type", t->type);
    if (t->codec_len) {
        jbyteArray codec = (*env)->NewByteArray(env, t->codec_len);
        (*env)->SetByteArrayRegion(env, codec, 0, t->codec_len, (const jbyte *) p->data + t->codec);
        set_object(env, track, "_codecData", "[B", codec);
    }
    set_long(env, track, "_framesCount", t->count);
    set_long(env, track, "_maxFrameSize", t->max_size);
    return loadFrames ? fill_frames(env, t, track) : JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_alvavia_mediaformats_mp4_Parser_GetFrames(JNIEnv *env, jclass c, jlong h, jint id, jobject track)
{
    parser_t *p = handle(h);
    track_t *t = p && !p->result && track ? track_by_id(p, id) : NULL;
    return t ? fill_frames(env, t, track) : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_alvavia_mediaformats_mp4_Parser_GetFrame(JNIEnv *env, jclass c, jlong h, jint id, jint idx, jobject track, jobject frame)
{
    parser_t *p = handle(h);
    track_t *t = p && !p->result && track && frame ? track_by_id(p, id) : NULL;
    if (!t || idx < 0 || (uint32_t) idx >= t->count)
        return JNI_FALSE;
    fill_frame(env, t, idx, track, frame);
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_alvavia_mediaformats_mp4_Utils_getErrorDescription(JNIEnv *env, jclass c, jlong code)
{
    const char *text;
    switch (code) {
        case 0: text = "No error"; break;
        case ERR_GENERIC: text = "Generic error"; break;
        case ERR_ARGUMENT: text = "Invalid argument"; break;
        case ERR_FILE: text = "The file cannot be read"; break;
        case ERR_BOX: text = "Malformed MP4 box"; break;
        case ERR_NO_MOOV: text = "No moov box found"; break;
        case ERR_MEMORY: text = "Out of memory"; break;
        default: text = "Unknown error";
    }
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jlong JNICALL Java_com_alvavia_mediaformats_mp4_Utils_getGenericJavaErrorCode(JNIEnv *env, jclass c)
{
    return ERR_GENERIC;
}
