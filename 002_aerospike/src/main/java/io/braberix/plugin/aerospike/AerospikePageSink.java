/*
 * Writes each row of an incoming page as one record. The column whose name equals the configured
 * record key name becomes the record key, and every other column becomes a bin. buildValue
 * converts each cell from its engine type to a client Value, and buildJsonValue turns JSON text
 * into a map or list. appendPage issues one put per row through the shared session and then
 * returns NOT_BLOCKED. finish returns an empty fragment list and abort does nothing.
 */
package io.braberix.plugin.aerospike;

import com.aerospike.client.Bin;
import com.aerospike.client.Value;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Shorts;
import com.google.common.primitives.SignedBytes;

import io.airlift.log.Logger;
import io.airlift.slice.Slice;
import io.braberix.plugin.aerospike.session.AerospikeSessionProperties;
import io.braberix.spi.Page;
import io.braberix.spi.PrestoException;
import io.braberix.spi.StandardErrorCode;
import io.braberix.spi.block.Block;
import io.braberix.spi.connector.ConnectorPageSink;
import io.braberix.spi.connector.ConnectorSession;
import io.braberix.spi.connector.SchemaTableName;
import io.braberix.spi.type.BigintType;
import io.braberix.spi.type.BooleanType;
import io.braberix.spi.type.DoubleType;
import io.braberix.spi.type.IntegerType;
import io.braberix.spi.type.RealType;
import io.braberix.spi.type.SmallintType;
import io.braberix.spi.type.TinyintType;
import io.braberix.spi.type.Type;
import io.braberix.spi.type.VarbinaryType;
import io.braberix.spi.type.Varchars;
import io.braberix.type.JsonType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class AerospikePageSink
        implements ConnectorPageSink {
    private static final Logger log = Logger.get(AerospikePageSink.class);
    private final AerospikeSession session;
    private final ConnectorSession connectorSession;
    private final SchemaTableName schemaTableName;
    private final List<AerospikeColumnHandle> columnHandles;

    public AerospikePageSink(AerospikeSession session, ConnectorSession connectorSession,
            SchemaTableName schemaTableName, List<AerospikeColumnHandle> columnHandles) {
        this.session = session;
        this.connectorSession = connectorSession;
        this.schemaTableName = schemaTableName;
        this.columnHandles = columnHandles;
    }

    @Override
    public CompletableFuture<?> appendPage(Page page) {
        Value key;
        for (int pos = 0; pos < page.getPositionCount(); pos++) {
            final List<Bin> bins = new ArrayList<>(columnHandles.size());
            // Reset for each row so that a row without a key column passes a null key to put, not
            // the previous row's key.
            key = null;
            // Channels are matched to columnHandles by index, so the handle list must be in the
            // same order as the page's blocks.
            for (int channel = 0; channel < page.getChannelCount(); channel++) {
                final String name = columnHandles.get(channel).getName();
                // A key column is used only as the record key and is never also stored as a bin.
                if (name.equals(this.session.config.getRecordKeyName())) {
                    key = buildValue(page, pos, channel);
                }
                else {
                    bins.add(new Bin(name, buildValue(page, pos, channel)));
                }
            }
            this.session.put(AerospikeSessionProperties.getAuthDetails(this.connectorSession), schemaTableName, key,
                    bins.toArray(new Bin[0]));
        }
        return NOT_BLOCKED;
    }

    private Value buildValue(Page page, int position, int channel) {
        Block block = page.getBlock(channel);
        Type type = columnHandles.get(channel).getType();
        Value value;

        if (block.isNull(position)) {
            value = Value.NULL;
        }
        else if (BooleanType.BOOLEAN.equals(type)) {
            value = new Value.BooleanValue(type.getBoolean(block, position));
        }
        else if (BigintType.BIGINT.equals(type)) {
            value = Value.get(type.getLong(block, position));
        }
        else if (IntegerType.INTEGER.equals(type)) {
            // Math.toIntExact throws ArithmeticException when the stored long is outside int
            // range. The Shorts and SignedBytes checkedCast calls below throw
            // IllegalArgumentException the same way, for example for 200 as TINYINT.
            value = Value.get(Math.toIntExact(type.getLong(block, position)));
        }
        else if (SmallintType.SMALLINT.equals(type)) {
            value = Value.get(Shorts.checkedCast(type.getLong(block, position)));
        }
        else if (TinyintType.TINYINT.equals(type)) {
            value = Value.get(SignedBytes.checkedCast(type.getLong(block, position)));
        }
        else if (DoubleType.DOUBLE.equals(type)) {
            value = Value.get(type.getDouble(block, position));
        }
        else if (RealType.REAL.equals(type)) {
            // REAL is carried as the float's raw bits in the low 32 bits of the long. The bits are
            // narrowed to int and reinterpreted, so bits 0x3F800000 give 1.0f.
            value = Value.get(Float.intBitsToFloat(Math.toIntExact(type.getLong(block, position))));
        }
        else if (Varchars.isVarcharType(type)) {
            value = Value.get(type.getSlice(block, position).toStringUtf8());
        }
        else if (VarbinaryType.VARBINARY.equals(type)) {
            value = Value.get(type.getSlice(block, position).getBytes());
        }
        else if (JsonType.JSON.equals(type) || type.getDisplayName().equals("json")) {
            value = buildJsonValue(type.getSlice(block, position).toStringUtf8());
        }
        else {
            // Any other type, such as a date or decimal column, fails the whole page at the first
            // such cell.
            throw new PrestoException(StandardErrorCode.NOT_SUPPORTED,
                    "Unsupported column type: " + type.getDisplayName());
        }
        return value;
    }

    private Value buildJsonValue(String json) {
        // A new mapper is created on each call.
        final ObjectMapper mapper = new ObjectMapper();

        // Try parsing as a JSON map
        try {
            // An object such as {"a":1} parses here as a map. An array such as [1,2] fails here
            // and falls through to the list attempt.
            final Map<?, ?> jsonMap = mapper.readValue(json, Map.class);
            return Value.get(jsonMap);
        }
        catch (Exception ignored) {
            // Continue
        }

        // Try parsing as a JSON list
        try {
            // Reached only when the text is not a JSON object; a scalar or malformed text fails
            // here as well and leads to the error below.
            final List<?> jsonList = mapper.readValue(json, List.class);
            return Value.get(jsonList);
        }
        catch (Exception ignored) {
            // Continue
        }

        // All failed to parse
        throw new PrestoException(StandardErrorCode.INVALID_COLUMN_PROPERTY, "Invalid JSON value");
    }

    @Override
    public CompletableFuture<Collection<Slice>> finish() {
        // No commit fragments are produced, because every row was already sent during appendPage.
        return CompletableFuture.completedFuture(ImmutableList.of());
    }

    @Override
    public void abort() {
    }
}
