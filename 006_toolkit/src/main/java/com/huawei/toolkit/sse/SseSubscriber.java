/*
 * Consumes the body parts of a streamed SSE response and passes each part's bytes to the caller's
 * callback. It asks for unlimited parts on subscription and checks the progress indicator before
 * each part, so a cancelled task stops the stream through the close action. On completion it
 * reports a stored status code of 300 or above through the error callback.
 */
package com.huawei.toolkit.sse;

import com.intellij.openapi.progress.ProgressIndicator;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

import org.apache.commons.lang3.ObjectUtils;
import org.asynchttpclient.HttpResponseStatus;
import org.asynchttpclient.netty.EagerResponseBodyPart;
import org.jetbrains.annotations.NotNull;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SseSubscriber implements Subscriber<EagerResponseBodyPart> {
    private final static Logger log = LoggerFactory.getLogger(SseSubscriber.class);

    private final Consumer<ByteBuffer> callback;

    private final ProgressIndicator indicator;

    private final Runnable close;

    private final Consumer<Throwable> errorCallBack;

    private HttpResponseStatus currentStatus;

    public SseSubscriber(@NotNull Consumer<ByteBuffer> callback, ProgressIndicator indicator, Runnable close,
        Consumer<Throwable> errorCallBack, HttpResponseStatus currentStatus) {
        this.callback = callback;
        this.indicator = indicator;
        this.close = close;
        this.errorCallBack = errorCallBack;
        this.currentStatus = currentStatus;
    }

    @Override
    public void onSubscribe(Subscription s) {
        // Requesting Long.MAX_VALUE signals unbounded demand, so parts are pushed as they arrive
        // with no further request calls.
        s.request(Long.MAX_VALUE);
        log.info("SseSubscriber-> onSubscribe");
    }

    @Override
    public void onNext(EagerResponseBodyPart httpResponseBodyPart) {
        // When the background task is cancelled, the part is dropped and close runs; the close
        // action built in SseClient.doExecute marks the request future done and sends a
        // manual-close error to the error callback.
        if (indicator.isCanceled()) {
            log.info("Close SSE request at onNext by indicator.");
            close.run();
            return;
        }
        try {
            ByteBuffer byteBuffer = httpResponseBodyPart.getBodyByteBuffer();
            log.debug("SseSubscriber-> onNext");
            callback.accept(byteBuffer);
        } catch (Exception exception) {
            log.error("SseSubscriber-> onNext, {}", exception.getMessage());
        }
    }

    @Override
    public void onError(Throwable t) {
        // Only logs; the error callback is not called here.
        log.error("SseSubscriber-> onError, {}", t.getMessage());
    }

    @Override
    public void onComplete() {
        // For example, a stored status of 404 yields an error whose message is
        // {"statusCode":"404", "url":"..."} with the request URL; a null status or one below 300
        // reports nothing.
        if (ObjectUtils.isNotEmpty(this.currentStatus) && this.currentStatus.getStatusCode() >= 300) {
            errorCallBack.accept(new Exception(String.format("{\"statusCode\":\"%s\", \"url\":\"%s\"}",
                this.currentStatus.getStatusCode(), this.currentStatus.getUri().toUrl())));
        }
        log.info("SseSubscriber-> onComplete");
    }
}
