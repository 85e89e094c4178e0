/*
 * Sets an Aerospike filter expression on a read policy for one split. It combines an optional
 * digest-modulo condition that picks the split's sub-partition with a condition derived from the
 * table's tuple-domain constraint. buildFilterExp turns each column domain into a single-value,
 * discrete-set or range expression through the build overloads, and gte/lte choose inclusive or
 * strict comparisons from marker bounds. The constraint part is all-or-nothing: if any column
 * cannot be expressed, no constraint expression is added, so no record is dropped by a partial
 * condition.
 */
package io.braberix.plugin.aerospike.filter;

import com.aerospike.client.exp.Exp;
import com.aerospike.client.policy.Policy;

import io.airlift.log.Logger;
import io.airlift.slice.Slice;
import io.braberix.plugin.aerospike.AerospikeColumnHandle;
import io.braberix.plugin.aerospike.AerospikeSplit;
import io.braberix.plugin.aerospike.AerospikeTableHandle;
import io.braberix.spi.connector.ColumnHandle;
import io.braberix.spi.predicate.Domain;
import io.braberix.spi.predicate.Marker;
import io.braberix.spi.predicate.TupleDomain;
import io.braberix.spi.type.BigintType;
import io.braberix.spi.type.DecimalType;
import io.braberix.spi.type.IntegerType;
import io.braberix.spi.type.Type;
import io.braberix.spi.type.VarcharType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class FilterExpBuilder
        implements PolicyFilter
{
    private static final Logger log = Logger.get(FilterExpBuilder.class);

    /**
     * Package-private, so instances are created only from within this package.
     */
    FilterExpBuilder() {}

    @Override
    public void setFilter(Policy policy, AerospikeSplit split, AerospikeTableHandle tableHandle)
    {
        // blocks counts the parts added to filters and so always equals filters.size(); more than
        // one part needs an AND around them.
        int blocks = 0;
        List<Exp> filters = new ArrayList<>();
        if (split.getSplitRange().getSub().isPresent()) {
            AerospikeSplit.SubPartition sub = split.getSplitRange().getSub().get();
            // Keeps only records whose digest modulo the total equals this split's section; e.g.
            // total 4 and section 2 keeps records whose digest mod 4 is 2, so splits with
            // different sections over the same total read disjoint records.
            filters.add(Exp.eq(Exp.digestModulo(sub.getTotal()), Exp.val(sub.getSection())));
            blocks++;
        }

        // Null when the constraint could not be fully expressed or had no domains; only the
        // sub-partition condition, if any, is applied then.
        Exp exp = buildFilterExp(tableHandle.getConstraint());
        if (exp != null) {
            filters.add(exp);
            blocks++;
        }
        // With no parts, policy.filterExp keeps whatever value it already had.
        if (!filters.isEmpty()) {
            if (blocks > 1) {
                policy.filterExp = Exp.build(Exp.and(filters.toArray(new Exp[0])));
            }
            else {
                policy.filterExp = Exp.build(filters.get(0));
            }
        }
    }

    private Exp buildFilterExp(TupleDomain<ColumnHandle> constraint)
    {
        // An absent domain map after simplify() yields no expression.
        if (constraint.simplify().getDomains().isPresent()) {
            try {
                Set<Map.Entry<ColumnHandle, Domain>> domainSet = constraint.simplify().getDomains().get().entrySet();
                // Each entry maps to one expression or to null; nulls come from null-allowing
                // domains and from types or span shapes the build overloads do not handle.
                List<Exp> filters =
                        domainSet.stream().map(entry -> {
                                    Domain d = entry.getValue();
                                    AerospikeColumnHandle c = (AerospikeColumnHandle) entry.getKey();
                                    if (d.isNullAllowed()) {
                                        // A bin filter would drop the records without the bin, which null lets through.
                                        return null;
                                    }
                                    else if (d.getValues().isSingleValue()) {
                                        return build(d.getType(), c.getName(), d.getSingleValue());
                                    }
                                    else if (d.getValues().isDiscreteSet()) {
                                        return build(d.getType(), c.getName(), d.getValues().getDiscreteSet());
                                    }
                                    else {
                                        return build(d.getType(), c.getName(),
                                                d.getValues().getRanges().getSpan().getLow(),
                                                d.getValues().getRanges().getSpan().getHigh());
                                    }
                                }
                        ).filter(Objects::nonNull).collect(Collectors.toList());
                // Nulls were removed, so a size mismatch means at least one column could not be
                // expressed; an empty domain map also yields null.
                if (filters.size() <= 0 || filters.size() != domainSet.size()) {
                    return null;
                }
                else if (filters.size() > 1) {
                    // Columns are joined with AND because a record must satisfy every column's
                    // domain.
                    return Exp.and(filters.toArray(new Exp[0]));
                }
                return filters.get(0);
            }
            catch (Exception e) {
                log.info("Failed to build Filter expression.");
                return null;
            }
        }
        return null;
    }

    /**
     * Integer, bigint and decimal values pass through their string form into a long, so a string
     * that is not a plain integer throws and is caught in buildFilterExp; varchar slices are
     * decoded as UTF-8; any other type returns null.
     */
    private Exp build(Type type, String bin, Object eq)
    {
        if (type instanceof BigintType || type instanceof DecimalType || type instanceof IntegerType) {
            return Exp.eq(Exp.intBin(bin), Exp.val(Long.parseLong(eq.toString())));
        }
        else if (type instanceof VarcharType) {
            return Exp.eq(Exp.stringBin(bin), Exp.val(new String(((Slice)eq).getBytes(), StandardCharsets.UTF_8)));
        }
        else {
            return null;
        }
    }

    /**
     * A marker without a value block is unbounded on that side, and a span open on both sides
     * returns null. Only integer-like types are handled. Because the caller passes the span, gaps
     * between ranges also pass: ranges [1,3] and [7,9) give bin >= 1 AND bin < 9, which admits 5.
     */
    private Exp build(Type type, String bin, Marker low, Marker high)
    {
        if (type instanceof BigintType || type instanceof DecimalType || type instanceof IntegerType) {
            if (low.getValueBlock().isPresent() && high.getValueBlock().isPresent()) {
                return Exp.and(
                        gte(low.getBound(), Exp.intBin(bin), Exp.val(Long.parseLong(low.getValue().toString()))),
                        lte(high.getBound(), Exp.intBin(bin), Exp.val(Long.parseLong(high.getValue().toString())))
                );
            }
            else if (low.getValueBlock().isPresent()) {
                return gte(low.getBound(), Exp.intBin(bin), Exp.val(Long.parseLong(low.getValue().toString())));
            }
            else if (high.getValueBlock().isPresent()) {
                return lte(high.getBound(), Exp.intBin(bin), Exp.val(Long.parseLong(high.getValue().toString())));
            }
        }
        return null;
    }

    /**
     * Builds one equality per value, skipping values of unsupported types, and ORs them; e.g. 1,
     * 2, 3 give bin == 1 OR bin == 2 OR bin == 3. An empty set or unsupported type yields null.
     */
    private Exp build(Type type, String bin, List<Object> discreteSet)
    {
        List<Exp> filters = new ArrayList<>();
        int blocks = 0;
        for (Object obj : discreteSet) {
            if (type instanceof BigintType || type instanceof DecimalType || type instanceof IntegerType) {
                filters.add(Exp.eq(Exp.intBin(bin), Exp.val(Long.parseLong(obj.toString()))));
                blocks++;
            }
            else if (type instanceof VarcharType) {
                filters.add(Exp.eq(Exp.stringBin(bin), Exp.val(new String(((Slice)obj).getBytes(), StandardCharsets.UTF_8))));
                blocks++;
            }
        }
        if (!filters.isEmpty()) {
            if (blocks > 1) {
                return Exp.or(filters.toArray(new Exp[0]));
            }
            return filters.get(0);
        }
        return null;
    }

    /**
     * EXACTLY makes the lower bound inclusive; any other bound gives a strict comparison.
     */
    private Exp gte(Marker.Bound bound, Exp bin, Exp val)
    {
        if (bound == Marker.Bound.EXACTLY) {
            return Exp.ge(bin, val);
        }
        else {
            return Exp.gt(bin, val);
        }
    }

    /**
     * EXACTLY makes the upper bound inclusive; any other bound gives a strict comparison.
     */
    private Exp lte(Marker.Bound bound, Exp bin, Exp val)
    {
        if (bound == Marker.Bound.EXACTLY) {
            return Exp.le(bin, val);
        }
        else {
            return Exp.lt(bin, val);
        }
    }
}
