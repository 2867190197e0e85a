/* libretro front end behind MainActivity's natives: loads one core and game at a time, runs a
 * frame per step() and hands picture, sound, input and save RAM across JNI. */
#include <dlfcn.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "libretro.h"

#define FRAME_W 1024
#define FRAME_H 512
#define AUDIO_MAX 16384

static struct {
  void *handle;
  void (*set_environment)(retro_environment_t);
  void (*set_video_refresh)(retro_video_refresh_t);
  void (*set_audio_sample)(retro_audio_sample_t);
  void (*set_audio_sample_batch)(retro_audio_sample_batch_t);
  void (*set_input_poll)(retro_input_poll_t);
  void (*set_input_state)(retro_input_state_t);
  void (*init)(void);
  void (*deinit)(void);
  void (*get_system_info)(struct retro_system_info *);
  void (*get_system_av_info)(struct retro_system_av_info *);
  void (*set_controller_port_device)(unsigned, unsigned);
  void (*run)(void);
  bool (*load_game)(const struct retro_game_info *);
  void (*unload_game)(void);
  void *(*get_memory_data)(unsigned);
  size_t (*get_memory_size)(unsigned);
} core;

static int initialised, loaded;
static struct retro_system_av_info av;
static enum retro_pixel_format format = RETRO_PIXEL_FORMAT_0RGB1555;
static char system_dir[4096];
static jint pixels[FRAME_W * FRAME_H];
static unsigned frame_w, frame_h;
static int16_t samples[AUDIO_MAX];
static size_t sample_count;
static unsigned input_bits;

static bool environment(unsigned cmd, void *data) {
  switch (cmd) {
    case RETRO_ENVIRONMENT_GET_SYSTEM_DIRECTORY:
    case RETRO_ENVIRONMENT_GET_SAVE_DIRECTORY:
      *(const char **)data = system_dir;
      return true;
    case RETRO_ENVIRONMENT_SET_PIXEL_FORMAT: {
      enum retro_pixel_format wanted = *(const enum retro_pixel_format *)data;
      if (wanted != RETRO_PIXEL_FORMAT_0RGB1555 && wanted != RETRO_PIXEL_FORMAT_RGB565 && wanted != RETRO_PIXEL_FORMAT_XRGB8888) return false;
      format = wanted;
      return true;
    }
    default:
      return false;
  }
}

/* Converts the core's frame to opaque ARGB in the top-left of the 1024x512 picture. */
static void video_refresh(const void *data, unsigned width, unsigned height, size_t pitch) {
  if (!data) return; /* a duplicate frame keeps the previous picture */
  if (width > FRAME_W) width = FRAME_W;
  if (height > FRAME_H) height = FRAME_H;
  for (unsigned y = 0; y < height; y++) {
    const unsigned char *row = (const unsigned char *)data + y * pitch;
    jint *out = pixels + y * FRAME_W;
    for (unsigned x = 0; x < width; x++) {
      unsigned r, g, b;
      if (format == RETRO_PIXEL_FORMAT_XRGB8888) {
        uint32_t p = ((const uint32_t *)row)[x];
        r = (p >> 16) & 0xff; g = (p >> 8) & 0xff; b = p & 0xff;
      } else if (format == RETRO_PIXEL_FORMAT_RGB565) {
        uint16_t p = ((const uint16_t *)row)[x];
        r = (p >> 11) << 3 | (p >> 13); g = ((p >> 5) & 0x3f) << 2 | ((p >> 9) & 3); b = (p & 0x1f) << 3 | ((p >> 2) & 7);
      } else {
        uint16_t p = ((const uint16_t *)row)[x];
        r = ((p >> 10) & 0x1f) << 3 | ((p >> 12) & 7); g = ((p >> 5) & 0x1f) << 3 | ((p >> 7) & 7); b = (p & 0x1f) << 3 | ((p >> 2) & 7);
      }
      out[x] = (jint)(0xff000000u | r << 16 | g << 8 | b);
    }
  }
  frame_w = width;
  frame_h = height;
}

