// Stand-in for the platform's HTTP client helper: a real form POST with Apache httpclient that returns the response body.
package com.ai.bss.infrastructure.util;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP calls to other services.
 */
public final class HttpServiceUtil {

    private static final Logger log = LoggerFactory.getLogger(HttpServiceUtil.class);

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private static final int SOCKET_TIMEOUT_MS = 10000;

    private HttpServiceUtil() {
    }

    /**
     * POSTs to {@code url}. Non-empty {@code params} are sent as an
     * application/x-www-form-urlencoded body; null or empty params send an empty body.
     * {@code charset} (UTF-8 when null) encodes the form and decodes the answer.
     *
     * @return the response body ("" when the answer has none), whatever the HTTP status
     * @throws IOException when the server cannot be reached or the exchange fails
     */
    public static String sendPost(String url, Map<String, String> params, Charset charset) throws IOException {
        Charset cs = charset == null ? StandardCharsets.UTF_8 : charset;
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT_MS)
                .setConnectionRequestTimeout(CONNECT_TIMEOUT_MS)
                .setSocketTimeout(SOCKET_TIMEOUT_MS)
                .build();
        HttpPost post = new HttpPost(url);
        post.setConfig(config);
        if (params != null && !params.isEmpty()) {
            List<NameValuePair> pairs = new ArrayList<>(params.size());
            for (Map.Entry<String, String> entry : params.entrySet()) {
                pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            post.setEntity(new UrlEncodedFormEntity(pairs, cs));
        }
        try (CloseableHttpClient client = HttpClients.createDefault();
                CloseableHttpResponse response = client.execute(post)) {
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            String body = entity == null ? "" : EntityUtils.toString(entity, cs);
            if (status < 200 || status >= 300) {
                log.warn("sendPost {} answered HTTP {}: {}", url, status, body);
            } else {
                log.debug("sendPost {} answered HTTP {}", url, status);
            }
            return body;
        }
    }
}
