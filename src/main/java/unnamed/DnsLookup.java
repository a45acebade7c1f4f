package unnamed;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * One DNS query through dnsjava with the system's resolvers, e.g. new DnsLookup(name, 33) for
 * SRV or 15 for MX.
 */
public class DnsLookup {

    private final Lookup lookup;

    public DnsLookup(String name, int type) throws DnsLookupException {
        try {
            lookup = new Lookup(name, type);
        } catch (TextParseException e) {
            throw new DnsLookupException("bad name: " + name, e);
        } catch (IllegalArgumentException e) {
            throw new DnsLookupException("bad type: " + type, e);
        }
    }

    /**
     * The SRV and MX records of the answer, or null when the name or a record of the type does
     * not exist. A query that fails (no answer, or a server error) throws.
     */
    public DnsRecord[] lookup() throws DnsLookupException {
        Record[] records = lookup.run();
        int result = lookup.getResult();
        if (result == Lookup.HOST_NOT_FOUND || result == Lookup.TYPE_NOT_FOUND) {
            return null;
        }
        if (result != Lookup.SUCCESSFUL) {
            throw new DnsLookupException(lookup.getErrorString());
        }
        List<DnsRecord> found = new ArrayList<>();
        for (Record record : records) {
            if (record instanceof SRVRecord) {
                found.add(new SrvRecord((SRVRecord) record));
            } else if (record instanceof MXRecord) {
                found.add(new MxRecord((MXRecord) record));
            }
        }
        return found.isEmpty() ? null : found.toArray(new DnsRecord[0]);
    }
}
