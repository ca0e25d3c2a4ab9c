package com.wordnik.swagger;

/**
 * A failed backend call: the code tells where it failed (500 for a body that does not parse,
 * 700 for a request that could not be sent or that the server did not answer with 200) and the
 * message says why.
 */
public class ApiException extends Exception {
  private int code = 0;
  private String message = null;

  public ApiException() {}

  public ApiException(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public int getCode() {
    return code;
  }

  public void setCode(int code) {
    this.code = code;
  }

  @Override
  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }
}
