package com.taltero.mobile.core;

/**
 * Dictionary entry made of reading, headword text and a part-of-speech code from 1 to 33. The
 * class keeps a single pooled instance.
 */
public class Word {

    //--------------------------------------------------------------------------------
    // static 変数定義
    //--------------------------------------------------------------------------------

    private static volatile Word pool; // オブジェクトプール

    //--------------------------------------------------------------------------------
    // 変数定義
    //--------------------------------------------------------------------------------

    private String reading; // 読み
    private String text;    // 見出し語
    private int hinshi;     // 品詞コード

    //--------------------------------------------------------------------------------
    // 関数定義
    //--------------------------------------------------------------------------------

    /**
     * コンストラクタ
     * @param a_reading           読み
     * @param a_text              見出し語
     * @param a_hinshi            品詞コード
     * @exception IllegalArgumentException a_reading or a_text is null.
     * @note
     *      他で使用されていないかどうかはチェックしない。
     */
    public Word(String a_reading, String a_text, int a_hinshi) {
        validate(a_reading, a_text, a_hinshi);

        // set member
        reading = a_reading;
        text = a_text;
        hinshi = a_hinshi;
    }

    /**
     * 読みを返す。
     * @return 読み文字列
     */
    public String getReading() {
        return reading;
    }

    /**
     * 見出し語を返す。
     * @return 見出し語文字列
     */
    public String getText() {
        return text;
    }

    /**
     * 品詞コードを返す。
     * @return 品詞コード
     */
    public int getHinshi() {
        return hinshi;
    }

    /**
     * プールから取得する。空の場合は新規に生成する。
     * @param a_reading           読み
     * @param a_text              見出し語
     * @param a_hinshi            品詞コード
     * @return インスタンス
     * @exception IllegalArgumentException a_reading or a_text is null.
     * @note
     *      他で使用されていないかどうかはチェックしない。
     */
    public synchronized static Word obtain(
        String a_reading, String a_text, int a_hinshi
    ) {
        Word word;
        if (pool != null) {
            // Validated before the pooled instance is taken, so a bad argument leaves the pool
            // untouched.
            validate(a_reading, a_text, a_hinshi);
            word = pool;
            // The pool holds at most one word. Taking it empties the slot, so the next obtain
            // allocates unless recycle runs again.
            pool = null;

            // set member
            word.reading = a_reading;
            word.text = a_text;
            word.hinshi = a_hinshi;
        } else {
            word = new Word(a_reading, a_text, a_hinshi);
        }
        return word;
    }

    /**
     * 退避する。
     */
    public void recycle() {
        // Locks Word.class, the same monitor as the static synchronized obtain.
        synchronized (Word.class) {
            text = null;
            reading = null;
            hinshi = 0;
            // Replaces any word already pooled. After recycle, reading and text are null, so
            // equals and hashCode on this object throw NullPointerException.
            pool = this;
        }
    }

    @Override
    public boolean equals(Object a_object) {
        boolean rc = false;
        if (a_object instanceof Word) {
            Word word = (Word)a_object;
            // All three fields must match.
            if (hinshi == word.hinshi &&
                reading.equals(word.reading) &&
                text.equals(word.text)) {
                rc = true;
            }
        }
        return rc;
    }

    @Override
    public int hashCode() {
        return hinshi ^ reading.hashCode() ^ text.hashCode();
    }

    /**
     * 有効性をチェックする。
     * @param a_reading           読み
     * @param a_text              見出し語
     * @param a_hinshi            品詞コード
     * @exception IllegalArgumentException a_reading or a_text is null.
     */
    private static void validate(
        String a_reading, String a_text, int a_hinshi
    ) {
        if (a_reading == null) {
            throw new IllegalArgumentException("a_reading is null.");
        }
        if (a_text == null) {
            throw new IllegalArgumentException("a_text is null.");
        }
        // Valid codes are 1 to 33 inclusive; 0 and 34 are rejected.
        if (a_hinshi <= 0 || 33 < a_hinshi) {
            throw new IllegalArgumentException("a_hinshi is " + a_hinshi);
        }
    }
}
