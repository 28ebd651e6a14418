/*
 * Identity converter for String responses: the raw response text becomes the body unchanged.
 */
package cn.aldevia.sdk.common.http.def;

import cn.aldevia.sdk.common.http.HttpConvertable;
import cn.aldevia.sdk.common.http.HttpResponse;
import cn.aldevia.sdk.common.http.HttpRunnable;

/**
 * Keeps the response text as the body.
 */
public class StringConverter implements HttpConvertable<String> {

    @Override
    public String onResponseConvert(HttpRunnable<String> httpRun, HttpResponse<String> response, String result) {
        // Neither httpRun nor response is read, and a null result stays null.
        return result;
    }
}
