/*
 * Stand-in for the native conversion engine "atok" (libatok.so): a small working replacement
 * written for this project, not the proprietary engine. This file: romaji to hiragana, hiragana
 * and katakana, half and full width, and the kana modifiers (dakuten, handakuten, small kana).
 */
#include <string.h>

#include "atok.h"

/* ---------------------------------------------------------------- romaji */

static const char *const roma[][2] = {
	{"a", "あ"}, {"i", "い"}, {"u", "う"}, {"e", "え"}, {"o", "お"},
	{"ka", "か"}, {"ki", "き"}, {"ku", "く"}, {"ke", "け"}, {"ko", "こ"},
	{"ga", "が"}, {"gi", "ぎ"}, {"gu", "ぐ"}, {"ge", "げ"}, {"go", "ご"},
	{"sa", "さ"}, {"si", "し"}, {"shi", "し"}, {"su", "す"}, {"se", "せ"}, {"so", "そ"},
	{"za", "ざ"}, {"zi", "じ"}, {"ji", "じ"}, {"zu", "ず"}, {"ze", "ぜ"}, {"zo", "ぞ"},
	{"ta", "た"}, {"ti", "ち"}, {"chi", "ち"}, {"tu", "つ"}, {"tsu", "つ"}, {"te", "て"}, {"to", "と"},
	{"da", "だ"}, {"di", "ぢ"}, {"du", "づ"}, {"de", "で"}, {"do", "ど"},
	{"na", "な"}, {"ni", "に"}, {"nu", "ぬ"}, {"ne", "ね"}, {"no", "の"},
	{"ha", "は"}, {"hi", "ひ"}, {"hu", "ふ"}, {"fu", "ふ"}, {"he", "へ"}, {"ho", "ほ"},
	{"ba", "ば"}, {"bi", "び"}, {"bu", "ぶ"}, {"be", "べ"}, {"bo", "ぼ"},
	{"pa", "ぱ"}, {"pi", "ぴ"}, {"pu", "ぷ"}, {"pe", "ぺ"}, {"po", "ぽ"},
	{"ma", "ま"}, {"mi", "み"}, {"mu", "む"}, {"me", "め"}, {"mo", "も"},
	{"ya", "や"}, {"yi", "い"}, {"yu", "ゆ"}, {"ye", "いぇ"}, {"yo", "よ"},
	{"ra", "ら"}, {"ri", "り"}, {"ru", "る"}, {"re", "れ"}, {"ro", "ろ"},
	{"wa", "わ"}, {"wi", "うぃ"}, {"wu", "う"}, {"we", "うぇ"}, {"wo", "を"},
	{"nn", "ん"}, {"n'", "ん"}, {"xn", "ん"},
	{"xa", "ぁ"}, {"xi", "ぃ"}, {"xu", "ぅ"}, {"xe", "ぇ"}, {"xo", "ぉ"},
	{"la", "ぁ"}, {"li", "ぃ"}, {"lu", "ぅ"}, {"le", "ぇ"}, {"lo", "ぉ"},
	{"xya", "ゃ"}, {"xyu", "ゅ"}, {"xyo", "ょ"}, {"lya", "ゃ"}, {"lyu", "ゅ"}, {"lyo", "ょ"},
	{"xtu", "っ"}, {"xtsu", "っ"}, {"ltu", "っ"}, {"ltsu", "っ"},
	{"xwa", "ゎ"}, {"lwa", "ゎ"}, {"xka", "ヵ"}, {"xke", "ヶ"}, {"lka", "ヵ"}, {"lke", "ヶ"},
	{"kya", "きゃ"}, {"kyi", "きぃ"}, {"kyu", "きゅ"}, {"kye", "きぇ"}, {"kyo", "きょ"},
	{"gya", "ぎゃ"}, {"gyi", "ぎぃ"}, {"gyu", "ぎゅ"}, {"gye", "ぎぇ"}, {"gyo", "ぎょ"},
	{"sya", "しゃ"}, {"syi", "しぃ"}, {"syu", "しゅ"}, {"sye", "しぇ"}, {"syo", "しょ"},
	{"sha", "しゃ"}, {"shu", "しゅ"}, {"she", "しぇ"}, {"sho", "しょ"},
	{"zya", "じゃ"}, {"zyi", "じぃ"}, {"zyu", "じゅ"}, {"zye", "じぇ"}, {"zyo", "じょ"},
	{"ja", "じゃ"}, {"ju", "じゅ"}, {"je", "じぇ"}, {"jo", "じょ"},
	{"jya", "じゃ"}, {"jyi", "じぃ"}, {"jyu", "じゅ"}, {"jye", "じぇ"}, {"jyo", "じょ"},
	{"tya", "ちゃ"}, {"tyi", "ちぃ"}, {"tyu", "ちゅ"}, {"tye", "ちぇ"}, {"tyo", "ちょ"},
	{"cha", "ちゃ"}, {"chu", "ちゅ"}, {"che", "ちぇ"}, {"cho", "ちょ"},
	{"cya", "ちゃ"}, {"cyi", "ちぃ"}, {"cyu", "ちゅ"}, {"cye", "ちぇ"}, {"cyo", "ちょ"},
	{"dya", "ぢゃ"}, {"dyi", "ぢぃ"}, {"dyu", "ぢゅ"}, {"dye", "ぢぇ"}, {"dyo", "ぢょ"},
	{"nya", "にゃ"}, {"nyi", "にぃ"}, {"nyu", "にゅ"}, {"nye", "にぇ"}, {"nyo", "にょ"},
	{"hya", "ひゃ"}, {"hyi", "ひぃ"}, {"hyu", "ひゅ"}, {"hye", "ひぇ"}, {"hyo", "ひょ"},
	{"bya", "びゃ"}, {"byi", "びぃ"}, {"byu", "びゅ"}, {"bye", "びぇ"}, {"byo", "びょ"},
	{"pya", "ぴゃ"}, {"pyi", "ぴぃ"}, {"pyu", "ぴゅ"}, {"pye", "ぴぇ"}, {"pyo", "ぴょ"},
	{"mya", "みゃ"}, {"myi", "みぃ"}, {"myu", "みゅ"}, {"mye", "みぇ"}, {"myo", "みょ"},
	{"rya", "りゃ"}, {"ryi", "りぃ"}, {"ryu", "りゅ"}, {"rye", "りぇ"}, {"ryo", "りょ"},
	{"fa", "ふぁ"}, {"fi", "ふぃ"}, {"fe", "ふぇ"}, {"fo", "ふぉ"}, {"fyu", "ふゅ"},
	{"va", "ヴぁ"}, {"vi", "ヴぃ"}, {"vu", "ヴ"}, {"ve", "ヴぇ"}, {"vo", "ヴぉ"},
	{"tsa", "つぁ"}, {"tsi", "つぃ"}, {"tse", "つぇ"}, {"tso", "つぉ"},
	{"tha", "てゃ"}, {"thi", "てぃ"}, {"thu", "てゅ"}, {"the", "てぇ"}, {"tho", "てょ"},
	{"dha", "でゃ"}, {"dhi", "でぃ"}, {"dhu", "でゅ"}, {"dhe", "でぇ"}, {"dho", "でょ"},
	{"twu", "とぅ"}, {"dwu", "どぅ"},
	{"wha", "うぁ"}, {"whi", "うぃ"}, {"whu", "う"}, {"whe", "うぇ"}, {"who", "うぉ"},
	{"qa", "くぁ"}, {"qi", "くぃ"}, {"qu", "く"}, {"qe", "くぇ"}, {"qo", "くぉ"},
	{"kwa", "くぁ"}, {"gwa", "ぐぁ"},
	{"ca", "か"}, {"ci", "し"}, {"cu", "く"}, {"ce", "せ"}, {"co", "こ"},
	{"-", "ー"}, {",", "、"}, {".", "。"}, {"[", "「"}, {"]", "」"},
};

