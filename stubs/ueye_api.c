/*
 * Stand-in for the camera maker's library (ueye_api) and its cameras, for machines that have
 * no camera. It holds only the calls that IJ_IDS_Cam makes on Linux, with the command numbers,
 * layouts and units that the plugin uses; 0 is success, -1 failure.
 *
 * UEYE_STUB_CAMERAS sets how many cameras are plugged in (default 2; odd ones are monochrome,
 * even ones colour), UEYE_STUB_VERSION the library version it reports (default 4.93) and
 * UEYE_STUB_CLOCK_STEP, when set, a pixel clock range by that step in place of a list. Each
 * opened camera has a thread that, while live, writes frames of a moving scene into the active
 * image memory at the set frame rate; their brightness follows exposure, gain and gain boost,
 * and the auto functions act on them. The LED state is printed to stderr at each change.
 */
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define NCAM_MAX 8
#define NMEM 8
#define SENSOR_W 1280
#define SENSOR_H 1024
#define GAIN_MAX 400        /* gain factors: 100 is x1 */
#define EXP_MIN 0.01        /* exposure in ms */
#define EXP_REF 20.0        /* exposure at which gain x1 shows the scene as it is */
#define FRAME_MAX 0.5       /* longest frame time, s */
#define SKIP_MIN 1
#define SKIP_MAX 20

typedef struct { int x, y, cx, cy; } rect_t;
typedef struct { char *p; int id, w, h, bits; } mem_t;

typedef struct {
	int open, color, devid, led;
	pthread_t thread;
	pthread_cond_t state, event;
	int live, freeze, frame_ready, events;
	int binning, subsampling, width, height, cm, bits;
	rect_t aoi, aes;
	mem_t mem[NMEM], *active;
	int nextid, clock;
	double fps, exposure;
	int gain, cgain[3], boost;
	int auto_gain, auto_shutter, auto_wb, sensor_gain, sensor_shutter, sensor_wb, auto_fps;
	double reference;
	int skip;
	long frames;
	double stamps[64];
} cam_t;

static pthread_mutex_t lk = PTHREAD_MUTEX_INITIALIZER;
static cam_t cams[NCAM_MAX];
static const int clocks[] = { 5, 10, 20, 30, 40, 57, 86 };   /* MHz */
#define NCLOCK ((int) (sizeof clocks / sizeof clocks[0]))
/* Colour cast of the colour sensor, red, green, blue. */
static const double cast[3] = { 0.70, 0.96, 0.27 };

static int env_int(const char *name, int dflt) {
	const char *s = getenv(name);
	return s && *s ? atoi(s) : dflt;
}

static int count(void) {
	int n = env_int("UEYE_STUB_CAMERAS", 2);
	return n < 0 ? 0 : n > NCAM_MAX ? NCAM_MAX : n;
}

static double now(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec + ts.tv_nsec * 1e-9;
}

static cam_t *cam(int h) {
	return h >= 1 && h <= NCAM_MAX && cams[h - 1].open ? &cams[h - 1] : NULL;
}

/* The binning and subsampling factors from their modes: two bits a factor, x2 and x4 here. */
static int factor(int mode) {
	return mode == 0x3 ? 2 : mode == 0xC ? 4 : 1;
}

static int bytes_of(int bits) {
	return (bits + 7) / 8;
}

static int raw_mode(int cm) {
	return cm == 11 || cm == 33 || cm == 27 || cm == 29;
}

/* Shortest frame time: the AOI's pixels, with row and frame overheads, at the pixel clock. */
static double frame_min(cam_t *c) {
	return (c->aoi.cx + 64.0) * (c->aoi.cy + 16.0) / (c->clock * 1e6);
}

static double exposure_max(cam_t *c) {
	return 1000.0 / c->fps;
}

/* Keeps the frame rate and then the exposure within what the clock and the AOI allow. */
static void bound(cam_t *c) {
	double fmax = 1.0 / frame_min(c), fmin = 1.0 / FRAME_MAX;
	if (c->fps > fmax) c->fps = fmax;
	if (c->fps < fmin) c->fps = fmin;
	if (c->exposure > exposure_max(c)) c->exposure = exposure_max(c);
	if (c->exposure < EXP_MIN) c->exposure = EXP_MIN;
}

static int divider(cam_t *c) {
	return factor(c->binning) * factor(c->subsampling);
}

