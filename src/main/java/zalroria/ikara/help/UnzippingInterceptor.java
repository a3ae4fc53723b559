/*
 * Decompresses gzip response bodies coming back through the OkHttp chain. A response marked gzip
 * gets a body that reads through a GzipSource, and its encoding header is stripped so later
 * readers see plain bytes; any other response returns as it came.
 */
package zalroria.ikara.help;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.GzipSource;
import okio.Okio;

/**
 * Unzips a gzip-encoded response body; any other response passes unchanged.
 */
public class UnzippingInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        // A missing header gives null, which equalsIgnoreCase treats as no match, so such
        // responses pass through.
        if (!"gzip".equalsIgnoreCase(response.header("Content-Encoding"))) {
            return response;
        }
        // The unzipped length is unknown, so both headers that describe the zipped body go.
        GzipSource body = new GzipSource(response.body().source());
        return response.newBuilder()
                .removeHeader("Content-Encoding")
                .removeHeader("Content-Length")
                .body(ResponseBody.create(response.body().contentType(), -1L, Okio.buffer(body)))
                .build();
    }
}
