package unnamed;

/** What a queued request that failed hands its callback: the error. */
public interface RequestEnvelope {
    MessageBody getBody();
}
