/*
 * Stand-in for the native conversion engine "atok" (libatok.so), loaded by
 * com.taltero.mobile.core.AtokEngine. This is a small working replacement written for this
 * project, not the proprietary conversion engine: it has no system dictionary and no kana-kanji
 * conversion of its own. What it does, computed from the input and the stored word lists:
 *
 *  - a preedit buffer with a cursor; KANA mode inserts kana as typed, ROMAN mode turns romaji
 *    into hiragana (unfinished letters stay as typed), English and the raw display types keep
 *    the letters;
 *  - conversion clause by clause: the whole reading is one clause until a boundary move or a
 *    candidate for a shorter start splits it, and the focus moves between the clauses; for the
 *    focused clause the candidates are its reading in hiragana, in katakana, the learned, user,
 *    aux and patch dictionary words with that reading, words for a shorter start of the reading
 *    (shown with the rest of the reading as their tail), half-width katakana and the raw keys;
 *    the other clauses keep the text chosen for them;
 *  - predictions: the reading, its katakana and the words whose reading starts with it;
 *  - commit (all or the first clause), cancel, undo of the last commit, kana modifiers,
 *    post-conversion to hiragana/katakana/half width/raw keys;
 *  - the user dictionary (file of configuration id 8), learning data (file of id 2), aux
 *    dictionary slots and aux edit lists, all in the plain word-file format of words.c.
 *
 * Input bytes are Shift_JIS up to the first 0 (0x1D stands for the yen sign). They are decoded
 * with the JVM's own "SJIS" charset, the exact inverse of the encoder the Java side uses, and
 * "&#xXXXX;" entities in word texts (characters Shift_JIS lacks) are decoded too. Every string
 * handed back is plain UTF-16 made with NewString.
 */
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#include "atok.h"

#if defined(__has_include)
#if __has_include("com_taltero_mobile_core_AtokEngine.h")
#include "com_taltero_mobile_core_AtokEngine.h"
#endif
#endif

#define FN(name) Java_com_taltero_mobile_core_AtokEngine_##name

enum { S_BEFORE_INPUT, S_BEFORE_CONVERT, S_CONVERTING, S_CANDIDATE_EMPTY, S_POST_KANA, S_POST_HALF,
	S_POST_RAW, S_CANDIDATES, S_MOVE_CLAUSE_GAP };
enum { D_HIRAGANA, D_KATAKANA, D_RAW, D_HALF_KATAKANA, D_HALF_RAW };
enum { F_OFF, F_HIRAGANA, F_KATAKANA, F_RAW, F_HALF_KATAKANA, F_HALF_RAW };
enum { C_AUTO_CAPS, C_MANUAL, C_CAPITALIZE, C_UPPERCASE, C_LOWERCASE };
enum { P_HIRA, P_KATA, P_HALF, P_RAW };

#define MAX_CELLS 256
#define MAX_AUX 16
#define MAX_EDIT 8
#define MAX_LEARNED 1000
#define MAX_AUX_WORDS 65536
#define MAX_LEARN_READING 64
#define MAX_LEARN_TEXT 128
#define YEN 0x00A5

/* One typed character of the preedit. */
typedef struct {
	jchar ch[2];
	unsigned char n;       /* units in ch (2 for a surrogate pair) */
	unsigned char pending; /* an unfinished romaji letter */
	jchar raw[8];          /* the keys it came from */
	unsigned char rawn;
} cell;

typedef struct {
	ustr text;
	int len; /* cells of the reading it covers */
	int h;
} cand;

typedef struct {
	ustr text, reading;
	int src; /* 0 reading, 1 katakana, 2 learned, 3 user, 4 aux, 5 patch */
	int idx;
	int h;
} pred;

typedef struct {
	cell *c;
	int n, cap;
} cells_t;

/* A clause other than the focused one: cells [start, start + len) shown as text. */
typedef struct {
	int start, len, h;
	ustr text;
} seg;

static struct {
	int open;
	cells_t cl;
	int cursor, state, clause, top; /* the focused clause: cells [top, top + clause) */
	seg segs[MAX_CELLS + 1];        /* the other clauses, by start (one spare slot) */
	int nsegs;
	cand *cands;
	int ncands, candcap, cur;
	ustr post;
	int post_kind, post_step;
	ustr committed, committed_reading;
	pred *preds;
	int npreds, predcap;
	/* modes */
	int kanji_mode, display, fixed, learning, priority, atohenkan, unfit, capitalize, language,
		operator_type, operator_on, restrict_kanaeisu, active, carrier;
	/* dictionaries */
	wlist user, learned, patch;
	wlist aux[MAX_AUX];
	int aux_loaded[MAX_AUX];
	int user_cap;
	int sizes[16];
	/* undo of the last commit */
	cells_t ucl;
	int uvalid, ucursor, ustate, uclause, ucur, upost_kind, upost_step, utop, unsegs;
	seg usegs[MAX_CELLS + 1];
} E = { .learning = 1, .capitalize = C_MANUAL, .user_cap = 16384 };

/* Configured files; they outlive nativeClose so clearing learning data works while closed. */
static char *learning_path, *user_path;
/* Aux edit lists (DictionaryHandle types), used through static calls whether open or not. */
static wlist edit[MAX_EDIT];

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
#define LOCK() pthread_mutex_lock(&lock)
#define UNLOCK() pthread_mutex_unlock(&lock)

/* ================================================================ JNI helpers */

static jstring jstr(JNIEnv *env, const jchar *s, int n)
{
	static const jchar none = 0;
	return (*env)->NewString(env, n > 0 ? s : &none, n > 0 ? n : 0);
}

static jstring jus(JNIEnv *env, const ustr *u)
{
	return jstr(env, u->s, u->len);
}

static jobjectArray str_array(JNIEnv *env, int n)
{
	jclass sc = (*env)->FindClass(env, "java/lang/String");
	return sc ? (*env)->NewObjectArray(env, n, sc, NULL) : NULL;
}

static void set_elem(JNIEnv *env, jobjectArray a, int i, const ustr *u)
{
	jstring s = jus(env, u);
	(*env)->SetObjectArrayElement(env, a, i, s);
	(*env)->DeleteLocalRef(env, s);
}

static void throw_io(JNIEnv *env, const char *msg)
{
	jclass c = (*env)->FindClass(env, "java/io/IOException");
	if (c)
		(*env)->ThrowNew(env, c, msg);
}

/* Shift_JIS bytes up to the first 0, decoded with the JVM's "SJIS" charset. */
static int decode_sjis(JNIEnv *env, jbyteArray a, ustr *out)
{
	us_clear(out);
	if (!a)
		return -1;
	jsize len = (*env)->GetArrayLength(env, a);
	jbyte *b = (*env)->GetByteArrayElements(env, a, NULL);
	if (!b)
		return -1;
	jsize n = 0;
	while (n < len && b[n] != 0)
		n++;
	(*env)->ReleaseByteArrayElements(env, a, b, JNI_ABORT);
	if (n == 0)
		return 0;
	jclass sc = (*env)->FindClass(env, "java/lang/String");
	if (!sc)
		return -1;
	jmethodID ctor = (*env)->GetMethodID(env, sc, "<init>", "([BIILjava/lang/String;)V");
	jstring cs = (*env)->NewStringUTF(env, "SJIS");
	jstring s = (ctor && cs) ? (*env)->NewObject(env, sc, ctor, a, 0, n, cs) : NULL;
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return -1;
	}
	if (!s)
		return -1;
	jsize sl = (*env)->GetStringLength(env, s);
	ustr tmp;
	us_init(&tmp);
	for (jsize i = 0; i < sl; i++)
		us_push(&tmp, 0);
	if (sl > 0)
		(*env)->GetStringRegion(env, s, 0, sl, tmp.s);
	us_cat(out, &tmp);
	us_free(&tmp);
	(*env)->DeleteLocalRef(env, s);
	(*env)->DeleteLocalRef(env, cs);
	return 0;
}

static int hexval(jchar c)
{
	if (c >= '0' && c <= '9')
		return c - '0';
	if (c >= 'a' && c <= 'f')
		return c - 'a' + 10;
	if (c >= 'A' && c <= 'F')
		return c - 'A' + 10;
	return -1;
}