#define NROMA ((int)(sizeof roma / sizeof roma[0]))

int is_romaji_char(jchar c)
{
	return (c >= 'a' && c <= 'z') || c == '\'' || c == '-' || c == ',' || c == '.' || c == '['
		|| c == ']';
}

static const char *roma_exact(const char *s, int n)
{
	for (int i = 0; i < NROMA; i++)
		if ((int)strlen(roma[i][0]) == n && !strncmp(roma[i][0], s, (size_t)n))
			return roma[i][1];
	return NULL;
}

static int roma_is_prefix(const char *s)
{
	size_t n = strlen(s);
	for (int i = 0; i < NROMA; i++)
		if (strlen(roma[i][0]) > n && !strncmp(roma[i][0], s, n))
			return 1;
	return 0;
}

static void put(roma_piece *out, int *np, int max, int kind, const char *text, const char *raw,
		int rawn)
{
	if (*np >= max)
		return;
	roma_piece *p = &out[(*np)++];
	p->kind = kind;
	strncpy(p->out, text, sizeof p->out - 1);
	p->out[sizeof p->out - 1] = 0;
	if (rawn > (int)sizeof p->raw - 1)
		rawn = (int)sizeof p->raw - 1;
	memcpy(p->raw, raw, (size_t)rawn);
	p->raw[rawn] = 0;
}

