package cn.aldevia.restful;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Reads the error body {"error":{"code":N,"msg":"..."}} of a non-2xx reply.
 */
public class XLinkRestfulError {

    /**
     * A body that is missing or not in that form gives the HTTP status as the code and the body
     * text as the message.
     */
    public static ErrorWrapper.Error parseError(Response<?> response) {
        String text = null;
        try {
            ResponseBody body = response.errorBody();
            if (body != null) {
                text = body.string();
            }
        } catch (IOException e) {
            // unreadable body: only the status is left
        }
        return parseError(response.code(), text);
    }

    static ErrorWrapper.Error parseError(int httpCode, String text) {
        try {
            JsonObject error = JsonParser.parseString(text).getAsJsonObject().getAsJsonObject("error");
            JsonElement msg = error.get("msg");
            return new ErrorWrapper.Error(error.get("code").getAsInt(), msg == null || msg.isJsonNull() ? text : msg.getAsString());
        } catch (RuntimeException e) {
            return new ErrorWrapper.Error(httpCode, text);
        }
    }

    public static class ErrorWrapper {

        public static class Error extends Exception {
            public final int code;

            public Error(int code, String msg) {
                super(msg);
                this.code = code;
            }
        }
    }
}