/* "&#xXXXX;" entities (as SjisEntityCodec writes them) to the characters they stand for. */
static void decode_entities(ustr *u)
{
	ustr o;
	us_init(&o);
	for (int i = 0; i < u->len;) {
		if (i + 3 < u->len && u->s[i] == '&' && u->s[i + 1] == '#' && u->s[i + 2] == 'x') {
			int j = i + 3;
			unsigned long cp = 0;
			while (j < u->len && j - i - 3 < 8 && hexval(u->s[j]) >= 0)
				cp = cp * 16 + (unsigned long)hexval(u->s[j++]);
			if (j > i + 3 && j < u->len && u->s[j] == ';' && cp <= 0x10FFFF
					&& !(cp >= 0xD800 && cp < 0xE000)) {
				if (cp >= 0x10000) {
					cp -= 0x10000;
					us_push(&o, (jchar)(0xD800 + (cp >> 10)));
					us_push(&o, (jchar)(0xDC00 + (cp & 0x3FF)));
				} else {
					us_push(&o, (jchar)cp);
				}
				i = j + 1;
				continue;
			}
		}
		us_push(&o, u->s[i++]);
	}
	us_set(u, o.s, o.len);
	us_free(&o);
}

/* A word's reading and text as the Java side sends them. */
static int decode_word(JNIEnv *env, jbyteArray r, jbyteArray t, ustr *ro, ustr *to)
{
	if (decode_sjis(env, r, ro) || decode_sjis(env, t, to))
		return -1;
	decode_entities(to);
	return 0;
}

static char *path_of(JNIEnv *env, jstring s)
{
	if (!s)
		return NULL;
	jsize n = (*env)->GetStringLength(env, s);
	jchar *b = malloc(((size_t)n + 1) * sizeof(jchar));
	if (!b)
		abort();
	(*env)->GetStringRegion(env, s, 0, n, b);
	char *p = us_to_utf8(b, n);
	free(b);
	return p;
}

static jobject new_word(JNIEnv *env, const word *w)
{
	jclass wc = (*env)->FindClass(env, "com/taltero/mobile/core/Word");
	if (!wc)
		return NULL;
	jmethodID ctor = (*env)->GetMethodID(env, wc, "<init>", "(Ljava/lang/String;Ljava/lang/String;I)V");
	if (!ctor)
		return NULL;
	jstring r = jus(env, &w->r), t = jus(env, &w->t);
	int h = (w->h >= 1 && w->h <= 33) ? w->h : 1;
	return (*env)->NewObject(env, wc, ctor, r, t, h);
}

/* ================================================================ preedit cells */

static void cells_clear(cells_t *c)
{
	c->n = 0;
}

static void cells_insert(cells_t *c, int at, const cell *x)
{
	if (c->n == c->cap) {
		int cap = c->cap ? c->cap * 2 : 32;
		cell *p = realloc(c->c, (size_t)cap * sizeof(cell));
		if (!p)
			abort();
		c->c = p;
		c->cap = cap;
	}
	memmove(c->c + at + 1, c->c + at, (size_t)(c->n - at) * sizeof(cell));
	c->c[at] = *x;
	c->n++;
}

static void cells_remove(cells_t *c, int from, int to)
{
	if (to <= from)
		return;
	memmove(c->c + from, c->c + to, (size_t)(c->n - to) * sizeof(cell));
	c->n -= to - from;
}

static void cells_copy(cells_t *dst, const cells_t *src)
{
	cells_clear(dst);
	for (int i = 0; i < src->n; i++)
		cells_insert(dst, i, &src->c[i]);
}

static cell make_cell(const jchar *ch, int n, const jchar *raw, int rawn, int pending)
{
	cell x;
	memset(&x, 0, sizeof x);
	x.n = (unsigned char)n;
	memcpy(x.ch, ch, (size_t)n * sizeof(jchar));
	if (rawn > 8)
		rawn = 8;
	x.rawn = (unsigned char)rawn;
	memcpy(x.raw, raw, (size_t)rawn * sizeof(jchar));
	x.pending = (unsigned char)pending;
	return x;
}

/* Reading of cells [from, to): kana in hiragana, other characters as typed. */
static void reading_of(int from, int to, ustr *out)
{
	for (int i = from; i < to; i++) {
		const cell *c = &E.cl.c[i];
		for (int k = 0; k < c->n; k++)
			us_push(out, c->pending ? c->ch[k] : to_hira(c->ch[k]));
	}
}

/* The cells as the display type shows them. */
static void display_of(int from, int to, ustr *out)
{
	for (int i = from; i < to; i++) {
		const cell *c = &E.cl.c[i];
		for (int k = 0; k < c->n; k++) {
			jchar ch = c->ch[k];
			if (c->pending)
				us_push(out, ch);
			else if (E.display == D_KATAKANA)
				us_push(out, to_kata(ch));
			else if (E.display == D_HALF_KATAKANA)
				append_halfkata(out, ch);
			else
				us_push(out, ch);
		}
	}
}

static int display_units(int from, int to)
{
	ustr u;
	us_init(&u);
	display_of(from, to, &u);
	int n = u.len;
	us_free(&u);
	return n;
}

/* The keys typed for cells [from, to); 0x1D (the yen key) kept as is or shown as the sign. */
static void raw_of(int from, int to, ustr *out, int show)
{
	for (int i = from; i < to; i++) {
		const cell *c = &E.cl.c[i];
		for (int k = 0; k < c->rawn; k++)
			us_push(out, (show && c->raw[k] == 0x1D) ? YEN : c->raw[k]);
	}
}

/* Unfinished romaji: a lone "n" becomes "ん", other letters stay as typed. */
static void flush_pending(void)
{
	for (int i = 0; i < E.cl.n;) {
		if (!E.cl.c[i].pending) {
			i++;
			continue;
		}
		int j = i;
		while (j < E.cl.n && E.cl.c[j].pending)
			j++;
		if (j - i == 1 && E.cl.c[i].ch[0] == 'n')
			E.cl.c[i].ch[0] = 0x3093;
		for (int k = i; k < j; k++)
			E.cl.c[k].pending = 0;
		i = j;
	}
}

static int romaji_active(void)
{
	return E.kanji_mode == 0 && E.language == 0
		&& (E.display == D_HIRAGANA || E.display == D_KATAKANA || E.display == D_HALF_KATAKANA)
		&& E.fixed != F_RAW && E.fixed != F_HALF_RAW;
}

static void insert_utf8_cells(const char *text, const char *raw)
{
	ustr u;
	us_init(&u);
	us_utf8(&u, text);
	jchar r[8];
	int rn = 0;
	for (; raw[rn] && rn < 8; rn++)
		r[rn] = (jchar)(unsigned char)raw[rn];
	for (int i = 0; i < u.len; i++) {
		cell x = make_cell(&u.s[i], 1, r, i == 0 ? rn : 0, 0);
		cells_insert(&E.cl, E.cursor++, &x);
	}
	us_free(&u);
}

static void feed_romaji(jchar c)
{
	int j = E.cursor;
	while (j > 0 && E.cl.c[j - 1].pending && E.cursor - j < 6)
		j--;
	char p[16], rest[16];
	int n = 0;
	for (int i = j; i < E.cursor; i++)
		p[n++] = (char)E.cl.c[i].ch[0];
	p[n++] = (char)c;
	p[n] = 0;
	roma_piece pieces[16];
	int np = romaji_feed(p, pieces, 16, rest);
	cells_remove(&E.cl, j, E.cursor);
	E.cursor = j;
	for (int i = 0; i < np; i++) {
		if (pieces[i].kind == 0) {
			insert_utf8_cells(pieces[i].out, pieces[i].raw);
		} else {
			jchar ch = (jchar)(unsigned char)pieces[i].out[0];
			cell x = make_cell(&ch, 1, &ch, 1, 0);
			cells_insert(&E.cl, E.cursor++, &x);
		}
	}
	for (int i = 0; rest[i]; i++) {
		jchar ch = (jchar)(unsigned char)rest[i];
		cell x = make_cell(&ch, 1, &ch, 1, 1);
		cells_insert(&E.cl, E.cursor++, &x);
	}
}

static jchar capitalize(jchar c)
{
	if (E.language != 1)
		return c;
	int lower = c >= 'a' && c <= 'z', upper = c >= 'A' && c <= 'Z';
	if (!lower && !upper)
		return c;
	switch (E.capitalize) {
	case C_UPPERCASE:
		return lower ? (jchar)(c - 32) : c;
	case C_LOWERCASE:
		return upper ? (jchar)(c + 32) : c;
	case C_AUTO_CAPS:
	case C_CAPITALIZE:
		return (E.cursor == 0 && lower) ? (jchar)(c - 32) : c;
	default:
		return c;
	}
}