static size_t audio_batch(const int16_t *data, size_t frames) {
  size_t room = (AUDIO_MAX - sample_count) / 2;
  if (frames > room) frames = room;
  memcpy(samples + sample_count, data, frames * 2 * sizeof(int16_t));
  sample_count += frames * 2;
  return frames;
}

static void audio_sample(int16_t left, int16_t right) {
  int16_t pair[2] = {left, right};
  audio_batch(pair, 1);
}

static void input_poll(void) {}

static int16_t input_state(unsigned port, unsigned device, unsigned index, unsigned id) {
  (void)index;
  if (port != 0 || (device & RETRO_DEVICE_MASK) != RETRO_DEVICE_JOYPAD || id > 15) return 0;
  return (input_bits >> id) & 1;
}

static void release(void) {
  if (loaded) core.unload_game();
  if (initialised) core.deinit();
  if (core.handle) dlclose(core.handle);
  memset(&core, 0, sizeof core);
  initialised = loaded = 0;
  frame_w = frame_h = 0;
  sample_count = 0;
  input_bits = 0;
}

static void *symbol(const char *name, int *missing) {
  void *found = dlsym(core.handle, name);
  if (!found) *missing = 1;
  return found;
}

/* Reads a whole file for cores that take the game's bytes instead of its path. */
static void *read_file(const char *path, size_t *size) {
  FILE *file = fopen(path, "rb");
  if (!file) return NULL;
  void *data = NULL;
  long length = 0;
  if (fseek(file, 0, SEEK_END) == 0 && (length = ftell(file)) >= 0 && fseek(file, 0, SEEK_SET) == 0
      && (data = malloc(length ? length : 1)) && fread(data, 1, length, file) != (size_t)length) {
    free(data);
    data = NULL;
  }
  *size = (size_t)length;
  fclose(file);
  return data;
}

