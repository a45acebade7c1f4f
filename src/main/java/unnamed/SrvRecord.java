package unnamed;

/**
 * An SRV record: the host that offers the service.
 */
public class SrvRecord extends DnsRecord {

    private final Name target;

    SrvRecord(org.xbill.DNS.SRVRecord record) {
        this.target = new Name(record.getTarget());
    }

    public Name getTarget() {
        return target;
    }
}