int romaji_feed(const char *p, roma_piece *out, int max, char *rest)
{
	int np = 0;
	const char *s = p;
	while (*s) {
		int n = (int)strlen(s);
		const char *kana = roma_exact(s, n);
		if (kana) {
			put(out, &np, max, 0, kana, s, n);
			s += n;
			break;
		}
		if (roma_is_prefix(s))
			break;
		char c0 = s[0], c1 = s[1];
		if (c1 && ((c0 == c1 && strchr("bcdfghjklmpqrstvwxyz", c0)) || (c0 == 't' && c1 == 'c'))) {
			/* doubled consonant (and "tch"): small tsu, the second letter goes on */
			put(out, &np, max, 0, "っ", s, 1);
			s++;
			continue;
		}
		if (c0 == 'n' && c1 && !strchr("aiueoyn'", c1)) {
			put(out, &np, max, 0, "ん", s, 1);
			s++;
			continue;
		}
		/* the longest finished syllable at the start, else the first letter stays as typed */
		int k;
		for (k = n - 1; k > 0; k--)
			if ((kana = roma_exact(s, k)) != NULL)
				break;
		if (k > 0) {
			put(out, &np, max, 0, kana, s, k);
			s += k;
		} else {
			char lit[2] = { c0, 0 };
			put(out, &np, max, 1, lit, s, 1);
			s++;
		}
	}
	strcpy(rest, s);
	return np;
}

/* ---------------------------------------------------------------- kana forms */

int is_hira(jchar c)
{
	return (c >= 0x3041 && c <= 0x3096) || c == 0x309D || c == 0x309E;
}

int is_kata(jchar c)
{
	return c >= 0x30A1 && c <= 0x30FA;
}

jchar to_hira(jchar c)
{
	return (c >= 0x30A1 && c <= 0x30F3) ? (jchar)(c - 0x60) : c;
}

jchar to_kata(jchar c)
{
	return (c >= 0x3041 && c <= 0x3096) ? (jchar)(c + 0x60) : c;
}

jchar norm_char(jchar c)
{
	if (c >= 'A' && c <= 'Z')
		return (jchar)(c + 32);
	return to_hira(c);
}

