package unnamed;

/**
 * An SRV record: the host and port that offer the service.
 */
public class SrvRecord extends DnsRecord {

    private final Name target;

    private final int port;

    SrvRecord(org.xbill.DNS.SRVRecord record) {
        this.target = new Name(record.getTarget());
        this.port = record.getPort();
    }

    public int getPort() {
        return port;
    }

    public Name getTarget() {
        return target;
    }
}
