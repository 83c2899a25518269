/*
 * Sends Java objects as JSON to a remote server over HTTP. A caller gets the single shared
 * instance and calls putDataJson or postDataJson with an object and a path. The object is
 * serialized to indented JSON by one shared Jackson writer. The path is appended to a base URL
 * that is read once from properties, and the result is sent as a PUT or a POST. Each request opens
 * and closes its own HttpClient. A response handler turns any status outside 200–299 into an
 * exception, and that exception is caught and logged rather than thrown to the caller.
 */
package com.huawei.codebot.db;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.huawei.codebot.utils.PropertiesUtil;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteDao {

    private static final Logger logger = LoggerFactory.getLogger(RemoteDao.class);
    /**
     * Read once when the class initializes; every request URL starts with this value.
     */
    private static final String FIXBOT_SERVER_URL = PropertiesUtil.getValue("fixbot.server.url");
    private static final RemoteDao INSTANCE = new RemoteDao();

    //create ObjectWriter
    private static ObjectWriter pObjectWriter = new ObjectMapper().writerWithDefaultPrettyPrinter();

    private  RemoteDao() {
    }

    public static RemoteDao getInstance() {
        return INSTANCE;
    }

    /**
     * A JsonProcessingException from serialization propagates before any request is sent, while
     * HTTP and I/O failures are only logged inside executePutRequest.
     */
    public void putDataJson(Object data, String uri) throws JsonProcessingException {
        String json = pObjectWriter.writeValueAsString(data);
        if(logger.isDebugEnabled()){
            logger.debug(json);
        }
        executePutRequest(getUrl(uri), json);
    }

    public void postDataJson(Object data, String uri) throws JsonProcessingException {
        String json = pObjectWriter.writeValueAsString(data);
        executePostRequest(getUrl(uri), json);
    }

    /**
     * Plain concatenation with no separator added: a base of "B" and a uri of "/items" give
     * "B/items", but "items" gives "Bitems", so the uri must supply its own leading slash when the
     * base has no trailing one.
     */
    private String getUrl(String uri){
        return FIXBOT_SERVER_URL + uri;
    }

    private void executePutRequest(String url, String json) {
        HttpPut httpPut = new HttpPut(url);
        StringEntity stringEntity = new StringEntity(json, "UTF-8");
        stringEntity.setContentEncoding(new BasicHeader("Content-Type", "application/json"));

        // A fresh client per request, closed by try-with-resources even when execute throws.
        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            httpPut.setEntity(stringEntity);
            httpPut.setHeader("Accept", "application/json");
            httpPut.setHeader("Content-type", "application/json");

            // The body string the handler returns is discarded; only the exception it throws for a
            // non-2xx status matters here.
            httpclient.execute(httpPut, getResponseHandler());

        } catch (ClientProtocolException e) {
            // ClientProtocolException extends IOException, so this catch must stay ahead of the
            // IOException one; it also receives the non-2xx exception from the response handler.
            logger.error("Unexpected problem happened with executing http request on " + url, e);

        } catch (IOException e) {
            // Catches every other I/O failure, whether from sending, reading or closing the
            // client, and only logs it.
            logger.error("Not able to close http connection to " + url, e);
        }
    }

    private void executePostRequest(String url, String json) {
        HttpPost httpPost = new HttpPost(url);
        //创建httPost
        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Content-type", "application/json");
        StringEntity stringEntity;
        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            stringEntity = new StringEntity(json, "UTF-8");
            httpPost.setEntity(stringEntity);
            // Same handler as for PUT, so a non-2xx reply ends in the ClientProtocolException
            // catch below and is logged, not thrown.
            httpclient.execute(httpPost, getResponseHandler());

        } catch (ClientProtocolException e) {
            logger.error("Unexpected problem happened with executing http post request on " + url, e);

        } catch (IOException e) {
            logger.error("Not able to close http post connection to " + url, e);
        }
    }

    /**
     * Status 200 through 299 returns the body as a string, or null when the response has no
     * entity. Any other status, for example 300 or 404, throws ClientProtocolException, which the
     * execute methods catch.
     */
    private ResponseHandler<String> getResponseHandler() {
        return (response) -> {
            int status = response.getStatusLine().getStatusCode();

            if (status >= 200 && status < 300) {
                HttpEntity entity = response.getEntity();
                return entity != null ? EntityUtils.toString(entity) : null;
            } else {
                throw new ClientProtocolException("Unexpected response status :" + status );
            }
        };
    }

}