/* Half-width forms of U+30A1..U+30F6: the base letter and 0, 1 (dakuten) or 2 (handakuten). */
static const unsigned short half_base[] = {
	0xFF67, 0xFF71, 0xFF68, 0xFF72, 0xFF69, 0xFF73, 0xFF6A, 0xFF74, 0xFF6B, 0xFF75, /* ァ..オ */
	0xFF76, 0xFF76, 0xFF77, 0xFF77, 0xFF78, 0xFF78, 0xFF79, 0xFF79, 0xFF7A, 0xFF7A, /* カ..ゴ */
	0xFF7B, 0xFF7B, 0xFF7C, 0xFF7C, 0xFF7D, 0xFF7D, 0xFF7E, 0xFF7E, 0xFF7F, 0xFF7F, /* サ..ゾ */
	0xFF80, 0xFF80, 0xFF81, 0xFF81, 0xFF6F, 0xFF82, 0xFF82, 0xFF83, 0xFF83, 0xFF84, 0xFF84, /* タ..ド */
	0xFF85, 0xFF86, 0xFF87, 0xFF88, 0xFF89, /* ナ..ノ */
	0xFF8A, 0xFF8A, 0xFF8A, 0xFF8B, 0xFF8B, 0xFF8B, 0xFF8C, 0xFF8C, 0xFF8C, /* ハ..プ */
	0xFF8D, 0xFF8D, 0xFF8D, 0xFF8E, 0xFF8E, 0xFF8E, /* ヘ..ポ */
	0xFF8F, 0xFF90, 0xFF91, 0xFF92, 0xFF93, /* マ..モ */
	0xFF6C, 0xFF94, 0xFF6D, 0xFF95, 0xFF6E, 0xFF96, /* ャ..ヨ */
	0xFF97, 0xFF98, 0xFF99, 0xFF9A, 0xFF9B, /* ラ..ロ */
	0xFF9C, 0xFF9C, 0xFF72, 0xFF74, 0xFF66, 0xFF9D, 0xFF73, 0xFF76, 0xFF79, /* ヮ..ヶ */
};
static const unsigned char half_mark[] = {
	0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
	0, 1, 0, 1, 0, 1, 0, 1, 0, 1,
	0, 1, 0, 1, 0, 1, 0, 1, 0, 1,
	0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 1,
	0, 0, 0, 0, 0,
	0, 1, 2, 0, 1, 2, 0, 1, 2,
	0, 1, 2, 0, 1, 2,
	0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 1, 0, 0,
};

static const unsigned short punct_full[] = { 0x3002, 0x300C, 0x300D, 0x3001, 0x30FB, 0x30FC, 0x309B, 0x309C };
static const unsigned short punct_half[] = { 0xFF61, 0xFF62, 0xFF63, 0xFF64, 0xFF65, 0xFF70, 0xFF9E, 0xFF9F };

void append_halfkata(ustr *out, jchar c)
{
	jchar k = to_kata(c);
	if (k >= 0x30A1 && k <= 0x30F6) {
		int i = k - 0x30A1;
		us_push(out, half_base[i]);
		if (half_mark[i])
			us_push(out, half_mark[i] == 1 ? 0xFF9E : 0xFF9F);
		return;
	}
	for (unsigned i = 0; i < sizeof punct_full / sizeof punct_full[0]; i++)
		if (c == punct_full[i]) {
			us_push(out, punct_half[i]);
			return;
		}
	if (c >= 0xFF01 && c <= 0xFF5E)
		us_push(out, (jchar)(c - 0xFEE0));
	else if (c == 0x3000)
		us_push(out, ' ');
	else
		us_push(out, c);
}

/* Full-width katakana for a half-width letter, or 0. */
static jchar full_of_half(jchar c)
{
	for (unsigned i = 0; i < sizeof punct_half / sizeof punct_half[0]; i++)
		if (c == punct_half[i])
			return punct_full[i];
	for (int i = 0; i < (int)(sizeof half_base / sizeof half_base[0]); i++)
		if (half_base[i] == c && !half_mark[i] && i != 0x30EE - 0x30A1 && i != 0x30F0 - 0x30A1
				&& i != 0x30F1 - 0x30A1 && i < 0x30F4 - 0x30A1)
			return (jchar)(0x30A1 + i);
	return 0;
}

void append_fullwidth(ustr *out, jchar c)
{
	jchar f;
	if (c > 0x20 && c < 0x7F)
		us_push(out, (jchar)(c + 0xFEE0));
	else if (c == ' ')
		us_push(out, 0x3000);
	else if (c >= 0xFF61 && c <= 0xFF9F && (f = full_of_half(c)) != 0)
		us_push(out, f);
	else
		us_push(out, c);
}

/* ---------------------------------------------------------------- modifiers */

