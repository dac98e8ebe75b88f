/*
 * Stand-in for libEvmerelDSP, the native signal engine of com.evmerel.Evmerel (watermark detector
 * of FNPAudioLiveController and moment engine of FNPEventController), which can't be had.
 * Built by the Maven build with gcc into target/native/libEvmerelDSP.so.
 *
 * What the "microphone" hears is the system property evmerel.signal, read again every 20 ms while
 * audio runs, so a test or the run can change it at any time:
 *   (unset or empty)                  silence: Listening
 *   lightshow <dataIndex> [<timecode>] a lightshow watermark: Lightshow; the timecode (seconds)
 *                                     counts on from <timecode> (default 0) while it is heard
 *   live <dataIndex> <type> <index1> <index2>   Live
 *   fanbingo <dataIndex> <phase>      Fanbingo in the given phase
 *   reset                             Reset
 *   denied                            the microphone is refused: MicAccessDenied
 * Each change is reported through FNPAudioLiveController.updateState(int).
 *
 * The event data handed to initEventHandlerWithData is text, one moment a line:
 *   <key> <color> <image> <link> [flash]
 * key: timecode second (lightshow), phase (fanbingo) or moment index2 (live); color: #AARRGGBB,
 * #RRGGBB or -; image: a shared image index, Base64 image data or -; link: text or -.
 * The moment of a lightshow is the last line whose key is at most the timecode; for fanbingo and
 * live the line whose key is the phase or index2. A winner's fanbingo moment takes the winner link.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define MAX_MOMENTS 256
#define FIELD 512

typedef struct {
    double key;
    int hasColor;
    int color;
    char image[FIELD * 8];
    char link[FIELD];
    int flash;
} Moment;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* --- event handler --- */
static Moment moments[MAX_MOMENTS];
static int momentCount = 0;
static int current = -1;
static int currentWinner = 0;
static char winnerLink[FIELD] = "";

/* --- detector --- */
static JavaVM *vm = NULL;
static jobject controller = NULL;
static jmethodID updateStateMethod = NULL;
static jclass systemClass = NULL;
static jmethodID getPropertyMethod = NULL;
static pthread_t audioThread;
static volatile int audioRunning = 0;

typedef struct {
    int state;
    int lightshowIndex, fanbingoIndex, phase, liveType, liveIndex1, liveIndex2;
    double timecodeStart;
} Signal;

static Signal heard = {1, -1, -1, 0, 0, -1, -1, 0};
static char heardText[FIELD] = "";
static double heardSince = 0;

static double now(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static void parseSignal(const char *text, Signal *s) {
    char kind[32] = "";
    int a = -1, b = -1, c = -1, d = -1;
    double t = 0;
    Signal r = {1, -1, -1, 0, 0, -1, -1, 0};
    sscanf(text, "%31s", kind);
    if (strcmp(kind, "lightshow") == 0 && sscanf(text, "%*s %d %lf", &a, &t) >= 1) {
        r.state = 2; r.lightshowIndex = a; r.timecodeStart = t;
    } else if (strcmp(kind, "live") == 0 && sscanf(text, "%*s %d %d %d %d", &a, &b, &c, &d) == 4) {
        r.state = 8; r.lightshowIndex = a; r.liveType = b; r.liveIndex1 = c; r.liveIndex2 = d;
    } else if (strcmp(kind, "fanbingo") == 0 && sscanf(text, "%*s %d %d", &a, &b) == 2) {
        r.state = 4; r.fanbingoIndex = a; r.phase = b;
    } else if (strcmp(kind, "reset") == 0) {
        r.state = 16;
    } else if (strcmp(kind, "denied") == 0) {
        r.state = -3;
    }
    *s = r;
}

/* Reads evmerel.signal and, when it changed, takes it as what is heard from now on. */
static void hear(JNIEnv *env) {
    char text[FIELD] = "";
    jstring key = (*env)->NewStringUTF(env, "evmerel.signal");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, systemClass, getPropertyMethod, key);
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        strncpy(text, chars, FIELD - 1);
        (*env)->ReleaseStringUTFChars(env, value, chars);
        (*env)->DeleteLocalRef(env, value);
    }
    (*env)->DeleteLocalRef(env, key);
    pthread_mutex_lock(&lock);
    if (strcmp(text, heardText) != 0) {
        strcpy(heardText, text);
        parseSignal(text, &heard);
        heardSince = now();
    }
    pthread_mutex_unlock(&lock);
}

