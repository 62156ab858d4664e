/*
 * liboxe_audio: a plain stand-in for the app's native audio engine, NOT the real engine.
 * Written to run the app's code under Robolectric / on a plain JVM. It renders no audio and opens
 * no audio or MIDI device. It keeps the values the Kotlin side (audio/NativeAudioBridge.kt) sets and
 * reports them back in the layouts the Kotlin decoders read. It does some real work: it parses
 * incoming MIDI bytes into the MIDI stats and monitor, lists the presets of an SF2/SF3 file, writes
 * recordings as 16-bit stereo WAV (silence or the test tone, as long as the recording ran) and
 * converts FLAC to WAV with libFLAC.
 * It does the stage's control work from the values the app sends: it keeps the stored scenes
 * (stage/ScenePacker.kt) and makes an activated one's parts the live ones; learned controls
 * (midi/MidiTarget.kt) act on that state (faders in the knob mode set, stage/KnobMode.kt: Jump,
 * Pickup, or Incremental with a 7-bit two's complement value, 1..63 up and 65..127 down, one step
 * = 1/127 of the travel); the metronome's beat follows the time at the BPM and meter set, and a
 * count-in runs for its bars, then starts a backing track armed for it.
 *
 * Build: gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *        stubs/native/oxe_audio.c -o target/native/liboxe_audio.so -lFLAC -lpthread
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <time.h>
#include <sys/stat.h>
#include <FLAC/stream_decoder.h>

#define JF(ret, name, ...) JNIEXPORT ret JNICALL \
    Java_com_synedex_audio_NativeAudioBridge_##name(JNIEnv *env, jobject thiz, __VA_ARGS__)
#define JF0(ret, name) JNIEXPORT ret JNICALL \
    Java_com_synedex_audio_NativeAudioBridge_##name(JNIEnv *env, jobject thiz)
#define E ((Engine *)(intptr_t)h)
#define LOCK pthread_mutex_lock(&mu)
#define UNLOCK pthread_mutex_unlock(&mu)
#define LEN(a) ((int)(sizeof(a) / sizeof((a)[0])))

#define NSLOTS 18      /* 0..15 stage, 16 = slot 100 (cues), 17 = slot 101 (backing track) */
#define EV_CAP 256
#define MON_CAP 64
#define SCENE_FLOATS 120   /* stage/StageLayout.kt: 4 parts x (slot, bank, program, 27 params) */
#define PART_FLOATS 30
#define PART_HEADER 3      /* slot, bank, program; the params follow */

/* stage/PartParam.kt */
enum { P_ENABLED = 0, P_VOLUME = 1, P_MUTE = 3 };
/* stage/MetronomeParam.kt */
enum { MT_RUNNING, MT_BPM, MT_BEATS, MT_GROUP, MT_LEVEL, MT_COUNT_IN };

/* MIDI stats header (midi/MidiStatsLayout.kt) */
enum { M_EVENTS, M_NOTES, M_ACTIVE, M_PEAK, M_STOLEN, M_POLY, M_RXCH, M_LASTNOTE, M_LASTVEL,
       M_MASK, M_PANICS, M_SOURCES, M_PACKETS, M_HEADER = 16 };

typedef struct { int bank, prog; char name[64]; } Preset;

typedef struct {
    int loaded, rate, npresets;
    long long ticket, loadMs, bytes;
    char path[1024], name[256];
    Preset *presets;
    float params[8];
} Slot;

typedef struct { long long seq, wall; int level; char msg[400]; } Event;

typedef struct {
    /* stream */
    int running, deviceId, rate, channels, exclusive, bursts, autoBuffer;
    long long restarts;
    double startedMs;
    /* test signal */
    int toneOn, toneMode, loadVoices;
    float toneHz, toneGain;
    /* events */
    Event ev[EV_CAP];
    long long evSeq;
    /* slots */
    Slot slot[NSLOTS];
    long long ticket;
    /* MIDI */
    long long ms[M_HEADER];
    int ch[16][8];                  /* active, volume, expression, pan, modulation, sustain, bend, program */
    unsigned char held[16][128];
    long long mon[MON_CAP][3];
    int monHead, monCount;
    int sources[32], nsources;
    int srcSlot[32][2], nsrcSlot;
    int knobMode, mapping[64];
    float lastPos[64];              /* a fader target's last control position, -1 = none yet */
    double lastTapMs;
    /* stage */
    long long sceneChanges, ignoredScenes, lastControl, controlSeq;
    long long bankReq[2], songReq[2], recordReq;   /* [0] next, [1] previous */
    float scene[16][SCENE_FLOATS];
    int stored[16], activeScene;
    int transpose, cueMask, cuePads, cueMode[32], cueOut, trackActive, trackArmed;
    double trackStartMs, metroStartMs, countEndMs;
    float masterGain, reverb[4], delay[8], eq[16], metro[8], monitor[8], partParam[16][27];
    int partSrc[16][3];
    /* recording */
    FILE *recFp;
    int recActive, recRate, recStop;
    double recStartMs;
    long long recFrames;
} Engine;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

static double now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000.0 + t.tv_nsec / 1e6;
}

static long long now_ns(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000000000LL + t.tv_nsec;
}

static long long wall_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

static int slot_index(int slot) {
    if (slot >= 0 && slot < 16) return slot;
    return slot == 100 ? 16 : slot == 101 ? 17 : -1;
}

/* The rate a load or a recording takes: the stream's, or 48000 before any stream ran. */
static int cur_rate(Engine *e) { return e->rate > 0 ? e->rate : 48000; }

/* Cuts a string that snprintf may have truncated back to a whole (modified) UTF-8 character. */
static char *utf8_trim(char *s) {
    int len = (int)strlen(s), k = len;
    while (k > 0 && ((unsigned char)s[k - 1] & 0xC0) == 0x80) k--;
    if (k > 0 && (unsigned char)s[k - 1] >= 0xC0) {
        unsigned char c = s[k - 1];
        int need = c >= 0xF0 ? 4 : c >= 0xE0 ? 3 : 2;
        if (k - 1 + need > len) s[k - 1] = 0;
    }
    return s;
}

static void ev_add(Engine *e, int level, const char *fmt, ...) {
    Event *v = &e->ev[e->evSeq % EV_CAP];
    va_list ap;
    v->seq = ++e->evSeq;
    v->wall = wall_ms();
    v->level = level;
    va_start(ap, fmt);
    vsnprintf(v->msg, sizeof v->msg, fmt, ap);
    va_end(ap);
    utf8_trim(v->msg);
}

