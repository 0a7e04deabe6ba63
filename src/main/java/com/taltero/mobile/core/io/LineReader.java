package com.taltero.mobile.core.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * 改行コードが CRLF/LF/CR のいずれかのテキストを読み込むためのシンプルなインタフェース。
 */
public interface LineReader extends Closeable {

    /**
     * テキストから一行を読み込み、テキストの最後に到達した場合は {@code null} を返却する。
     * 改行自身は返却文字列には含まれない。
     *
     * @return 読込んだ行の文字列。入力の末端に到達したとき {@code null} が返却される。
     * @throws IOException IO エラーが発生した場合
     */
    String readLine() throws IOException;
}
