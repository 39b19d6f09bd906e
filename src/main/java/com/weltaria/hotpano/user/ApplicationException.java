package com.weltaria.hotpano.user;

/**
 * Base of the app's own failures; unchecked, as no caller of the server calls catches it.
 */
public class ApplicationException extends RuntimeException {

	public ApplicationException(String detailMessage) {
		super(detailMessage);
	}

	public ApplicationException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ApplicationException(Throwable throwable) {
		super(throwable);
	}
}