/* Java strings come in as modified UTF-8; copy them out before taking the lock. */
static char *jcopy(JNIEnv *env, jstring s) {
    const char *c;
    char *r;
    if (!s) return strdup("");
    c = (*env)->GetStringUTFChars(env, s, NULL);
    r = strdup(c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static jobjectArray str_array(JNIEnv *env, char **v, int n) {
    jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; a && i < n; i++) {
        jstring s = (*env)->NewStringUTF(env, v[i]);
        (*env)->SetObjectArrayElement(env, a, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return a;
}

static void put_longs(JNIEnv *env, jlongArray a, const jlong *v, int n) {
    int len = (*env)->GetArrayLength(env, a);
    (*env)->SetLongArrayRegion(env, a, 0, len < n ? len : n, v);
}

static const char *base_name(const char *p) {
    const char *s = strrchr(p, '/');
    return s ? s + 1 : p;
}

static long long file_size(const char *p) {
    struct stat st;
    return stat(p, &st) == 0 && S_ISREG(st.st_mode) ? (long long)st.st_size : -1;
}

/* ------------------------------------------------------------------ WAV */

static void put16(unsigned char *p, unsigned v) { p[0] = v & 255; p[1] = (v >> 8) & 255; }
static void put32(unsigned char *p, uint32_t v) { put16(p, v & 0xFFFF); put16(p + 2, v >> 16); }

/* 44-byte PCM header. */
static void wav_header(unsigned char *h, int channels, int rate, int bits, uint32_t dataBytes) {
    memcpy(h, "RIFF", 4); put32(h + 4, 36 + dataBytes); memcpy(h + 8, "WAVEfmt ", 8);
    put32(h + 16, 16); put16(h + 20, 1); put16(h + 22, channels); put32(h + 24, rate);
    put32(h + 28, (uint32_t)rate * channels * (bits / 8)); put16(h + 32, channels * (bits / 8));
    put16(h + 34, bits); memcpy(h + 36, "data", 4); put32(h + 40, dataBytes);
}

/* sin(x) for the test tone without libm: x is folded to [-pi/2, pi/2], then a Taylor series. */
static double sine(double x) {
    const double PI = 3.14159265358979323846;
    double x2, r;
    while (x > PI) x -= 2 * PI;
    while (x < -PI) x += 2 * PI;
    if (x > PI / 2) x = PI - x;
    if (x < -PI / 2) x = -PI - x;
    x2 = x * x;
    r = x * (1 - x2 / 6 * (1 - x2 / 20 * (1 - x2 / 42 * (1 - x2 / 72 * (1 - x2 / 110)))));
    return r;
}

typedef struct { FILE *fp; long long frames; int rate, toneOn, toneMode; float hz, gain; } RecJob;

/* Writes the recording's frames and the final header sizes, closes the file; runs unlocked. */
static void rec_finish(RecJob *j) {
    short buf[2 * 1024];
    unsigned char h[44];
    double phase = 0, step = j->hz / j->rate;
    float g = j->gain < 0 ? 0 : j->gain > 1 ? 1 : j->gain;
    long long left = j->frames;
    while (left > 0) {
        int n = left > 1024 ? 1024 : (int)left;
        for (int i = 0; i < n; i++) {
            short s = 0;
            if (j->toneOn) {
                s = (short)(g * 32767 * sine(phase * 6.283185307179586));
                phase += step;
                if (phase >= 1) phase -= 1;
            }
            buf[2 * i] = j->toneMode == 2 ? 0 : s;
            buf[2 * i + 1] = j->toneMode == 1 ? 0 : s;
        }
        if (fwrite(buf, 4, n, j->fp) != (size_t)n) break;
        left -= n;
    }
    j->frames -= left;
    wav_header(h, 2, j->rate, 16, (uint32_t)(j->frames * 4));
    fseek(j->fp, 0, SEEK_SET);
    fwrite(h, 1, 44, j->fp);
    fclose(j->fp);
}

/* Takes the running recording out of the engine (locked); the caller runs rec_finish unlocked. */
static int rec_take(Engine *e, RecJob *j) {
    if (!e->recActive) return 0;
    j->fp = e->recFp;
    j->rate = e->recRate;
    j->frames = (long long)((now_ms() - e->recStartMs) * e->recRate / 1000.0);
    j->toneOn = e->toneOn; j->toneMode = e->toneMode; j->hz = e->toneHz; j->gain = e->toneGain;
    e->recFp = NULL;
    e->recActive = 0;
    e->recFrames = j->frames;
    e->recStop = 1;
    return 1;
}

/* ------------------------------------------------------------------ slots */

static void slot_clear(Slot *s) {
    free(s->presets);
    memset(s, 0, sizeof *s);
}

static int preset_cmp(const void *a, const void *b) {
    const Preset *x = a, *y = b;
    return x->bank != y->bank ? x->bank - y->bank : x->prog - y->prog;
}

/* Reads the presets of an SF2/SF3 file (pdta/phdr); returns their count, 0 when none was found. */
static int sf2_presets(const char *path, Preset **out) {
    unsigned char b[38];
    long pos = 12, end;
    int n = 0;
    FILE *f = fopen(path, "rb");
    *out = NULL;
    if (!f) return 0;
    if (fread(b, 1, 12, f) != 12 || memcmp(b, "RIFF", 4) || memcmp(b + 8, "sfbk", 4)) { fclose(f); return 0; }
    end = 8 + (long)(b[4] | b[5] << 8 | b[6] << 16 | (uint32_t)b[7] << 24);
    while (pos + 8 <= end && !fseek(f, pos, SEEK_SET) && fread(b, 1, 12, f) == 12) {
        long size = (long)(b[4] | b[5] << 8 | b[6] << 16 | (uint32_t)b[7] << 24);
        if (!memcmp(b, "LIST", 4) && !memcmp(b + 8, "pdta", 4)) {
            long p = pos + 12, pend = pos + 8 + size;
            while (p + 8 <= pend && !fseek(f, p, SEEK_SET) && fread(b, 1, 8, f) == 8) {
                long sz = (long)(b[4] | b[5] << 8 | b[6] << 16 | (uint32_t)b[7] << 24);
                if (!memcmp(b, "phdr", 4)) {
                    int count = (int)(sz / 38) - 1;   /* the last record is the terminal EOP */
                    *out = count > 0 ? calloc(count, sizeof(Preset)) : NULL;
                    for (int i = 0; *out && i < count && fread(b, 1, 38, f) == 38; i++, n++) {
                        Preset *q = &(*out)[n];
                        for (int k = 0; k < 20 && b[k]; k++)
                            q->name[k] = b[k] < 32 || b[k] > 126 ? '?' : b[k];
                        for (int k = (int)strlen(q->name) - 1; k >= 0 && q->name[k] == ' '; k--) q->name[k] = 0;
                        q->prog = b[20] | b[21] << 8;
                        q->bank = b[22] | b[23] << 8;
                    }
                    break;
                }
                p += 8 + sz + (sz & 1);
            }
            break;
        }
        pos += 8 + size + (size & 1);
    }
    fclose(f);
    if (n > 1) qsort(*out, n, sizeof(Preset), preset_cmp);
    return n;
}

/* Fills a slot after a load (locked); a file without readable presets gets one named after it. */
static void slot_fill(Engine *e, int i, const char *path, const char *name, Preset *p, int np,
                      long long bytes, double t0) {
    Slot *s = &e->slot[i];
    slot_clear(s);
    if (np == 0) {
        free(p);
        p = calloc(1, sizeof(Preset));
        snprintf(p->name, sizeof p->name, "%s", name);
        utf8_trim(p->name);
        for (char *c = p->name; *c; c++) if (*c == '\t' || *c == '\n') *c = ' ';
        np = 1;
    }
    s->loaded = 1;
    s->ticket = ++e->ticket;
    s->loadMs = (long long)(now_ms() - t0);
    s->rate = cur_rate(e);
    s->bytes = bytes;
    s->presets = p;
    s->npresets = np;
    snprintf(s->path, sizeof s->path, "%s", path);
    snprintf(s->name, sizeof s->name, "%s", name);
    utf8_trim(s->path);
    utf8_trim(s->name);
}

/* ------------------------------------------------------------------ MIDI */

static void mon_push(Engine *e, long long word, long long value) {
    long long *r;
    if (e->monCount == MON_CAP) { e->monHead = (e->monHead + 1) % MON_CAP; e->monCount--; }
    r = e->mon[(e->monHead + e->monCount++) % MON_CAP];
    r[0] = word; r[1] = value; r[2] = now_ns();
}

static void note_release(Engine *e, int ch, int note) {
    if (!e->held[ch][note]) return;
    e->held[ch][note] = 0;
    e->ch[ch][0]--;
    e->ms[M_ACTIVE]--;
}

static void notes_off(Engine *e, int ch) {
    for (int n = 0; n < 128; n++) note_release(e, ch, n);
}

static void channel_reset(Engine *e, int ch) {
    int *c = e->ch[ch];
    notes_off(e, ch);
    c[1] = 100; c[2] = 127; c[3] = 64; c[4] = c[5] = c[6] = c[7] = 0;
}

static void panic(Engine *e) {
    for (int ch = 0; ch < 16; ch++) { notes_off(e, ch); e->ch[ch][5] = 0; }
    e->ms[M_PANICS]++;
}

/* ------------------------------------------------------------------ stage control */

/* stage/Fader.kt: gain = (position / 0.8)^3; the cube root by Newton's method (no libm). */
static float to_gain(float pos) {
    float x = (pos < 0 ? 0 : pos > 1 ? 1 : pos) / 0.8f;
    return x * x * x;
}

static float from_gain(float g) {
    double x = g > 1 ? g : 1;
    if (g <= 0) return 0;
    for (int i = 0; i < 40; i++) x = (2 * x + g / (x * x)) / 3;
    return x * 0.8 > 1 ? 1 : (float)(x * 0.8);
}

/* A part's block in the active stored scene, or NULL: what changes in a live part is written
 * there as well, so that the pad keeps it when it is activated again. */
static float *live_part(Engine *e, int part) {
    return part < 4 && e->activeScene >= 0 && e->stored[e->activeScene]
        ? &e->scene[e->activeScene][part * PART_FLOATS] : NULL;
}

static void part_set(Engine *e, int part, int param, float value) {
    float *f = live_part(e, part);
    e->partParam[part][param] = value;
    if (f) f[PART_HEADER + param] = value;
}

/* A stored scene with at least one enabled part (ScenePacker disables a part without a slot). */
static int playable(Engine *e, int s) {
    for (int p = 0; e->stored[s] && p < 4; p++)
        if (e->scene[s][p * PART_FLOATS + PART_HEADER + P_ENABLED] != 0) return 1;
    return 0;
}

static void scene_activate(Engine *e, int s) {
    e->activeScene = s;
    e->sceneChanges++;
    for (int p = 0; e->stored[s] && p < 4; p++) {
        float *f = &e->scene[s][p * PART_FLOATS];
        for (int k = 0; k < PART_HEADER; k++) e->partSrc[p][k] = (int)f[k];
        for (int k = 0; k < LEN(e->partParam[p]); k++) e->partParam[p][k] = f[PART_HEADER + k];
    }
}

/* Pad 1-16 targets and pad next/previous: a slot without a playable scene is ignored. */
static void scene_pick(Engine *e, int s) {
    if (s >= 0 && s < 16 && playable(e, s)) scene_activate(e, s);
    else e->ignoredScenes++;
}

static void pad_step(Engine *e, int dir) {
    int from = e->activeScene >= 0 ? e->activeScene : dir > 0 ? -1 : 16;
    for (int k = 1; k <= 16; k++) {
        int s = ((from + dir * k) % 16 + 16) % 16;
        if (playable(e, s)) { scene_activate(e, s); return; }
    }
    e->ignoredScenes++;
}

static double beat_ms(Engine *e) { return 60000.0 / (e->metro[MT_BPM] > 0 ? e->metro[MT_BPM] : 120); }
static int beats(Engine *e) { return e->metro[MT_BEATS] >= 1 ? (int)e->metro[MT_BEATS] : 4; }

static void track_play(Engine *e, double at) {
    if (!e->slot[17].loaded) return;
    e->trackActive = 1;
    e->trackArmed = 0;
    e->trackStartMs = at;
}

/* Ends a count-in whose bars are over; a track armed for it starts from that moment. */
static void metro_tick(Engine *e) {
    if (e->countEndMs <= 0 || now_ms() < e->countEndMs) return;
    if (e->trackArmed) track_play(e, e->countEndMs);
    e->countEndMs = 0;
}

static void metro_run(Engine *e, int on) {
    if (on && !e->metro[MT_RUNNING] && e->countEndMs <= 0) e->metroStartMs = now_ms();
    e->metro[MT_RUNNING] = on;
}

static void cue_trigger(Engine *e, int pad) {
    if (pad >= 0 && pad < 32 && e->slot[16].loaded && (e->cuePads >> pad & 1)) e->cueMask |= 1 << pad;
}

/* A fader target (0-5, 33) to control value v 0..127 in the knob mode set. */
static void fader(Engine *e, int t, int v) {
    float pos = v / 127.0f, last = e->lastPos[t], cur =
        t < 4 ? from_gain(e->partParam[t][P_VOLUME]) : t == 4 ? from_gain(e->masterGain) :
        t == 5 ? e->reverb[0] : e->delay[0];
    e->lastPos[t] = pos;
    if (e->knobMode == 1) {            /* Pickup: only once the control reaches or passes it */
        if (!((pos - cur) * (pos - cur) * 127 * 127 <= 0.25f || (last >= 0 && (last - cur) * (pos - cur) <= 0)))
            return;
    } else if (e->knobMode == 2) {     /* Incremental */
        pos = cur + (v < 64 ? v : v - 128) / 127.0f;
        pos = pos < 0 ? 0 : pos > 1 ? 1 : pos;
    }
    if (t < 4) part_set(e, t, P_VOLUME, to_gain(pos));
    else if (t == 4) e->masterGain = to_gain(pos);
    else if (t == 5) e->reverb[0] = pos;
    else e->delay[0] = pos;
}

/* What a learned control does (targets by nativeId, midi/MidiTarget.kt); v 0 is a release. */
static void control(Engine *e, int t, int v) {
    if (t <= 5 || t == 33) { fader(e, t, v); return; }
    if (v == 0) return;
    if (t <= 9) part_set(e, t - 6, P_MUTE, e->partParam[t - 6][P_MUTE] != 0 ? 0 : 1);
    else if (t <= 11) pad_step(e, t == 11 ? 1 : -1);
    else if (t <= 13) e->bankReq[13 - t]++;
    else if (t == 14) panic(e);
    else if (t <= 30) scene_pick(e, t - 15);
    else if (t <= 32) e->songReq[32 - t]++;
    else if (t == 34) {
        double now = now_ms(), gap = now - e->lastTapMs;
        if (e->lastTapMs > 0 && gap <= 2000) e->delay[1] = gap < 20 ? 20 : (float)gap;
        e->lastTapMs = now;
    } else if (t == 35) metro_run(e, !e->metro[MT_RUNNING]);
    else if (t <= 43) cue_trigger(e, t - 36);
    else if (t == 44) e->cueMask = 0;
    else if (t == 45) { if (e->trackActive) e->trackActive = 0; else track_play(e, now_ms()); }
    else if (t == 46) e->recordReq++;
}

static void midi_msg(Engine *e, int src, int st, int d1, int d2) {
    int type = (st >> 4) - 8, ch = st & 15, *c = e->ch[ch];
    long long *m = e->ms, value = 0;
    if (type == 1 && d2 == 0) type = 0;
    if (type <= 1) value = (long long)d2 << 9;
    else if (type == 2 || type == 3) value = (long long)d2 << 25;
    else if (type == 5) value = (long long)d1 << 25;
    else if (type == 6) value = (long long)(d1 | d2 << 7) << 18;
    mon_push(e, d1 | ch << 8 | type << 16 | (long long)src << 24, value);
    m[M_EVENTS]++;
    m[M_MASK] |= 1 << ch;
    if (type == 1 || type == 3) {
        e->lastControl = (type == 3 ? 1 : 2) << 16 | ch << 8 | d1;
        e->controlSeq++;
        /* mappings are kind<<16 | (channel + 1)<<8 | number, channel 0 = any (MidiControl.pack) */
        for (int t = 0, k = e->lastControl >> 16; t < 47; t++)
            if (e->mapping[t] == (k << 16 | (ch + 1) << 8 | d1) || e->mapping[t] == (k << 16 | d1))
                control(e, t, d2);
    }
    if (m[M_RXCH] >= 0 && ch != m[M_RXCH]) return;
    switch (type) {
    case 0: note_release(e, ch, d1); break;
    case 1:
        m[M_NOTES]++; m[M_LASTNOTE] = d1; m[M_LASTVEL] = d2;
        if (e->held[ch][d1]) break;
        if (m[M_ACTIVE] >= m[M_POLY]) {      /* steal the lowest held voice */
            m[M_STOLEN]++;
            for (int k = 0; k < 16 * 128; k++)
                if (e->held[k / 128][k % 128]) { note_release(e, k / 128, k % 128); break; }
        }
        e->held[ch][d1] = 1; c[0]++;
        if (++m[M_ACTIVE] > m[M_PEAK]) m[M_PEAK] = m[M_ACTIVE];
        break;
    case 3:
        if (d1 == 1) c[4] = d2;
        else if (d1 == 7) c[1] = d2;
        else if (d1 == 10) c[3] = d2;
        else if (d1 == 11) c[2] = d2;
        else if (d1 == 64) c[5] = d2;
        else if (d1 == 120 || d1 == 123) notes_off(e, ch);
        break;
    case 4: c[7] = d1; break;
    case 6: c[6] = (d1 | d2 << 7) - 8192; break;
    }
}

/* One parser for injected bytes and USB packets; running status, realtime bytes skipped. */
static void midi_feed(Engine *e, int src, const unsigned char *b, int n) {
    int st = 0, have = 0, d[2] = { 0, 0 };
    for (int i = 0; i < n; i++) {
        int x = b[i];
        if (x == 0xFF) {
            mon_push(e, 7 << 16 | (long long)src << 24, 0);
            e->ms[M_EVENTS]++;
            for (int ch = 0; ch < 16; ch++) channel_reset(e, ch);
        } else if (x >= 0xF8) {
            continue;
        } else if (x >= 0xF0) {
            st = 0;
        } else if (x & 0x80) {
            st = x; have = 0;
        } else if (st) {
            d[have++] = x;
            if (have == ((st & 0xE0) == 0xC0 ? 1 : 2)) {
                midi_msg(e, src, st, d[0], have > 1 ? d[1] : 0);
                have = 0;
            }
        }
    }
}

static void source_set(Engine *e, int src, int open) {
    int i;
    for (i = 0; i < e->nsources && e->sources[i] != src; i++) {}
    if (open && i == e->nsources && i < LEN(e->sources)) e->sources[e->nsources++] = src;
    if (!open && i < e->nsources) e->sources[i] = e->sources[--e->nsources];
    e->ms[M_SOURCES] = e->nsources;
}

/* ------------------------------------------------------------------ lifecycle */

JF0(jlong, nativeCreate) {
    Engine *e = calloc(1, sizeof(Engine));
    if (!e) return 0;
    e->bursts = 2; e->autoBuffer = 1; e->channels = 2;
    e->toneHz = 440; e->masterGain = 1;
    e->reverb[0] = 0.3f; e->delay[0] = 0.35f; e->delay[1] = 375; e->metro[1] = 120;
    e->activeScene = -1;
    for (int p = 0; p < 4; p++) e->partParam[p][P_VOLUME] = 1;
    e->ms[M_POLY] = 64; e->ms[M_RXCH] = -1; e->ms[M_LASTNOTE] = -1;
    for (int ch = 0; ch < 16; ch++) channel_reset(e, ch);
    for (int i = 0; i < LEN(e->mapping); i++) { e->mapping[i] = -1; e->lastPos[i] = -1; }
    return (jlong)(intptr_t)e;
}

JF(void, nativeDestroy, jlong h) {
    RecJob j;
    int rec;
    LOCK;
    rec = rec_take(E, &j);
    for (int i = 0; i < NSLOTS; i++) slot_clear(&E->slot[i]);
    UNLOCK;
    if (rec) rec_finish(&j);
    free(E);
}

JF(jboolean, nativeStart, jlong h, jint deviceId, jint sampleRate, jboolean exclusive,
   jint initialBursts, jint channels) {
    LOCK;
    if (E->running) E->restarts++;
    E->running = 1;
    E->deviceId = deviceId;
    E->rate = sampleRate > 0 ? sampleRate : 48000;
    E->exclusive = exclusive != 0;
    E->bursts = initialBursts > 0 ? initialBursts : 2;
    E->channels = channels > 0 ? channels : 2;
    E->startedMs = now_ms();
    ev_add(E, 0, "Stream iniciado (stand-in, sem audio): %d Hz, %d canais, dispositivo %d",
           E->rate, E->channels, deviceId);
    UNLOCK;
    return JNI_TRUE;
}

JF(void, nativeStop, jlong h) {
    LOCK;
    if (E->running) ev_add(E, 0, "Stream parado");
    E->running = 0;
    UNLOCK;
}

JF(jboolean, nativeSetOutputDevice, jlong h, jint deviceId) {
    LOCK; E->deviceId = deviceId; UNLOCK;
    return JNI_TRUE;
}

JF(jint, nativeSetBufferSizeBursts, jlong h, jint bursts) {
    LOCK; E->bursts = bursts > 0 ? bursts : 1; bursts = E->bursts; UNLOCK;
    return bursts;
}

JF(void, nativeSetAutoBufferTuning, jlong h, jboolean enabled) {
    LOCK; E->autoBuffer = enabled != 0; UNLOCK;
}

JF(jboolean, nativeGetStats, jlong h, jlongArray longOut, jdoubleArray doubleOut) {
    jlong l[30] = { 0 };
    jdouble d[5] = { -1, 0, 0, 0, 0 };
    int len;
    LOCK;
    if (E->running) {
        int fpb = E->rate / 250;
        double ran = now_ms() - E->startedMs;
        long long frames = (long long)(ran * E->rate / 1000.0);
        l[0] = 2; l[1] = 1; l[2] = 0; l[3] = E->exclusive; l[4] = 2;
        l[5] = E->rate; l[6] = E->channels; l[7] = 1; l[8] = fpb; l[9] = (long long)E->bursts * fpb;
        l[10] = 16LL * fpb; l[11] = E->deviceId; l[12] = 0;
        l[13] = frames / fpb; l[14] = frames; l[15] = l[16] = fpb; l[23] = 0; l[24] = (jlong)ran;
        d[0] = l[9] * 1000.0 / E->rate;
        d[1] = d[2] = E->loadVoices * 0.01;
        if (E->toneOn) {
            d[3] = E->toneMode == 2 ? 0 : E->toneGain;
            d[4] = E->toneMode == 1 ? 0 : E->toneGain;
        }
    } else {
        l[23] = -1;
    }
    l[21] = E->restarts; l[25] = E->autoBuffer; l[26] = E->ms[M_EVENTS];
    UNLOCK;
    put_longs(env, longOut, l, 30);
    len = (*env)->GetArrayLength(env, doubleOut);
    (*env)->SetDoubleArrayRegion(env, doubleOut, 0, len < 5 ? len : 5, d);
    return JNI_TRUE;
}

JF(jobjectArray, nativeGetEvents, jlong h, jlong after) {
    char *v[EV_CAP];
    int n = 0;
    jobjectArray a;
    LOCK;
    long long first = E->evSeq - EV_CAP + 1 > 1 ? E->evSeq - EV_CAP + 1 : 1;
    for (long long s = after + 1 > first ? after + 1 : first; s <= E->evSeq; s++) {
        Event *ev = &E->ev[(s - 1) % EV_CAP];
        v[n] = malloc(sizeof ev->msg + 64);
        snprintf(v[n++], sizeof ev->msg + 64, "%lld\t%lld\t%d\t%s", ev->seq, ev->wall, ev->level, ev->msg);
    }
    UNLOCK;
    a = str_array(env, v, n);
    while (n > 0) free(v[--n]);
    return a;
}

JF0(jint, nativeMaxLoadVoices) { return 64; }  /* load voices are only counted: 1% CPU load each */
JF0(jint, nativeStatsLayoutVersion) { return 2; }
JF0(jint, nativeSceneFloats) { return 120; }
JF0(jstring, nativeFluidSynthVersion) { return (*env)->NewStringUTF(env, "stand-in (sem FluidSynth)"); }

/* ------------------------------------------------------------------ test signal */

JF(jboolean, nativeSetToneEnabled, jlong h, jboolean on) { LOCK; E->toneOn = on != 0; UNLOCK; return JNI_TRUE; }
JF(jboolean, nativeSetToneFrequency, jlong h, jfloat hz) { LOCK; E->toneHz = hz; UNLOCK; return JNI_TRUE; }
JF(jboolean, nativeSetToneGain, jlong h, jfloat g) { LOCK; E->toneGain = g; UNLOCK; return JNI_TRUE; }
JF(jboolean, nativeSetToneChannelMode, jlong h, jint m) { LOCK; E->toneMode = m; UNLOCK; return JNI_TRUE; }
JF(jboolean, nativeSetLoadVoices, jlong h, jint v) { LOCK; E->loadVoices = v; UNLOCK; return JNI_TRUE; }

/* ------------------------------------------------------------------ slots */

JF(jstring, nativeLoadSlot, jlong h, jint slot, jstring filePath) {
    char *path = jcopy(env, filePath), msg[1200] = "";
    int i = slot_index(slot), np = 0;
    long long bytes = file_size(path);
    double t0 = now_ms();
    Preset *p = NULL;
    if (i >= 0 && bytes >= 0) np = sf2_presets(path, &p);
    LOCK;
    if (i < 0) snprintf(msg, sizeof msg, "Slot invalido: %d", slot);
    else if (bytes < 0) snprintf(msg, sizeof msg, "Arquivo nao encontrado: %s", path);
    if (*msg) {
        ev_add(E, 2, "Slot %d: %s", slot, msg);
    } else {
        char name[256];
        snprintf(name, sizeof name, "%s", base_name(path));
        if (strrchr(name, '.')) *strrchr(name, '.') = 0;
        slot_fill(E, i, path, name, p, np, bytes, t0);
        ev_add(E, 0, "Slot %d: carregado %s (%d presets)", slot, name, E->slot[i].npresets);
    }
    UNLOCK;
    free(path);
    return (*env)->NewStringUTF(env, msg);
}

JF(jstring, nativeLoadSamplerSlot, jlong h, jint slot, jstring compositeName, jstring bankFolder,
   jobjectArray segmentPaths, jintArray noteRanges, jfloatArray volumes, jfloatArray defaultParams) {
    char *name = jcopy(env, compositeName), *folder = jcopy(env, bankFolder), msg[1200] = "";
    int i = slot_index(slot), nseg = segmentPaths ? (*env)->GetArrayLength(env, segmentPaths) : 0;
    int zones = noteRanges ? (*env)->GetArrayLength(env, noteRanges) / 13 : 0, keys = 0;
    long long bytes = 0;
    double t0 = now_ms();
    for (int z = 0; z < zones; z++) {   /* the cue pads: one key a pad from 60 (cues/CuePad.kt) */
        jint lo;
        (*env)->GetIntArrayRegion(env, noteRanges, z * 13 + 1, 1, &lo);
        if (lo >= 60 && lo < 92) keys |= 1 << (lo - 60);
    }
    if (i < 0) snprintf(msg, sizeof msg, "Slot invalido: %d", slot);
    else if (zones == 0 || nseg == 0) snprintf(msg, sizeof msg, "Instrumento sem amostras");
    for (int k = 0; !*msg && k < nseg; k++) {
        jstring js = (*env)->GetObjectArrayElement(env, segmentPaths, k);
        char *p = jcopy(env, js);
        long long sz = file_size(p);
        if (sz < 0) snprintf(msg, sizeof msg, "Arquivo nao encontrado: %s", p);
        bytes += sz;
        free(p);
        (*env)->DeleteLocalRef(env, js);
    }
    LOCK;
    if (*msg) {
        ev_add(E, 2, "Slot %d: %s", slot, msg);
    } else {
        slot_fill(E, i, folder, name, NULL, 0, bytes, t0);
        if (i == 16) E->cuePads = keys;
        ev_add(E, 0, "Slot %d: sampler %s carregado (%d zonas, %d arquivos)", slot, name, zones, nseg);
    }
    UNLOCK;
    free(name);
    free(folder);
    return (*env)->NewStringUTF(env, msg);
}

JF(jboolean, nativeUnloadSlot, jlong h, jint slot) {
    int i = slot_index(slot);
    LOCK;
    if (i >= 0 && E->slot[i].loaded) {
        slot_clear(&E->slot[i]);
        if (i == 16) E->cueMask = E->cuePads = 0;
        if (i == 17) E->trackActive = E->trackArmed = 0;
        ev_add(E, 0, "Slot %d: descarregado", slot);
    }
    UNLOCK;
    return JNI_TRUE;
}

JF(jboolean, nativeUnloadTrack, jlong h) {
    return Java_com_synedex_audio_NativeAudioBridge_nativeUnloadSlot(env, thiz, h, 101);
}

JF(jstring, nativeGetSlotInfo, jlong h, jint slot) {
    char buf[1400] = "0\t0\t0\t\t";
    int i = slot_index(slot);
    LOCK;
    if (i >= 0 && E->slot[i].loaded) {
        Slot *s = &E->slot[i];
        snprintf(buf, sizeof buf, "%lld\t%lld\t%d\t%s\t%s", s->ticket, s->loadMs, s->rate, s->path, s->name);
    }
    UNLOCK;
    return (*env)->NewStringUTF(env, buf);
}

JF(jobjectArray, nativeGetSlotPresets, jlong h, jint slot) {
    char **v = NULL;
    int n = 0, i = slot_index(slot);
    jobjectArray a;
    LOCK;
    if (i >= 0 && E->slot[i].loaded) {
        Slot *s = &E->slot[i];
        v = malloc(s->npresets * sizeof(char *));
        for (; n < s->npresets; n++) {
            v[n] = malloc(96);
            snprintf(v[n], 96, "%d\t%d\t%s", s->presets[n].bank, s->presets[n].prog, s->presets[n].name);
        }
    }
    UNLOCK;
    a = str_array(env, v, n);
    while (n > 0) free(v[--n]);
    free(v);
    return a;
}

JF(jlong, nativeGetSlotMemoryBytes, jlong h, jint slot) {
    int i = slot_index(slot);
    long long b = 0;
    LOCK;
    if (i >= 0 && E->slot[i].loaded) b = E->slot[i].bytes;
    UNLOCK;
    return b;
}

JF(jboolean, nativeSetSlotParam, jlong h, jint slot, jint param, jfloat value) {
    int i = slot_index(slot);
    LOCK;
    if (i >= 0 && param >= 0 && param < 8) E->slot[i].params[param] = value;
    UNLOCK;
    return JNI_TRUE;
}

/* ------------------------------------------------------------------ scenes, parts, effects */

/* A scene stored into the active slot becomes the live one; an empty one ends the active scene. */
JF(jboolean, nativeStoreScene, jlong h, jint slot, jfloatArray data) {
    float f[SCENE_FLOATS] = { 0 };
    int n = data ? (*env)->GetArrayLength(env, data) : 0;
    if (slot < 0 || slot >= 16) return JNI_FALSE;
    (*env)->GetFloatArrayRegion(env, data, 0, n < SCENE_FLOATS ? n : SCENE_FLOATS, f);
    LOCK;
    memcpy(E->scene[slot], f, sizeof f);
    E->stored[slot] = 1;
    if (slot == E->activeScene) {
        if (playable(E, slot)) scene_activate(E, slot);
        else E->activeScene = -1;
    }
    UNLOCK;
    return JNI_TRUE;
}

JF(jboolean, nativeClearScenes, jlong h) {
    LOCK; memset(E->stored, 0, sizeof E->stored); E->activeScene = -1; UNLOCK;
    return JNI_TRUE;
}

JF(jboolean, nativeActivateScene, jlong h, jint slot, jfloat morphMs) {
    if (slot < 0 || slot >= 16) return JNI_FALSE;
    LOCK; scene_activate(E, slot); UNLOCK;
    return JNI_TRUE;
}

JF(jboolean, nativeSetPartSource, jlong h, jint part, jint slot, jint bank, jint program) {
    LOCK;
    if (part >= 0 && part < 16) {
        int v[PART_HEADER] = { slot, bank, program };
        float *f = live_part(E, part);
        for (int k = 0; k < PART_HEADER; k++) {
            E->partSrc[part][k] = v[k];
            if (f) f[k] = (float)v[k];
        }
    }
    UNLOCK;
    return JNI_TRUE;
}

JF(jboolean, nativeSetPartParam, jlong h, jint part, jint param, jfloat value) {
    LOCK;
    if (part >= 0 && part < 16 && param >= 0 && param < LEN(E->partParam[0])) part_set(E, part, param, value);
    UNLOCK;
    return JNI_TRUE;
}

JF(jboolean, nativeSetMasterGain, jlong h, jfloat gain) { LOCK; E->masterGain = gain; UNLOCK; return JNI_TRUE; }
JF(jboolean, nativeSetGlobalTranspose, jlong h, jint st) { LOCK; E->transpose = st; UNLOCK; return JNI_TRUE; }

#define SET_PARAM(name, arr) \
    JF(jboolean, name, jlong h, jint param, jfloat value) { \
        LOCK; if (param >= 0 && param < LEN(E->arr)) E->arr[param] = value; UNLOCK; return JNI_TRUE; }
SET_PARAM(nativeSetReverbParam, reverb)
SET_PARAM(nativeSetDelayParam, delay)
SET_PARAM(nativeSetMasterEqParam, eq)

JF(jboolean, nativeSetMetronomeParam, jlong h, jint param, jfloat value) {
    LOCK;
    metro_tick(E);
    if (param == MT_RUNNING) {
        metro_run(E, value != 0);
    } else if (param == MT_COUNT_IN) {   /* value = bars */
        E->metroStartMs = now_ms();
        E->countEndMs = E->metroStartMs + (value > 0 ? value : 1) * beats(E) * beat_ms(E);
    } else if (param >= 0 && param < LEN(E->metro)) {
        E->metro[param] = value;
    }
    UNLOCK;
    return JNI_TRUE;
}

JF(jboolean, nativeSetMonitorParam, jlong h, jint param, jint slot, jfloat value) {
    LOCK;
    if (param == 4) {   /* cue output per pad, one bit a pad */
        if (slot >= 0 && slot < 32) E->cueOut = value != 0 ? E->cueOut | 1 << slot : E->cueOut & ~(1 << slot);
    } else if (param >= 0 && param < LEN(E->monitor)) {
        E->monitor[param] = value;
    }
    UNLOCK;
    return JNI_TRUE;
}

/* ------------------------------------------------------------------ cues and track */

JF(jboolean, nativeCueCommand, jlong h, jint action, jint pad, jfloat value) {
    LOCK;
    if (action == 0) cue_trigger(E, pad);
    else if (action == 1) E->cueMask = pad < 0 ? 0 : pad < 32 ? E->cueMask & ~(1 << pad) : E->cueMask;
    else if (action == 2 && pad >= 0 && pad < 32) E->cueMode[pad] = (int)value;
    UNLOCK;
    return JNI_TRUE;
}

JF(jboolean, nativeTrackCommand, jlong h, jint action, jfloat value) {
    LOCK;
    metro_tick(E);
    if (action == 0) track_play(E, now_ms());
    else if (action == 1) E->trackActive = 0;
    else if (action == 2 && E->slot[17].loaded) E->trackArmed = 1;
    else if (action == 3) E->trackArmed = 0;
    UNLOCK;
    return JNI_TRUE;
}

JF(jboolean, nativeGetStageStats, jlong h, jlongArray out, jfloatArray levels) {
    jlong l[127] = { 0 };
    jfloat f[18] = { 0 };
    int len, sustain = 0;
    LOCK;
    metro_tick(E);
    l[0] = E->activeScene;
    l[2] = E->sceneChanges;
    l[3] = E->ignoredScenes;
    l[4] = E->ms[M_ACTIVE];
    l[5] = E->reverb[0] > 0;
    for (int i = 0; i < 16; i++) {
        Slot *s = &E->slot[i];
        l[6 + i * 6] = s->loaded; l[7 + i * 6] = s->rate; l[10 + i * 6] = s->ticket;
    }
    l[102] = E->bankReq[0]; l[103] = E->bankReq[1];
    l[104] = E->lastControl;
    l[105] = E->controlSeq;
    for (int p = 0; p < 4; p++) l[106 + p] = E->partParam[p][P_MUTE] != 0;
    l[110] = E->songReq[0]; l[111] = E->songReq[1];
    for (int ch = 0; ch < 16; ch++) sustain |= E->ch[ch][5] >= 64;
    l[112] = sustain;
    l[113] = E->transpose;
    l[114] = E->metro[MT_RUNNING] != 0 || E->countEndMs > 0;
    l[115] = l[114] ? (jlong)((now_ms() - E->metroStartMs) / beat_ms(E)) % beats(E) : -1;
    l[117] = E->countEndMs > 0;
    l[118] = E->cueMask;
    l[119] = E->slot[16].loaded;
    l[120] = E->trackActive;
    l[121] = E->trackArmed;
    l[122] = E->slot[17].loaded;
    l[123] = E->trackActive ? (jlong)(now_ms() - E->trackStartMs) : 0;
    l[124] = E->recordReq;
    l[125] = E->monitor[0] == 2 || (E->monitor[0] == 1 && E->running && E->channels >= 4);
    l[126] = E->running ? E->channels : 0;
    f[4] = 1;
    for (int p = 0; p < 4; p++) f[9 + p] = E->partParam[p][P_VOLUME];
    f[13] = E->masterGain; f[14] = E->reverb[0]; f[15] = E->delay[0]; f[16] = E->delay[1]; f[17] = E->metro[1];
    UNLOCK;
    put_longs(env, out, l, 127);
    len = (*env)->GetArrayLength(env, levels);
    (*env)->SetFloatArrayRegion(env, levels, 0, len < 18 ? len : 18, f);
    return JNI_TRUE;
}

/* ------------------------------------------------------------------ MIDI */

JF(jboolean, nativeMidiInject, jlong h, jbyteArray bytes) {
    int n = bytes ? (*env)->GetArrayLength(env, bytes) : 0;
    jbyte *b = n ? (*env)->GetByteArrayElements(env, bytes, NULL) : NULL;
    if (!b) return JNI_FALSE;
    LOCK; midi_feed(E, 0, (const unsigned char *)b, n); UNLOCK;
    (*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
    return JNI_TRUE;
}

JF(jboolean, nativeUsbMidiInput, jlong h, jint sourceId, jbyteArray bytes, jint length) {
    int n = bytes ? (*env)->GetArrayLength(env, bytes) : 0;
    jbyte *b = n ? (*env)->GetByteArrayElements(env, bytes, NULL) : NULL;
    const unsigned char *u = (const unsigned char *)b;
    if (!b) return JNI_FALSE;
    if (length < n) n = length;
    LOCK;
    source_set(E, sourceId, 1);
    for (int i = 0; i + 4 <= n; i += 4) {
        int cin = u[i] & 15, len = cin >= 8 && cin <= 14 ? (cin == 12 || cin == 13 ? 2 : 3) : cin == 15 ? 1 : 0;
        if (!u[i]) continue;   /* an empty slot of the read buffer */
        E->ms[M_PACKETS]++;
        if (len) midi_feed(E, sourceId, u + i + 1, len);
    }
    UNLOCK;
    (*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
    return JNI_TRUE;
}

JF(void, nativeUsbMidiClosed, jlong h, jint sourceId) { LOCK; source_set(E, sourceId, 0); UNLOCK; }

/* The stand-in cannot open a framework MidiDevice's ports, so it bridges none (the caller then
 * closes the device and marks it failed). */
JF(jint, nativeMidiOpenSource, jlong h, jobject midiDevice, jint sourceId) {
    LOCK;
    ev_add(E, 1, "MIDI: fonte %d nao conectada (stand-in sem portas MIDI do sistema)", sourceId);
    UNLOCK;
    return 0;
}

JF(void, nativeMidiCloseSource, jlong h, jint sourceId) { LOCK; source_set(E, sourceId, 0); UNLOCK; }

JF(jboolean, nativeSetMidiSourceSlot, jlong h, jint sourceId, jint slot) {
    int i;
    LOCK;
    for (i = 0; i < E->nsrcSlot && E->srcSlot[i][0] != sourceId; i++) {}
    if (i < LEN(E->srcSlot)) { E->srcSlot[i][0] = sourceId; E->srcSlot[i][1] = slot; if (i == E->nsrcSlot) E->nsrcSlot++; }
    UNLOCK;
    return JNI_TRUE;
}

JF(jboolean, nativeSetPolyphony, jlong h, jint limit) { LOCK; E->ms[M_POLY] = limit; UNLOCK; return JNI_TRUE; }
JF(jboolean, nativeSetReceiveChannel, jlong h, jint ch) { LOCK; E->ms[M_RXCH] = ch; UNLOCK; return JNI_TRUE; }
JF(jboolean, nativeSetMidiKnobMode, jlong h, jint mode) { LOCK; E->knobMode = mode; UNLOCK; return JNI_TRUE; }

JF(jboolean, nativeSetMidiMapping, jlong h, jint targetType, jint ccNumber) {
    LOCK;
    if (targetType >= 0 && targetType < LEN(E->mapping)) E->mapping[targetType] = ccNumber;
    UNLOCK;
    return JNI_TRUE;
}

JF(void, nativeMidiPanic, jlong h) { LOCK; panic(E); UNLOCK; }

JF(jboolean, nativeGetMidiStats, jlong h, jlongArray out) {
    jlong l[M_HEADER + 16 * 8];
    LOCK;
    for (int i = 0; i < M_HEADER; i++) l[i] = E->ms[i];
    for (int ch = 0; ch < 16; ch++)
        for (int k = 0; k < 8; k++) l[M_HEADER + ch * 8 + k] = E->ch[ch][k];
    E->ms[M_MASK] = 0;   /* activity since the last poll */
    UNLOCK;
    put_longs(env, out, l, LEN(l));
    return JNI_TRUE;
}

JF(jint, nativeGetMidiMonitor, jlong h, jlongArray out) {
    jlong v[MON_CAP * 3];
    int max = (*env)->GetArrayLength(env, out) / 3, n = 0;
    LOCK;
    while (n < max && n < MON_CAP && E->monCount > 0) {
        memcpy(&v[n++ * 3], E->mon[E->monHead], sizeof E->mon[0]);
        E->monHead = (E->monHead + 1) % MON_CAP;
        E->monCount--;
    }
    UNLOCK;
    (*env)->SetLongArrayRegion(env, out, 0, n * 3, v);
    return n;
}

/* ------------------------------------------------------------------ recording */

JF(jstring, nativeRecordStart, jlong h, jstring filePath) {
    char *path = jcopy(env, filePath), msg[1200] = "";
    unsigned char hdr[44];
    LOCK;
    if (E->recActive) {
        snprintf(msg, sizeof msg, "Ja existe uma gravacao em andamento");
    } else if (!(E->recFp = fopen(path, "wb"))) {
        snprintf(msg, sizeof msg, "Nao foi possivel criar %s: %s", path, strerror(errno));
    } else {
        E->recRate = cur_rate(E);
        wav_header(hdr, 2, E->recRate, 16, 0);
        fwrite(hdr, 1, 44, E->recFp);
        E->recActive = 1; E->recStop = 0; E->recFrames = 0;
        E->recStartMs = now_ms();
        ev_add(E, 0, "Gravacao iniciada: %s", base_name(path));
    }
    if (*msg) ev_add(E, 2, "Gravacao: %s", msg);
    UNLOCK;
    free(path);
    return (*env)->NewStringUTF(env, msg);
}

JF(jlong, nativeRecordStop, jlong h) {
    RecJob j;
    int rec;
    LOCK;
    rec = rec_take(E, &j);
    if (rec) ev_add(E, 0, "Gravacao encerrada: %lld quadros", j.frames);
    UNLOCK;
    if (!rec) return 0;
    rec_finish(&j);
    return j.frames;
}

JF(jboolean, nativeRecordStatus, jlong h, jlongArray out) {
    jlong l[5];
    LOCK;
    l[0] = E->recActive;
    l[1] = E->recActive ? (jlong)((now_ms() - E->recStartMs) * E->recRate / 1000.0) : E->recFrames;
    l[2] = 0;
    l[3] = E->recStop;
    l[4] = E->recRate ? E->recRate : cur_rate(E);
    UNLOCK;
    put_longs(env, out, l, 5);
    return JNI_TRUE;
}

/* ------------------------------------------------------------------ FLAC -> WAV */

typedef struct { FILE *out; unsigned ch, bps, rate; uint64_t frames; int bad; } Flac;

static unsigned out_bits(unsigned bps) { return bps <= 16 ? 16 : bps <= 24 ? 24 : 32; }

static FLAC__StreamDecoderWriteStatus fl_write(const FLAC__StreamDecoder *d, const FLAC__Frame *fr,
                                               const FLAC__int32 *const buf[], void *cd) {
    Flac *f = cd;
    unsigned char tmp[8192];
    unsigned n = fr->header.blocksize, used = 0, ob, shift;
    if (!f->ch) { f->ch = fr->header.channels; f->bps = fr->header.bits_per_sample; f->rate = fr->header.sample_rate; }
    if (fr->header.channels != f->ch) return FLAC__STREAM_DECODER_WRITE_STATUS_ABORT;
    ob = out_bits(f->bps) / 8;
    shift = ob * 8 - f->bps;
    for (unsigned i = 0; i < n; i++) {
        for (unsigned c = 0; c < f->ch; c++) {
            uint32_t s = (uint32_t)buf[c][i] << shift;
            for (unsigned k = 0; k < ob; k++) tmp[used++] = (s >> (8 * k)) & 255;
        }
        if (used + 8 * 4 > sizeof tmp || i + 1 == n) {
            if (fwrite(tmp, 1, used, f->out) != used) return FLAC__STREAM_DECODER_WRITE_STATUS_ABORT;
            used = 0;
        }
    }
    f->frames += n;
    return FLAC__STREAM_DECODER_WRITE_STATUS_CONTINUE;
}

static void fl_meta(const FLAC__StreamDecoder *d, const FLAC__StreamMetadata *m, void *cd) {
    Flac *f = cd;
    if (m->type != FLAC__METADATA_TYPE_STREAMINFO) return;
    f->ch = m->data.stream_info.channels;
    f->bps = m->data.stream_info.bits_per_sample;
    f->rate = m->data.stream_info.sample_rate;
}

static void fl_error(const FLAC__StreamDecoder *d, FLAC__StreamDecoderErrorStatus s, void *cd) {
    ((Flac *)cd)->bad = 1;
}

JF(jstring, nativeConvertFlacToWav, jstring flacPath, jstring wavPath) {
    char *in = jcopy(env, flacPath), *outp = jcopy(env, wavPath), msg[1200] = "";
    unsigned char hdr[44] = { 0 };
    Flac f = { 0 };
    FLAC__StreamDecoder *d = FLAC__stream_decoder_new();
    if (!d) {
        snprintf(msg, sizeof msg, "FLAC: sem memoria para o decodificador");
    } else if (!(f.out = fopen(outp, "wb"))) {
        snprintf(msg, sizeof msg, "Nao foi possivel criar %s: %s", outp, strerror(errno));
    } else {
        fwrite(hdr, 1, 44, f.out);
        if (FLAC__stream_decoder_init_file(d, in, fl_write, fl_meta, fl_error, &f) != FLAC__STREAM_DECODER_INIT_STATUS_OK)
            snprintf(msg, sizeof msg, "FLAC: nao foi possivel abrir %s", in);
        else if (!FLAC__stream_decoder_process_until_end_of_stream(d) || f.bad || f.frames == 0)
            snprintf(msg, sizeof msg, "FLAC: arquivo invalido ou corrompido (%s)",
                     FLAC__StreamDecoderStateString[FLAC__stream_decoder_get_state(d)]);
        FLAC__stream_decoder_finish(d);
        if (!*msg) {
            uint64_t bytes = f.frames * f.ch * (out_bits(f.bps) / 8);
            if (bytes > 0xFFFFFFFFu - 36) snprintf(msg, sizeof msg, "FLAC: audio longo demais para um WAV");
            wav_header(hdr, f.ch, f.rate, out_bits(f.bps), (uint32_t)bytes);
            if (fseek(f.out, 0, SEEK_SET) || fwrite(hdr, 1, 44, f.out) != 44)
                snprintf(msg, sizeof msg, "Erro ao escrever %s", outp);
        }
        if (fclose(f.out) && !*msg) snprintf(msg, sizeof msg, "Erro ao escrever %s", outp);
        if (*msg) remove(outp);
    }
    if (d) FLAC__stream_decoder_delete(d);
    free(in);
    free(outp);
    return (*env)->NewStringUTF(env, msg);
}
