/*
 * Stand-in for the native conversion engine "atok" (libatok.so): a small working replacement
 * written for this project, not the proprietary engine. This file: UTF-16 strings, word lists
 * and the plain word-file format shared by the user dictionary, the learning data, the aux
 * (sync, feed, download) dictionaries and the patch dictionary:
 *
 *   #atok-stub-words 1
 *   <reading> TAB <text> TAB <part of speech 1..33> LF      (one word a line, UTF-8)
 *
 * Later lines starting with '#' and empty lines are skipped; anything else that does not fit
 * makes the whole file unreadable.
 */
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#include "atok.h"

#define HEADER "#atok-stub-words 1"
#define MAX_READING 32
#define MAX_TEXT 64

/* ---------------------------------------------------------------- strings */

void us_init(ustr *u)
{
	u->s = NULL;
	u->len = u->cap = 0;
}

void us_free(ustr *u)
{
	free(u->s);
	us_init(u);
}

void us_clear(ustr *u)
{
	u->len = 0;
}

static void us_reserve(ustr *u, int n)
{
	if (n > u->cap) {
		int cap = u->cap ? u->cap : 16;
		while (cap < n)
			cap *= 2;
		jchar *s = realloc(u->s, (size_t)cap * sizeof(jchar));
		if (!s)
			abort();
		u->s = s;
		u->cap = cap;
	}
}

void us_push(ustr *u, jchar c)
{
	us_reserve(u, u->len + 1);
	u->s[u->len++] = c;
}

void us_append(ustr *u, const jchar *s, int n)
{
	if (n <= 0)
		return;
	us_reserve(u, u->len + n);
	memcpy(u->s + u->len, s, (size_t)n * sizeof(jchar));
	u->len += n;
}

void us_cat(ustr *u, const ustr *v)
{
	us_append(u, v->s, v->len);
}

void us_set(ustr *u, const jchar *s, int n)
{
	u->len = 0;
	us_append(u, s, n);
}

int us_eq(const ustr *a, const ustr *b)
{
	return a->len == b->len && (a->len == 0 || !memcmp(a->s, b->s, (size_t)a->len * sizeof(jchar)));
}

/* Decodes UTF-8 (1 to 4 bytes; a bad byte becomes U+FFFD) and appends UTF-16. */
static void utf8_append(ustr *u, const char *p, int n)
{
	const unsigned char *s = (const unsigned char *)p;
	int i = 0;
	while (i < n) {
		unsigned c = s[i], cp;
		int k;
		if (c < 0x80) {
			cp = c;
			k = 0;
		} else if ((c & 0xE0) == 0xC0) {
			cp = c & 0x1F;
			k = 1;
		} else if ((c & 0xF0) == 0xE0) {
			cp = c & 0x0F;
			k = 2;
		} else if ((c & 0xF8) == 0xF0) {
			cp = c & 0x07;
			k = 3;
		} else {
			us_push(u, 0xFFFD);
			i++;
			continue;
		}
		int ok = 1;
		for (int j = 1; j <= k; j++) {
			if (i + j >= n || (s[i + j] & 0xC0) != 0x80) {
				ok = 0;
				break;
			}
			cp = (cp << 6) | (s[i + j] & 0x3F);
		}
		if (!ok) {
			us_push(u, 0xFFFD);
			i++;
			continue;
		}
		i += k + 1;
		if (cp >= 0x10000) {
			cp -= 0x10000;
			us_push(u, (jchar)(0xD800 + (cp >> 10)));
			us_push(u, (jchar)(0xDC00 + (cp & 0x3FF)));
		} else {
			us_push(u, (jchar)cp);
		}
	}
}

void us_utf8(ustr *u, const char *s)
{
	utf8_append(u, s, (int)strlen(s));
}

