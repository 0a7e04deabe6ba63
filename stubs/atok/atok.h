/*
 * Stand-in for the native conversion engine "atok" (libatok.so): a small working replacement
 * written for this project, not the proprietary engine. Shared declarations of its three files:
 * atok.c (the JNI entry points of com.taltero.mobile.core.AtokEngine and the preedit/conversion
 * state), kana.c (romaji to kana, kana forms and widths) and words.c (UTF-16 strings, word
 * lists and their plain text files).
 */
#ifndef ATOK_STUB_H
#define ATOK_STUB_H

#include <jni.h>
#include <stddef.h>

/* A growable UTF-16 string (Java's own char units). */
typedef struct {
	jchar *s;
	int len, cap;
} ustr;

void us_init(ustr *u);
void us_free(ustr *u);
void us_clear(ustr *u);
void us_push(ustr *u, jchar c);
void us_append(ustr *u, const jchar *s, int n);
void us_cat(ustr *u, const ustr *v);
void us_set(ustr *u, const jchar *s, int n);
void us_utf8(ustr *u, const char *s);      /* appends a UTF-8 C string */
int us_eq(const ustr *a, const ustr *b);
char *us_to_utf8(const jchar *s, int n);    /* malloc'd, NUL-terminated */

/* A dictionary word: reading, text (plain Unicode) and part of speech 1..33. */
typedef struct {
	ustr r, t;
	int h;
} word;

typedef struct {
	word *w;
	int n, cap;
} wlist;

void wl_init(wlist *l);
void wl_free(wlist *l);
void wl_clear(wlist *l);
void wl_add(wlist *l, const jchar *r, int rn, const jchar *t, int tn, int h);
void wl_insert(wlist *l, int at, const jchar *r, int rn, const jchar *t, int tn, int h);
void wl_remove(wlist *l, int i);
int wl_find(const wlist *l, const jchar *r, int rn, const jchar *t, int tn);
/* 0 = parsed, -1 = not in the word-file format. */
int wl_parse(wlist *l, const char *buf, size_t n);
/* 0 = read, 1 = no such file, -1 = unreadable or not in the word-file format. */
int wl_load(wlist *l, const char *path);
/* 0 = written (through path.part, renamed over path), -1 = failed. */
int wl_save(const wlist *l, const char *path);

/* Register checks: 0 if the word may be stored, else -2..-5 (see atok.c). */
int check_word(const jchar *r, int rn, const jchar *t, int tn);

/* kana.c */
int is_hira(jchar c);
int is_kata(jchar c);
jchar to_hira(jchar c);
jchar to_kata(jchar c);
void append_halfkata(ustr *out, jchar c);  /* kana and full-width forms to half width */
void append_fullwidth(ustr *out, jchar c); /* ASCII to full width, the rest as is */
jchar norm_char(jchar c);                  /* reading comparison: katakana to hiragana, A-Z to a-z */
/* Kana modifier (AtokEngine.KanaModifier ordinal) applied to c; returns c when nothing applies. */
jchar modify_char(jchar c, int modifier);

/* Romaji: the result of feeding the pending letters. */
typedef struct {
	int kind;     /* 0 = kana text, 1 = literal letter */
	char out[16]; /* UTF-8 kana, or the literal letter */
	char raw[8];  /* the letters it came from */
} roma_piece;

/* Converts as much of p (ASCII, lowercase romaji) as possible. Writes the finished pieces to out
 * (at most max) and copies the unfinished rest to rest. Returns the number of pieces. */
int romaji_feed(const char *p, roma_piece *out, int max, char *rest);
/* True if c takes part in romaji (a-z, apostrophe and the few mapped punctuation marks). */
int is_romaji_char(jchar c);

#endif
