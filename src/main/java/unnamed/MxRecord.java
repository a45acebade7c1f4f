package unnamed;

/**
 * An MX record: the host that takes the domain's mail.
 */
public class MxRecord extends DnsRecord {

    private final Name exchange;

    MxRecord(org.xbill.DNS.MXRecord record) {
        this.exchange = new Name(record.getTarget());
    }

    public Name getExchange() {
        return exchange;
    }
}
