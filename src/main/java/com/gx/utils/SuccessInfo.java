package com.gx.utils;

/**
 * The outcome of an operation: whether it succeeded, and a message on it.
 */
public class SuccessInfo {
	private boolean success;
	private String message;

	public SuccessInfo(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