char *us_to_utf8(const jchar *s, int n)
{
	char *out = malloc((size_t)n * 3 + 1), *o = out;
	if (!out)
		abort();
	for (int i = 0; i < n; i++) {
		unsigned c = s[i];
		if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && s[i + 1] >= 0xDC00 && s[i + 1] < 0xE000) {
			unsigned cp = 0x10000 + ((c - 0xD800) << 10) + (s[i + 1] - 0xDC00);
			i++;
			*o++ = (char)(0xF0 | (cp >> 18));
			*o++ = (char)(0x80 | ((cp >> 12) & 0x3F));
			*o++ = (char)(0x80 | ((cp >> 6) & 0x3F));
			*o++ = (char)(0x80 | (cp & 0x3F));
		} else if (c < 0x80) {
			*o++ = (char)c;
		} else if (c < 0x800) {
			*o++ = (char)(0xC0 | (c >> 6));
			*o++ = (char)(0x80 | (c & 0x3F));
		} else {
			*o++ = (char)(0xE0 | (c >> 12));
			*o++ = (char)(0x80 | ((c >> 6) & 0x3F));
			*o++ = (char)(0x80 | (c & 0x3F));
		}
	}
	*o = 0;
	return out;
}

/* ---------------------------------------------------------------- word lists */

void wl_init(wlist *l)
{
	l->w = NULL;
	l->n = l->cap = 0;
}

void wl_clear(wlist *l)
{
	for (int i = 0; i < l->n; i++) {
		us_free(&l->w[i].r);
		us_free(&l->w[i].t);
	}
	l->n = 0;
}

void wl_free(wlist *l)
{
	wl_clear(l);
	free(l->w);
	wl_init(l);
}

void wl_insert(wlist *l, int at, const jchar *r, int rn, const jchar *t, int tn, int h)
{
	if (l->n == l->cap) {
		int cap = l->cap ? l->cap * 2 : 16;
		word *w = realloc(l->w, (size_t)cap * sizeof(word));
		if (!w)
			abort();
		l->w = w;
		l->cap = cap;
	}
	if (at < 0 || at > l->n)
		at = l->n;
	memmove(l->w + at + 1, l->w + at, (size_t)(l->n - at) * sizeof(word));
	word *w = &l->w[at];
	us_init(&w->r);
	us_init(&w->t);
	us_set(&w->r, r, rn);
	us_set(&w->t, t, tn);
	w->h = h;
	l->n++;
}

void wl_add(wlist *l, const jchar *r, int rn, const jchar *t, int tn, int h)
{
	wl_insert(l, l->n, r, rn, t, tn, h);
}

void wl_remove(wlist *l, int i)
{
	if (i < 0 || i >= l->n)
		return;
	us_free(&l->w[i].r);
	us_free(&l->w[i].t);
	memmove(l->w + i, l->w + i + 1, (size_t)(l->n - i - 1) * sizeof(word));
	l->n--;
}

int wl_find(const wlist *l, const jchar *r, int rn, const jchar *t, int tn)
{
	ustr a = { (jchar *)r, rn, rn }, b = { (jchar *)t, tn, tn };
	for (int i = 0; i < l->n; i++)
		if (us_eq(&l->w[i].r, &a) && us_eq(&l->w[i].t, &b))
			return i;
	return -1;
}

/* ---------------------------------------------------------------- checks */

static int reading_char_ok(jchar c)
{
	return (c >= 0x3041 && c <= 0x3096)      /* hiragana */
		|| (c >= 0x30A1 && c <= 0x30FA)  /* katakana */
		|| c == 0x30FC || c == 0x309B || c == 0x309C || c == 0x30FB
		|| (c > 0x20 && c < 0x7F)        /* ASCII letters, digits, marks */
		|| (c >= 0xFF01 && c <= 0xFF5E); /* their full-width forms */
}

int check_word(const jchar *r, int rn, const jchar *t, int tn)
{
	if (rn == 0)
		return -3;
	if (rn > MAX_READING)
		return -2;
	for (int i = 0; i < rn; i++)
		if (!reading_char_ok(r[i]))
			return -3;
	if (tn == 0)
		return -5;
	if (tn > MAX_TEXT)
		return -4;
	for (int i = 0; i < tn; i++)
		if (t[i] < 0x20 || t[i] == 0x7F)
			return -5;
	return 0;
}