/* ================================================================ candidates */

static void cands_clear(void)
{
	for (int i = 0; i < E.ncands; i++)
		us_free(&E.cands[i].text);
	E.ncands = 0;
}

static void cand_add(const jchar *s, int n, int len, int h)
{
	if (n <= 0)
		return;
	for (int i = 0; i < E.ncands; i++)
		if (E.cands[i].len == len && E.cands[i].text.len == n
				&& !memcmp(E.cands[i].text.s, s, (size_t)n * sizeof(jchar)))
			return;
	if (E.ncands == E.candcap) {
		int cap = E.candcap ? E.candcap * 2 : 16;
		cand *c = realloc(E.cands, (size_t)cap * sizeof(cand));
		if (!c)
			abort();
		E.cands = c;
		E.candcap = cap;
	}
	cand *c = &E.cands[E.ncands++];
	us_init(&c->text);
	us_set(&c->text, s, n);
	c->len = len;
	c->h = h;
}

static int reading_eq(const ustr *a, const ustr *b)
{
	if (a->len != b->len)
		return 0;
	for (int i = 0; i < a->len; i++)
		if (norm_char(a->s[i]) != norm_char(b->s[i]))
			return 0;
	return 1;
}

static int reading_starts(const ustr *a, const ustr *prefix)
{
	if (a->len < prefix->len)
		return 0;
	for (int i = 0; i < prefix->len; i++)
		if (norm_char(a->s[i]) != norm_char(prefix->s[i]))
			return 0;
	return 1;
}

/* The word lists in candidate order: learned, user, loaded aux slots, patch. Returns NULL past the end. */
static const wlist *list_at(int i, int *src)
{
	if (i == 0) {
		*src = 2;
		return &E.learned;
	}
	if (i == 1) {
		*src = 3;
		return &E.user;
	}
	i -= 2;
	if (i < MAX_AUX) {
		*src = 4;
		return E.aux_loaded[i] ? &E.aux[i] : NULL;
	}
	if (i == MAX_AUX) {
		*src = 5;
		return &E.patch;
	}
	return NULL;
}
#define NLISTS (MAX_AUX + 3)

static void add_words_for(const ustr *r, int len)
{
	for (int li = 0; li < NLISTS; li++) {
		int src;
		const wlist *l = list_at(li, &src);
		if (!l)
			continue;
		for (int i = 0; i < l->n; i++)
			if (reading_eq(&l->w[i].r, r))
				cand_add(l->w[i].t.s, l->w[i].t.len, len, l->w[i].h);
	}
}

static void build_cands(void)
{
	cands_clear();
	int T = E.top, L = E.clause;
	ustr r, u;
	us_init(&r);
	us_init(&u);
	reading_of(T, T + L, &r);
	cand_add(r.s, r.len, L, 1);
	for (int i = 0; i < r.len; i++)
		us_push(&u, to_kata(r.s[i]));
	cand_add(u.s, u.len, L, 1);
	add_words_for(&r, L);
	for (int k = L - 1; k >= 1; k--) {
		us_clear(&u);
		reading_of(T, T + k, &u);
		add_words_for(&u, k);
	}
	us_clear(&u);
	for (int i = 0; i < r.len; i++)
		append_halfkata(&u, r.s[i]);
	cand_add(u.s, u.len, L, 1);
	us_clear(&u);
	raw_of(T, T + L, &u, 1);
	cand_add(u.s, u.len, L, 1);
	us_free(&r);
	us_free(&u);
	if (E.cur >= E.ncands)
		E.cur = 0;
}

/* ================================================================ post conversion */

static void case_form(ustr *u, int how) /* 0 lower, 1 upper, 2 capitalized */
{
	int first = 1;
	for (int i = 0; i < u->len; i++) {
		jchar c = u->s[i];
		int up = (c >= 'A' && c <= 'Z') || (c >= 0xFF21 && c <= 0xFF3A);
		int lo = (c >= 'a' && c <= 'z') || (c >= 0xFF41 && c <= 0xFF5A);
		if (!up && !lo)
			continue;
		int want_up = how == 1 || (how == 2 && first);
		if (want_up && lo)
			u->s[i] = (jchar)(c - 32);
		else if (!want_up && up)
			u->s[i] = (jchar)(c + 32);
		first = 0;
	}
}

static void half_form(ustr *out, const ustr *in)
{
	for (int i = 0; i < in->len; i++)
		append_halfkata(out, in->s[i]);
}

static void full_form(ustr *out, const ustr *in)
{
	for (int i = 0; i < in->len; i++)
		append_fullwidth(out, in->s[i]);
}

static void compute_post(void)
{
	int T = E.top, L = T + E.clause; /* the focused clause's cells [T, L) */
	ustr r;
	us_init(&r);
	us_clear(&E.post);
	switch (E.post_kind) {
	case P_HIRA:
		reading_of(T, L, &E.post);
		break;
	case P_KATA:
		reading_of(T, L, &r);
		for (int i = 0; i < r.len; i++)
			us_push(&E.post, to_kata(r.s[i]));
		break;
	case P_HALF:
		if (E.post_step == 0) {
			reading_of(T, L, &r);
			half_form(&E.post, &r);
		} else {
			raw_of(T, L, &r, 1);
			half_form(&E.post, &r);
			case_form(&E.post, E.post_step - 1);
		}
		break;
	default:
		raw_of(T, L, &r, 1);
		if (E.post_step < 3) {
			full_form(&E.post, &r);
			case_form(&E.post, E.post_step);
		} else {
			half_form(&E.post, &r);
			case_form(&E.post, 0);
		}
		break;
	}
	us_free(&r);
}

/* ================================================================ state changes */

static int converting(void)
{
	return E.state == S_CANDIDATES || E.state == S_POST_KANA || E.state == S_POST_HALF
		|| E.state == S_POST_RAW || E.state == S_MOVE_CLAUSE_GAP;
}

static void to_before_convert(void)
{
	E.state = E.cl.n ? S_BEFORE_CONVERT : S_BEFORE_INPUT;
	E.cursor = E.cl.n;
	E.top = E.nsegs = 0;
	cands_clear();
}

static void clear_all(void)
{
	cells_clear(&E.cl);
	E.cursor = 0;
	E.state = S_BEFORE_INPUT;
	E.clause = E.top = E.nsegs = 0;
	E.cur = 0;
	cands_clear();
	us_clear(&E.post);
}

/* From typing to converting: the clause is the whole reading. */
static void begin_conversion(void)
{
	if (E.state == S_BEFORE_CONVERT) {
		flush_pending();
		E.clause = E.cl.n;
	}
}

static void enter_candidates(int last)
{
	E.state = S_CANDIDATES;
	E.cur = 0;
	build_cands();
	E.cur = last ? E.ncands - 1 : 0;
}

/* Candidates for the current clause, rebuilt in whichever converting state. */
static void ensure_cands(void)
{
	if (converting() && E.ncands == 0)
		build_cands();
}

/* ================================================================ clauses */

/* Cells the focused clause shows: a candidate for a shorter start leaves the rest after it. */
static int focus_len(void)
{
	ensure_cands();
	return (E.state == S_CANDIDATES && E.ncands) ? E.cands[E.cur].len : E.clause;
}

/* What the focused clause shows; returns its part of speech. */
static int focus_text(ustr *out)
{
	ensure_cands();
	if (E.state == S_CANDIDATES && E.ncands) {
		us_cat(out, &E.cands[E.cur].text);
		return E.cands[E.cur].h;
	}
	if (E.state == S_MOVE_CLAUSE_GAP)
		display_of(E.top, E.top + E.clause, out);
	else if (E.state != S_CANDIDATES)
		us_cat(out, &E.post);
	return 1;
}

static int seg_at(int start)
{
	for (int i = 0; i < E.nsegs; i++)
		if (E.segs[i].start == start)
			return i;
	return -1;
}

/* Cells [from, to) as shown: the other clauses as their text, the rest as typed. */
static void shown_of(int from, int to, ustr *out)
{
	for (int i = from; i < to;) {
		int s = seg_at(i);
		if (s >= 0) {
			us_cat(out, &E.segs[s].text);
			i += E.segs[s].len;
		} else {
			display_of(i, i + 1, out);
			i++;
		}
	}
}

