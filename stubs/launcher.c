/*
 * Stands in for Conveyor's native JVM launcher: the /launchers/linux/<cpu>/glibc/launcher and
 * /launchers/windows/amd64/launcher.exe resources that jvm/JVMLauncher.kt copies into an app and burns its settings into.
 *
 * JVMLauncher overwrites the token at the start of burned_in_data (16 KiB) with, big-endian: flags u8, stack size u32,
 * main class\0, u8 count + JVM flags\0 each, u8 count + constant app arguments\0 each. The array is initialised data,
 * so it is loaded from the launcher's own file. In the flags "&&" stands for the app files directory
 * (Linux: <launcher dir>/../lib/app; Windows: <launcher dir>\..\app).
 *
 * The launcher loads the bundled JVM (Linux: ../lib/runtime/lib/server/libjvm.so; Windows: jvm.dll next to it), creates
 * it on a thread with the burned-in stack size and calls the main class's main(String[]) with the constant arguments
 * followed by its own, with -Dapp.dir set to the app files directory. Flag bit 4 (UTF-8 file encoding) makes the
 * process locale UTF-8 on Linux.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#ifdef _WIN32
#include <windows.h>
#define SEP "\\"
#else
#include <dlfcn.h>
#include <langinfo.h>
#include <limits.h>
#include <locale.h>
#include <pthread.h>
#include <unistd.h>
#define SEP "/"
#define MAX_PATH PATH_MAX
#endif

#define DATA_SIZE (16 * 1024)
char burned_in_data[DATA_SIZE] = "BURNED_IN_DATA 126fc1c4b3158f8597fb902a2820cd154dba343403648f4038277c79f8345e70";

static int saved_argc;
static char **saved_argv;
static char exe_dir[MAX_PATH], app_dir[MAX_PATH];
static int exit_code = 1;

static void die(const char *msg, const char *detail) {
    fprintf(stderr, "launcher: %s%s\n", msg, detail ? detail : "");
    exit(1);
}

/* Returns a copy of s with each "&&" replaced by the app directory. */
static char *expand(const char *s) {
    size_t n = strlen(s) + 1, dl = strlen(app_dir);
    for (const char *p = strstr(s, "&&"); p; p = strstr(p + 2, "&&")) n += dl;
    char *out = malloc(n), *o = out;
    while (*s) {
        if (s[0] == '&' && s[1] == '&') { memcpy(o, app_dir, dl); o += dl; s += 2; }
        else *o++ = *s++;
    }
    *o = 0;
    return out;
}

static void find_dirs(void) {
#ifdef _WIN32
    GetModuleFileNameA(NULL, exe_dir, MAX_PATH);
    *strrchr(exe_dir, '\\') = 0;
    snprintf(app_dir, MAX_PATH, "%s\\..\\app", exe_dir);
#else
    ssize_t n = readlink("/proc/self/exe", exe_dir, MAX_PATH - 1);
    if (n < 0) die("cannot read /proc/self/exe", NULL);
    exe_dir[n] = 0;
    *strrchr(exe_dir, '/') = 0;
    char lib[MAX_PATH + 8];
    snprintf(lib, sizeof lib, "%s/../lib", exe_dir);
    if (!realpath(lib, app_dir)) die("cannot find the app directory next to ", exe_dir);
    strcat(app_dir, "/app");
#endif
}

typedef jint (JNICALL *create_vm_fn)(JavaVM **, void **, void *);

static create_vm_fn load_jvm(void) {
    char path[MAX_PATH + 64];
#ifdef _WIN32
    snprintf(path, sizeof path, "%s\\jvm.dll", exe_dir);
    HMODULE lib = LoadLibraryA(path);
    if (!lib) die("cannot load ", path);
    return (create_vm_fn) GetProcAddress(lib, "JNI_CreateJavaVM");
#else
    snprintf(path, sizeof path, "%s/../lib/runtime/lib/server/libjvm.so", exe_dir);
    void *lib = dlopen(path, RTLD_NOW | RTLD_GLOBAL);
    if (!lib) die("cannot load the JVM: ", dlerror());
    return (create_vm_fn) dlsym(lib, "JNI_CreateJavaVM");
#endif
}

static void *run_jvm(void *unused) {
    const unsigned char *p = (const unsigned char *) burned_in_data + 5;
    const char *main_class = (const char *) p;
    p += strlen(main_class) + 1;

    /* app.dir first, so that a burned-in flag can override it. */
    int nflags = *p++;
    JavaVMOption *options = calloc(nflags + 1, sizeof(JavaVMOption));
    char app_dir_prop[MAX_PATH + 16];
    snprintf(app_dir_prop, sizeof app_dir_prop, "-Dapp.dir=%s", app_dir);
    options[0].optionString = app_dir_prop;
    for (int i = 1; i <= nflags; i++) {
        options[i].optionString = expand((const char *) p);
        p += strlen((const char *) p) + 1;
    }

    JavaVMInitArgs args = { JNI_VERSION_1_8, nflags + 1, options, JNI_FALSE };
    JavaVM *vm;
    JNIEnv *env;
    if (load_jvm()(&vm, (void **) &env, &args) != JNI_OK) die("the JVM failed to start", NULL);

    char *class_name = strdup(main_class);
    for (char *c = class_name; *c; c++) if (*c == '.') *c = '/';
    jclass cls = (*env)->FindClass(env, class_name);
    jmethodID main_method = cls ? (*env)->GetStaticMethodID(env, cls, "main", "([Ljava/lang/String;)V") : NULL;
    if (main_method) {
        int nconst = *p++;
        jobjectArray jargs = (*env)->NewObjectArray(env, nconst + saved_argc - 1, (*env)->FindClass(env, "java/lang/String"), NULL);
        for (int i = 0; i < nconst; i++) {
            (*env)->SetObjectArrayElement(env, jargs, i, (*env)->NewStringUTF(env, (const char *) p));
            p += strlen((const char *) p) + 1;
        }
        for (int i = 1; i < saved_argc; i++)
            (*env)->SetObjectArrayElement(env, jargs, nconst + i - 1, (*env)->NewStringUTF(env, saved_argv[i]));
        (*env)->CallStaticVoidMethod(env, cls, main_method, jargs);
    }
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
    else exit_code = 0;
    (*vm)->DestroyJavaVM(vm);
    return unused;
}

int main(int argc, char **argv) {
    saved_argc = argc;
    saved_argv = argv;
    const unsigned char *d = (const unsigned char *) burned_in_data;
    if (d[0] == 'B') die("no settings were burned into this launcher", NULL);
    unsigned stack_size = (unsigned) d[1] << 24 | d[2] << 16 | d[3] << 8 | d[4];
    find_dirs();
#ifdef _WIN32
    HANDLE thread = CreateThread(NULL, stack_size, (LPTHREAD_START_ROUTINE) run_jvm, NULL, STACK_SIZE_PARAM_IS_A_RESERVATION, NULL);
    WaitForSingleObject(thread, INFINITE);
#else
    if (d[0] & 4) {
        setlocale(LC_ALL, "");
        if (strcmp(nl_langinfo(CODESET), "UTF-8") != 0) setenv("LC_ALL", "C.UTF-8", 1);
    }
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setstacksize(&attr, stack_size);
    pthread_t thread;
    if (pthread_create(&thread, &attr, run_jvm, NULL)) die("cannot start the JVM thread", NULL);
    pthread_join(thread, NULL);
#endif
    return exit_code;
}
