// Stand-in for android.net.http.AndroidHttpClient (removed from the platform, absent from
// android-all 35): only getUngzippedContent, which HttpSender calls.
package android.net.http;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public final class AndroidHttpClient {

    private AndroidHttpClient() {
    }

    /** The entity's content, gunzipped when its Content-Encoding is gzip; null when it has none. */
    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        InputStream content = entity.getContent();
        if (content == null) {
            return null;
        }
        Header encoding = entity.getContentEncoding();
        if (encoding != null && encoding.getValue() != null
                && "gzip".equalsIgnoreCase(encoding.getValue().trim())) {
            return new GZIPInputStream(content);
        }
        return content;
    }
}
