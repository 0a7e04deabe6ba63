package com.taltero.mobile.core.net;

import java.io.IOException;

/**
 * Base for one request's connection lifecycle. Subclasses read every setting from config, which
 * the constructor stores as given.
 */
public abstract class Transport {
    RequestConfig config;

    Transport(RequestConfig config) {
        this.config = config;
    }

    /**
     * 이 함수는 URLConnection을 포함한 연결설정을 진행한다.
     *
     * @throws IOException
     */

    abstract void open() throws IOException;

    /**
     * 이 함수는 HTTP 응답의 statusCode를 돌려준다.
     *
     * @return HTTP 응답의 statusCode
     * 매개변수 없음.
     * @throws IOException
     */
    abstract int getStatusCode() throws IOException;

    /**
     * 이 함수는 실지 응답을 얻는다.
     *
     * @return 실제 서버로 부터 얻은 응답. 매개변수 없음.
     * @throws IOException
     */
    abstract HttpResponse getResponse() throws IOException;

    /**
     * 이 함수는 연결을 끊는다.
     */
    abstract void close();
}
