package com.braladex.taxiclient.network;

/*
Слушатель результата запроса к серверу
 */
public interface ResponseListener {
    /**
     * A response with a non-OK status is still a parsed response, so check isError.
     */
    void onResponse(CommandResponse response);

    void onFailure(ErrorInfo info);
}
