/*
 * Builds the same split filter as a postfix PredExp sequence for policy.predExp. In that sequence,
 * operands come before their operator, and and(n) or or(n) combine the n preceding results.
 * setFilter appends a sub-partition block and a constraint block. buildPredExps assembles the
 * constraint block from the per-column arrays made by the build overloads. toString renders the
 * result for the log. If any column cannot be expressed, the constraint block is left out
 * entirely.
 */
package io.braberix.plugin.aerospike.filter;

import com.aerospike.client.policy.Policy;
import com.aerospike.client.query.PredExp;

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
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class PredExpBuilder
        implements PolicyFilter
{
    private static final Logger log = Logger.get(PredExpBuilder.class);

    PredExpBuilder() {}

    @Override
    public void setFilter(Policy policy, AerospikeSplit split, AerospikeTableHandle tableHandle)
    {
        // blocks counts top-level results rather than elements, since each block adds several
        // elements but leaves one value; it sizes the final and().
        int blocks = 0;
        List<PredExp> predExps = new ArrayList<>();
        if (split.getSplitRange().getSub().isPresent()) {
            AerospikeSplit.SubPartition sub = split.getSplitRange().getSub().get();
            // These three elements compute digest modulo total, push the section and test
            // equality, so this split reads only records in its section.
            predExps.add(PredExp.recDigestModulo(sub.getTotal()));
            predExps.add(PredExp.integerValue(sub.getSection()));
            predExps.add(PredExp.integerEqual());
            blocks++;
        }

        // The returned array already ends with its own AND when several columns are present, so it
        // counts as one block.
        PredExp[] exps = buildPredExps(tableHandle.getConstraint());
        if (exps != null && exps.length > 0) {
            predExps.addAll(Arrays.asList(exps));
            blocks++;
        }

        if (!predExps.isEmpty()) {
            if (blocks > 1) {
                // Example: a sub-partition plus integer equalities on columns a and b gives
                // digestModulo, section, equal, a-bin, a-value, equal, b-bin, b-value, equal,
                // and(2), and(2).
                predExps.add(PredExp.and(blocks));
            }
            policy.predExp = predExps.toArray(new PredExp[0]);
        }
        // Runs on every call; when nothing was added this shows the policy's existing predExp, or
        // "null".
        log.info("PredExp:\n" + toString(policy.predExp));
    }

    private PredExp[] buildPredExps(TupleDomain<ColumnHandle> constraint)
    {
        if (constraint.simplify().getDomains().isPresent()) {
            try {
                Set<Map.Entry<ColumnHandle, Domain>> domainSet = constraint.simplify().getDomains().get().entrySet();
                // Each domain becomes one self-contained array that leaves a single result, or
                // null for null-allowing domains and unsupported types or span shapes.
                List<PredExp[]> predExps = domainSet.stream().map(entry -> {
                    Domain d = entry.getValue();
                    AerospikeColumnHandle c = (AerospikeColumnHandle) entry.getKey();
                    if (d.isNullAllowed()) {
                        // A bin predicate would drop the records without the bin, which null lets through.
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
                }).filter(Objects::nonNull).collect(Collectors.toList());
                // Nulls were filtered out, so any shortfall means an unexpressible column and the
                // whole block is abandoned; an empty map passes here and yields an empty array,
                // which setFilter ignores.
                if (predExps.size() != domainSet.size()) {
                    return null;
                }
                // Concatenating the arrays keeps each column's postfix order intact, so and(size)
                // then combines exactly one result per column.
                List<PredExp> predExpsList = predExps.stream().flatMap(Stream::of).collect(Collectors.toList());
                if (domainSet.size() > 1) {
                    predExpsList.add(PredExp.and(domainSet.size()));
                }
                return predExpsList.toArray(new PredExp[0]);
            }
            catch (Exception e) {
                log.info("Failed to build Predicate expression filter.");
                return null;
            }
        }
        return null;
    }

    /**
     * Returns bin, value and comparator in postfix order. Integer-like values pass through
     * toString and Long.parseLong, varchar slices are decoded as UTF-8, and other types give null.
     */
    private PredExp[] build(Type type, String bin, Object eq)
    {
        if (type instanceof BigintType || type instanceof DecimalType || type instanceof IntegerType) {
            return new PredExp[]{
                    PredExp.integerBin(bin),
                    PredExp.integerValue(Long.parseLong(eq.toString())),
                    PredExp.integerEqual()
            };
        }
        else if (type instanceof VarcharType) {
            return new PredExp[]{
                    PredExp.stringBin(bin),
                    PredExp.stringValue(new String(((Slice)eq).getBytes(), StandardCharsets.UTF_8)),
                    PredExp.stringEqual()
            };
        }
        else {
            return null;
        }
    }

    /**
     * Only integer-like types are handled; a marker without a value block is unbounded. With both
     * bounds two comparisons are followed by and(2), e.g. [5, 10) gives bin, 5, greaterEq, bin,
     * 10, less, and(2). The span covers gaps between ranges, and a fully unbounded span yields
     * null.
     */
    private PredExp[] build(Type type, String bin, Marker low, Marker high)
    {
        if (type instanceof BigintType || type instanceof DecimalType || type instanceof IntegerType) {
            if (low.getValueBlock().isPresent() && high.getValueBlock().isPresent()) {
                return new PredExp[]{
                        PredExp.integerBin(bin),
                        PredExp.integerValue(Long.parseLong(low.getValue().toString())),
                        low.getBound() == Marker.Bound.EXACTLY ? PredExp.integerGreaterEq() : PredExp.integerGreater(),
                        PredExp.integerBin(bin),
                        PredExp.integerValue(Long.parseLong(high.getValue().toString())),
                        high.getBound() == Marker.Bound.EXACTLY ? PredExp.integerLessEq() : PredExp.integerLess(),
                        PredExp.and(2)
                };
            }
            else if (low.getValueBlock().isPresent()) {
                return new PredExp[]{
                        PredExp.integerBin(bin),
                        PredExp.integerValue(Long.parseLong(low.getValue().toString())),
                        low.getBound() == Marker.Bound.EXACTLY ? PredExp.integerGreaterEq() : PredExp.integerGreater()
                };
            }
            else if (high.getValueBlock().isPresent()) {
                return new PredExp[]{
                        PredExp.integerBin(bin),
                        PredExp.integerValue(Long.parseLong(high.getValue().toString())),
                        high.getBound() == Marker.Bound.EXACTLY ? PredExp.integerLessEq() : PredExp.integerLess()
                };
            }
        }
        return null;
    }

    /**
     * Three elements per value, then or(blocks) when there is more than one; e.g. varchar values x
     * and y give two stringEqual triples followed by or(2). An empty set or unsupported type
     * yields null, which buildPredExps treats as unexpressible.
     */
    private PredExp[] build(Type type, String bin, List<Object> discreteSet)
    {
        List<PredExp> predExps = new ArrayList<>();
        int blocks = 0;
        for (Object obj : discreteSet) {
            if (type instanceof BigintType || type instanceof DecimalType || type instanceof IntegerType) {
                predExps.add(PredExp.integerBin(bin));
                predExps.add(PredExp.integerValue(Long.parseLong(obj.toString())));
                predExps.add(PredExp.integerEqual());
                blocks++;
            }
            else if (type instanceof VarcharType) {
                predExps.add(PredExp.stringBin(bin));
                predExps.add(PredExp.stringValue(new String(((Slice)obj).getBytes(), StandardCharsets.UTF_8)));
                predExps.add(PredExp.stringEqual());
                blocks++;
            }
        }
        if (!predExps.isEmpty()) {
            if (blocks > 1) {
                predExps.add(PredExp.or(blocks));
            }
            return predExps.toArray(new PredExp[0]);
        }
        return null;
    }

    /**
     * Puts each element's own string form on its own line between brackets, or returns "null" for
     * a null array; used for the log line in setFilter.
     */
    public static String toString(PredExp[] predExps)
    {
        if (predExps == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[\n");
        for (PredExp predExp : predExps) {
            sb.append(predExp);
            sb.append("\n");
        }
        sb.append("]\n");
        return sb.toString();
    }
}
