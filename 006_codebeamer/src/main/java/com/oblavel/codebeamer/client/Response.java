/*
 * Holds the HTTP status code and the response body already mapped to type T, as returned by
 * RestClient.
 */
package com.oblavel.codebeamer.client;

public class Response<T> {
	private int httpStatus;
	private T content;

	public Response(int httpStatus, T content) {
		this.httpStatus = httpStatus;
		this.content = content;
	}

	public int getHttpStatus() {
		return httpStatus;
	}

	public T getContent() {
		return content;
	}

}
