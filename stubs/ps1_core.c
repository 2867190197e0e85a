/* Stand-in for the PCSX ReARMed PS1 core, which no package serves here: a plain libretro core
 * that emulates nothing. It opens the game file at its path (need_fullpath), shows 320x240
 * frames coloured by the file's first bytes and the pressed buttons, gives one frame of silent
 * 44100 Hz stereo per run, and keeps a 128 KiB memory card as SAVE_RAM that records the pressed
 * buttons, so play changes the card. */
#include <stdio.h>
#include <string.h>
#include "libretro.h"

#define WIDTH 320
#define HEIGHT 240
#define CARD 131072

static retro_environment_t environment;
static retro_video_refresh_t video;
static retro_audio_sample_batch_t audio;
static retro_input_poll_t poll;
static retro_input_state_t input;
static uint32_t picture[WIDTH * HEIGHT];
static int16_t silence[44100 / 60 * 2];
static unsigned char card[CARD];
static unsigned char head[3];
static unsigned cursor, last;

void retro_set_environment(retro_environment_t cb) { environment = cb; }
void retro_set_video_refresh(retro_video_refresh_t cb) { video = cb; }
void retro_set_audio_sample(retro_audio_sample_t cb) { (void)cb; }
void retro_set_audio_sample_batch(retro_audio_sample_batch_t cb) { audio = cb; }
void retro_set_input_poll(retro_input_poll_t cb) { poll = cb; }
void retro_set_input_state(retro_input_state_t cb) { input = cb; }
void retro_init(void) {}
void retro_deinit(void) {}
unsigned retro_api_version(void) { return RETRO_API_VERSION; }
void retro_set_controller_port_device(unsigned port, unsigned device) { (void)port; (void)device; }
void retro_reset(void) {}

void retro_get_system_info(struct retro_system_info *info) {
  memset(info, 0, sizeof *info);
  info->library_name = "PS1 stand-in";
  info->library_version = "1";
  info->valid_extensions = "cue|chd|iso|pbp|exe";
  info->need_fullpath = true;
}

void retro_get_system_av_info(struct retro_system_av_info *info) {
  memset(info, 0, sizeof *info);
  info->geometry = (struct retro_game_geometry){WIDTH, HEIGHT, WIDTH, HEIGHT, 4.0f / 3.0f};
  info->timing = (struct retro_system_timing){60.0, 44100.0};
}

bool retro_load_game(const struct retro_game_info *game) {
  FILE *file = game && game->path ? fopen(game->path, "rb") : NULL;
  if (!file) return false;
  memset(head, 0, sizeof head);
  size_t read = fread(head, 1, sizeof head, file);
  fclose(file);
  enum retro_pixel_format format = RETRO_PIXEL_FORMAT_XRGB8888;
  if (!read || !environment(RETRO_ENVIRONMENT_SET_PIXEL_FORMAT, &format)) return false;
  memset(card, 0, sizeof card);
  cursor = last = 0;
  return true;
}

void retro_unload_game(void) {}

void retro_run(void) {
  poll();
  unsigned buttons = 0;
  for (unsigned id = 0; id < 16; id++)
    if (input(0, RETRO_DEVICE_JOYPAD, 0, id)) buttons |= 1u << id;
  if (buttons && buttons != last) {
    card[cursor] = buttons & 0xff;
    card[cursor + 1] = buttons >> 8;
    cursor = (cursor + 2) % CARD;
  }
  last = buttons;
  uint32_t colour = (uint32_t)(head[0] ^ (buttons & 0xff)) << 16 | (uint32_t)(head[1] ^ (buttons >> 8)) << 8 | head[2];
  for (unsigned i = 0; i < WIDTH * HEIGHT; i++) picture[i] = colour;
  video(picture, WIDTH, HEIGHT, WIDTH * sizeof(uint32_t));
  audio(silence, sizeof silence / sizeof silence[0] / 2);
}

size_t retro_serialize_size(void) { return 0; }
bool retro_serialize(void *data, size_t size) { (void)data; (void)size; return false; }
bool retro_unserialize(const void *data, size_t size) { (void)data; (void)size; return false; }
void retro_cheat_reset(void) {}
void retro_cheat_set(unsigned index, bool enabled, const char *code) { (void)index; (void)enabled; (void)code; }
bool retro_load_game_special(unsigned type, const struct retro_game_info *info, size_t count) { (void)type; (void)info; (void)count; return false; }
unsigned retro_get_region(void) { return RETRO_REGION_NTSC; }
void *retro_get_memory_data(unsigned id) { return id == RETRO_MEMORY_SAVE_RAM ? card : NULL; }
size_t retro_get_memory_size(unsigned id) { return id == RETRO_MEMORY_SAVE_RAM ? CARD : 0; }
