/*
 * Parses a JSON reply from the CRM server into an integer error class and, along the way, into the
 * held AccountInfo. readObject wraps the stream in a JsonReader and passes it to readMessage,
 * which opens the top-level object. A statusCode of 200 hands the rest of that object to
 * readResponseData, and any other code hands it to readErrorResult. An object-shaped responseData
 * is parsed by the FromJson callback given at construction.
 */
package com.garnelin.cirrusinsight.crm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.CrmObject;
import com.garnelin.cirrusinsight.crm.database.CrmStreamObject;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CrmResponseReader {

  /**
   * Filled only when a reply carries an accountInfo object. A boolean there leaves the values from
   * an earlier reply on this same reader untouched.
   */
  AccountInfo accountInfo;

  private static void logDebug(String message) {
  }

  CrmObject.FromJson fromJson;

  public CrmResponseReader(CrmObject.FromJson fromJson) {
    this.fromJson = fromJson;
    accountInfo = new AccountInfo();
  }

  public AccountInfo getAccountInfo() {
    return accountInfo;
  }

  // maps the server's error code to an error class
  public int readErrorResult(JsonReader reader, int statusCode) throws IOException {
    // Stays 1 unless a known pairing matches. 401 gives 3 for NOT_IN_WHITELIST and 4 for any other
    // code, 409 with SFDC_INSTANCE_DOWN gives 5, and 412 with REQUEST_LIMIT_EXCEEDED gives 6.
    int errClass = 1;
    // Reads the remaining fields of the object that readMessage already opened, so it calls no
    // beginObject for it. readMessage closes that object afterwards.
    while (reader.hasNext()) {
      String name = reader.nextName();
      if (name.equals("responseData")) {

        reader.beginObject();
        while (reader.hasNext()) {
          name = reader.nextName();

          if (name.equals("errorCode")) {
            //read the error code
            String errorCode = reader.nextString();
            if (statusCode == 401) {
              if (errorCode.equalsIgnoreCase("NOT_IN_WHITELIST")) {
                //SFDC org is not in the whitelist
                errClass = 3;
              } else {
                errClass = 4;
              }
            } else if (statusCode == 409) {
              if (errorCode.equalsIgnoreCase("SFDC_INSTANCE_DOWN")) {
                errClass = 5;
              }
            } else if (statusCode == 412) {
              if (errorCode.equalsIgnoreCase("REQUEST_LIMIT_EXCEEDED")) {
                errClass = 6;
              }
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
    return errClass;
  }

  public int readMessage(JsonReader reader) throws IOException {
    //parse success/fail
    logDebug("CrmReader:readMessage");
    reader.beginObject();

    int errClass = 1;

    while (reader.hasNext()) {
      String name = reader.nextName();
      if (name.equals("success")) {
        // The success flag is consumed but ignored; the result depends on statusCode alone.
        CrmStreamObject.readBoolean(reader);
      } else if (name.equals("statusCode")) {
        int statusCode = reader.nextInt();

        // The chosen helper reads every field left in this object, so fields that follow
        // statusCode are handled there and not by this loop.
        if (statusCode == 200) {
          errClass = readResponseData(reader);
        } else {
          errClass = this.readErrorResult(reader, statusCode);
        }
      } else {
        reader.skipValue();
      }
    }
    reader.endObject();
    return errClass;
  }

  public int readObject(InputStream inputStream) {
    logDebug("CrmReader:readObject");
    JsonReader reader = null;
    // Stays 1 for a null stream or any exception during parsing, because the exception is only
    // printed.
    int errClass = 1;
    if (inputStream != null) {
      //parse errCode
      try {

        reader = new JsonReader(new InputStreamReader(new BufferedInputStream(inputStream)));
        errClass = readMessage(reader);
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        // Closing the JsonReader also closes the wrapped reader and stream.
        if (reader != null) {
          try {
            reader.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    } else {
      logDebug("no input stream");
    }

    return errClass;
  }

  public int readResponseData(JsonReader reader) throws IOException {
    logDebug("CrmReader:readResponseData");
    int errClass = 1;
    String name;
    while (reader.hasNext()) {
      name = reader.nextName();
      if (name.equals("responseData")) {
        JsonToken token = reader.peek();
        // A boolean responseData gives 0 when true and keeps 1 when false.
        if (token == JsonToken.BOOLEAN) {
          boolean responseData = CrmStreamObject.readBoolean(reader);
          if (responseData) {
            errClass = 0;
          }
        } else if (token == JsonToken.BEGIN_OBJECT) {
          // An object gives -1 when no callback is set (the value is skipped) or when the
          // callback's read returns true. A false return keeps 1.
          if (fromJson == null) {
            reader.skipValue();
            errClass = -1;
          } else if (fromJson.read(reader)) {
            errClass = -1;
          }
        } else {
          reader.skipValue();
        }
      } else if (name.equals("accountInfo")) {
        JsonToken token = reader.peek();
        if (token == JsonToken.BOOLEAN) {
          logDebug("accountInfo has not changed");
          reader.skipValue();
        } else if (token == JsonToken.BEGIN_OBJECT) {
          //only read in the account info if it actually exists
          logDebug("read accountInfo");
          accountInfo.read(reader);
        } else {
          reader.skipValue();
        }
      } else {
        reader.skipValue();
      }
    }
    return errClass;
  }
}