JNIEXPORT jboolean JNICALL Java_dk_lanronix_retrotv_MainActivity_loadPath(JNIEnv *env, jclass cls, jstring path, jstring system, jstring core_path) {
  (void)cls;
  release();
  const char *game = (*env)->GetStringUTFChars(env, path, NULL);
  const char *sys = (*env)->GetStringUTFChars(env, system, NULL);
  const char *library = (*env)->GetStringUTFChars(env, core_path, NULL);
  snprintf(system_dir, sizeof system_dir, "%s", sys);
  format = RETRO_PIXEL_FORMAT_0RGB1555;
  int missing = 0;
  void *data = NULL;
  core.handle = dlopen(library, RTLD_NOW | RTLD_LOCAL);
  if (core.handle) {
    core.set_environment = symbol("retro_set_environment", &missing);
    core.set_video_refresh = symbol("retro_set_video_refresh", &missing);
    core.set_audio_sample = symbol("retro_set_audio_sample", &missing);
    core.set_audio_sample_batch = symbol("retro_set_audio_sample_batch", &missing);
    core.set_input_poll = symbol("retro_set_input_poll", &missing);
    core.set_input_state = symbol("retro_set_input_state", &missing);
    core.init = symbol("retro_init", &missing);
    core.deinit = symbol("retro_deinit", &missing);
    core.get_system_info = symbol("retro_get_system_info", &missing);
    core.get_system_av_info = symbol("retro_get_system_av_info", &missing);
    core.set_controller_port_device = symbol("retro_set_controller_port_device", &missing);
    core.run = symbol("retro_run", &missing);
    core.load_game = symbol("retro_load_game", &missing);
    core.unload_game = symbol("retro_unload_game", &missing);
    core.get_memory_data = symbol("retro_get_memory_data", &missing);
    core.get_memory_size = symbol("retro_get_memory_size", &missing);
  }
  if (core.handle && !missing) {
    core.set_environment(environment);
    core.init();
    initialised = 1;
    core.set_video_refresh(video_refresh);
    core.set_audio_sample(audio_sample);
    core.set_audio_sample_batch(audio_batch);
    core.set_input_poll(input_poll);
    core.set_input_state(input_state);
    struct retro_system_info info = {0};
    core.get_system_info(&info);
    struct retro_game_info game_info = {game, NULL, 0, NULL};
    if (!info.need_fullpath) game_info.data = data = read_file(game, &game_info.size);
    if ((info.need_fullpath || data) && core.load_game(&game_info)) {
      loaded = 1;
      core.set_controller_port_device(0, RETRO_DEVICE_JOYPAD);
      core.get_system_av_info(&av);
    }
  }
  free(data);
  (*env)->ReleaseStringUTFChars(env, path, game);
  (*env)->ReleaseStringUTFChars(env, system, sys);
  (*env)->ReleaseStringUTFChars(env, core_path, library);
  if (!loaded) release();
  return loaded ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_dk_lanronix_retrotv_MainActivity_rate(JNIEnv *env, jclass cls) {
  (void)env; (void)cls;
  return loaded ? (jint)av.timing.sample_rate : 0;
}

JNIEXPORT jdouble JNICALL Java_dk_lanronix_retrotv_MainActivity_fps(JNIEnv *env, jclass cls) {
  (void)env; (void)cls;
  return loaded ? av.timing.fps : 0;
}

JNIEXPORT jint JNICALL Java_dk_lanronix_retrotv_MainActivity_geometry(JNIEnv *env, jclass cls) {
  (void)env; (void)cls;
  return (jint)(frame_w << 16 | frame_h);
}

JNIEXPORT jint JNICALL Java_dk_lanronix_retrotv_MainActivity_step(JNIEnv *env, jclass cls, jobject bitmap, jshortArray audio, jint input) {
  (void)cls;
  if (!loaded) return 0;
  input_bits = (unsigned)input;
  sample_count = 0;
  core.run();
  if (frame_w && frame_h) {
    jintArray rows = (*env)->NewIntArray(env, FRAME_W * frame_h);
    if (!rows) return 0;
    (*env)->SetIntArrayRegion(env, rows, 0, FRAME_W * frame_h, pixels);
    jclass type = (*env)->GetObjectClass(env, bitmap);
    jmethodID set = (*env)->GetMethodID(env, type, "setPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, set, rows, 0, FRAME_W, 0, 0, (jint)frame_w, (jint)frame_h);
    (*env)->DeleteLocalRef(env, rows);
    (*env)->DeleteLocalRef(env, type);
    if ((*env)->ExceptionCheck(env)) return 0;
  }
  jsize count = (*env)->GetArrayLength(env, audio);
  if ((size_t)count > sample_count) count = (jsize)sample_count;
  (*env)->SetShortArrayRegion(env, audio, 0, count, samples);
  return count;
}

JNIEXPORT jbyteArray JNICALL Java_dk_lanronix_retrotv_MainActivity_saveRam(JNIEnv *env, jclass cls) {
  (void)cls;
  if (!loaded) return NULL;
  void *data = core.get_memory_data(RETRO_MEMORY_SAVE_RAM);
  size_t size = core.get_memory_size(RETRO_MEMORY_SAVE_RAM);
  if (!data || !size) return NULL;
  jbyteArray copy = (*env)->NewByteArray(env, (jsize)size);
  if (copy) (*env)->SetByteArrayRegion(env, copy, 0, (jsize)size, data);
  return copy;
}

JNIEXPORT void JNICALL Java_dk_lanronix_retrotv_MainActivity_restoreRam(JNIEnv *env, jclass cls, jbyteArray data) {
  (void)cls;
  if (!loaded || !data) return;
  void *ram = core.get_memory_data(RETRO_MEMORY_SAVE_RAM);
  size_t size = core.get_memory_size(RETRO_MEMORY_SAVE_RAM);
  jsize length = (*env)->GetArrayLength(env, data);
  if (!ram) return;
  (*env)->GetByteArrayRegion(env, data, 0, (size_t)length < size ? length : (jsize)size, ram);
}

JNIEXPORT void JNICALL Java_dk_lanronix_retrotv_MainActivity_unload(JNIEnv *env, jclass cls) {
  (void)env; (void)cls;
  release();
}