static void resize(cam_t *c) {
	c->width = SENSOR_W / divider(c);
	c->height = SENSOR_H / divider(c);
	c->aoi = c->aes = (rect_t) { 0, 0, c->width, c->height };
	bound(c);
}

static int fits(cam_t *c, rect_t r) {
	return r.x >= 0 && r.y >= 0 && r.cx >= 32 && r.cy >= 4 && r.x + r.cx <= c->width && r.y + r.cy <= c->height;
}

/* Scene brightness, 0 to 1, at a sensor pixel for frame f: stripes that move to the right. */
static double scene_col(double sx, long f) {
	return 0.4 * sin(2 * M_PI * (sx - 8.0 * f) / 256.0);
}

static double scene_row(double sy) {
	return cos(2 * M_PI * sy / 192.0);
}

/* Level of channel ch (0 red, 1 green, 2 blue; 3 all of a monochrome sensor) for scene s. */
static double level(cam_t *c, int ch, double s) {
	double k = s * c->exposure / EXP_REF * c->gain / 100.0 * (c->boost ? 2 : 1);
	if (c->color && ch < 3)
		k *= cast[ch] * c->cgain[ch] / 100.0;
	return k > 1 ? 1 : k;
}

static int pixel_channel(cam_t *c, int x, int y) {
	if (!c->color) return 3;
	if (raw_mode(c->cm)) return (y & 1) + (x & 1);   /* Bayer: R G / G B */
	return -1;                                       /* colour sensor in a mono mode */
}

static double mono(cam_t *c, int ch, double s) {
	if (ch >= 0) return level(c, ch, s);
	return (level(c, 0, s) + level(c, 1, s) + level(c, 2, s)) / 3;
}

/* Writes one frame of the AOI into the active memory, its rows at the memory's row stride. */
static void write_frame(cam_t *c) {
	mem_t *m = c->active;
	int bytes = bytes_of(c->bits), div = divider(c), x, y;
	if (!m || bytes_of(m->bits) != bytes || c->aoi.cx > m->w || c->aoi.cy > m->h) return;
	double maxval = c->bits == 32 ? 255 : (1 << c->bits) - 1;
	double *col = malloc(sizeof(double) * c->aoi.cx);
	for (x = 0; x < c->aoi.cx; x++)
		col[x] = scene_col((c->aoi.x + x) * div, c->frames);
	for (y = 0; y < c->aoi.cy; y++) {
		double row = scene_row((c->aoi.y + y) * div);
		unsigned char *p = (unsigned char *) m->p + (size_t) y * m->w * bytes;
		for (x = 0; x < c->aoi.cx; x++) {
			double s = 0.5 + col[x] * row;
			if (bytes == 4) {
				p[4 * x] = (unsigned char) (level(c, 2, s) * maxval);
				p[4 * x + 1] = (unsigned char) (level(c, 1, s) * maxval);
				p[4 * x + 2] = (unsigned char) (level(c, 0, s) * maxval);
				p[4 * x + 3] = 0;
				continue;
			}
			unsigned v = (unsigned) (mono(c, pixel_channel(c, c->aoi.x + x, c->aoi.y + y), s) * maxval);
			if (bytes == 1) p[x] = (unsigned char) v;
			else { p[2 * x] = v & 0xFF; p[2 * x + 1] = v >> 8; }
		}
	}
	free(col);
}

static double clampd(double v, double lo, double hi) {
	return v < lo ? lo : v > hi ? hi : v;
}

/* Moves exposure, gain and colour gains toward the reference as a camera's auto functions do,
 * from the means of the auto-brightness area. */
