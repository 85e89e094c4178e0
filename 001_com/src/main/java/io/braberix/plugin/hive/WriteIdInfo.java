package io.braberix.plugin.hive;

/**
 * The write ids and statement id that a write to a transactional table files its data under.
 */
public class WriteIdInfo
{
    private final long minWriteId;
    private final long maxWriteId;
    private final long statementId;

    public WriteIdInfo(long minWriteId, long maxWriteId, long statementId)
    {
        this.minWriteId = minWriteId;
        this.maxWriteId = maxWriteId;
        this.statementId = statementId;
    }

    public long getMaxWriteId()
    {
        return maxWriteId;
    }
}
