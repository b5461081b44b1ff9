/*
 * Builds a one-shot HTTP GET client in one of two implementations, picked by a type name, and
 * exposes the outcome through package-private accessors. A caller obtains a Builder from create,
 * sets the base URL, query parameters and timeouts, then calls build, which fixes the URL and
 * request at that moment. Later setter calls do not reach a client that is already built. execute
 * performs the request and throws on any status other than 200. The accessors hold 0 or null until
 * execute has run.
 */
package br.com.renrabex.taxifonecliente.remote.service;

import android.net.Uri;
import android.text.TextUtils;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public abstract class TaxifoneHttpClient {

    public static String TYPE_APACHE = "ApacheHttpClient";

    public static String TYPE_HTTP_URL_REQUEST = "HttpUrlRequest";

    /**
     * Sends the request and records the status and body, throwing a RuntimeException that carries
     * the status and body when the status is not 200.
     */
    abstract void execute() throws Exception;

    abstract int getResponseCode();

    abstract String getResponseBody();

    abstract String getCompleteUrl();

    public static abstract class Builder {

        protected String baseUrl;

        protected Map<String, Object> urlParams;

        protected int connectTimeout;

        protected int readTimeout;

        /**
         * A null or empty type, or "ApacheHttpClient" in any letter case, selects the Apache
         * builder, and "HttpUrlRequest" in any case selects the other. Any other string throws
         * IllegalArgumentException.
         */
        public static Builder create(String type) {

            if (type == null || type.isEmpty() || type.equalsIgnoreCase(TYPE_APACHE)) {
                return new ApacheHttpClientBuilder();
            } else if (TYPE_HTTP_URL_REQUEST.equalsIgnoreCase(type)) {
                return new HttpUrlRequestHttpClientBuilder();
            } else {
                throw new IllegalArgumentException();
            }
        }

        public abstract TaxifoneHttpClient build();

        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder setUrlParams(Map<String, Object> urlParams) {

            this.urlParams = urlParams;
            return this;
        }

        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        /**
         * Timeouts left unset stay 0, which both underlying libraries treat as no timeout.
         */
        static class HttpUrlRequestHttpClientBuilder extends Builder {

            private String completeUrl;

            @Override
            public TaxifoneHttpClient build() {

                HttpRequest request;
                // The third argument asks the library to encode the parameters, and the URL with
                // its query is fixed here, at build time, rather than in execute.
                request = HttpRequest.get(baseUrl, urlParams, true);
                this.completeUrl = request.url().toString();
                request.connectTimeout(connectTimeout);
                request.readTimeout(readTimeout);

                return new TaxifoneHttpClient() {

                    private int responseCode;
                    private String responseBody;

                    void execute() {

                        // Reading the body is what sends the request, so the status code is read
                        // afterwards from the same request.
                        responseBody = request.body();
                        responseCode = request.code();

                        // The body is stored before this check, so on failure getResponseBody
                        // still returns the error body.
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            throw new RuntimeException("status HTTP: " + responseCode + "; resposta: " + responseBody);
                        }
                    }

                    int getResponseCode() {
                        return responseCode;
                    }

                    String getResponseBody() {
                        return responseBody;
                    }

                    @Override
                    String getCompleteUrl() {
                        return completeUrl;
                    }
                };

            }
        }

        static class ApacheHttpClientBuilder extends Builder {


            /**
             * Joins the parameters as key=value pairs separated by "&", encoding only the values.
             * For example, {a: "x y", b: null} gives "a=x%20y", because null values are skipped.
             */
            private String toQueryString(Map<String, Object> queryParams) {
                List<String> queryPairs = new ArrayList<>();

                for (String key : queryParams.keySet()) {

                    if (queryParams.get(key) == null)
                        continue;

                    queryPairs.add(key + "=" + Uri.encode(queryParams.get(key).toString()));
                }

                return TextUtils.join("&", queryPairs);
            }

            @Override
            public TaxifoneHttpClient build() {

                BasicHttpParams params = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(params, this.connectTimeout);
                HttpConnectionParams.setSoTimeout(params, this.readTimeout);

                final HttpClient client = new DefaultHttpClient(params);
                String queryStringParams = toQueryString(urlParams);
                final String completeUrl = this.baseUrl + "?" + queryStringParams;
                final HttpGet request = new HttpGet(completeUrl);

                return new TaxifoneHttpClient() {

                    private int responseCode;
                    private String responseBody;

                    void execute() throws Exception {
                        HttpResponse response = client.execute(request);
                        HttpEntity entity = response.getEntity();
                        String charset = null;
                        // This parses the charset from a header such as "text/html; charset=UTF-8"
                        // and yields "UTF-8". Any failure, such as a missing Content-Type, is
                        // swallowed and leaves charset null.
                        try {
                            String contentType = response.getEntity().getContentType().getValue();
                            for (String part : contentType.split(";")) {
                                if (part.trim().startsWith("charset"))
                                    charset = part.split("=")[1].trim();
                            }
                        } catch (Exception e) {
                        }

                        BufferedReader buffReader;

                        // A null charset falls back to the platform default charset for decoding.
                        if (charset != null)
                            buffReader = new BufferedReader(new InputStreamReader(entity.getContent(), charset));
                        else
                            buffReader = new BufferedReader(new InputStreamReader(entity.getContent()));

                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        // Each line is prefixed with "\n", and the trim below removes the leading
                        // one along with any outer whitespace, so "a" then "b" becomes "a\nb".
                        while ((line = buffReader.readLine()) != null)
                            sb.append("\n").append(line);
                        String body = sb.toString().trim();
                        responseCode = response.getStatusLine().getStatusCode();

                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            throw new RuntimeException("status HTTP: " + responseCode + "; resposta: " + body);
                        }
                        // Unlike the other implementation, the body is stored only after a 200
                        // status, so after a failure getResponseBody stays null and the body
                        // appears only in the exception message.
                        responseBody = body;

                    }

                    int getResponseCode() {
                        return responseCode;
                    }

                    String getResponseBody() {
                        return responseBody;
                    }

                    String getCompleteUrl() {
                        return completeUrl;
                    }

                };
            }
        }
    }
}
