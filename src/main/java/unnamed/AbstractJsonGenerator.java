/*
 * Base generator that keeps JSON output settings and sends each value write through the pretty
 * printer. The constructor reads the settings from a feature bitmask: escape codes, the highest
 * character left unescaped, whether field names are quoted, and the root separator.
 * verifyValueWrite picks the printer call from a status code and the current write context. The
 * setters return this, so calls can be chained, and they can change the settings after
 * construction.
 */
package unnamed;

import java.io.IOException;

public abstract class AbstractJsonGenerator extends BaseGenerator {

    /**
     * This one static array is shared by reference: every instance starts with it, and
     * setSchema(null) assigns the same array back, so no instance gets its own copy.
     */
    protected static final int[] emptyIntArray = CharTables.defaultEscapeCodes();

    /**
     * Stays at its default of 0 unless ESCAPE_NON_ASCII is set in the constructor's features,
     * which makes it 127. setHighestNonEscapedChar can change it later.
     */
    protected int highestNonEscapedChar;
    protected int[] escapeCodes = emptyIntArray;
    protected ByteSource rootValueSeparator = Separators.defaultRootSeparator;
    protected final Codec objectCodec;
    protected boolean unquotedFieldNames;
    protected BaseSerializable outputContext;

    public AbstractJsonGenerator(Codec objectCodec, int features, BaseRecord base) {
        super(features, base);
        this.objectCodec = objectCodec;

        if (JsonWriter2.Feature.ESCAPE_NON_ASCII.enabledIn(features)) {
            this.highestNonEscapedChar = 127;
        }

        // The flag is inverted: it is true when QUOTE_FIELD_NAMES is off in the features bitmask.
        this.unquotedFieldNames = !JsonWriter2.Feature.QUOTE_FIELD_NAMES.enabledIn(features);
    }

    protected void reportCantWriteFieldName(String typeMsg) throws IOException {
        // The message names both the attempted operation and the context type, for example "Can
        // not write a number, expecting field name (context: ...)".
        reportError(String.format("Can not %s, expecting field name (context: %s)", typeMsg, writeContext.typeDescription()));
    }

    // Writes whatever separator the context status calls for before a value.
    protected void verifyValueWrite(String typeMsg, int status) throws IOException {
        // Status 0 asks the printer to begin array values or object entries, whichever matches the
        // context, and does nothing at root level. Statuses 1, 2 and 3 write the array,
        // field-value and root separators. Status 5 reports a value written where a field name is
        // due. Status 4 and every other value end in throwInternalError.
        switch (status) {
        case 0:
            if (writeContext.inArray()) {
                prettyPrinter.beforeArrayValues(this);
            } else if (writeContext.inObject()) {
                prettyPrinter.beforeObjectEntries(this);
            }
            break;
        case 1:
            prettyPrinter.writeArrayValueSeparator(this);
            break;
        case 2:
            prettyPrinter.writeObjectFieldValueSeparator(this);
            break;
        case 3:
            prettyPrinter.writeRootValueSeparator(this);
            break;
        case 5:
            reportCantWriteFieldName(typeMsg);
            break;
        default:
            throwInternalError();
        }
    }

    public JsonWriter2 setSchema(BaseSerializable schemaObject) {
        if (schemaObject != null) {
            throw null;
        } else {
            // null restores the default escape codes
            this.escapeCodes = emptyIntArray;
        }
        return this;
    }

    public JsonWriter2 setHighestNonEscapedChar(int charCode) {
        // Negative codes are clamped to 0, so -1 stores 0 while 200 stores 200.
        this.highestNonEscapedChar = charCode < 0 ? 0 : charCode;
        return this;
    }

    public JsonWriter2 setRootValueSeparator(ByteSource sep) {
        // The separator is stored exactly as given, with no null check.
        this.rootValueSeparator = sep;
        return this;
    }
}