static int heardState(void) {
    pthread_mutex_lock(&lock);
    int state = heard.state;
    pthread_mutex_unlock(&lock);
    return state;
}

static void *audioLoop(void *unused) {
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    int reported = heardState();
    while (audioRunning) {
        hear(env);
        int state = heardState();
        if (state != reported) {
            reported = state;
            (*env)->CallVoidMethod(env, controller, updateStateMethod, (jint) state);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionClear(env);
            }
        }
        usleep(20000);
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* --- FNPAudioLiveController --- */

JNIEXPORT void JNICALL Java_com_evmerel_Evmerel_FNPAudioLiveController_setupEvmerelCore(JNIEnv *env, jobject self, jint lowpass) {
    (*env)->GetJavaVM(env, &vm);
    if (controller != NULL) {
        (*env)->DeleteGlobalRef(env, controller);
    }
    controller = (*env)->NewGlobalRef(env, self);
    updateStateMethod = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "updateState", "(I)V");
    if (systemClass == NULL) {
        systemClass = (jclass) (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/System"));
        getPropertyMethod = (*env)->GetStaticMethodID(env, systemClass, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    }
}

JNIEXPORT void JNICALL Java_com_evmerel_Evmerel_FNPAudioLiveController_teardownEvmerelCore(JNIEnv *env, jobject self) {
    if (controller != NULL) {
        (*env)->DeleteGlobalRef(env, controller);
        controller = NULL;
    }
}

JNIEXPORT void JNICALL Java_com_evmerel_Evmerel_FNPAudioLiveController_setupAudioQueue(JNIEnv *env, jobject self) {
    hear(env);
}

JNIEXPORT void JNICALL Java_com_evmerel_Evmerel_FNPAudioLiveController_teardownAudioQueue(JNIEnv *env, jobject self) {
}

JNIEXPORT jboolean JNICALL Java_com_evmerel_Evmerel_FNPAudioLiveController_startAudio(JNIEnv *env, jobject self) {
    if (audioRunning || controller == NULL) {
        return audioRunning ? JNI_TRUE : JNI_FALSE;
    }
    audioRunning = 1;
    if (pthread_create(&audioThread, NULL, audioLoop, NULL) != 0) {
        audioRunning = 0;
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_evmerel_Evmerel_FNPAudioLiveController_stopAudio(JNIEnv *env, jobject self) {
    if (audioRunning) {
        audioRunning = 0;
        pthread_join(audioThread, NULL);
    }
}

JNIEXPORT jint JNICALL Java_com_evmerel_Evmerel_FNPAudioLiveController_getDSPState(JNIEnv *env, jobject self) {
    hear(env);
    return heardState();
}

JNIEXPORT void JNICALL Java_com_evmerel_Evmerel_FNPAudioLiveController_resetTimecode(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    heard.timecodeStart = 0;
    heardSince = now();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jfloat JNICALL Java_com_evmerel_Evmerel_FNPAudioLiveController_getTimecode(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    double timecode = heard.state == 2 ? heard.timecodeStart + (now() - heardSince) : 0;
    pthread_mutex_unlock(&lock);
    return (jfloat) timecode;
}

#define GETTER(name, field) \
    JNIEXPORT jint JNICALL Java_com_evmerel_Evmerel_FNPAudioLiveController_##name(JNIEnv *env, jobject self) { \
        pthread_mutex_lock(&lock); \
        int value = heard.field; \
        pthread_mutex_unlock(&lock); \
        return value; \
    }

GETTER(getLiveType, liveType)
GETTER(getLiveIndex1, liveIndex1)
GETTER(getLiveIndex2, liveIndex2)
GETTER(getLightshowDataIndex, lightshowIndex)
GETTER(getFanbingoDataIndex, fanbingoIndex)
GETTER(getFanbingoPhase, phase)

/* --- FNPEventController --- */

JNIEXPORT void JNICALL Java_com_evmerel_Evmerel_FNPEventController_initEventHandlerWithData(JNIEnv *env, jobject self, jbyteArray data, jint size) {
    char *text = calloc((size_t) size + 1, 1);
    (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) text);
    momentCount = 0;
    current = -1;
    for (char *line = strtok(text, "\n"); line != NULL && momentCount < MAX_MOMENTS; line = strtok(NULL, "\n")) {
        Moment m;
        char color[32], flash[16] = "";
        memset(&m, 0, sizeof m);
        if (sscanf(line, "%lf %31s %4095s %511s %15s", &m.key, color, m.image, m.link, flash) < 4) {
            continue;
        }
        if (color[0] == '#') {
            unsigned int value = (unsigned int) strtoul(color + 1, NULL, 16);
            m.hasColor = 1;
            m.color = (int) (strlen(color) == 7 ? (value | 0xFF000000u) : value);
        }
        if (strcmp(m.image, "-") == 0) m.image[0] = 0;
        if (strcmp(m.link, "-") == 0) m.link[0] = 0;
        m.flash = strcmp(flash, "flash") == 0;
        moments[momentCount++] = m;
    }
    free(text);
}

JNIEXPORT void JNICALL Java_com_evmerel_Evmerel_FNPEventController_freeEventHandler(JNIEnv *env, jobject self) {
    momentCount = 0;
    current = -1;
}

/* Makes moment index the current one; returns the change mask (0x1 colour, 0x2 image, 0x4 link, 0x8 flash). */
static int selectMoment(int index, int winner) {
    if (index == current && winner == currentWinner) {
        return 0;
    }
    current = index;
    currentWinner = winner;
    if (index < 0) {
        return 0;
    }
    return (moments[index].hasColor ? 0x1 : 0) | 0x2 | 0x4 | (moments[index].flash ? 0x8 : 0);
}

static int find(double key) {
    for (int i = 0; i < momentCount; i++) {
        if (moments[i].key == key) return i;
    }
    return -1;
}

JNIEXPORT jint JNICALL Java_com_evmerel_Evmerel_FNPEventController_updateLightshowMoment(JNIEnv *env, jobject self, jfloat timecode) {
    int index = -1;
    for (int i = 0; i < momentCount; i++) {
        if (moments[i].key <= timecode && (index < 0 || moments[i].key >= moments[index].key)) index = i;
    }
    return selectMoment(index, 0);
}

JNIEXPORT jint JNICALL Java_com_evmerel_Evmerel_FNPEventController_updateFanbingoMoment(JNIEnv *env, jobject self, jint subphase, jboolean isWinner, jfloat pickingDuration) {
    return selectMoment(find(subphase), isWinner && winnerLink[0] != 0);
}

JNIEXPORT jint JNICALL Java_com_evmerel_Evmerel_FNPEventController_updateLiveMoment(JNIEnv *env, jobject self, jint livemode, jint palette, jint moment) {
    return selectMoment(find(moment), 0);
}

JNIEXPORT void JNICALL Java_com_evmerel_Evmerel_FNPEventController_updateFanbingoWinnerLink(JNIEnv *env, jobject self, jstring link) {
    const char *chars = (*env)->GetStringUTFChars(env, link, NULL);
    strncpy(winnerLink, chars, FIELD - 1);
    (*env)->ReleaseStringUTFChars(env, link, chars);
}

JNIEXPORT void JNICALL Java_com_evmerel_Evmerel_FNPEventController_resetMoment(JNIEnv *env, jobject self) {
    current = -1;
    currentWinner = 0;
}

JNIEXPORT jstring JNICALL Java_com_evmerel_Evmerel_FNPEventController_getMomentLinkString(JNIEnv *env, jobject self) {
    if (current < 0) return (*env)->NewStringUTF(env, "");
    return (*env)->NewStringUTF(env, currentWinner ? winnerLink : moments[current].link);
}

static int isIndex(const char *image) {
    if (image[0] == 0) return 0;
    for (const char *p = image; *p; p++) {
        if (*p < '0' || *p > '9') return 0;
    }
    return 1;
}

JNIEXPORT jstring JNICALL Java_com_evmerel_Evmerel_FNPEventController_getMomentImageDataString(JNIEnv *env, jobject self) {
    if (current < 0 || moments[current].image[0] == 0 || isIndex(moments[current].image)) return NULL;
    return (*env)->NewStringUTF(env, moments[current].image);
}

JNIEXPORT jint JNICALL Java_com_evmerel_Evmerel_FNPEventController_getMomentImageIndex(JNIEnv *env, jobject self) {
    if (current < 0 || !isIndex(moments[current].image)) return -1;
    return atoi(moments[current].image);
}

JNIEXPORT jboolean JNICALL Java_com_evmerel_Evmerel_FNPEventController_getMomentFlash(JNIEnv *env, jobject self) {
    return current >= 0 && moments[current].flash ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_evmerel_Evmerel_FNPEventController_getMomentColor(JNIEnv *env, jobject self) {
    return current >= 0 ? moments[current].color : 0;
}