/* The slots keep their buffers: a removed one becomes the spare, an inserted one takes it. */
static void seg_remove(int i)
{
	seg s = E.segs[i];
	memmove(E.segs + i, E.segs + i + 1, (size_t)(E.nsegs - i - 1) * sizeof(seg));
	E.segs[--E.nsegs] = s;
}

/* The focused clause becomes one of the others, showing what it shows now. */
static void store_focus(void)
{
	int len = focus_len(), i = 0;
	while (i < E.nsegs && E.segs[i].start < E.top)
		i++;
	seg s = E.segs[E.nsegs];
	memmove(E.segs + i + 1, E.segs + i, (size_t)(E.nsegs - i) * sizeof(seg));
	E.nsegs++;
	s.start = E.top;
	s.len = len;
	us_clear(&s.text);
	s.h = focus_text(&s.text);
	E.segs[i] = s;
}

static void segs_copy(seg *dst, int *dn, const seg *src, int n)
{
	for (int i = 0; i < n; i++) {
		dst[i].start = src[i].start;
		dst[i].len = src[i].len;
		dst[i].h = src[i].h;
		us_set(&dst[i].text, src[i].text.s, src[i].text.len);
	}
	*dn = n;
}

/* Focuses the clause that starts at cell start: a stored clause gets its candidates back with its
 * text chosen; otherwise the cells up to the next stored clause are converted afresh. */
static void focus_at(int start)
{
	int i = seg_at(start), next = E.cl.n;
	for (int k = 0; k < E.nsegs; k++)
		if (E.segs[k].start > start && E.segs[k].start < next)
			next = E.segs[k].start;
	E.top = start;
	E.clause = i >= 0 ? E.segs[i].len : next - start;
	enter_candidates(0);
	if (i >= 0) {
		for (int k = 0; k < E.ncands; k++)
			if (E.cands[k].len == E.clause && us_eq(&E.cands[k].text, &E.segs[i].text)) {
				E.cur = k;
				break;
			}
		seg_remove(i);
	}
}

/* Moves the focus one clause left (dir < 0) or right; 0 if there is none. */
static int move_focus(int dir)
{
	if (!converting())
		return 0;
	int to = -1;
	if (dir > 0 && E.top + focus_len() < E.cl.n)
		to = E.top + focus_len();
	for (int i = 0; dir < 0 && i < E.nsegs; i++)
		if (E.segs[i].start + E.segs[i].len == E.top)
			to = E.segs[i].start;
	if (to < 0)
		return 0;
	store_focus();
	focus_at(to);
	return 1;
}

static void preedit(ustr *out)
{
	ensure_cands();
	switch (E.state) {
	case S_BEFORE_CONVERT:
		display_of(0, E.cl.n, out);
		break;
	case S_MOVE_CLAUSE_GAP:
	case S_CANDIDATES:
	case S_POST_KANA:
	case S_POST_HALF:
	case S_POST_RAW:
		shown_of(0, E.top, out);
		focus_text(out);
		shown_of(E.top + focus_len(), E.cl.n, out);
		break;
	default:
		break;
	}
}

static void learn(const ustr *r, const ustr *t, int h)
{
	if (!E.learning || r->len == 0 || t->len == 0 || r->len > MAX_LEARN_READING
			|| t->len > MAX_LEARN_TEXT)
		return;
	int at = wl_find(&E.learned, r->s, r->len, t->s, t->len);
	if (at >= 0)
		wl_remove(&E.learned, at);
	wl_insert(&E.learned, 0, r->s, r->len, t->s, t->len, h >= 1 && h <= 33 ? h : 1);
	while (E.learned.n > MAX_LEARNED)
		wl_remove(&E.learned, E.learned.n - 1);
}

static void snapshot(void)
{
	cells_copy(&E.ucl, &E.cl);
	E.ucursor = E.cursor;
	E.ustate = E.state;
	E.uclause = E.clause;
	E.ucur = E.cur;
	E.upost_kind = E.post_kind;
	E.upost_step = E.post_step;
	E.utop = E.top;
	segs_copy(E.usegs, &E.unsegs, E.segs, E.nsegs);
	E.uvalid = 1;
}

static void commit_text(const ustr *text, const ustr *reading, int h)
{
	us_set(&E.committed, text->s, text->len);
	us_set(&E.committed_reading, reading->s, reading->len);
	learn(reading, text, h);
}

static int commit_all(void)
{
	if (E.state == S_BEFORE_INPUT || E.cl.n == 0)
		return 0;
	snapshot();
	if (E.state == S_BEFORE_CONVERT)
		flush_pending();
	ustr t, r;
	us_init(&t);
	us_init(&r);
	preedit(&t);
	reading_of(0, E.cl.n, &r);
	int h = (E.state == S_CANDIDATES && E.ncands) ? E.cands[E.cur].h : 1;
	commit_text(&t, &r, h);
	us_free(&t);
	us_free(&r);
	clear_all();
	return 1;
}

static int commit_partly(void)
{
	if (!converting())
		return commit_all();
	ustr t, r;
	us_init(&t);
	us_init(&r);
	int L, h;
	if (E.top > 0) { /* the first clause is one the focus left */
		us_cat(&t, &E.segs[0].text);
		L = E.segs[0].len;
		h = E.segs[0].h;
	} else {
		h = focus_text(&t);
		L = focus_len();
	}
	if (L >= E.cl.n) {
		us_free(&t);
		return commit_all();
	}
	snapshot();
	reading_of(0, L, &r);
	commit_text(&t, &r, h);
	us_free(&t);
	us_free(&r);
	cells_remove(&E.cl, 0, L);
	E.cursor = E.cl.n;
	if (E.top > 0)
		seg_remove(0);
	for (int i = 0; i < E.nsegs; i++)
		E.segs[i].start -= L;
	if (E.top > 0)
		E.top -= L;
	else
		focus_at(0);
	return 1;
}

/* ================================================================ predictions */

static void preds_clear(void)
{
	for (int i = 0; i < E.npreds; i++) {
		us_free(&E.preds[i].text);
		us_free(&E.preds[i].reading);
	}
	E.npreds = 0;
}

static void pred_add(const ustr *t, const ustr *r, int src, int idx, int h, int limit)
{
	if (E.npreds >= limit || t->len == 0)
		return;
	for (int i = 0; i < E.npreds; i++)
		if (us_eq(&E.preds[i].text, t))
			return;
	if (E.npreds == E.predcap) {
		int cap = E.predcap ? E.predcap * 2 : 32;
		pred *p = realloc(E.preds, (size_t)cap * sizeof(pred));
		if (!p)
			abort();
		E.preds = p;
		E.predcap = cap;
	}
	pred *p = &E.preds[E.npreds++];
	us_init(&p->text);
	us_init(&p->reading);
	us_cat(&p->text, t);
	us_cat(&p->reading, r);
	p->src = src;
	p->idx = idx;
	p->h = h;
}

static void build_preds(int limit)
{
	preds_clear();
	if (E.cl.n == 0)
		return;
	ustr t, r, prefix;
	us_init(&t);
	us_init(&r);
	us_init(&prefix);
	display_of(0, E.cl.n, &t);
	reading_of(0, E.cl.n, &r);
	pred_add(&t, &r, 0, 0, 1, limit);
	if (E.language == 0) {
		us_clear(&t);
		for (int i = 0; i < r.len; i++)
			us_push(&t, to_kata(r.s[i]));
		pred_add(&t, &r, 1, 0, 1, limit);
	}
	int end = E.cl.n;
	while (end > 0 && E.cl.c[end - 1].pending)
		end--;
	reading_of(0, end, &prefix);
	if (prefix.len > 0) {
		for (int li = 0; li < NLISTS; li++) {
			int src;
			const wlist *l = list_at(li, &src);
			if (!l)
				continue;
			for (int i = 0; i < l->n; i++)
				if (reading_starts(&l->w[i].r, &prefix))
					pred_add(&l->w[i].t, &l->w[i].r, src, i, l->w[i].h, limit);
		}
	}
	us_free(&t);
	us_free(&r);
	us_free(&prefix);
}

/* ================================================================ eisu-kana table */

#define EISUKANA 26

/* Fills out[26] (entries may stay empty = null): candidate and reading pairs. Returns 0 if the
 * typed keys hold no letter or digit. */