static void auto_adjust(cam_t *c) {
	int shutter = c->auto_shutter || c->sensor_shutter, gain = c->auto_gain || c->sensor_gain;
	int wb = c->color && (c->auto_wb || c->sensor_wb), div = divider(c), n = 0, i, j, ch;
	double sum[4] = { 0, 0, 0, 0 };
	if (!shutter && !gain && !wb) return;
	for (j = 0; j < 16; j++)
		for (i = 0; i < 16; i++) {
			double sx = (c->aes.x + (i + 0.5) * c->aes.cx / 16) * div;
			double sy = (c->aes.y + (j + 0.5) * c->aes.cy / 16) * div;
			double s = 0.5 + scene_col(sx, c->frames) * scene_row(sy);
			for (ch = 0; ch < 4; ch++)
				sum[ch] += ch < 3 ? level(c, ch, s) : mono(c, c->color ? -1 : 3, s);
			n++;
		}
	double mean = 255 * sum[3] / n;
	if ((shutter || gain) && fabs(mean - c->reference) > 2) {
		double r = sqrt(clampd(c->reference / (mean < 1 ? 1 : mean), 0.5, 2));
		if (shutter) {
			double e = clampd(c->exposure * r, EXP_MIN, exposure_max(c));
			r *= c->exposure / e;
			c->exposure = e;
		}
		if (gain)
			c->gain = (int) clampd(c->gain * r + 0.5, 100, GAIN_MAX);
	}
	if (wb)
		for (ch = 0; ch < 3; ch += 2)
			if (fabs(sum[ch] - sum[1]) > 0.01 * n)
				c->cgain[ch] = (int) clampd(c->cgain[ch] * sqrt(sum[1] / (sum[ch] > 0 ? sum[ch] : 1e-3)) + 0.5, 100, GAIN_MAX);
}

static void wait_until(cam_t *c, double t) {
	struct timespec ts;
	double d = t - now();
	if (d <= 0) return;
	clock_gettime(CLOCK_REALTIME, &ts);
	d += ts.tv_sec + ts.tv_nsec * 1e-9;
	ts.tv_sec = (time_t) d;
	ts.tv_nsec = (long) ((d - ts.tv_sec) * 1e9);
	pthread_cond_timedwait(&c->state, &lk, &ts);
}

static void *camera_thread(void *arg) {
	cam_t *c = arg;
	double next = 0;
	pthread_mutex_lock(&lk);
	while (c->open) {
		if (!c->live && !c->freeze) {
			pthread_cond_wait(&c->state, &lk);
			next = 0;
			continue;
		}
		if (next == 0) next = now();
		if (now() < next) {
			wait_until(c, next);   /* woken early by a change of state: look again */
			continue;
		}
		next += 1.0 / c->fps;
		if (next < now()) next = now();
		write_frame(c);
		auto_adjust(c);
		c->stamps[c->frames % 64] = now();
		c->frames++;
		c->frame_ready = 1;
		c->freeze = 0;
		pthread_cond_broadcast(&c->event);
	}
	pthread_mutex_unlock(&lk);
	return NULL;
}

int is_GetDLLVersion(void) {
	const char *s = getenv("UEYE_STUB_VERSION");
	int major = 4, minor = 93;
	if (s && *s) sscanf(s, "%d.%d", &major, &minor);
	return major << 24 | minor << 16;
}

int is_GetNumberOfCameras(int *n) {
	*n = count();
	return 0;
}

/* A 4-byte count, then one record of 112 bytes a camera: camera ID, device ID, sensor ID and in
 * use as 4-byte words, the serial number at +16 and the model at +32. The count written back is
 * the cameras present; the records are as many as the count asked for and present. */
int is_GetCameraList(unsigned char *list) {
	int asked, n = count(), i;
	pthread_mutex_lock(&lk);
	memcpy(&asked, list, 4);
	for (i = 0; i < n && i < asked; i++) {
		unsigned char *r = list + 4 + 112 * i;
		int w[4] = { i + 1, i + 1, 0x20 + (i & 1), cams[i].open };
		memset(r, 0, 112);
		memcpy(r, w, 16);
		snprintf((char *) r + 16, 16, "41020%05d", 1001 + i);
		snprintf((char *) r + 32, 32, "SC1280%s", (i & 1) ? "C" : "M");
	}
	memcpy(list, &n, 4);
	pthread_mutex_unlock(&lk);
	return 0;
}