/* ---------------------------------------------------------------- files */

int wl_parse(wlist *l, const char *buf, size_t n)
{
	wl_clear(l);
	size_t hl = strlen(HEADER);
	if (n < hl || memcmp(buf, HEADER, hl) || (n > hl && buf[hl] != '\n' && buf[hl] != '\r'))
		return -1;
	size_t i = hl;
	ustr r, t;
	us_init(&r);
	us_init(&t);
	int rc = 0;
	while (i < n) {
		size_t e = i;
		while (e < n && buf[e] != '\n')
			e++;
		size_t le = e;
		if (le > i && buf[le - 1] == '\r')
			le--;
		if (le > i && buf[i] != '#') {
			const char *tab1 = memchr(buf + i, '\t', le - i);
			const char *tab2 = tab1 ? memchr(tab1 + 1, '\t', (size_t)(buf + le - tab1 - 1)) : NULL;
			char num[16];
			size_t nl = tab2 ? (size_t)(buf + le - tab2 - 1) : 0;
			if (!tab2 || nl == 0 || nl >= sizeof num) {
				rc = -1;
				break;
			}
			memcpy(num, tab2 + 1, nl);
			num[nl] = 0;
			char *end;
			long h = strtol(num, &end, 10);
			if (*end || h < 1 || h > 33) {
				rc = -1;
				break;
			}
			us_clear(&r);
			us_clear(&t);
			utf8_append(&r, buf + i, (int)(tab1 - (buf + i)));
			utf8_append(&t, tab1 + 1, (int)(tab2 - tab1 - 1));
			if (r.len == 0 || t.len == 0) {
				rc = -1;
				break;
			}
			wl_add(l, r.s, r.len, t.s, t.len, (int)h);
		}
		i = e + 1;
	}
	us_free(&r);
	us_free(&t);
	if (rc)
		wl_clear(l);
	return rc;
}

int wl_load(wlist *l, const char *path)
{
	wl_clear(l);
	FILE *f = fopen(path, "rb");
	if (!f)
		return errno == ENOENT ? 1 : -1;
	size_t cap = 4096, n = 0, got;
	char *buf = malloc(cap);
	if (!buf)
		abort();
	while ((got = fread(buf + n, 1, cap - n, f)) > 0) {
		n += got;
		if (n == cap) {
			cap *= 2;
			buf = realloc(buf, cap);
			if (!buf)
				abort();
		}
	}
	int rc = ferror(f) ? -1 : wl_parse(l, buf, n);
	fclose(f);
	free(buf);
	return rc;
}

int wl_save(const wlist *l, const char *path)
{
	size_t pl = strlen(path);
	char *tmp = malloc(pl + 6);
	if (!tmp)
		abort();
	memcpy(tmp, path, pl);
	memcpy(tmp + pl, ".part", 6);
	FILE *f = fopen(tmp, "wb");
	if (!f) {
		free(tmp);
		return -1;
	}
	int bad = fputs(HEADER "\n", f) < 0;
	for (int i = 0; i < l->n && !bad; i++) {
		char *r = us_to_utf8(l->w[i].r.s, l->w[i].r.len);
		char *t = us_to_utf8(l->w[i].t.s, l->w[i].t.len);
		bad = fprintf(f, "%s\t%s\t%d\n", r, t, l->w[i].h) < 0;
		free(r);
		free(t);
	}
	if (fflush(f) != 0 || fsync(fileno(f)) != 0)
		bad = 1;
	if (fclose(f) != 0)
		bad = 1;
	if (!bad && rename(tmp, path) != 0)
		bad = 1;
	if (bad)
		unlink(tmp);
	free(tmp);
	return bad ? -1 : 0;
}