static int build_eisukana(ustr *out)
{
	ustr raw, r, tmp;
	us_init(&raw);
	us_init(&r);
	us_init(&tmp);
	raw_of(0, E.cl.n, &raw, 1);
	int alnum = 0;
	for (int i = 0; i < raw.len; i++) {
		jchar c = raw.s[i];
		if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
			alnum = 1;
	}
	if (alnum) {
		reading_of(0, E.cl.n, &r);
		int k = 0;
		for (int how = 0; how < 3; how++) {
			us_clear(&tmp);
			half_form(&tmp, &raw);
			case_form(&tmp, how);
			us_cat(&out[k++], &tmp);
			us_cat(&out[k++], &r);
			us_clear(&tmp);
			full_form(&tmp, &raw);
			case_form(&tmp, how);
			us_cat(&out[k++], &tmp);
			us_cat(&out[k++], &r);
		}
		us_cat(&out[k++], &r);
		us_cat(&out[k++], &r);
		for (int i = 0; i < r.len; i++)
			us_push(&out[k], to_kata(r.s[i]));
		k++;
		us_cat(&out[k++], &r);
		half_form(&out[k++], &r);
		us_cat(&out[k++], &r);
	}
	us_free(&raw);
	us_free(&r);
	us_free(&tmp);
	return alnum;
}

/* ================================================================ engine lifetime */

static void free_dicts(void)
{
	wl_free(&E.user);
	wl_free(&E.learned);
	wl_free(&E.patch);
	for (int i = 0; i < MAX_AUX; i++) {
		wl_free(&E.aux[i]);
		E.aux_loaded[i] = 0;
	}
}

static void reset_engine(void)
{
	clear_all();
	preds_clear();
	us_clear(&E.committed);
	us_clear(&E.committed_reading);
	free_dicts();
	E.uvalid = 0;
	E.open = 0;
	E.kanji_mode = 0;
	E.display = D_HIRAGANA;
	E.fixed = F_OFF;
	E.learning = 1;
	E.priority = 0;
	E.capitalize = C_MANUAL;
	E.language = 0;
	E.user_cap = 16384;
}

JNIEXPORT void JNICALL FN(nativeInitialize)(JNIEnv *env, jclass cls)
{
	LOCK();
	reset_engine();
	UNLOCK();
}

