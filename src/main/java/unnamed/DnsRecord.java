package unnamed;

/**
 * One record of a DNS answer (dnsjava's Record underneath). DnsLookup returns SRV records as
 * SrvRecord and MX records as MxRecord.
 */
public class DnsRecord {

    /**
     * A domain name in a record.
     */
    public static final class Name {
        private final org.xbill.DNS.Name name;

        Name(org.xbill.DNS.Name name) {
            this.name = name;
        }

        /**
         * The name as text; with omitFinalDot true, "mail.example.com" rather than
         * "mail.example.com.".
         */
        public String toNameString(boolean omitFinalDot) {
            return name.toString(omitFinalDot);
        }

        /** The name with its final dot. */
        @Override
        public String toString() {
            return name.toString();
        }
    }

    DnsRecord() {
    }
}
