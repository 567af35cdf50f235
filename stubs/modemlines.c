/*
 * Stand-in for the modem lines of a serial port, for machines whose only port is a
 * pseudo-terminal, which has none. Loaded with LD_PRELOAD, it wraps ioctl: where the real call
 * fails with ENOTTY on a terminal, it answers TIOCMGET, TIOCMBIS, TIOCMBIC and TIOCMSET itself.
 * It keeps RTS and DTR, printing each change of them to stderr as one line, and reads CTS and DSR
 * at each TIOCMGET from the text file named by MODEM_LINES_FILE, which holds the words CTS and/or
 * DSR while those lines are up.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <unistd.h>

static pthread_mutex_t lk = PTHREAD_MUTEX_INITIALIZER;
static int out;   /* TIOCM_RTS and TIOCM_DTR */

static int in_lines(void) {
	const char *name = getenv("MODEM_LINES_FILE");
	char text[256] = "";
	FILE *f = name ? fopen(name, "r") : NULL;
	if (f) {
		size_t n = fread(text, 1, sizeof text - 1, f);
		text[n] = 0;
		fclose(f);
	}
	return (strstr(text, "CTS") ? TIOCM_CTS : 0) | (strstr(text, "DSR") ? TIOCM_DSR : 0);
}

static void set_out(int lines) {
	lines &= TIOCM_RTS | TIOCM_DTR;
	if ((lines ^ out) & TIOCM_RTS) fprintf(stderr, "modem lines: RTS %d\n", !!(lines & TIOCM_RTS));
	if ((lines ^ out) & TIOCM_DTR) fprintf(stderr, "modem lines: DTR %d\n", !!(lines & TIOCM_DTR));
	out = lines;
}

int ioctl(int fd, unsigned long request, ...) {
	static int (*real)(int, unsigned long, ...);
	va_list ap;
	va_start(ap, request);
	void *arg = va_arg(ap, void *);
	va_end(ap);
	if (!real) real = (int (*)(int, unsigned long, ...)) dlsym(RTLD_NEXT, "ioctl");
	int ret = real(fd, request, arg), err = errno;
	if (ret == 0 || err != ENOTTY || (request != TIOCMGET && request != TIOCMBIS && request != TIOCMBIC && request != TIOCMSET) || !isatty(fd)) {
		errno = err;
		return ret;
	}
	int *lines = arg;
	pthread_mutex_lock(&lk);
	if (request == TIOCMGET) *lines = out | in_lines();
	else if (request == TIOCMBIS) set_out(out | *lines);
	else if (request == TIOCMBIC) set_out(out & ~*lines);
	else set_out(*lines);
	pthread_mutex_unlock(&lk);
	return 0;
}