/* Kana families in hiragana: base, dakuten, handakuten, small (0 = none). */
static const unsigned short fam[][4] = {
	{0x3042, 0, 0, 0x3041}, {0x3044, 0, 0, 0x3043}, {0x3046, 0x30F4, 0, 0x3045},
	{0x3048, 0, 0, 0x3047}, {0x304A, 0, 0, 0x3049},
	{0x304B, 0x304C, 0, 0x30F5}, {0x304D, 0x304E, 0, 0}, {0x304F, 0x3050, 0, 0},
	{0x3051, 0x3052, 0, 0x30F6}, {0x3053, 0x3054, 0, 0},
	{0x3055, 0x3056, 0, 0}, {0x3057, 0x3058, 0, 0}, {0x3059, 0x305A, 0, 0},
	{0x305B, 0x305C, 0, 0}, {0x305D, 0x305E, 0, 0},
	{0x305F, 0x3060, 0, 0}, {0x3061, 0x3062, 0, 0}, {0x3064, 0x3065, 0, 0x3063},
	{0x3066, 0x3067, 0, 0}, {0x3068, 0x3069, 0, 0},
	{0x306F, 0x3070, 0x3071, 0}, {0x3072, 0x3073, 0x3074, 0}, {0x3075, 0x3076, 0x3077, 0},
	{0x3078, 0x3079, 0x307A, 0}, {0x307B, 0x307C, 0x307D, 0},
	{0x3084, 0, 0, 0x3083}, {0x3086, 0, 0, 0x3085}, {0x3088, 0, 0, 0x3087},
	{0x308F, 0, 0, 0x308E},
};

enum { M_NORMAL, M_DAKUON, M_HANDAKUON, M_SMALL, M_CAPITAL, M_FULL, M_HALF, M_AUTO1, M_AUTO2,
	M_AUTO3, M_AUTO4 };

static jchar toggle_case(jchar c)
{
	if ((c >= 'a' && c <= 'z') || (c >= 0xFF41 && c <= 0xFF5A))
		return (jchar)(c - 32);
	if ((c >= 'A' && c <= 'Z') || (c >= 0xFF21 && c <= 0xFF3A))
		return (jchar)(c + 32);
	return c;
}

static int is_letter(jchar c)
{
	return toggle_case(c) != c;
}

/* Next existing variant after v in the given cycle order. */
static int next_in(const unsigned short *f, int v, const int *order, int n)
{
	int at = 0;
	for (int i = 0; i < n; i++)
		if (order[i] == v)
			at = i;
	for (int step = 1; step <= n; step++) {
		int w = order[(at + step) % n];
		if (f[w])
			return w;
	}
	return v;
}

jchar modify_char(jchar c, int m)
{
	if (m == M_FULL)
		return (c > 0x20 && c < 0x7F) ? (jchar)(c + 0xFEE0) : c;
	if (m == M_HALF)
		return (c >= 0xFF01 && c <= 0xFF5E) ? (jchar)(c - 0xFEE0) : c;
	if (is_letter(c))
		return (m == M_CAPITAL || m >= M_AUTO1) ? toggle_case(c) : c;

	int kata = c >= 0x30A1 && c <= 0x30F3;
	jchar h = to_hira(c);
	int fi = -1, v = 0;
	for (int i = 0; i < (int)(sizeof fam / sizeof fam[0]) && fi < 0; i++)
		for (int j = 0; j < 4; j++)
			if (fam[i][j] && fam[i][j] == h) {
				fi = i;
				v = j;
				break;
			}
	if (fi < 0)
		return c;
	const unsigned short *f = fam[fi];
	static const int voicing[] = { 0, 1, 2 };
	static const int all[] = { 0, 3, 1, 2 };
	int w;
	switch (m) {
	case M_NORMAL:
		w = 0;
		break;
	case M_DAKUON:
		w = v == 2 ? 0 : v == 1 ? (f[2] ? 2 : 0) : (f[1] ? 1 : v);
		break;
	case M_HANDAKUON:
		w = v == 2 ? 0 : (f[2] ? 2 : v);
		break;
	case M_SMALL:
	case M_AUTO3:
	case M_AUTO4:
		w = v == 3 ? 0 : (f[3] ? 3 : v);
		break;
	case M_AUTO1:
		w = next_in(f, v == 3 ? 0 : v, voicing, 3);
		break;
	case M_AUTO2:
		w = next_in(f, v, all, 4);
		break;
	default:
		w = v;
		break;
	}
	jchar r = f[w];
	return kata ? to_kata(r) : r;
}
