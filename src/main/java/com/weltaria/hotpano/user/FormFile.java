package com.weltaria.hotpano.user;

/**
 * A file part of a form post: its file name, its bytes and the form field that carries it.
 */
public class FormFile {
	private String fileName;
	private byte[] data;
	private String formName;

	public FormFile(String fileName, byte[] data, String formName) {
		this.fileName = fileName;
		this.data = data;
		this.formName = formName;
	}

	public String getFileName() {
		return fileName;
	}

	public byte[] getData() {
		return data;
	}

	public String getFormName() {
		return formName;
	}
}