/* Handle 0 opens the first free camera, bit 15 with a device ID that camera. */
int is_InitCamera(int *h, void *wnd) {
	int n = count(), i = -1, k;
	(void) wnd;
	pthread_mutex_lock(&lk);
	if (*h == 0) {
		for (k = 0; k < n; k++)
			if (!cams[k].open) { i = k; break; }
	}
	else if (*h & 0x8000)
		i = (*h & 0x7FFF) - 1;
	if (i < 0 || i >= n || cams[i].open) {
		pthread_mutex_unlock(&lk);
		return -1;
	}
	cam_t *c = &cams[i];
	memset(c, 0, sizeof *c);
	pthread_cond_init(&c->state, NULL);
	pthread_cond_init(&c->event, NULL);
	c->open = 1;
	c->color = i & 1;
	c->devid = i + 1;
	c->cm = 6;
	c->bits = 8;
	c->clock = clocks[4];
	c->fps = 10;
	c->exposure = 10;
	c->gain = c->cgain[0] = c->cgain[1] = c->cgain[2] = 100;
	c->reference = 128;
	c->skip = 4;
	resize(c);
	pthread_create(&c->thread, NULL, camera_thread, c);
	*h = i + 1;
	pthread_mutex_unlock(&lk);
	return 0;
}

int is_ExitCamera(int h) {
	int k;
	pthread_mutex_lock(&lk);
	cam_t *c = cam(h);
	if (!c) { pthread_mutex_unlock(&lk); return -1; }
	c->open = 0;
	pthread_cond_broadcast(&c->state);
	pthread_cond_broadcast(&c->event);
	pthread_mutex_unlock(&lk);
	pthread_join(c->thread, NULL);
	for (k = 0; k < NMEM; k++)
		free(c->mem[k].p);
	memset(c->mem, 0, sizeof c->mem);
	c->active = NULL;
	return 0;
}

typedef struct {
	unsigned short SensorID;
	char strSensorName[32];
	char nColorMode;
	unsigned nMaxWidth, nMaxHeight;
	int bMasterGain, bRGain, bGGain, bBGain, bGlobShutter;
	unsigned short wPixelSize;
	char nUpperLeftBayerPixel;
	char Reserved[13];
} sensorinfo_t;

int is_GetSensorInfo(int h, sensorinfo_t *info) {
	pthread_mutex_lock(&lk);
	cam_t *c = cam(h);
	if (c) {
		memset(info, 0, sizeof *info);
		info->SensorID = 0x20 + c->color;
		snprintf(info->strSensorName, 32, "SC1280%s 1.3MP sensor", c->color ? "C" : "M");
		info->nColorMode = c->color ? 2 : 1;
		info->nMaxWidth = SENSOR_W;
		info->nMaxHeight = SENSOR_H;
		info->bMasterGain = 1;
		info->bRGain = info->bGGain = info->bBGain = c->color;
		info->bGlobShutter = 1;
		info->wPixelSize = 530;
	}
	pthread_mutex_unlock(&lk);
	return c ? 0 : -1;
}

int is_GetBusSpeed(int h) {
	pthread_mutex_lock(&lk);
	int r = cam(h) ? 8 : -1;   /* USB3 */
	pthread_mutex_unlock(&lk);
	return r;
}

int is_SetDisplayMode(int h, int mode) {
	(void) mode;
	pthread_mutex_lock(&lk);
	int r = cam(h) ? 0 : -1;
	pthread_mutex_unlock(&lk);
	return r;
}

/* Command 4: is an arbitrary AOI supported. */
int is_ImageFormat(int h, int cmd, int *p, int size) {
	pthread_mutex_lock(&lk);
	int r = cam(h) && cmd == 4 && size == 4 ? 0 : -1;
	if (r == 0) *p = 1;
	pthread_mutex_unlock(&lk);
	return r;
}

static int set_mode(int h, int mode, int binning) {
	pthread_mutex_lock(&lk);
	cam_t *c = cam(h);
	int *m = c ? (binning ? &c->binning : &c->subsampling) : NULL, r = -1;
	if (!c) r = -1;
	else if (mode == 0x8001) r = 0xF;   /* x2 and x4 */
	else if (mode == 0x8000) r = *m;
	else if (mode == 0 || mode == 0x3 || mode == 0xC) {
		*m = mode;
		resize(c);
		r = 0;
	}
	pthread_mutex_unlock(&lk);
	return r;
}

int is_SetBinning(int h, int mode) {
	return set_mode(h, mode, 1);
}

int is_SetSubSampling(int h, int mode) {
	return set_mode(h, mode, 0);
}

/* Modes as the plugin numbers them: mono and raw 8, 10, 12 and 16 bits; 0 the packed 32-bit
 * colour mode, on the colour sensor only. */
