/*
 * Stateless singleton ElementParser that hands each element to ReportJsonParser.readValue. Checked
 * exceptions from readValue pass through sneakyThrow unchanged, because deserialize declares none.
 */
package unnamed;

import android.util.JsonReader;

final class ReaderDeserializer implements ReportJsonParser.ElementParser {

    private static final ReaderDeserializer INSTANCE = new ReaderDeserializer();

    private ReaderDeserializer() {
    }

    public static ReportJsonParser.ElementParser getInstance() {
        return INSTANCE;
    }

    @Override
    public Object deserialize(JsonReader reader) {
        try {
            return ReportJsonParser.readValue(reader);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so nothing is checked at runtime, and the method never returns
        // normally. The RuntimeException return type only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
