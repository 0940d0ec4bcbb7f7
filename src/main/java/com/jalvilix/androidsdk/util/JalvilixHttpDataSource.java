package com.jalvilix.androidsdk.util;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's HTTP data sources: ExoPlayer's DefaultHttpDataSource (whose factory is final, so it
 * is wrapped) that also sends the SDK's X-Jalvilix-User-Agent header with each request.
 */
public class JalvilixHttpDataSource {

    public static final class Factory implements HttpDataSource.Factory {
        private final DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory();

        public Factory() {
            setDefaultRequestProperties(new HashMap<>());
        }

        @Override
        public HttpDataSource createDataSource() {
            return factory.createDataSource();
        }

        @Override
        public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
            Map<String, String> properties = new HashMap<>(defaultRequestProperties);
            properties.put("X-Jalvilix-User-Agent", JalvilixNetwork.userAgentX);
            factory.setDefaultRequestProperties(properties);
            return this;
        }

        public Factory setUserAgent(String userAgent) {
            factory.setUserAgent(userAgent);
            return this;
        }

        public Factory setTransferListener(TransferListener transferListener) {
            factory.setTransferListener(transferListener);
            return this;
        }

        public Factory setConnectTimeoutMs(int connectTimeoutMs) {
            factory.setConnectTimeoutMs(connectTimeoutMs);
            return this;
        }

        public Factory setReadTimeoutMs(int readTimeoutMs) {
            factory.setReadTimeoutMs(readTimeoutMs);
            return this;
        }

        public Factory setAllowCrossProtocolRedirects(boolean allowCrossProtocolRedirects) {
            factory.setAllowCrossProtocolRedirects(allowCrossProtocolRedirects);
            return this;
        }
    }
}
