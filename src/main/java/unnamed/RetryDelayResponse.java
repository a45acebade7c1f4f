/*
 * Reads a retry delay from a JSON object. The first nextRequestWaitMillis field found is returned,
 * other fields are skipped, and the reader is closed on every exit.
 */
package unnamed;

import android.util.JsonReader;
import android.util.JsonToken;

import com.google.auto.value.AutoValue;

import java.io.IOException;
import java.io.Reader;

/** Represents and parses server-returned JSON data containing the delay in retrying a failed request. */
@AutoValue
public abstract class RetryDelayResponse {

  /** Retry delay in milliseconds. */
  public abstract long nextRequestWaitMillis();

  public static RetryDelayResponse parse(Reader reader) throws IOException {
    JsonReader rd = new JsonReader(reader);
    try {
      rd.beginObject();
      while (rd.hasNext()) {
        String name = rd.nextName();
        if (name.equals("nextRequestWaitMillis")) {
          // Accepts the delay as a number or a numeric string, so "5000" and 5000 both yield 5000
          // ms. A non-numeric string throws NumberFormatException rather than IOException.
          if (rd.peek() == JsonToken.STRING) {
            long value = Long.parseLong(rd.nextString());
            return new AutoValue_RetryDelayResponse(value);
          } else {
            long value = rd.nextLong();
            return new AutoValue_RetryDelayResponse(value);
          }
        } else {
          rd.skipValue();
        }
      }
      // Reached when the object ends without the field, including an empty object {}.
      throw new IOException("Response is missing nextRequestWaitMillis field.");
    } finally {
      rd.close();
    }
  }
}
