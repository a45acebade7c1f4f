/*
 * Turns an HTTP reply stream into a result code for ApiClient while filling the given parser and
 * an AccountInfo2. parseStream opens a JsonReader, parseResponse walks the top-level object, and
 * once it meets statusCode it hands the rest of that same object to parseSuccessData for 200 or
 * parseErrorCode otherwise. The codes are -1 for parsed object data, 0 for a true boolean
 * responseData, 3 to 6 for recognized error codes and 1 for everything else.
 */
package com.garnelin.assistantto.api;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ResponseReader {

  private static final String TAG = "j";

  /**
   * Filled in place by parseSuccessData; when null, an object responseData is skipped but still
   * counts as -1.
   */
  ResponseParser responseData;
  /**
   * Filled from an accountInfo key that follows a 200 statusCode.
   */
  AccountInfo2 accountInfo;

  public ResponseReader(ResponseParser parser) {
    this.responseData = parser;
    accountInfo = new AccountInfo2();
  }

  public AccountInfo2 getAccountInfo() {
    return accountInfo;
  }

  /**
   * Goes on reading the top-level object's remaining keys without opening it. Only 401, 409 and
   * 412 change the result: 401 gives 3 for its matching errorCode and 4 for any other, while 409
   * and 412 give 5 and 6 only for their exact code, ignoring case. Example: status 401 with
   * "not_in_whitelist" gives 3, which ApiClient reports as 103.
   */
  public int parseErrorCode(JsonReader reader, int statusCode) throws IOException {
    int result = 1;
    while (reader.hasNext()) {
      String key = reader.nextName();
      if (key.equals("responseData")) {
        reader.beginObject();
        while (reader.hasNext()) {
          String name = reader.nextName();
          if (name.equals("errorCode")) {
            String errorCode = reader.nextString();
            switch (statusCode) {
              case 401:
                if (errorCode.equalsIgnoreCase("NOT_IN_WHITELIST")) {
                  result = 3;
                } else {
                  result = 4;
                }
                break;
              case 409:
                if (errorCode.equalsIgnoreCase("SFDC_INSTANCE_DOWN")) {
                  result = 5;
                }
                break;
              case 412:
                if (errorCode.equalsIgnoreCase("REQUEST_LIMIT_EXCEEDED")) {
                  result = 6;
                }
                break;
            }
          } else {
            reader.skipValue();
          }
        }
        reader.endObject();
      } else {
        reader.skipValue();
      }
    }
    return result;
  }

  /**
   * Keys are handled in stream order, so a responseData placed before statusCode is skipped here
   * and never parsed; success is read and ignored.
   */
  public int parseResponse(JsonReader reader) throws IOException {
    int result = 1;
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if (name.equals("success")) {
        reader.nextBoolean();
      } else if (name.equals("statusCode")) {
        int statusCode = reader.nextInt();
        if (statusCode == 200) {
          result = parseSuccessData(reader);
        } else {
          result = parseErrorCode(reader, statusCode);
        }
      } else {
        reader.skipValue();
      }
    }
    reader.endObject();
    return result;
  }

  /**
   * A null stream gives 1, and so does any exception, malformed JSON included, after it is
   * printed; closing the reader also closes in.
   */
  public int parseStream(InputStream in) {
    JsonReader reader = null;
    if (in != null) {
      try {
        reader = new JsonReader(new InputStreamReader(new BufferedInputStream(in)));
        return parseResponse(reader);
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        if (reader != null) {
          try {
            reader.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    } else {
      Log.w(TAG, "no input stream");
    }
    return 1;
  }

  /**
   * Like parseErrorCode, reads the remaining keys of the already open top-level object. A false
   * boolean responseData or any other token type leaves the result unchanged.
   */
  public int parseSuccessData(JsonReader reader) throws IOException {
    int result = 1;
    while (reader.hasNext()) {
      String name = reader.nextName();
      if (name.equals("responseData")) {
        JsonToken peek = reader.peek();
        if (peek == JsonToken.BOOLEAN) {
          if (reader.nextBoolean())
            result = 0;
        } else if (peek == JsonToken.BEGIN_OBJECT) {
          if (responseData == null) {
            reader.skipValue();
            result = -1;
          } else {
            boolean success = responseData.parse(reader);
            if (success)
              result = -1;
          }
        } else {
          reader.skipValue();
        }
      } else if (name.equals("accountInfo")) {
        accountInfo.parse(reader);
      } else {
        reader.skipValue();
      }
    }
    return result;
  }

}