JNIEXPORT jboolean JNICALL FN(nativeOpen)(JNIEnv *env, jclass cls, jint count, jobjectArray fds,
		jlongArray offsets, jlongArray lengths, jint carrier)
{
	LOCK();
	E.carrier = carrier;
	wl_clear(&E.patch);
	/* Patch dictionaries: word files inside the package, read through fd, offset and length. */
	jclass fdc = (*env)->FindClass(env, "java/io/FileDescriptor");
	jfieldID fid = fdc ? (*env)->GetFieldID(env, fdc, "descriptor", "I") : NULL;
	if (!fid)
		(*env)->ExceptionClear(env);
	int n = fds ? (*env)->GetArrayLength(env, fds) : 0;
	for (int i = 0; fid && offsets && lengths && i < count && i < n
			&& i < (*env)->GetArrayLength(env, offsets) && i < (*env)->GetArrayLength(env, lengths); i++) {
		jobject fdo = (*env)->GetObjectArrayElement(env, fds, i);
		if (!fdo)
			continue;
		int fd = (*env)->GetIntField(env, fdo, fid);
		jlong off, len;
		(*env)->GetLongArrayRegion(env, offsets, i, 1, &off);
		(*env)->GetLongArrayRegion(env, lengths, i, 1, &len);
		if (fd >= 0 && off >= 0 && len > 0 && len < (1 << 26)) {
			char *buf = malloc((size_t)len);
			if (!buf)
				abort();
			ssize_t got = pread(fd, buf, (size_t)len, (off_t)off);
			wlist l;
			wl_init(&l);
			if (got == len && wl_parse(&l, buf, (size_t)len) == 0)
				for (int k = 0; k < l.n; k++)
					wl_add(&E.patch, l.w[k].r.s, l.w[k].r.len, l.w[k].t.s, l.w[k].t.len, l.w[k].h);
			wl_free(&l);
			free(buf);
		}
		(*env)->DeleteLocalRef(env, fdo);
	}
	E.open = 1;
	UNLOCK();
	return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(nativeClose)(JNIEnv *env, jclass cls)
{
	LOCK();
	reset_engine();
	UNLOCK();
}

JNIEXPORT void JNICALL FN(nativeSetConfiguration__ILjava_lang_String_2)(JNIEnv *env, jclass cls,
		jint id, jstring value)
{
	LOCK();
	if (id == 2) {
		free(learning_path);
		learning_path = path_of(env, value);
	} else if (id == 8) {
		free(user_path);
		user_path = path_of(env, value);
	}
	UNLOCK();
}

JNIEXPORT void JNICALL FN(nativeSetConfiguration__II)(JNIEnv *env, jclass cls, jint id, jint value)
{
	LOCK();
	if (id >= 0 && id < 16)
		E.sizes[id] = value;
	if (id == 9) {
		/* The user word size comes after the file: the user dictionary is read now. */
		E.user_cap = value > 0 ? value : 16384;
		if (user_path && wl_load(&E.user, user_path) < 0) {
			wl_clear(&E.user);
			throw_io(env, "user word file is unreadable");
		}
	}
	UNLOCK();
}

JNIEXPORT void JNICALL FN(nativeLoadlearningData)(JNIEnv *env, jclass cls)
{
	LOCK();
	if (learning_path && wl_load(&E.learned, learning_path) < 0) {
		wl_clear(&E.learned);
		throw_io(env, "learning file is unreadable");
	}
	UNLOCK();
}

JNIEXPORT void JNICALL FN(nativeSaveLearningData)(JNIEnv *env, jclass cls)
{
	LOCK();
	if (learning_path)
		wl_save(&E.learned, learning_path);
	UNLOCK();
}

JNIEXPORT void JNICALL FN(nativeClearLearningData)(JNIEnv *env, jclass cls)
{
	LOCK();
	wl_clear(&E.learned);
	if (learning_path)
		unlink(learning_path);
	UNLOCK();
}

JNIEXPORT void JNICALL FN(nativeSaveUserwordData)(JNIEnv *env, jclass cls)
{
	LOCK();
	if (user_path)
		wl_save(&E.user, user_path);
	UNLOCK();
}

/* ================================================================ modes */

#define SETTER(name, field)                                                                    \
	JNIEXPORT jboolean JNICALL FN(name)(JNIEnv *env, jclass cls, jint v)                    \
	{                                                                                      \
		LOCK();                                                                        \
		E.field = v;                                                                   \
		UNLOCK();                                                                      \
		return JNI_TRUE;                                                               \
	}

SETTER(nativeSetKanjiMode, kanji_mode)
SETTER(nativeSetDisplayCharacterType, display)
SETTER(nativeSetFixedInputMode, fixed)
SETTER(nativeSetPriorityMode, priority)
SETTER(nativeAppendAtohenkanCandidate, atohenkan)
SETTER(nativeSetUnfitCharacterFilter, unfit)
SETTER(nativeChangePredictMode, language)
SETTER(nativeInitOperator, operator_type)

JNIEXPORT jboolean JNICALL FN(nativeSetLearningMode)(JNIEnv *env, jclass cls, jboolean on)
{
	LOCK();
	E.learning = on ? 1 : 0;
	UNLOCK();
	return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(nativeSetCapitalizeMode)(JNIEnv *env, jclass cls, jint v)
{
	LOCK();
	E.capitalize = v;
	UNLOCK();
}

JNIEXPORT jboolean JNICALL FN(nativeChangeOperator)(JNIEnv *env, jclass cls, jint type, jboolean on)
{
	LOCK();
	E.operator_type = type;
	E.operator_on = on ? 1 : 0;
	UNLOCK();
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(nativeRestrictKanaeisuCand)(JNIEnv *env, jclass cls, jboolean on)
{
	LOCK();
	E.restrict_kanaeisu = on ? 1 : 0;
	UNLOCK();
	return JNI_TRUE;
}

static jboolean set_active(int on)
{
	LOCK();
	E.active = on;
	UNLOCK();
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(nativeActivate)(JNIEnv *env, jclass cls)
{
	return set_active(1);
}

JNIEXPORT jboolean JNICALL FN(nativeDeactivate)(JNIEnv *env, jclass cls)
{
	return set_active(0);
}

JNIEXPORT jboolean JNICALL FN(nativeFlush)(JNIEnv *env, jclass cls)
{
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(nativeResetRelation)(JNIEnv *env, jclass cls)
{
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(nativeIsSpaceNeeded)(JNIEnv *env, jclass cls)
{
	return JNI_FALSE;
}

/* ================================================================ input and editing */

JNIEXPORT jboolean JNICALL FN(nativeInputString)(JNIEnv *env, jclass cls, jbyteArray input)
{
	ustr s;
	us_init(&s);
	if (decode_sjis(env, input, &s) || s.len == 0) {
		us_free(&s);
		return JNI_FALSE;
	}
	LOCK();
	int done = 0;
	if (converting())
		commit_all();
	E.uvalid = 0;
	for (int i = 0; i < s.len; i++) {
		jchar c = s.s[i];
		int two = c >= 0xD800 && c < 0xDC00 && i + 1 < s.len;
		if (E.cl.n + 2 > MAX_CELLS)
			break;
		if (romaji_active() && is_romaji_char(c)) {
			feed_romaji(c);
		} else {
			if (romaji_active())
				flush_pending();
			cell x;
			if (c == 0x1D) {
				jchar y = YEN;
				x = make_cell(&y, 1, &c, 1, 0);
			} else {
				jchar ch[2] = { capitalize(c), two ? s.s[i + 1] : 0 };
				x = make_cell(ch, two ? 2 : 1, ch, two ? 2 : 1, 0);
			}
			cells_insert(&E.cl, E.cursor++, &x);
		}
		if (two)
			i++;
		done = 1;
	}
	if (E.cl.n)
		E.state = S_BEFORE_CONVERT;
	UNLOCK();
	us_free(&s);
	return done ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(nativeDeleteLeft)(JNIEnv *env, jclass cls)
{
	LOCK();
	int ok = 0;
	if (converting()) {
		to_before_convert();
		ok = 1;
	} else if (E.state == S_BEFORE_CONVERT && E.cursor > 0) {
		cells_remove(&E.cl, E.cursor - 1, E.cursor);
		E.cursor--;
		E.uvalid = 0;
		if (E.cl.n == 0)
			E.state = S_BEFORE_INPUT;
		ok = 1;
	}
	UNLOCK();
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(nativeDeleteRight)(JNIEnv *env, jclass cls)
{
	LOCK();
	int ok = 0;
	if (converting()) {
		to_before_convert();
		ok = 1;
	} else if (E.state == S_BEFORE_CONVERT && E.cursor < E.cl.n) {
		cells_remove(&E.cl, E.cursor, E.cursor + 1);
		E.uvalid = 0;
		if (E.cl.n == 0)
			E.state = S_BEFORE_INPUT;
		ok = 1;
	}
	UNLOCK();
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(nativeMoveCursorLeft)(JNIEnv *env, jclass cls)
{
	LOCK();
	int ok = E.state == S_BEFORE_CONVERT && E.cursor > 0;
	if (ok)
		E.cursor--;
	UNLOCK();
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(nativeMoveCursorRight)(JNIEnv *env, jclass cls)
{
	LOCK();
	int ok = E.state == S_BEFORE_CONVERT && E.cursor < E.cl.n;
	if (ok)
		E.cursor++;
	UNLOCK();
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(nativeModifyCharacter)(JNIEnv *env, jclass cls, jint key)
{
	LOCK();
	int ok = 0;
	int at = E.cursor < E.cl.n ? E.cursor : E.cl.n - 1;
	if (E.state == S_BEFORE_CONVERT && at >= 0) {
		cell *c = &E.cl.c[at];
		if (c->n == 1 && !c->pending) {
			jchar old = c->ch[0], now = modify_char(old, key);
			if (now != old) {
				c->ch[0] = now;
				if (c->rawn == 1 && c->raw[0] == old)
					c->raw[0] = now;
				E.uvalid = 0;
				ok = 1;
			}
		}
	}
	UNLOCK();
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(nativeDeleteAll)(JNIEnv *env, jclass cls)
{
	LOCK();
	if (E.cl.n)
		E.uvalid = 0;
	clear_all();
	UNLOCK();
	return JNI_TRUE;
}

/* ================================================================ conversion */

static jboolean convert_step(int dir)
{
	LOCK();
	int ok = 1;
	if (E.state == S_BEFORE_CONVERT) {
		if (E.fixed != F_OFF) {
			ok = 0;
		} else {
			begin_conversion();
			enter_candidates(dir < 0);
		}
	} else if (E.state == S_CANDIDATES) {
		if (E.ncands)
			E.cur = (E.cur + dir + E.ncands) % E.ncands;
	} else if (converting()) {
		enter_candidates(dir < 0);
	} else {
		ok = 0;
	}
	UNLOCK();
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(nativeConvertForward)(JNIEnv *env, jclass cls)
{
	return convert_step(1);
}

JNIEXPORT jboolean JNICALL FN(nativeConvertBackward)(JNIEnv *env, jclass cls)
{
	return convert_step(-1);
}

JNIEXPORT jboolean JNICALL FN(nativeSelectCandidate)(JNIEnv *env, jclass cls, jint index)
{
	LOCK();
	int ok = 0;
	if (converting()) {
		if (E.state != S_CANDIDATES)
			enter_candidates(0);
		if (index >= 1 && index <= E.ncands) {
			E.cur = index - 1;
			ok = 1;
		}
	}
	UNLOCK();
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL FN(nativeGetCurrentCandidateIndex)(JNIEnv *env, jclass cls)
{
	LOCK();
	int i = E.state == S_CANDIDATES ? E.cur : -1;
	UNLOCK();
	return i;
}

JNIEXPORT jboolean JNICALL FN(nativeCommitPartly)(JNIEnv *env, jclass cls)
{
	LOCK();
	int ok = commit_partly();
	UNLOCK();
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(nativeCommitAll)(JNIEnv *env, jclass cls)
{
	LOCK();
	int ok = commit_all();
	UNLOCK();
	return ok ? JNI_TRUE : JNI_FALSE;
}

static jboolean cancel(void)
{
	LOCK();
	int ok = converting();
	if (ok)
		to_before_convert();
	UNLOCK();
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(nativeCancelConversion)(JNIEnv *env, jclass cls)
{
	return cancel();
}

JNIEXPORT jboolean JNICALL FN(nativeCancelAllConversion)(JNIEnv *env, jclass cls)
{
	return cancel();
}

static jboolean move_boundary(int dir)
{
	LOCK();
	int ok = 0;
	if (E.state == S_BEFORE_CONVERT && E.fixed == F_OFF) {
		begin_conversion();
		if (dir < 0 && E.clause > 1)
			E.clause--;
		E.state = S_MOVE_CLAUSE_GAP;
		cands_clear();
		ok = 1;
	} else if (converting()) {
		int to = focus_len() + dir;
		if (to >= 1 && E.top + to <= E.cl.n) {
			E.clause = to;
			while (E.nsegs && E.segs[E.nsegs - 1].start > E.top)
				E.nsegs--; /* the clauses after it are read afresh */
			E.state = S_MOVE_CLAUSE_GAP;
			cands_clear();
			ok = 1;
		}
	}
	UNLOCK();
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(nativeMoveBoundaryLeft)(JNIEnv *env, jclass cls)
{
	return move_boundary(-1);
}

JNIEXPORT jboolean JNICALL FN(nativeMoveBoundaryRight)(JNIEnv *env, jclass cls)
{
	return move_boundary(1);
}

static jboolean post_convert(int kind)
{
	LOCK();
	int ok = 0;
	if (E.state == S_BEFORE_CONVERT || converting()) {
		int prev = converting() ? E.state : -1;
		begin_conversion();
		int step = 0;
		if (kind == P_HALF && prev == S_POST_HALF)
			step = (E.post_step + 1) % 4;
		else if (kind == P_RAW && prev == S_POST_RAW)
			step = (E.post_step + 1) % 4;
		E.post_kind = kind;
		E.post_step = step;
		E.state = kind == P_HALF ? S_POST_HALF : kind == P_RAW ? S_POST_RAW : S_POST_KANA;
		cands_clear();
		compute_post();
		ok = 1;
	}
	UNLOCK();
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(nativeConvertToHiragana)(JNIEnv *env, jclass cls)
{
	return post_convert(P_HIRA);
}

JNIEXPORT jboolean JNICALL FN(nativeConvertToKatakana)(JNIEnv *env, jclass cls)
{
	return post_convert(P_KATA);
}

JNIEXPORT jboolean JNICALL FN(nativeConvertToHalfwidth)(JNIEnv *env, jclass cls)
{
	return post_convert(P_HALF);
}

JNIEXPORT jboolean JNICALL FN(nativeConvertToRawInput)(JNIEnv *env, jclass cls)
{
	return post_convert(P_RAW);
}

JNIEXPORT jboolean JNICALL FN(nativeUndoCommitment)(JNIEnv *env, jclass cls)
{
	LOCK();
	int ok = E.uvalid;
	if (ok) {
		cells_copy(&E.cl, &E.ucl);
		E.cursor = E.ucursor;
		E.state = E.ustate;
		E.clause = E.uclause;
		E.post_kind = E.upost_kind;
		E.post_step = E.upost_step;
		E.top = E.utop;
		segs_copy(E.segs, &E.nsegs, E.usegs, E.unsegs);
		cands_clear();
		if (E.state == S_CANDIDATES) {
			build_cands();
			E.cur = E.ucur < E.ncands ? E.ucur : 0;
		} else if (E.state == S_POST_KANA || E.state == S_POST_HALF || E.state == S_POST_RAW) {
			compute_post();
		}
		E.uvalid = 0;
	}
	UNLOCK();
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* Focus moves: one clause left or right, or as far as it goes (all > 1 steps). */
static jboolean focus_clause(int dir, int all)
{
	LOCK();
	int ok = move_focus(dir);
	while (ok && all && move_focus(dir))
		;
	UNLOCK();
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(nativeFocusLeftClause)(JNIEnv *env, jclass cls)
{
	return focus_clause(-1, 0);
}

JNIEXPORT jboolean JNICALL FN(nativeFocusRightClause)(JNIEnv *env, jclass cls)
{
	return focus_clause(1, 0);
}

JNIEXPORT jboolean JNICALL FN(nativeFocusTopClause)(JNIEnv *env, jclass cls)
{
	return focus_clause(-1, 1);
}

JNIEXPORT jboolean JNICALL FN(nativeFocusEndClause)(JNIEnv *env, jclass cls)
{
	return focus_clause(1, 1);
}

/* ================================================================ state read-out */

JNIEXPORT jint JNICALL FN(nativeGetInputState)(JNIEnv *env, jclass cls)
{
	LOCK();
	int s = E.state;
	UNLOCK();
	return s;
}

JNIEXPORT jstring JNICALL FN(nativeGetPreedit)(JNIEnv *env, jclass cls)
{
	ustr u;
	us_init(&u);
	LOCK();
	preedit(&u);
	UNLOCK();
	jstring s = jus(env, &u);
	us_free(&u);
	return s;
}

JNIEXPORT jint JNICALL FN(nativeGetFocusTop)(JNIEnv *env, jclass cls)
{
	LOCK();
	int top = E.state == S_BEFORE_CONVERT ? display_units(0, E.cursor) : 0;
	if (converting()) {
		ustr u;
		us_init(&u);
		shown_of(0, E.top, &u);
		top = u.len;
		us_free(&u);
	}
	UNLOCK();
	return top;
}

JNIEXPORT jint JNICALL FN(nativeGetFocusLength)(JNIEnv *env, jclass cls)
{
	LOCK();
	int len = 0;
	if (converting()) {
		ustr u;
		us_init(&u);
		focus_text(&u);
		len = u.len;
		us_free(&u);
	}
	UNLOCK();
	return len;
}

JNIEXPORT jstring JNICALL FN(nativeGetInputed)(JNIEnv *env, jclass cls)
{
	ustr u;
	us_init(&u);
	LOCK();
	raw_of(0, E.cl.n, &u, 0);
	UNLOCK();
	jstring s = jus(env, &u);
	us_free(&u);
	return s;
}

JNIEXPORT jstring JNICALL FN(nativeGetCommitted)(JNIEnv *env, jclass cls)
{
	LOCK();
	jstring s = jus(env, &E.committed);
	UNLOCK();
	return s;
}

JNIEXPORT jstring JNICALL FN(nativeGetCommittedReading)(JNIEnv *env, jclass cls)
{
	LOCK();
	jstring s = jus(env, &E.committed_reading);
	UNLOCK();
	return s;
}

JNIEXPORT void JNICALL FN(nativePrepareCandidatesWithSuffix)(JNIEnv *env, jclass cls)
{
	LOCK();
	ensure_cands();
	UNLOCK();
}

JNIEXPORT void JNICALL FN(nativeClearCandidatesWithSuffix)(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jstring JNICALL FN(nativeGetReading)(JNIEnv *env, jclass cls)
{
	ustr u;
	us_init(&u);
	LOCK();
	reading_of(0, E.cl.n, &u);
	UNLOCK();
	jstring s = jus(env, &u);
	us_free(&u);
	return s;
}

JNIEXPORT jobjectArray JNICALL FN(nativeGetCandidates2)(JNIEnv *env, jclass cls)
{
	LOCK();
	ensure_cands();
	int n = converting() ? E.ncands : 0;
	jobjectArray a = str_array(env, n);
	for (int i = 0; a && i < n; i++)
		set_elem(env, a, i, &E.cands[i].text);
	UNLOCK();
	return a;
}

/* Per candidate: where the rest of the reading starts in nativeGetReading's string, 0 = no rest. */
JNIEXPORT jintArray JNICALL FN(nativeGetSuffixOffsets)(JNIEnv *env, jclass cls)
{
	LOCK();
	ensure_cands();
	int n = converting() ? E.ncands : 0;
	jintArray a = (*env)->NewIntArray(env, n);
	for (int i = 0; a && i < n; i++) {
		jint off = 0;
		if (E.top + E.cands[i].len < E.cl.n) {
			ustr u;
			us_init(&u);
			reading_of(0, E.top + E.cands[i].len, &u);
			off = u.len;
			us_free(&u);
		}
		(*env)->SetIntArrayRegion(env, a, i, 1, &off);
	}
	UNLOCK();
	return a;
}

/* ================================================================ predictions */

JNIEXPORT jobjectArray JNICALL FN(nativeGetPredictions)(JNIEnv *env, jclass cls, jint number)
{
	LOCK();
	build_preds(number > 0 ? number : 0);
	jobjectArray a = str_array(env, E.npreds);
	for (int i = 0; a && i < E.npreds; i++)
		set_elem(env, a, i, &E.preds[i].text);
	UNLOCK();
	return a;
}

#define ALL_PREDS 100000

JNIEXPORT jboolean JNICALL FN(nativeCommitPrediction)(JNIEnv *env, jclass cls, jint index)
{
	LOCK();
	build_preds(ALL_PREDS);
	int ok = index >= 0 && index < E.npreds;
	if (ok) {
		snapshot();
		pred *p = &E.preds[index];
		commit_text(&p->text, &p->reading, p->h);
		clear_all();
	}
	UNLOCK();
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(nativeIsPredictionDeletable)(JNIEnv *env, jclass cls, jint index)
{
	LOCK();
	build_preds(ALL_PREDS);
	int ok = index >= 0 && index < E.npreds && E.preds[index].src == 2;
	UNLOCK();
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(nativeDeletePrediction)(JNIEnv *env, jclass cls, jint index)
{
	LOCK();
	build_preds(ALL_PREDS);
	int ok = index >= 0 && index < E.npreds && E.preds[index].src == 2;
	if (ok)
		wl_remove(&E.learned, E.preds[index].idx);
	UNLOCK();
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(nativeCommitOutsidePrediction)(JNIEnv *env, jclass cls,
		jbyteArray reading, jbyteArray text, jint hinshi)
{
	ustr r, t;
	us_init(&r);
	us_init(&t);
	int ok = decode_word(env, reading, text, &r, &t) == 0;
	if (ok) {
		LOCK();
		commit_text(&t, &r, hinshi);
		UNLOCK();
	}
	us_free(&r);
	us_free(&t);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobjectArray JNICALL FN(nativeGetEisuKanaCandidates)(JNIEnv *env, jclass cls)
{
	ustr t[EISUKANA];
	for (int i = 0; i < EISUKANA; i++)
		us_init(&t[i]);
	LOCK();
	int any = E.state == S_BEFORE_CONVERT && build_eisukana(t);
	UNLOCK();
	jobjectArray a = str_array(env, any ? EISUKANA : 0);
	for (int i = 0; a && any && i < EISUKANA; i++)
		if (t[i].len)
			set_elem(env, a, i, &t[i]);
	for (int i = 0; i < EISUKANA; i++)
		us_free(&t[i]);
	return a;
}

JNIEXPORT jboolean JNICALL FN(nativeCommitEisuKanaCandidate)(JNIEnv *env, jclass cls, jint index)
{
	ustr t[EISUKANA];
	for (int i = 0; i < EISUKANA; i++)
		us_init(&t[i]);
	LOCK();
	int ok = E.state == S_BEFORE_CONVERT && build_eisukana(t) && index >= 0 && index < EISUKANA
		&& t[index].len > 0;
	if (ok) {
		ustr r;
		us_init(&r);
		reading_of(0, E.cl.n, &r);
		snapshot();
		commit_text(&t[index], &r, 1);
		us_free(&r);
		clear_all();
	}
	UNLOCK();
	for (int i = 0; i < EISUKANA; i++)
		us_free(&t[i]);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* ================================================================ user dictionary */

/* Register codes: >= 0 index, -1 no space, -2 reading too long, -3 empty or invalid reading,
 * -4 text too long, -5 empty or invalid text, -6 already registered, -7 no such index. */
static int add_word(wlist *l, int cap, const ustr *r, const ustr *t, int h)
{
	int rc = check_word(r->s, r->len, t->s, t->len);
	if (rc)
		return rc;
	if (wl_find(l, r->s, r->len, t->s, t->len) >= 0)
		return -6;
	if (l->n >= cap)
		return -1;
	wl_add(l, r->s, r->len, t->s, t->len, h);
	return l->n - 1;
}

JNIEXPORT jint JNICALL FN(nativeRegisterWord)(JNIEnv *env, jclass cls, jbyteArray reading,
		jbyteArray text, jint hinshi)
{
	ustr r, t;
	us_init(&r);
	us_init(&t);
	int rc = -5;
	if (decode_word(env, reading, text, &r, &t) == 0) {
		LOCK();
		rc = add_word(&E.user, E.user_cap, &r, &t, hinshi);
		UNLOCK();
	}
	us_free(&r);
	us_free(&t);
	return rc;
}

JNIEXPORT jint JNICALL FN(nativeModifyRegistration)(JNIEnv *env, jclass cls, jint index,
		jbyteArray reading, jbyteArray text, jint hinshi)
{
	ustr r, t;
	us_init(&r);
	us_init(&t);
	int rc = -5;
	if (decode_word(env, reading, text, &r, &t) == 0) {
		LOCK();
		rc = check_word(r.s, r.len, t.s, t.len);
		if (rc == 0) {
			int same = wl_find(&E.user, r.s, r.len, t.s, t.len);
			if (index < 0 || index >= E.user.n) {
				rc = -7;
			} else if (same >= 0 && same != index) {
				rc = -6;
			} else {
				word *w = &E.user.w[index];
				us_set(&w->r, r.s, r.len);
				us_set(&w->t, t.s, t.len);
				w->h = hinshi;
				rc = index;
			}
		}
		UNLOCK();
	}
	us_free(&r);
	us_free(&t);
	return rc;
}

JNIEXPORT jboolean JNICALL FN(nativeDeleteRegistration__I)(JNIEnv *env, jclass cls, jint index)
{
	LOCK();
	int ok = 1;
	if (index == -1)
		wl_clear(&E.user); /* -1 deletes every word */
	else if (index >= 0 && index < E.user.n)
		wl_remove(&E.user, index);
	else
		ok = 0;
	UNLOCK();
	return ok ? JNI_TRUE : JNI_FALSE;
}

static int delete_word(JNIEnv *env, wlist *l, jbyteArray reading, jbyteArray text)
{
	ustr r, t;
	us_init(&r);
	us_init(&t);
	int ok = 0;
	if (decode_word(env, reading, text, &r, &t) == 0) {
		LOCK();
		int at = wl_find(l, r.s, r.len, t.s, t.len);
		if (at >= 0) {
			wl_remove(l, at);
			ok = 1;
		}
		UNLOCK();
	}
	us_free(&r);
	us_free(&t);
	return ok;
}

JNIEXPORT jboolean JNICALL FN(nativeDeleteRegistration___3B_3BI)(JNIEnv *env, jclass cls,
		jbyteArray reading, jbyteArray text, jint hinshi)
{
	return delete_word(env, &E.user, reading, text) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobject JNICALL FN(nativeGetRegistration)(JNIEnv *env, jclass cls, jint index)
{
	LOCK();
	jobject w = (index >= 0 && index < E.user.n) ? new_word(env, &E.user.w[index]) : NULL;
	UNLOCK();
	return w;
}

JNIEXPORT jint JNICALL FN(nativeGetRegistrationCount)(JNIEnv *env, jclass cls)
{
	LOCK();
	int n = E.user.n;
	UNLOCK();
	return n;
}

/* ================================================================ aux dictionaries */

/* Edit lists by type (0 sync dictionary, 1 feed dictionary, ...), written to and read from the
 * file the caller names. */
JNIEXPORT jint JNICALL FN(nativeAuxRegisterWord)(JNIEnv *env, jclass cls, jint slot,
		jbyteArray reading, jbyteArray text, jint hinshi)
{
	if (slot < 0 || slot >= MAX_EDIT)
		return -1;
	ustr r, t;
	us_init(&r);
	us_init(&t);
	int rc = -5;
	if (decode_word(env, reading, text, &r, &t) == 0) {
		LOCK();
		rc = add_word(&edit[slot], MAX_AUX_WORDS, &r, &t, hinshi);
		UNLOCK();
	}
	us_free(&r);
	us_free(&t);
	return rc;
}

JNIEXPORT jboolean JNICALL FN(nativeAuxDeleteRegistration)(JNIEnv *env, jclass cls, jint slot,
		jbyteArray reading, jbyteArray text, jint hinshi)
{
	if (slot < 0 || slot >= MAX_EDIT)
		return JNI_FALSE;
	return delete_word(env, &edit[slot], reading, text) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobject JNICALL FN(nativeAuxGetRegistration)(JNIEnv *env, jclass cls, jint type, jint index)
{
	if (type < 0 || type >= MAX_EDIT)
		return NULL;
	LOCK();
	jobject w = (index >= 0 && index < edit[type].n) ? new_word(env, &edit[type].w[index]) : NULL;
	UNLOCK();
	return w;
}

JNIEXPORT jboolean JNICALL FN(nativeAuxMakeInit)(JNIEnv *env, jclass cls, jint type, jstring path)
{
	if (type < 0 || type >= MAX_EDIT)
		return JNI_FALSE;
	char *p = path_of(env, path);
	LOCK();
	int ok = 1;
	if (p)
		ok = wl_load(&edit[type], p) == 0;
	else
		wl_clear(&edit[type]);
	UNLOCK();
	free(p);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(nativeAuxMakeDic)(JNIEnv *env, jclass cls, jint type, jstring path)
{
	if (type < 0 || type >= MAX_EDIT || !path)
		return JNI_FALSE;
	char *p = path_of(env, path);
	LOCK();
	int ok = wl_save(&edit[type], p) == 0;
	UNLOCK();
	free(p);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* Loaded dictionaries by native index: their words join candidates and predictions. */
JNIEXPORT jboolean JNICALL FN(nativeChangeAuxDic)(JNIEnv *env, jclass cls, jint index, jstring path,
		jint key)
{
	if (index < 0 || index >= MAX_AUX || !path)
		return JNI_FALSE;
	char *p = path_of(env, path);
	LOCK();
	int ok = wl_load(&E.aux[index], p) == 0;
	E.aux_loaded[index] = ok;
	cands_clear();
	UNLOCK();
	free(p);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(nativeDeleteAuxDic)(JNIEnv *env, jclass cls, jint index)
{
	if (index < 0 || index >= MAX_AUX)
		return JNI_FALSE;
	LOCK();
	wl_clear(&E.aux[index]);
	E.aux_loaded[index] = 0;
	cands_clear();
	UNLOCK();
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(nativeCheckAuxDictionaryInfo)(JNIEnv *env, jclass cls, jstring path,
		jint kind)
{
	if (!path)
		return JNI_FALSE;
	char *p = path_of(env, path);
	wlist l;
	wl_init(&l);
	int ok = wl_load(&l, p) == 0;
	wl_free(&l);
	free(p);
	return ok ? JNI_TRUE : JNI_FALSE;
}
