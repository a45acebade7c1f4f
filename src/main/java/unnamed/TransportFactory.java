package unnamed;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Transformer;
import com.google.android.datatransport.Transport;

/**
 * Creates instances of {@link Transport}.
 */
public interface TransportFactory {

  /**
   * Creates an instance of {@link Transport} that handles data of
   * type {@code <T>} with the ability to encode the data to bytes using the {@code encoding} and
   * {@code transformer} provided.
   */
  <T> Transport<T> newTransport(
      String name, Class<T> payloadType, Encoding encoding, Transformer<T, byte[]> transformer);
}