int is_SetColorMode(int h, int mode) {
	static const int modes[][2] = { { 6, 8 }, { 11, 8 }, { 33, 10 }, { 34, 10 }, { 26, 12 }, { 27, 12 }, { 28, 16 }, { 29, 16 }, { 0, 32 } };
	int i, r = -1;
	pthread_mutex_lock(&lk);
	cam_t *c = cam(h);
	for (i = 0; c && i < 9; i++)
		if (modes[i][0] == mode && (mode != 0 || c->color)) {
			c->cm = mode;
			c->bits = modes[i][1];
			r = 0;
		}
	pthread_mutex_unlock(&lk);
	return r;
}

int is_AllocImageMem(int h, int w, int hgt, int bits, char **pp, int *id) {
	int k, r = -1;
	pthread_mutex_lock(&lk);
	cam_t *c = cam(h);
	for (k = 0; c && k < NMEM; k++)
		if (!c->mem[k].p) {
			c->mem[k] = (mem_t) { calloc((size_t) w * hgt, bytes_of(bits)), ++c->nextid, w, hgt, bits };
			*pp = c->mem[k].p;
			*id = c->mem[k].id;
			r = 0;
			break;
		}
	pthread_mutex_unlock(&lk);
	return r;
}

static mem_t *find_mem(cam_t *c, char *p, int id) {
	int k;
	for (k = 0; c && k < NMEM; k++)
		if (c->mem[k].p && c->mem[k].p == p && c->mem[k].id == id) return &c->mem[k];
	return NULL;
}

int is_SetImageMem(int h, char *p, int id) {
	pthread_mutex_lock(&lk);
	mem_t *m = find_mem(cam(h), p, id);
	if (m) cam(h)->active = m;
	pthread_mutex_unlock(&lk);
	return m ? 0 : -1;
}

int is_FreeImageMem(int h, char *p, int id) {
	pthread_mutex_lock(&lk);
	cam_t *c = cam(h);
	mem_t *m = find_mem(c, p, id);
	if (m) {
		if (c->active == m) c->active = NULL;
		free(m->p);
		memset(m, 0, sizeof *m);
	}
	pthread_mutex_unlock(&lk);
	return m ? 0 : -1;
}

/* 1 set the AOI, 5 set its size, 7 and 8 position and size minimum, 17 and 18 position and size
 * increments, 48 set the auto-brightness area, 1027 how many AOIs at once. */
int is_AOI(int h, int cmd, int *p, int size) {
	int r = 0;
	pthread_mutex_lock(&lk);
	cam_t *c = cam(h);
	if (!c) r = -1;
	else if ((cmd == 1 || cmd == 48) && size == 16) {
		rect_t a = { p[0], p[1], p[2], p[3] };
		if (!fits(c, a)) r = -1;
		else if (cmd == 48) c->aes = a;
		else { c->aoi = a; bound(c); }
	}
	else if (cmd == 5 && size == 8) {
		rect_t a = { c->aoi.x, c->aoi.y, p[0], p[1] };
		if (fits(c, a)) { c->aoi = a; bound(c); }
		else r = -1;
	}
	else if (cmd == 7 && size == 8) { p[0] = 0; p[1] = 0; }
	else if (cmd == 8 && size == 8) { p[0] = 32; p[1] = 4; }
	else if (cmd == 17 && size == 8) { p[0] = 4; p[1] = 2; }
	else if (cmd == 18 && size == 8) { p[0] = 8; p[1] = 2; }
	else if (cmd == 1027 && size == 4) *p = 1;
	else r = -1;
	pthread_mutex_unlock(&lk);
	return r;
}

/* A discrete clock list, or with UEYE_STUB_CLOCK_STEP a range by that step: 1 the list's length,
 * 2 the list, 3 the range with its increment (0 for the list), 5 get, 6 set. */
int is_PixelClock(int h, int cmd, int *p, int size) {
	int r = 0, i, step = env_int("UEYE_STUB_CLOCK_STEP", 0);
	pthread_mutex_lock(&lk);
	cam_t *c = cam(h);
	if (!c) r = -1;
	else if (cmd == 1 && size == 4) *p = NCLOCK;
	else if (cmd == 2) for (i = 0; i < NCLOCK && i < size / 4; i++) p[i] = clocks[i];
	else if (cmd == 3 && size == 12) { p[0] = clocks[0]; p[1] = clocks[NCLOCK - 1]; p[2] = step > 0 ? step : 0; }
	else if (cmd == 5 && size == 4) *p = c->clock;
	else if (cmd == 6 && size == 4) {
		r = -1;
		for (i = 0; i < NCLOCK; i++)
			if (clocks[i] == *p) r = 0;
		if (step > 0)
			r = *p >= clocks[0] && *p <= clocks[NCLOCK - 1] && (*p - clocks[0]) % step == 0 ? 0 : -1;
		if (r == 0) { c->clock = *p; bound(c); }
	}
	else r = -1;
	pthread_mutex_unlock(&lk);
	return r;
}

