package kd.macc.cad.common.dto;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * One change or split of a production-order entry: the order entry, the type ("change" or
 * "split"), the new entry it gave and the quantity that went to the new entry.
 */
public class MftOrderLog {

    private final Long orderEntryId;

    private final String type;

    private final Long newEntryId;

    private final BigDecimal qty;

    public MftOrderLog(Long orderEntryId, String type, Long newEntryId, BigDecimal qty) {
        this.orderEntryId = orderEntryId;
        this.type = type;
        this.newEntryId = newEntryId;
        this.qty = qty;
    }

    public Long getNewEntryId() {
        return newEntryId;
    }

    public BigDecimal getQty() {
        return qty;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof MftOrderLog)) {
            return false;
        }
        MftOrderLog log = (MftOrderLog) other;
        return Objects.equals(orderEntryId, log.orderEntryId) && Objects.equals(type, log.type)
                && Objects.equals(newEntryId, log.newEntryId) && Objects.equals(qty, log.qty);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orderEntryId, type, newEntryId, qty);
    }
}
