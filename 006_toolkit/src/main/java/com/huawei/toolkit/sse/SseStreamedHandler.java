/*
 * Receives a streamed HTTP response for the SSE request and hands its body to an SseSubscriber.
 * onStatusReceived stores the response status, and onStream then subscribes a new SseSubscriber
 * that carries the callbacks, the progress indicator, the close action and that stored status.
 * Errors reported by the client go straight to the error callback, while the other callbacks only
 * log and continue.
 */
package com.huawei.toolkit.sse;

import com.huawei.toolkit.util.CommonUtil;
import com.intellij.openapi.progress.ProgressIndicator;

import io.netty.handler.codec.http.HttpHeaders;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

import org.asynchttpclient.AsyncHandler;
import org.asynchttpclient.HttpResponseBodyPart;
import org.asynchttpclient.HttpResponseStatus;
import org.asynchttpclient.handler.StreamedAsyncHandler;
import org.jetbrains.annotations.NotNull;
import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SseStreamedHandler implements StreamedAsyncHandler<AsyncHandler.State> {
    private final static Logger log = LoggerFactory.getLogger(SseStreamedHandler.class);

    private final Consumer<ByteBuffer> callback;

    private final Consumer<Throwable> errorCallBack;

    private final ProgressIndicator indicator;

    private final Runnable close;

    /**
     * Set by onStatusReceived and read in onStream; it stays null until a status arrives.
     */
    private HttpResponseStatus currentStatus;

    public SseStreamedHandler(@NotNull Consumer<ByteBuffer> callback, @NotNull Consumer<Throwable> errorCallBack,
        ProgressIndicator indicator, Runnable close) {
        this.callback = callback;
        this.errorCallBack = errorCallBack;
        this.indicator = indicator;
        this.close = close;
    }

    @Override
    public State onStream(Publisher publisher) {
        // Each call subscribes a fresh subscriber, which copies currentStatus at this moment, so a
        // later status change does not reach it.
        publisher.subscribe(
            new SseSubscriber(callback, indicator, close, errorCallBack, this.currentStatus));
        log.info("SseStreamedHandler-> onStream");
        return State.CONTINUE;
    }

    @Override
    public State onStatusReceived(HttpResponseStatus responseStatus) {
        this.currentStatus = responseStatus;
        log.info("SseStreamedHandler-> onStatusReceived Url:{}, StatusCode:{}",
            CommonUtil.anonymize(responseStatus.getUri().getBaseUrl()), responseStatus.getStatusCode());
        return State.CONTINUE;
    }

    @Override
    public State onHeadersReceived(HttpHeaders headers) {
        log.info("SseStreamedHandler-> onHeadersReceived");
        return State.CONTINUE;
    }

    @Override
    public State onBodyPartReceived(HttpResponseBodyPart bodyPart) {
        // Only logs: body bytes reach the caller through the subscriber created in onStream, not
        // through this method.
        log.info("SseStreamedHandler-> onBodyPartReceived");
        return State.CONTINUE;
    }

    @Override
    public void onThrowable(Throwable t) {
        // The error callback gets the original throwable before logging, while the log keeps only
        // the anonymized message.
        errorCallBack.accept(t);
        log.error("SseStreamedHandler-> onThrowable, {}", CommonUtil.anonymize(t.getMessage()));
    }

    @Override
    public State onCompleted() {
        log.info("SseStreamedHandler-> onCompleted");
        // ABORT is the value the handler yields on completion; doExecute in SseClient waits for it
        // through future.get and discards it.
        return State.ABORT;
    }
}