int is_GetFrameTimeRange(int h, double *min, double *max, double *step) {
	pthread_mutex_lock(&lk);
	cam_t *c = cam(h);
	if (c) { *min = frame_min(c); *max = FRAME_MAX; *step = 1e-5; }
	pthread_mutex_unlock(&lk);
	return c ? 0 : -1;
}

int is_SetFrameRate(int h, double fps, double *newfps) {
	pthread_mutex_lock(&lk);
	cam_t *c = cam(h);
	if (c) {
		c->fps = fps > 0 ? fps : c->fps;
		bound(c);
		*newfps = c->fps;
		pthread_cond_broadcast(&c->state);
	}
	pthread_mutex_unlock(&lk);
	return c ? 0 : -1;
}

/* Frames delivered in the last second. */
int is_GetFramesPerSecond(int h, double *fps) {
	pthread_mutex_lock(&lk);
	cam_t *c = cam(h);
	if (c) {
		double t = now(), first = 0, last = 0;
		int n = 0;
		long f;
		for (f = c->frames - 1; f >= 0 && f >= c->frames - 64 && t - c->stamps[f % 64] <= 1.0; f--, n++) {
			if (n == 0) last = c->stamps[f % 64];
			first = c->stamps[f % 64];
		}
		*fps = n > 1 ? (n - 1) / (last - first) : 0;
	}
	pthread_mutex_unlock(&lk);
	return c ? 0 : -1;
}

/* Exposure in ms: 3 minimum, 4 maximum, 7 get, 12 set (clamped, the value set written back). */
int is_Exposure(int h, int cmd, double *p, int size) {
	int r = 0;
	pthread_mutex_lock(&lk);
	cam_t *c = cam(h);
	if (!c || size != 8) r = -1;
	else if (cmd == 3) *p = EXP_MIN;
	else if (cmd == 4) *p = exposure_max(c);
	else if (cmd == 7) *p = c->exposure;
	else if (cmd == 12) { c->exposure = clampd(*p, EXP_MIN, exposure_max(c)); *p = c->exposure; }
	else r = -1;
	pthread_mutex_unlock(&lk);
	return r;
}

/* 0x8000 to 0x8003 get master, red, green, blue; 0x8004 to 0x8007 set them and answer the value
 * set; 0x800C to 0x800F their maximum. */
int is_SetHWGainFactor(int h, int mode, int factor) {
	int r = -1;
	pthread_mutex_lock(&lk);
	cam_t *c = cam(h);
	if (c && mode >= 0x8000 && mode <= 0x8007) {
		int *g = (mode & 3) == 0 ? &c->gain : &c->cgain[(mode & 3) - 1];
		if (mode >= 0x8004) *g = (int) clampd(factor, 100, GAIN_MAX);
		r = *g;
	}
	else if (c && mode >= 0x800C && mode <= 0x800F)
		r = GAIN_MAX;
	pthread_mutex_unlock(&lk);
	return r;
}

/* 2 is gain boost supported, 0x8008 is it on, 0 and 1 switch it. */
int is_SetGainBoost(int h, int mode) {
	int r = -1;
	pthread_mutex_lock(&lk);
	cam_t *c = cam(h);
	if (c && mode == 2) r = 1;
	else if (c && mode == 0x8008) r = c->boost;
	else if (c && (mode == 0 || mode == 1)) { c->boost = mode; r = 0; }
	pthread_mutex_unlock(&lk);
	return r;
}

