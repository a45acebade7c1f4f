/*
 * Contract for reply parsers: consume one responseData JSON value from the reader and return true
 * on success, which ResponseReader turns into -1.
 */
package com.garnelin.assistantto.api;

import android.util.JsonReader;

import java.io.IOException;

public abstract class ResponseParser {

  public abstract boolean parse(JsonReader reader) throws IOException;

}