int is_SetAutoParameter(int h, int cmd, double *v1, double *v2) {
	int r = 0, *flag = NULL;
	pthread_mutex_lock(&lk);
	cam_t *c = cam(h);
	if (!c) r = -1;
	else if (cmd == 0x8000) {
		if (*v1 >= 0 && *v1 <= 255) c->reference = *v1;
		else r = -1;
	}
	else if (cmd == 0x8001) *v1 = c->reference;
	else if (cmd == 0x8801) *v1 = c->auto_gain;
	else if (cmd == 0x8018) {
		if (*v1 >= SKIP_MIN && *v1 <= SKIP_MAX) c->skip = (int) *v1;
		else r = -1;
	}
	else if (cmd == 0x801A) { *v1 = SKIP_MIN; *v2 = SKIP_MAX; }
	else if (cmd == 0x8800) flag = &c->auto_gain;
	else if (cmd == 0x8802) flag = &c->auto_shutter;
	else if (cmd == 0x8806) flag = &c->auto_fps;
	else if (cmd == 0x8808) flag = &c->sensor_gain;
	else if (cmd == 0x8810) flag = &c->sensor_shutter;
	else if (cmd == 0x8804 && c->color) flag = &c->auto_wb;
	else if (cmd == 0x8816 && c->color) flag = &c->sensor_wb;
	else r = -1;
	if (flag) *flag = *v1 != 0;
	pthread_mutex_unlock(&lk);
	return r;
}

int is_CaptureVideo(int h, int wait) {
	(void) wait;
	pthread_mutex_lock(&lk);
	cam_t *c = cam(h);
	if (c) { c->live = 1; pthread_cond_broadcast(&c->state); }
	pthread_mutex_unlock(&lk);
	return c ? 0 : -1;
}

/* One frame, then stopped; with wait, returns once the frame is in memory. */
int is_FreezeVideo(int h, int wait) {
	pthread_mutex_lock(&lk);
	cam_t *c = cam(h);
	if (c) {
		c->live = 0;
		c->freeze = 1;
		pthread_cond_broadcast(&c->state);
		while (wait && c->open && c->freeze)
			pthread_cond_wait(&c->event, &lk);
	}
	pthread_mutex_unlock(&lk);
	return c ? 0 : -1;
}

int is_StopLiveVideo(int h, int wait) {
	(void) wait;
	pthread_mutex_lock(&lk);
	cam_t *c = cam(h);
	if (c) { c->live = c->freeze = 0; pthread_cond_broadcast(&c->state); }
	pthread_mutex_unlock(&lk);
	return c ? 0 : -1;
}

static int event_flag(int h, int which, int on) {
	pthread_mutex_lock(&lk);
	cam_t *c = cam(h);
	if (c && which >= 0 && which < 32) {
		c->events = on ? c->events | 1 << which : c->events & ~(1 << which);
		c->frame_ready = 0;
	}
	pthread_mutex_unlock(&lk);
	return c && which >= 0 && which < 32 ? 0 : -1;
}

int is_EnableEvent(int h, int which) {
	return event_flag(h, which, 1);
}

int is_DisableEvent(int h, int which) {
	return event_flag(h, which, 0);
}

/* An enabled event is signalled once per frame; it fails when no frame comes in the timeout. */
int is_WaitEvent(int h, int which, int timeout) {
	struct timespec ts;
	int r = -1;
	pthread_mutex_lock(&lk);
	cam_t *c = cam(h);
	int enabled = c && which >= 0 && which < 32 && (c->events & 1 << which);
	clock_gettime(CLOCK_REALTIME, &ts);
	ts.tv_sec += timeout / 1000;
	ts.tv_nsec += (timeout % 1000) * 1000000L;
	if (ts.tv_nsec >= 1000000000L) { ts.tv_sec++; ts.tv_nsec -= 1000000000L; }
	while (enabled && c->open && !c->frame_ready)
		if (pthread_cond_timedwait(&c->event, &lk, &ts)) break;
	if (enabled && c->open && c->frame_ready) { c->frame_ready = 0; r = 0; }
	pthread_mutex_unlock(&lk);
	return r;
}

/* Command 9 sets the LED. */
int is_IO(int h, int cmd, int *p, int size) {
	pthread_mutex_lock(&lk);
	cam_t *c = cam(h);
	int r = c && cmd == 9 && size == 4 ? 0 : -1;
	if (r == 0 && *p != c->led) {
		c->led = *p;
		fprintf(stderr, "ueye stub: camera %d LED %d\n", c->devid, c->led);
	}
	pthread_mutex_unlock(&lk);
	return r;
}
